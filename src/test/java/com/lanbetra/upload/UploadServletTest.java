/*
 * Runs the web app described by the project's web.xml in embedded Jetty on a free port, with a
 * JUnit temporary folder as its resource base. Each test writes its own settings file with config
 * and passes its name in the query. It posts a hand-built multipart body with post or upload, then
 * checks the reply text, redirects, saved files, the log and received mail. An Echo servlet at
 * /echo serves as the forward target. The server, root and file counter are static and shared by
 * all tests, so every settings file gets a new name.
 */
package com.lanbetra.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Runs the web app from the project's web.xml in embedded Jetty, with a temporary folder as its root,
 * and uploads to it by real multipart POSTs.
 */
public class UploadServletTest {

	/**
	 * As a class rule, the folder exists before start runs and is removed only after stop.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Server server;
	private static WebAppContext context;
	private static File root;
	private static String url;
	/**
	 * This counter numbers the settings files so that tests never overwrite each other's settings.
	 */
	private static int configs;

	// the target of forwards: shows what the upload servlet left in the request and the session
	public static class Echo extends HttpServlet {

		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {

			// getSession(false) creates no session, so the output shows whether the upload servlet
			// made one; absent values print as "null".
			HttpSession session = request.getSession(false);
			response.getWriter().print(request.getAttribute("uploadedFile") + " " + request.getAttribute("uploadError")
				+ " " + (session == null ? null : session.getAttribute("who")));
		}
	}

	@BeforeClass
	public static void start() throws Exception {

		root = tmp.getRoot();
		// Port 0 lets the system pick a free port; the real port is read back below to build url.
		server = new Server(0);
		context = new WebAppContext();
		// The descriptor path is relative, so the tests must run from the project's root folder.
		context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		context.setResourceBase(root.getPath());
		context.setContextPath("/");
		context.addServlet(Echo.class, "/echo");
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {

		server.stop();
	}

	// writes a settings file under the web app's root and returns its query
	private static String config(String... lines) throws IOException {

		// Names run settings1.cfg, settings2.cfg and so on; the lines are joined by "\n", with no
		// line end after the last one.
		String name = "settings" + (++configs) + ".cfg";
		Files.write(new File(root, name).toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return "?config=" + name;
	}

	// posts one part, with a file name unless it is null
	private static HttpURLConnection post(String query, String fileName, byte[] content) throws IOException {

		HttpURLConnection c = (HttpURLConnection) new URL(url + "/upload" + query).openConnection();
		// Redirects are not followed, so tests can read the 302 status and its Location header.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = c.getOutputStream()) {
			// With a null file name the part carries no filename and no Content-Type, so it
			// reaches the servlet as a plain form field.
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: text/plain")
				+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	private static String upload(String query, String fileName, String content) throws IOException {

		HttpURLConnection c = post(query, fileName, content.getBytes(StandardCharsets.UTF_8));
		// getInputStream throws for error statuses, so upload suits only replies that succeed.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String saved(String path) throws IOException {

		return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void uploadsFileWithEveryLine() throws IOException {

		StringBuilder text = new StringBuilder();
		// That makes 500 lines, each ending in '\n'.
		for (int i = 1; i <= 500; i++) text.append("line ").append(i).append('\n');

		assertTrue(upload("", "lines.txt", text.toString()).contains("File: lines.txt has been uploaded"));
		assertEquals(text.toString(), saved("lines.txt"));

		// a last line that starts with a dash and has no line end, at either place the copy loop can hold it
		for (String key : new String[] {"abc\n-----END-----", "-----BEGIN-----\nabc\n-----END-----"}) {
			// Both keys go to the same name and are compared exactly, so no line end may be added
			// or dropped.
			upload("", "key.pem", key);
			assertEquals(key, saved("key.pem"));
		}
	}

	@Test
	public void keepsBinaryContentWithNewlines() throws IOException {

		byte[] content = new byte[20000];
		// Every third byte is a newline; the others come from i * 7 cut to a byte, e.g. i = 1
		// gives 7 and i = 2 gives 14.
		for (int i = 0; i < content.length; i++) content[i] = (byte) (i % 3 == 0 ? '\n' : i * 7);

		// Opening the input stream sends the request and waits for the reply; closing it is all
		// the test needs.
		post("", "data.bin", content).getInputStream().close();
		assertArrayEquals(content, Files.readAllBytes(new File(root, "data.bin").toPath()));
	}

	@Test
	public void savesUnderChosenName() throws IOException {

		// Only the last segment of the name is used, so the file lands at the root as chosen.txt.
		upload("?name=some/path/chosen.txt", "original.txt", "a");
		assertEquals("a", saved("chosen.txt"));

		upload(config("name=configured.txt"), "original.txt", "b");
		assertEquals("b", saved("configured.txt"));
		// The configured name replaces the uploaded name, so no file is saved under the original.
		assertFalse(new File(root, "original.txt").exists());
	}

	@Test
	public void readsSettingsFileAgainWhenChanged() throws Exception {

		new File(root, "one").mkdir();
		new File(root, "two").mkdir();
		// Lines starting with "#" or "//" are comments, so only dir counts here.
		String query = config("# folder", "// for uploads", "dir=one");
		upload(query, "s.txt", "1");
		assertEquals("1", saved("one/s.txt"));

		File settings = new File(root, query.substring("?config=".length()));
		Files.write(settings.toPath(), "dir=two".getBytes(StandardCharsets.UTF_8));
		// The time is pushed 2 seconds ahead so the change shows even where file times are coarse.
		settings.setLastModified(settings.lastModified() + 2000);
		upload(query, "s.txt", "2");
		assertEquals("2", saved("two/s.txt"));
	}

	@Test
	public void readsSettingsFileFromInitParameter() throws Exception {

		new File(root, "three").mkdir();
		String settings = new File(root, config("dir=three").substring("?config=".length())).getAbsolutePath();
		// The servlet named "upload" in web.xml takes an absolute settings path from its init
		// parameter.
		ServletHolder holder = context.getServletHandler().getServlet("upload");
		holder.setInitParameter("config", settings);
		try {
			upload("?name=init.txt", "x.txt", "3");
		}
		finally {
			// The parameter is removed in finally, because the server is shared by all tests.
			holder.getInitParameters().remove("config");
		}
		assertEquals("3", saved("three/init.txt"));
	}

	@Test
	public void appliesUploadRules() throws IOException {

		String rules = config("callback=fn", "extensions=txt,pdf", "overwrite=0", "max=10");

		assertTrue(upload(rules, "kept.txt", "12345\n12345\n12345\nlast").contains("parent.fn('kept.txt',null);"));
		// With max=10, only the first two lines are kept from the 22-byte upload, and the callback
		// still names the file.
		assertEquals("12345\n12345\n", saved("kept.txt"));
		// With overwrite=0, a second upload to an existing name gives code '2'.
		assertTrue(upload(rules, "kept.txt", "again").contains("parent.fn(null,'2');"));
		// A name whose extension is not listed, or has none, gives code '3'.
		assertTrue(upload(rules, "image.png", "x").contains("parent.fn(null,'3');"));
		assertTrue(upload(rules, "noextension", "x").contains("parent.fn(null,'3');"));
		// Empty content gives code '0'; a missing file name, a missing folder, or a target that is
		// a folder each give '1'.
		assertTrue(upload(rules, "empty.txt", "").contains("parent.fn(null,'0');"));
		assertTrue(upload(rules, null, "no file").contains("parent.fn(null,'1');"));
		assertTrue(upload(config("callback=fn", "dir=missing/folder"), "a.txt", "x").contains("parent.fn(null,'1');"));
		new File(root, "folder.txt").mkdir();
		assertTrue(upload(rules, "folder.txt", "x").contains("parent.fn(null,'1');"));

		assertTrue(upload(rules, "one.pdf", "1").contains("parent.fn('one.pdf',null);"));
		assertEquals("1", saved("one.pdf"));
	}

	@Test
	public void repliesByRedirectOrForward() throws IOException {

		HttpURLConnection c = post(config("reply=http://localhost/done?file=$f"), "my file.txt", new byte[] {'x'});
		assertEquals(302, c.getResponseCode());
		// $f is replaced by the saved name in URL form, with its space written as '+'.
		assertEquals("http://localhost/done?file=my+file.txt", c.getHeaderField("Location"));

		// Echo prints the file name, no error and no session value.
		assertEquals("fwd.txt null null", upload(config("reply=/echo"), "fwd.txt", "x"));
	}

	@Test
	public void repliesToFailureByRedirectForwardOrPage() throws IOException {

		HttpURLConnection c = post(config("extensions=txt", "error=http://localhost/failed"), "a.exe", new byte[] {'x'});
		assertEquals(302, c.getResponseCode());
		// The error code is added as uploadError, after "?" or, if a query is already there, after
		// "&".
		assertEquals("http://localhost/failed?uploadError=3", c.getHeaderField("Location"));
		c = post(config("extensions=txt", "error=http://localhost/failed?lang=en"), "a.exe", new byte[] {'x'});
		assertEquals("http://localhost/failed?lang=en&uploadError=3", c.getHeaderField("Location"));

		assertEquals("null 3 null", upload(config("extensions=txt", "error=/echo"), "a.exe", "x"));
		// Without an error setting, the servlet answers with its own page; a plain GET with no
		// upload gets the same page.
		assertTrue(upload(config("extensions=txt"), "a.exe", "x").contains("Could not upload file"));
		assertTrue(new String(new URL(url + "/upload").openStream().readAllBytes()).contains("Could not upload file"));
	}

	@Test
	public void callsBackWithEscapedName() throws IOException {

		// The apostrophe gets a backslash so the name stays one JavaScript string.
		assertTrue(upload(config("callback=done"), "it's.txt", "x").contains("parent.done('it\\'s.txt',null);"));
	}

	@Test
	public void logsEachUpload() throws IOException {

		String query = config("log=uploads.log");
		upload(query, "first.txt", "1");
		upload(query, "second.txt", "2");

		String[] lines = saved("uploads.log").split("\n");
		assertEquals(2, lines.length);
		// The second line must end in a four-digit field, the client's address and the file name,
		// in that order.
		assertTrue(lines[1], lines[1].matches(".+ \\d{4} 127\\.0\\.0\\.1 second\\.txt"));
	}

	@Test
	public void keepsSavedNameInSession() throws IOException {

		// session=who stores the saved name under "who", which Echo prints third.
		assertEquals("kept.dat null kept.dat", upload(config("session=who", "reply=/echo"), "kept.dat", "x"));
	}

	@Test
	public void mailsNoticeWithOrWithoutAttachment() throws Exception {

		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		try {
			// The SMTP settings form one string with "\n" inside, which config writes as several
			// lines.
			String smtp = "host=localhost\nport=" + mail.getSmtp().getPort() + "\ndomain=example.org\nfrom=up@example.org";
			upload(config(smtp, "to=admin@example.org", "subject=got $f"), "report.txt", "the report");
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			assertEquals(1, mail.getReceivedMessages().length);

			MimeMessage message = mail.getReceivedMessages()[0];
			assertEquals("admin@example.org", message.getAllRecipients()[0].toString());
			assertEquals("got report.txt", message.getSubject());
			Multipart parts = (Multipart) message.getContent();
			// Only the attachment is there, with no separate text part.
			assertEquals(1, parts.getCount());
			assertEquals("report.txt", parts.getBodyPart(0).getFileName());
			assertEquals("the report", new String(parts.getBodyPart(0).getInputStream().readAllBytes(), StandardCharsets.UTF_8));

			upload(config(smtp, "to=admin@example.org", "attach=0"), "plain.txt", "x");
			assertTrue(mail.waitForIncomingEmail(5000, 2));
			// With attach=0 the mail is plain, not multipart.
			assertFalse(mail.getReceivedMessages()[1].isMimeType("multipart/*"));
		}
		finally {
			mail.stop();
		}
	}
}
