/*
 * Starts the stub server of stubs/GoogleStub.java in its own JVM on a free port, then points this
 * JVM's HTTP and HTTPS proxy and trust store settings at it, so that Blogger, GCalendar and
 * BloggerPostRetriever reach it in place of the real feeds. The first test signs in, checks the
 * blog links and calendar titles that are listed, and checks the stub's request log. The second
 * test converts one blog into each calendar, once limited to the first page and once in full, and
 * reads each calendar's events back. Both tests share the one stub process and its log. The event
 * counts hold only because each calendar is written once per stub run.
 */
package org.ixratix.blogger2gcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.CalendarEventFeed;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the retrieve and convert jobs as the windows join them, against the stand-in of stubs/
 * reached through the JVM's proxy and trust store settings.
 */
public class RetrieveAndConvertTest {
	private static Process stub;
	/**
	 * The stub's merged output, where it prints one "METHOD uri status" line per request; the
	 * tests search this text.
	 */
	private static File log = new File("target/stub.log");
	
	@BeforeClass
	public static void startStub() throws Exception {
		// One blog longer than the posts feed's page of 25.
		StringBuilder data = new StringBuilder("account | carol@example.com | carol-secret\n"
				+ "blog | 77 | http://carol.example.com/ | Carol\n");
		// Thirty posts, one per day, so a page of 25 leaves 5 for a second page.
		for (int day = 1; day <= 30; day++)
			data.append(String.format("post | 2009-01-%02dT12:00:00.000Z | Post %d | <p>Day %d</p>%n", day, day, day));
		// The second blog has no posts; it is there only to be listed.
		data.append("blog | 78 | http://carol-too.example.com/ | Carol too\n"
				+ "calendar | first@example.com | First\ncalendar | second@example.com | Second\n");
		File dataFile = new File("target/stub-accounts.txt");
		Files.write(dataFile.toPath(), data.toString().getBytes("UTF-8"));
		int port;
		// Port 0 makes the OS pick a free port, which is closed again so the stub can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Runs the stub as a single-file source program with this JVM's java binary; its relative
		// paths need the project folder as the working directory.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GoogleStub.java",
				dataFile.getPath(), "" + port).redirectErrorStream(true).redirectOutput(log).start();
		// Polls up to 300 times at 100 ms, about 30 seconds, for the stub's "listening" line; if
		// it never appears, setup goes on and the tests fail on connecting.
		for (int i = 0; i < 300 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("listening")); i++)
			Thread.sleep(100);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + port);
		// Must be set before the first TLS connection in this JVM, because the default SSL context
		// reads these properties once.
		System.setProperty("javax.net.ssl.trustStore", "stubs/tls.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}
	
	@AfterClass
	public static void stopStub() {
		// The stub loops forever, so it has to be killed here.
		stub.destroy();
	}
	
	@Test
	public void retrieveListsBlogsAndCalendarsOfTheAccount() throws Exception {
		Blogger blogger = new Blogger();
		assertTrue(blogger.login("carol@example.com", "carol-secret"));
		// The order is the order of the blog lines in the data file.
		assertEquals(Arrays.asList("http://carol.example.com/", "http://carol-too.example.com/"), blogger.retrieveBlogs());
		
		GCalendar gcal = new GCalendar();
		assertTrue(gcal.login("carol@example.com", "carol-secret"));
		assertEquals(Arrays.asList("First", "Second"), gcal.retrieveListOfCalendars());
		// The signed-in requests go over HTTPS.
		assertTrue(stubLog().contains("GET https://www.blogger.com/feeds/default/blogs 200"));
		assertTrue(stubLog().contains("GET https://www.google.com/calendar/feeds/default 200"));
		
		// A wrong password gets a 403 from the stub, which login reports as false.
		assertFalse(new GCalendar().login("carol@example.com", "wrong"));
	}
	
	@Test
	public void convertTakesTheFirstPageOrTheWholeBlog() throws Exception {
		Blogger blogger = new Blogger();
		GCalendar gcal = new GCalendar();
		blogger.login("carol@example.com", "carol-secret");
		blogger.retrieveBlogs();
		gcal.login("carol@example.com", "carol-secret");
		gcal.retrieveListOfCalendars();
		String blogId = blogger.getBlogId("http://carol.example.com/");
		
		// The stub sorts posts newest first, so page one holds Post 30 down to Post 6 (index 24 is
		// 30 − 24).
		List<CalendarEventEntry> events = convert(blogger, gcal, blogId, "First", false);
		assertEquals(25, events.size());
		assertEquals("Post 30", events.get(0).getTitle().getPlainText());
		assertEquals("Post 6", events.get(24).getTitle().getPlainText());
		assertEquals("2009-01-30T12:00:00.000Z", events.get(0).getTimes().get(0).getStartTime().toString());
		assertTrue(stubLog().contains("GET https://www.blogger.com/feeds/77/posts/default 200"));
		// The "@" of the calendar address appears as %40 in the event feed path.
		assertTrue(stubLog().contains("POST https://www.google.com/calendar/feeds/first%40example.com/private/full 201"));
		
		// Goes into the second calendar, so these 30 events don't mix with the 25 already in the
		// first.
		events = convert(blogger, gcal, blogId, "Second", true);
		assertEquals(30, events.size());
		assertEquals("Post 1", events.get(29).getTitle().getPlainText());
		assertEquals("2009-01-01T12:00:00.000Z", events.get(29).getTimes().get(0).getStartTime().toString());
		
		// Any exception passes; only a run that completes counts as a failure.
		try {
			convert(blogger, gcal, blogger.getBlogId(null), "First", false);
			fail("no blog chosen");
		} catch (Exception expected) {
		}
	}
	
	private static String stubLog() throws Exception {
		return new String(Files.readAllBytes(log.toPath()), "UTF-8");
	}
	
	/** Converts as the windows do and reads the calendar's event feed back. */
	private static List<CalendarEventEntry> convert(Blogger blogger, GCalendar gcal, String blogId, String calendar,
			boolean convertAll) throws Exception {
		// For an id like the stub's ".../calendar/feeds/default/first%40example.com", this gives
		// ".../calendar/feeds/first%40example.com/private/full"; createEventsFromBlog then turns
		// http: into https:.
		String calendarId = gcal.getId(calendar).replaceFirst("default/", "") + "/private/full";
		new BloggerPostRetriever().createEventsFromBlog(blogger.getService(), gcal.getService(), blogId, calendarId,
				convertAll);
		// Reads over the http: URL, so this request goes through the plain proxy path and not
		// through CONNECT.
		return gcal.getService().getFeed(new URL(calendarId), CalendarEventFeed.class).getEntries();
	}
}
