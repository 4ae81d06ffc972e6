/*
 * Stand-in for a mail server: an SMTP receiver (RFC 5321 subset: EHLO/HELO, MAIL, RCPT, DATA, RSET, NOOP,
 * QUIT), as util.sendMail (javax.mail) speaks to it.
 *
 *   java stubs/SmtpServer.java <port>      listens on 127.0.0.1:<port> (util.sendMail always uses 25)
 *
 * Each message it accepts is numbered and printed: envelope sender and recipients, subject, and each MIME
 * part (single part or multipart) with its content type, file name (if any) and decoded size in bytes.
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmtpServer {
	static int messages = 0;

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("SmtpServer on " + server.getLocalPort());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> {
				try (s) {
					session(s);
				} catch (Exception e) {
					System.out.println("closed: " + e.getMessage());
				}
			}).start();
		}
	}

	static void session(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
		String from = null;
		List<String> to = new ArrayList<>();
		reply(out, "220 127.0.0.1 SMTP stand-in ready");
		for (String line; (line = in.readLine()) != null;) {
			System.out.println("< " + line);
			// Only the first four characters pick the command, so a line such as "MAILX" or
			// "DATAX" is handled as MAIL or DATA here, while SMTP compares whole command verbs.
			String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
			if (cmd.equals("EHLO") || cmd.equals("HELO")) reply(out, "250 127.0.0.1");
			else if (cmd.equals("MAIL")) {
				// The sender is kept as the raw text after the colon, angle brackets and any ESMTP
				// parameters included, while a real SMTP server parses the reverse path and its
				// parameters.
				from = line.substring(line.indexOf(':') + 1).trim();
				to.clear();
				reply(out, "250 OK");
			} else if (cmd.equals("RCPT")) {
				if (from == null) reply(out, "503 MAIL first");
				else {
					to.add(line.substring(line.indexOf(':') + 1).trim());
					reply(out, "250 OK");
				}
			} else if (cmd.equals("DATA")) {
				if (to.isEmpty()) {
					reply(out, "503 RCPT first");
					continue;
				}
				reply(out, "354 End data with <CR><LF>.<CR><LF>");
				StringBuilder data = new StringBuilder();
				for (String l; !".".equals(l = in.readLine());) {
					if (l == null) throw new Exception("connection closed during DATA, nothing kept");
					data.append(l.startsWith(".") ? l.substring(1) : l).append("\r\n");
				}
				int n;
				synchronized (SmtpServer.class) {
					n = ++messages;
				}
				System.out.println("message " + n + " from " + from + " to " + to);
				print(data.toString());
				reply(out, "250 OK message " + n);
				from = null;
				to.clear();
			} else if (cmd.equals("RSET")) {
				from = null;
				to.clear();
				reply(out, "250 OK");
			} else if (cmd.equals("NOOP")) reply(out, "250 OK");
			else if (cmd.equals("QUIT")) {
				reply(out, "221 Bye");
				return;
			} else reply(out, "502 Command not implemented");
		}
	}

	static void reply(Writer out, String r) throws Exception {
		out.write(r + "\r\n");
		out.flush();
	}

	/** Header value (unfolded) of a header block, or "". */
	static String header(String head, String name) {
		Matcher m = Pattern.compile("(?im)^" + name + ":[ \\t]*(.*(?:\\r\\n[ \\t].*)*)").matcher(head);
		return m.find() ? m.group(1).replaceAll("\\r\\n[ \\t]+", " ").trim() : "";
	}

	static String param(String value, String name) {
		Matcher m = Pattern.compile("(?i);\\s*" + name + "=\"?([^\";]*)\"?").matcher(value);
		return m.find() ? m.group(1) : null;
	}

	/** Prints the subject and each leaf part of a message or part: type, name, decoded size. */
	static void print(String entity) {
		int split = entity.indexOf("\r\n\r\n");
		String head = split < 0 ? entity : entity.substring(0, split);
		String body = split < 0 ? "" : entity.substring(split + 4);
		if (!header(head, "Subject").isEmpty()) System.out.println("  subject: " + header(head, "Subject"));
		String type = header(head, "Content-Type");
		if (type.isEmpty()) type = "text/plain";
		String boundary = param(type, "boundary");
		if (type.toLowerCase().startsWith("multipart/") && boundary != null) {
			String[] parts = body.split("(?m)^--" + Pattern.quote(boundary));
			for (int i = 1; i < parts.length; i++) {
				if (parts[i].startsWith("--")) break;
				print(parts[i].substring(parts[i].indexOf("\r\n") + 2));
			}
			return;
		}
		String name = param(header(head, "Content-Disposition"), "filename");
		if (name == null) name = param(type, "name");
		int size;
		if (header(head, "Content-Transfer-Encoding").equalsIgnoreCase("base64")) {
			size = Base64.getMimeDecoder().decode(body.replaceAll("\\s", "")).length;
		} else size = body.endsWith("\r\n") ? body.length() - 2 : body.length();
		System.out.println("  part: " + type.split(";")[0].trim() + (name == null ? "" : " name=" + name) + " " + size + " bytes");
	}
}
