package org.ixratix.blogger2gcal;

import com.google.gdata.client.GoogleService;
import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.Entry;
import com.google.gdata.data.Feed;
import com.google.gdata.data.Link;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.extensions.When;

import java.net.URL;

/**
 * Turns the posts of one blog into events of one calendar.
 */
public class BloggerPostRetriever {
	
	/**
	 * Inserts one event per post into the event feed calendarId, starting and ending at the
	 * post's published time. Without convertAll only the feed's first page is converted. Both feeds
	 * are reached over HTTPS, so the sign-in tokens don't travel in the clear.
	 */
	public void createEventsFromBlog(GoogleService bloggerService, CalendarService calendarService,
			String blogId, String calendarId, boolean convertAll) throws Exception {
		URL feedUrl = new URL("https://www.blogger.com/feeds/" + blogId + "/posts/default");
		URL eventsUrl = new URL(calendarId.replaceFirst("^http:", "https:"));
		
		while (feedUrl != null) {
			Feed resultFeed = bloggerService.getFeed(feedUrl, Feed.class);
			
			for (Entry post : resultFeed.getEntries()) {
				CalendarEventEntry event = new CalendarEventEntry();
				event.setTitle(post.getTitle());
				event.setContent(post.getContent());
				
				When eventTime = new When();
				eventTime.setStartTime(post.getPublished());
				eventTime.setEndTime(post.getPublished());
				event.addTime(eventTime);
				
				calendarService.insert(eventsUrl, event);
			}
			
			Link next = resultFeed.getNextLink();
			feedUrl = (convertAll && next != null) ? new URL(next.getHref()) : null;
		}
	}
}
