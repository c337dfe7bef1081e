/*
 * Logs in to Google Calendar and lists the account's calendars by plain-text title, keeping each
 * entry in a map keyed by that title. login must run before retrieveListOfCalendars, which must
 * run before getId; a failed login returns false without a message.
 */
package org.ixratix.blogger2gcal;

import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.calendar.CalendarEntry;
import com.google.gdata.data.calendar.CalendarFeed;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class GCalendar {
	private CalendarService myService;
	private HashMap<String, CalendarEntry>    calendars = null;
	
	public boolean login(String userName, String password) {
		boolean result = false;

		try {
			myService = new CalendarService("rmk-Blogger2GCal-1");
			myService.setUserCredentials(userName, password);
			result = true;
		} catch (Exception ex) {

		}

		return result;
	}

	public List<String> retrieveListOfCalendars() {
		List<String>              list  = new LinkedList<String>();
		// Rebuilt on each call; with duplicate titles the list shows each one but the map keeps
		// only the last entry.
		calendars = new HashMap<String, CalendarEntry>();
		
		try {
			URL feedUrl = new URL("https://www.google.com/calendar/feeds/default");
			CalendarFeed resultFeed = myService.getFeed(feedUrl, CalendarFeed.class);
			
		    for (CalendarEntry entry : resultFeed.getEntries()) {
		    	list.add(entry.getTitle().getPlainText());
		    	
		    	calendars.put(entry.getTitle().getPlainText(), entry);
		    }
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return list;
	}
	
	public String getId(String calendarName) {
		// Returns the full entry id, which the caller reshapes into a feed path.
		return calendars.get(calendarName).getId();
	}
	
	public CalendarService getService() {
		return myService;
	}
}
