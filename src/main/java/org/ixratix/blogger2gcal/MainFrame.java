/*
 * Builds a Swing window where one username and password are used to log in to both Blogger and
 * Google Calendar, after which the blogs and calendars found are listed. The first button fills
 * both lists and enables them and the convert button only when both login calls return true. The
 * convert button turns the selected blog and calendar into ids and passes them, with both
 * services, to a BloggerPostRetriever that creates calendar events. Both listeners share the two
 * service fields, so conversion uses whatever session the last login left.
 */
package org.ixratix.blogger2gcal;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class MainFrame extends JFrame {
	/**
	 * Shared by both listeners; the convert listener uses this object's service, so it depends on
	 * the login done earlier by the first button.
	 */
	Blogger blogger = new Blogger();
	GCalendar gcal = new GCalendar();

	public MainFrame(String title) {
		super(title);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(400, 600);
		getContentPane().add(createComponents());
	}

	private Component createComponents() {
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new FlowLayout());
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JPanel userNamePanel = new JPanel();
		userNamePanel.setLayout(new BorderLayout());
		final JTextField user = new JTextField();
		user.setSize(new Dimension(300, 25));
		JLabel userLabel = new JLabel("Username:");
		userLabel.setSize(new Dimension(300, 25));
		userNamePanel.add(userLabel, BorderLayout.NORTH);
		userNamePanel.add(user, BorderLayout.SOUTH);
		userNamePanel.setSize(new Dimension(300, 50));
		panel.add(userNamePanel, BorderLayout.NORTH);
		JPanel passwordPanel = new JPanel();
		passwordPanel.setLayout(new BorderLayout());
		// Declared as JTextField so the listener can read it with getText, which on a
		// JPasswordField returns the typed password as a String.
		final JTextField password = new JPasswordField();
		password.setSize(new Dimension(300, 25));
		JLabel passwordLabel = new JLabel("Password:");
		passwordLabel.setSize(new Dimension(300, 25));
		passwordPanel.add(passwordLabel, BorderLayout.NORTH);
		passwordPanel.setSize(new Dimension(300, 50));
		passwordPanel.add(password, BorderLayout.SOUTH);
		panel.add(passwordPanel, BorderLayout.CENTER);
		final JButton button = new JButton("Retrieve blogs and calendars information");
		panel.add(button, BorderLayout.SOUTH);
		JPanel listsPanel = new JPanel();
		listsPanel.setLayout(new BorderLayout());
		final JList blogsList = new JList();
		final JList calendarsList = new JList();
		// Placeholder rows, shown disabled until a login succeeds; they are not blog or calendar
		// names.
		blogsList.setListData(new String[] { "here will be list of blogs" });
		calendarsList.setListData(new String[] { "here will be list of calendars" });
		blogsList.setEnabled(false);
		calendarsList.setEnabled(false);
		JPanel blogsPanel = new JPanel();
		blogsPanel.setLayout(new BorderLayout());
		blogsPanel.add(new JLabel("Blogs:"), BorderLayout.NORTH);
		blogsPanel.add(blogsList, BorderLayout.SOUTH);
		listsPanel.add(blogsPanel, BorderLayout.NORTH);
		JPanel calendarsPanel = new JPanel();
		calendarsPanel.setLayout(new BorderLayout());
		calendarsPanel.add(new JLabel("Calendars:"), BorderLayout.NORTH);
		calendarsPanel.add(calendarsList, BorderLayout.SOUTH);
		listsPanel.add(calendarsPanel, BorderLayout.CENTER);
		final JButton convertButton = new JButton("Create Google Calendars Events from Blog Entries");
		listsPanel.add(convertButton, BorderLayout.SOUTH);
		convertButton.setEnabled(false);

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					String userNameStr = user.getText();
					String passwordStr = password.getText();

					// The blog list is refilled right after this call even when it returns false,
					// and before the calendar login is tried.
					boolean bloggerLogedIn = blogger.login(userNameStr, passwordStr);
					System.out.println("blogger " + bloggerLogedIn);
					blogsList.setListData(blogger.retrieveBlogs().toArray());

					boolean gcalLogedIn = gcal.login(userNameStr, passwordStr);
					System.out.println("gcal " + gcalLogedIn);
					// The lists and the convert button are enabled only when both services accept
					// the same credentials, and disabled again when they don't.
					if (bloggerLogedIn && gcalLogedIn) {
						// Calendars are fetched only on success, so after a failed login the list
						// keeps its earlier contents but is disabled.
						calendarsList.setListData(gcal.retrieveListOfCalendars().toArray());
						convertButton.setEnabled(true);
						blogsList.setEnabled(true);
						calendarsList.setEnabled(true);
					} else {
						convertButton.setEnabled(false);
						blogsList.setEnabled(false);
						calendarsList.setEnabled(false);
						JOptionPane.showMessageDialog(null, "Wrong user name or password.", "Problem",
								JOptionPane.ERROR_MESSAGE);
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, "Unknow problem :-(\n" + ex.getMessage(), "Problem",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		convertButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// getSelectedValue returns null when nothing is selected; that null reaches the
				// lookups below.
				String selectedBlog = (String) blogsList.getSelectedValue();
				String selectedCalendar = (String) calendarsList.getSelectedValue();
				try {
					// These two lookups run inside the try, so an exception from them, such as
					// with no calendar selected, shows the dialog below.
					final String blogId = blogger.getBlogId(selectedBlog);
					// The first "default/" is removed and "/private/full" is appended; for example
					// an id "a/default/b" becomes "a/b/private/full".
					final String calendarId = gcal.getId(selectedCalendar).replaceFirst("default/", "") + "/private/full";
					BloggerPostRetriever postRetriever = new BloggerPostRetriever();
					postRetriever.createEventsFromBlog(blogger.getService(), gcal.getService(), blogId, calendarId,
							false);
					JOptionPane.showMessageDialog(null, "Work Complete :-)", "Information",
							JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception ex) {
					// Unlike the login dialog, this one does not show the exception message.
					JOptionPane
							.showMessageDialog(null, "Something went wrong :-(.", "Problem", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// FlowLayout ignores the BorderLayout constraints and places the two panels side by side
		// in add order, form first.
		outerPanel.add(panel, BorderLayout.WEST);
		outerPanel.add(listsPanel, BorderLayout.EAST);
		return outerPanel;
	}

	public static void main(String[] args) {
		// The frame is built and shown on the thread that calls main.
		new MainFrame("RMK - Blogger2GCalendar").setVisible(true);
	}
}
