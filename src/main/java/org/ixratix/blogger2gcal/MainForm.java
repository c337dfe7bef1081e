/*
 * Swing window that drives a blog-to-calendar copy in two steps. The first button logs in to
 * Blogger and Google Calendar with the same user name and password, fills the blog and calendar
 * lists, and enables the convert controls only when both logins succeed. The convert button turns
 * the selected blog link into a blog id and the selected calendar title into a feed path, then
 * passes both services and the checkbox state to BloggerPostRetriever. Both helpers live for the
 * life of the form and hold the login state and the lookup maps that the second step reads.
 */
package org.ixratix.blogger2gcal;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The main form of the program
 */
public class MainForm extends JFrame {

	/** Creates new form MainForm */
	public MainForm() {
		
		// Builds and lays out all controls before the frame is shown.
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the
	 * form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		// Each control is created first, then configured, then placed in the layout below, since
		// the layout needs them all to exist.
		user = new JTextField();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		button = new JButton();
		jScrollPane1 = new JScrollPane();
		blogsList = new JList<String>();
		jScrollPane2 = new JScrollPane();
		calendarsList = new JList<String>();
		jLabel3 = new JLabel();
		jLabel4 = new JLabel();
		convertButton = new JButton();
		password = new JPasswordField();
		jCheckBox1 = new JCheckBox();

		// Closing the window ends the whole program.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setTitle("RMK - Blogger2GCal");
		setResizable(false);

		jLabel1.setText("User:");

		jLabel2.setText("Password:");

		button.setText("Retrieve Blogs and Google Calendars Information");
		button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				buttonActionPerformed(evt);
			}
		});

		blogsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The lists, checkbox and convert button start disabled so conversion cannot begin before
		// both logins and lookups have run.
		blogsList.setEnabled(false);
		jScrollPane1.setViewportView(blogsList);

		calendarsList
				.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		calendarsList.setEnabled(false);
		jScrollPane2.setViewportView(calendarsList);

		jLabel3.setText("Blogs:");

		jLabel4.setText("Calendars:");

		convertButton.setText("Convert Blog Entries to Google Calendar Events");
		convertButton.setEnabled(false);
		convertButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				convertButtonActionPerformed(evt);
			}
		});

		jCheckBox1.setText("Convert all blog entries");
		jCheckBox1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jCheckBox1.setEnabled(false);
		jCheckBox1.setMargin(new Insets(0, 0, 0, 0));

		// The content pane uses GroupLayout, which places components through a horizontal and a
		// vertical group that must each name every component.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally: a 23-pixel left margin, then the checkbox, a block of labels, fields, the
		// retrieve button and the two 180-wide lists, followed by a 28-pixel gap, and the convert
		// button aligned right.
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(
				layout
						.createSequentialGroup()
						.add(23, 23, 23)
						.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(
										layout.createSequentialGroup().add(
												jCheckBox1).addContainerGap())
								.add(
										layout.createSequentialGroup().add(
												layout.createParallelGroup(
														GroupLayout.TRAILING)
														.add(
																GroupLayout.LEADING,
																layout
																		.createSequentialGroup()
																		.add(
																				layout
																						.createParallelGroup(
																								GroupLayout.LEADING)
																						.add(
																								jLabel3)
																						.add(
																								jScrollPane1,
																								GroupLayout.PREFERRED_SIZE,
																								180,
																								GroupLayout.PREFERRED_SIZE))
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				layout
																						.createParallelGroup(
																								GroupLayout.LEADING)
																						.add(
																								jScrollPane2,
																								GroupLayout.DEFAULT_SIZE,
																								180,
																								Short.MAX_VALUE)
																						.add(
																								jLabel4)))
														.add(
																GroupLayout.LEADING,
																button,
																GroupLayout.DEFAULT_SIZE,
																366,
																Short.MAX_VALUE)
														.add(
																GroupLayout.LEADING,
																layout
																		.createSequentialGroup()
																		.add(
																				layout
																						.createParallelGroup(
																								GroupLayout.LEADING)
																						.add(
																								jLabel2)
																						.add(
																								jLabel1))
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				layout
																						.createParallelGroup(
																								GroupLayout.LEADING,
																								false)
																						.add(
																								password)
																						.add(
																								user,
																								GroupLayout.DEFAULT_SIZE,
																								312,
																								Short.MAX_VALUE))))
												.add(28, 28, 28))
						.add(
								GroupLayout.TRAILING,
								layout
										.createSequentialGroup()
										.add(
												convertButton,
												GroupLayout.DEFAULT_SIZE, 384,
												Short.MAX_VALUE).addContainerGap()))));

		// Vertically, top to bottom: user row, password row, retrieve button, list labels, the two
		// lists, the checkbox, then the convert button, with gaps between rows.
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(
				layout
						.createSequentialGroup().addContainerGap().add(
								layout.createParallelGroup(
										GroupLayout.BASELINE).add(jLabel1)
										.add(user,
												GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.RELATED).add(
								layout.createParallelGroup(
										GroupLayout.BASELINE).add(jLabel2)
										.add(password,
												GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(
								LayoutStyle.RELATED).add(button).addPreferredGap(
								LayoutStyle.RELATED).add(
								layout.createParallelGroup(
										GroupLayout.BASELINE).add(jLabel3)
										.add(jLabel4)).addPreferredGap(
								LayoutStyle.RELATED).add(
								layout.createParallelGroup(
										GroupLayout.TRAILING).add(
										jScrollPane1,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE).add(
										jScrollPane2,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(
								LayoutStyle.RELATED).add(jCheckBox1)
						.addPreferredGap(LayoutStyle.RELATED).add(
								convertButton).addContainerGap(
								GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		// Sizes the frame to the preferred sizes of the layout; the frame is not resizable, so
		// this size stays fixed.
		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * This handles button click
	 * 
	 * @param evt
	 */
	private void convertButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Either selection is null when nothing is chosen in that list.
		String         selectedBlog = (String)this.blogsList.getSelectedValue();
		String         selectedCalendar = (String)this.calendarsList.getSelectedValue();
		
		try {
			// Gives "" when the selected link is not in the blog map.
			String         blogId = blogger.getBlogId(selectedBlog);
			// Drops the first "default/" and appends "/private/full", e.g. "x/default/abc" becomes
			// "x/abc/private/full". With no calendar selected the lookup fails and ends below.
			String         calendarId = this.gcal.getId(selectedCalendar).replaceFirst("default/", "")+"/private/full";
			
			// Gets both logged-in services, so it must run after a successful retrieve step; the
			// checkbox value passes through unchanged.
			BloggerPostRetriever postRetriever = new BloggerPostRetriever();
			postRetriever.createEventsFromBlog(this.blogger.getService(), 
					this.gcal.getService(), 
					blogId, calendarId, this.jCheckBox1.isSelected());
			
			// Reached only if the conversion call returned without throwing.
			JOptionPane.showMessageDialog(null, "Work Complete :-)",
	                "Information", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception ex) {
			// Any failure in lookup or conversion ends here with one generic message and no
			// detail.
			JOptionPane.showMessageDialog(null, "Something went wrong :-(.",
	                "Problem", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * This handles button click
	 * 
	 * @param evt
	 */
	private void buttonActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			String userNameStr = this.user.getText();
			// The password field returns a char array, turned into a String for the login calls.
			String passwordStr = new String(this.password.getPassword());
			
			// Blogger.login shows its own error dialog on failure, so a bad password can bring up
			// two dialogs, this one and the one below.
			boolean bloggerLogedIn = blogger.login(userNameStr, passwordStr);
			System.out.println("blogger "+bloggerLogedIn);
			
		    // Runs whether or not the Blogger login worked, and rebuilds the map that getBlogId
		    // later reads.
		    this.blogsList.setListData(blogger.retrieveBlogs().toArray());
		    
			// The same credentials are reused for the calendar login.
			boolean gcalLogedIn = gcal.login(userNameStr, passwordStr);
			System.out.println("gcal "+gcalLogedIn);
			
			// On failure, the controls are disabled again, so nothing converts with a failed login.
			if (bloggerLogedIn && gcalLogedIn) {
				// Also builds the title map that getId needs during conversion, so it must precede
				// any convert click.
				this.calendarsList.setListData(gcal.retrieveListOfCalendars().toArray());
			
				this.convertButton.setEnabled(true);
				this.blogsList.setEnabled(true);
				this.calendarsList.setEnabled(true);
				this.jCheckBox1.setEnabled(true);
			} else {
				this.convertButton.setEnabled(false);
				this.blogsList.setEnabled(false);
				this.calendarsList.setEnabled(false);
				this.jCheckBox1.setEnabled(false);
				JOptionPane.showMessageDialog(null, "Wrong user name or password.",
		                "Problem", JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception ex) {
			// Catches failures from any step above, with the exception message added to the
			// dialog.
			JOptionPane.showMessageDialog(null, "Unknow problem :-(\n"+ex.getMessage(),
	                "Problem", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// The frame is built and shown on the Swing event thread, as Swing requires for its
		// components.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new MainForm().setVisible(true);
			}
		});
	}

	// Variables declaration//GEN-BEGIN:variables
	private JList                     blogsList;
	/**
	 * Starts the login and lookup step.
	 */
	private JButton                   button;
	private JList                     calendarsList;
	/**
	 * Runs the conversion; enabled only after both logins succeed.
	 */
	private JButton                   convertButton;
	/**
	 * Its checked state is passed to the conversion call as is.
	 */
	private JCheckBox                 jCheckBox1;
	private JLabel                    jLabel1;
	private JLabel                    jLabel2;
	private JLabel                    jLabel3;
	private JLabel                    jLabel4;
	private JScrollPane               jScrollPane1;
	private JScrollPane               jScrollPane2;
	/**
	 * Read as a char array in the retrieve handler.
	 */
	private JPasswordField            password;
	private JTextField                user;

	// End of variables declaration//GEN-END:variables
	
	private Blogger blogger = new Blogger();
	/**
	 * Like blogger above, created once with the form; each retrieve click replaces its service and
	 * map, and the convert step reads them.
	 */
	private GCalendar gcal  = new GCalendar();
}
