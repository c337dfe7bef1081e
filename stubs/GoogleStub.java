/*
 * A stand-in for Google's services, which can't be reached here: ClientLogin sign-in, the Blogger
 * blogs and posts feeds, and the Calendar calendars and event feeds. It is a small HTTP proxy on
 * 127.0.0.1:<port>, answering for www.blogger.com and www.google.com (over TLS after CONNECT, with
 * the key store stubs/tls.p12), from an editable data file such as stubs/accounts.txt.
 * Events are kept in memory while it runs. Start it from the project's folder:
 *   java stubs/GoogleStub.java <data file> <port>
 */
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GoogleStub {
	static final String ATOM = "http://www.w3.org/2005/Atom", GD = "http://schemas.google.com/g/2005";
	static final Pattern POSTS = Pattern.compile("/feeds/([^/]+)/posts/default");
	static final Pattern EVENTS = Pattern.compile("/calendar/feeds/([^/]+)/private/full");

	record Reply(int status, String type, String body) {}
	static class Account { String user, password; int number; List<Blog> blogs = new ArrayList<>(); List<Calendar> calendars = new ArrayList<>(); }
	static class Blog { String id, link, title; List<String[]> posts = new ArrayList<>(); }
	static class Calendar { String address, title; List<String[]> events = new ArrayList<>(); }

	static List<Account> accounts = new ArrayList<>();
	static Map<String, Account> tokens = new ConcurrentHashMap<>();
	static SSLSocketFactory tls;

	public static void main(String[] args) throws Exception {
		load(Path.of(args[0]));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("stubs/tls.p12"), "changeit".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		tls = context.getSocketFactory();
		ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on 127.0.0.1:" + args[1]);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket, null)).start();
		}
	}

	/** Lines "account | user | password", "blog | id | link | title", "post | published | title | content", "calendar | address | title". */
	static void load(Path file) throws Exception {
		Account account = null;
		Blog blog = null;
		for (String line : Files.readAllLines(file)) {
			String[] f = line.trim().split("\\s*\\|\\s*", 4);
			switch (f[0]) {
			case "account" -> { account = new Account(); account.user = f[1]; account.password = f[2]; accounts.add(account); account.number = accounts.size(); }
			case "blog" -> { blog = new Blog(); blog.id = f[1]; blog.link = f[2]; blog.title = f[3]; account.blogs.add(blog); }
			case "post" -> blog.posts.add(new String[] { f[1], f[2], f[3] });
			case "calendar" -> { Calendar calendar = new Calendar(); calendar.address = f[1]; calendar.title = f[2]; account.calendars.add(calendar); }
			default -> {}
			}
		}
		for (Account a : accounts)
			for (Blog b : a.blogs)
				b.posts.sort(Comparator.comparing((String[] p) -> OffsetDateTime.parse(p[0]).toInstant()).reversed());
	}

	static void serve(Socket socket, String origin) {
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			OutputStream out = socket.getOutputStream();
			if (request[0].equals("CONNECT")) {
				System.out.println("CONNECT " + request[1]);
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				String host = request[1].replaceFirst(":443$", "");
				SSLSocket tunnel = (SSLSocket) tls.createSocket(socket, host, 443, true);
				tunnel.setUseClientMode(false);
				serve(tunnel, "https://" + host);
				return;
			}
			URI uri = URI.create(origin == null ? request[1] : origin + request[1]);
			Reply reply;
			try {
				reply = answer(request[0], uri, headers.get("authorization"), new String(body, StandardCharsets.UTF_8));
			} catch (Exception ex) {
				reply = new Reply(400, "text/plain", ex + "\n");
			}
			System.out.println(request[0] + " " + uri + " " + reply.status());
			byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
			out.write(("HTTP/1.1 " + reply.status() + " " + (reply.status() < 300 ? "OK" : "Error") + "\r\nContent-Type: " + reply.type()
					+ "; charset=UTF-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(bytes);
			out.flush();
		} catch (Exception ex) {
			System.out.println("connection failed: " + ex);
		}
	}

	static Reply answer(String method, URI uri, String authorization, String body) throws Exception {
		String where = uri.getHost() + uri.getRawPath();
		if (method.equals("POST") && where.equals("www.google.com/accounts/ClientLogin")) {
			Map<String, String> form = query(body);
			for (Account a : accounts) {
				if (a.user.equals(form.get("Email")) && !a.password.isEmpty() && a.password.equals(form.get("Passwd"))) {
					// The token is issued whatever "service" the form names, so one sign-in works
					// for both blogs and calendars, unlike ClientLogin, which issues a token for
					// the requested service only.
					String token = UUID.randomUUID().toString().replace("-", "");
					tokens.put(token, a);
					return new Reply(200, "text/plain", "SID=sid" + token + "\nLSID=lsid" + token + "\nAuth=" + token + "\n");
				}
			}
			return new Reply(403, "text/plain", "Error=BadAuthentication\n");
		}
		Account account = authorization == null ? null : tokens.get(authorization.replaceFirst("^GoogleLogin auth=", ""));
		if (account == null)
			return new Reply(401, "text/plain", "Authorization required\n");
		Matcher posts = POSTS.matcher(uri.getRawPath()), events = EVENTS.matcher(uri.getRawPath());
		StringBuilder entries = new StringBuilder();
		if (method.equals("GET") && where.equals("www.blogger.com/feeds/default/blogs")) {
			for (Blog b : account.blogs)
				entries.append(entry("tag:blogger.com,1999:user-" + account.number + ".blog-" + b.id, b.title,
						"<link rel='alternate' type='text/html' href='" + esc(b.link) + "'/>"));
			return feed("tag:blogger.com,1999:user-" + account.number + ".blogs", account.user, "", entries);
		}
		if (method.equals("GET") && uri.getHost().equals("www.blogger.com") && posts.matches()) {
			for (Blog b : account.blogs) {
				if (!b.id.equals(posts.group(1)))
					continue;
				Map<String, String> query = query(uri.getRawQuery());
				int start = Integer.parseInt(query.getOrDefault("start-index", "1")), max = Integer.parseInt(query.getOrDefault("max-results", "25"));
				for (int i = start - 1; i >= 0 && i < Math.min(b.posts.size(), start - 1 + max); i++) {
					String[] p = b.posts.get(i);
					entries.append(entry("tag:blogger.com,1999:blog-" + b.id + ".post-" + (b.posts.size() - i), p[1],
							"<published>" + p[0] + "</published><updated>" + p[0] + "</updated><content type='html'>" + esc(p[2]) + "</content>"));
				}
				String next = start - 1 + max >= b.posts.size() ? "" : "<link rel='next' type='application/atom+xml' href='"
						+ esc("https://www.blogger.com/feeds/" + b.id + "/posts/default?start-index=" + (start + max) + "&max-results=" + max) + "'/>";
				return feed("tag:blogger.com,1999:blog-" + b.id + ".posts", b.title, next, entries);
			}
		}
		if (method.equals("GET") && where.equals("www.google.com/calendar/feeds/default")) {
			for (Calendar c : account.calendars)
				entries.append(entry("http://www.google.com/calendar/feeds/default/" + URLEncoder.encode(c.address, StandardCharsets.UTF_8), c.title, ""));
			return feed("http://www.google.com/calendar/feeds/default", account.user, "", entries);
		}
		if (uri.getHost().equals("www.google.com") && events.matches()) {
			for (Calendar c : account.calendars) {
				if (!c.address.equals(URLDecoder.decode(events.group(1), StandardCharsets.UTF_8)))
					continue;
				String feedId = "http://www.google.com/calendar/feeds/" + events.group(1) + "/private/full";
				synchronized (c.events) {
					if (method.equals("POST")) {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						factory.setNamespaceAware(true);
						Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
						Element when = (Element) document.getElementsByTagNameNS(GD, "when").item(0);
						// Only the id, title, content and first gd:when of the posted entry are
						// kept, and ids are counted up from 1 per calendar; every other element of
						// the posted entry is dropped.
						String[] e = { feedId + "/" + (c.events.size() + 1), text(document, "title"), text(document, "content"),
								when.getAttribute("startTime"), when.getAttribute("endTime") };
						c.events.add(e);
						return new Reply(201, "application/atom+xml", event(e));
					}
					for (String[] e : c.events)
						entries.append(event(e));
				}
				return feed(feedId, c.title, "", entries);
			}
		}
		return new Reply(404, "text/plain", "Not found\n");
	}

	static String event(String[] e) {
		return entry(e[0], e[1], "<content type='text'>" + esc(e[2]) + "</content><gd:when startTime='" + esc(e[3]) + "' endTime='" + esc(e[4]) + "'/>");
	}

	static String entry(String id, String title, String rest) {
		return "<entry xmlns='" + ATOM + "' xmlns:gd='" + GD + "'><id>" + esc(id) + "</id><title type='text'>" + esc(title) + "</title>" + rest + "</entry>";
	}

	static Reply feed(String id, String title, String links, CharSequence entries) {
		return new Reply(200, "application/atom+xml", "<?xml version='1.0' encoding='UTF-8'?><feed xmlns='" + ATOM + "' xmlns:gd='" + GD + "'><id>"
				+ esc(id) + "</id><updated>" + OffsetDateTime.now() + "</updated><title type='text'>" + esc(title) + "</title>" + links + entries + "</feed>");
	}

	static String text(Document document, String name) {
		org.w3c.dom.Node node = document.getElementsByTagNameNS(ATOM, name).item(0);
		return node == null ? "" : node.getTextContent();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	static Map<String, String> query(String s) {
		Map<String, String> map = new HashMap<>();
		for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return map;
	}

	static String readLine(InputStream in) throws Exception {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new java.io.EOFException();
			line.append((char) c);
		}
		return line.toString().replace("\r", "");
	}
}
