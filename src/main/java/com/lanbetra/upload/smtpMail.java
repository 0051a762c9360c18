/*
 * Sends one mail by speaking SMTP directly over a socket. open connects and checks for the 220
 * greeting. The setters and adders collect the envelope addresses, header lines and file paths.
 * transmit builds the whole message in memory, then runs HELO, MAIL FROM, RCPT TO and DATA. close
 * sends QUIT. The calls depend on the socket, reader and stream that open stores in fields, so
 * open must come first and close last; command writes one line and reply reads the answer and
 * checks its code.
 */
package com.lanbetra.upload;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Vector;

/**
 * Sends one message over SMTP, with the added files attached.
 */
public class smtpMail {

/**
 * SMTP wants CRLF line ends, both in commands and in the message text.
 */
private static final String CRLF = "\r\n";

private Socket socket;
private BufferedReader in;
private OutputStream out;
private String domain = "";
private String from = "";
private String to = "";
private Vector headers = new Vector();
private Vector attachments = new Vector();

/**
 * Connects and reads the server's greeting: 1 when the server is ready.
 */
public int open(String host, int port) {

	try {

		socket = new Socket(host,port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(),"ISO-8859-1"));
		out = socket.getOutputStream();

		// Any exception while connecting or reading the greeting ends in the catch, and open gives
		// 0.
		if (reply("220")) return 1;
	}
	catch (Exception e) {}

	return 0;
}

public void setDomain(String domain) {

	this.domain = domain;
}

public void setFrom(String from) {

	this.from = from;
}

public void setTo(String to) {

	this.to = to;
}

public void addHeader(String name, String value) {

	// Header lines go out in the order they were added, right after From and To.
	headers.addElement(name + ": " + value);
}

public void addAttachment(String path) {

	attachments.addElement(path);
}

/**
 * Sends the message; gives up at the first reply that is not the expected one.
 */
public void transmit() {

	try {

		StringBuffer b = new StringBuffer();

		b.append("From: " + from + CRLF);
		b.append("To: " + to + CRLF);

		for (int i = 0; i < headers.size(); i++) b.append(headers.elementAt(i) + CRLF);

		if (attachments.size() > 0) {

			// The boundary is made unique per message by the current time in milliseconds.
			String boundary = "=_upload_" + System.currentTimeMillis();

			b.append("MIME-Version: 1.0" + CRLF);
			b.append("Content-Type: multipart/mixed; boundary=\"" + boundary + "\"" + CRLF);

			for (int i = 0; i < attachments.size(); i++) {

				File f = new File((String)attachments.elementAt(i));

				// The CRLF before "--" belongs to the delimiter, so it keeps each part apart from
				// the text before it.
				b.append(CRLF + "--" + boundary + CRLF);
				b.append("Content-Type: application/octet-stream; name=\"" + f.getName() + "\"" + CRLF);
				b.append("Content-Transfer-Encoding: base64" + CRLF);
				b.append("Content-Disposition: attachment; filename=\"" + f.getName() + "\"" + CRLF + CRLF);
				// The whole file is read into memory; the MIME encoder breaks the base64 text into
				// lines of at most 76 chars, joined by CRLF.
				b.append(Base64.getMimeEncoder().encodeToString(Files.readAllBytes(f.toPath())) + CRLF);
			}

			// The closing delimiter is the boundary with "--" added after it.
			b.append(CRLF + "--" + boundary + "--" + CRLF);
		}

		// The && chain stops at the first reply without its expected code, so DATA is sent only
		// after HELO, MAIL FROM and RCPT TO each got 250; DATA expects 354.
		if (command("HELO " + domain,"250") && command("MAIL FROM:<" + from + ">","250")
			&& command("RCPT TO:<" + to + ">","250") && command("DATA","354")) {

			// The whole message goes out in one write, and a line holding only "." ends it; the
			// server confirms with 250.
			command(b + CRLF + ".","250");
		}
	}
	catch (Exception e) {}
}

/**
 * Says QUIT and closes the connection.
 */
public void close() {

	try {

		command("QUIT","221");
		socket.close();
	}
	catch (Exception e) {}
}

private boolean command(String line, String code) throws Exception {

	out.write((line + CRLF).getBytes("UTF-8"));
	out.flush();

	return reply(code);
}

// reads a reply, all of its lines, and tells whether it has the expected code
private boolean reply(String code) throws Exception {

	String line;

	do {

		// At end of stream there is no reply, so the check fails.
		if ((line = in.readLine()) == null) return false;
	} while (line.length() > 3 && line.charAt(3) == '-');

	// Only the last line of the reply is checked against the code.
	return line.startsWith(code);
}

}
