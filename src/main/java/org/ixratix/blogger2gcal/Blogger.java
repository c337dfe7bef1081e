/*
 * Logs in to the Blogger service and lists the account's blogs by their web link, keeping each
 * feed entry in a map keyed by that link. Calls must come in order: login creates the service that
 * retrieveBlogs reads, and retrieveBlogs builds the map that getBlogId looks up. A failed login
 * shows an error dialog and returns false.
 */
package org.ixratix.blogger2gcal;

import com.google.gdata.client.GoogleService;
import com.google.gdata.data.Entry;
import com.google.gdata.data.Feed;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

public class Blogger {
	private GoogleService             myService = null;
	private HashMap<String, Entry>    blogs  = null;
	
	public boolean login(String userName, String password) {
		boolean result = false;
		
		myService = new GoogleService("blogger", "rmk-Blogger2GCal-1");
		
		try {
			myService.setUserCredentials(userName, password);
			result = true;
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, "Unknown problem:\n"+ex.getMessage(),
	                "Problem", JOptionPane.ERROR_MESSAGE);
		}
		
		return result;
	}
	
	public List<String> retrieveBlogs() {
		List<String> list  = new LinkedList<String>();
		// The map is rebuilt on each call, so getBlogId only sees blogs from the latest retrieval;
		// if the feed request fails, the empty list and map are returned.
		blogs  = new HashMap<String, Entry>();
		
		try {
			
			URL feedUrl = new URL(
					"https://www.blogger.com/feeds/default/blogs");
			 
			Feed resultFeed = myService.getFeed(feedUrl, Feed.class);
			
			for (int i = 0; i < resultFeed.getEntries().size(); i++) {
				Entry entry = resultFeed.getEntries().get(i);
				
				list.add(entry.getHtmlLink().getHref());
				// Blogs that share a link keep only the last entry in the map, though each link
				// still goes into the list.
				blogs.put(entry.getHtmlLink().getHref(), entry);
			}
		} catch (Exception e) {
			
		}
		
		return list;
	}
	
	/**
	 * Returns the text after ".blog-" in the entry id, e.g. "tag:x.blog-42" gives "42", or "" for
	 * a link not found in the map.
	 */
	public String getBlogId(String blogLink) {
		Entry blog = blogs.get(blogLink);
		String sId = null;
		
		if (blog != null) {
			sId = blog.getId();
			
			return sId.substring(sId.indexOf(".blog-")+6);
		}
		
		return "";
	}
	
	public GoogleService getService() {
		return myService;
	}
}
