/*
 * Stand-in for an HWg sensor monitor (io server type hwgmonitor): one temperature sensor, one binary input
 * with a pulse counter and one binary output, over HTTP as ioMonitor and ioCommandDispatcher speak to it.
 *
 *   java stubs/HwgMonitor.java <port> [temperature]    listens on 127.0.0.1:<port> (default 21.5)
 *
 * GET /values.xml: the entries (ID, Name, Value, Cnt), one element a line; the connection closes after it.
 * POST /setup.xml with <BinaryOutSet><Entry><ID>id</ID><Value>v</Value></Entry>...: sets an output.
 * Entries: ID 1 "Temp 1", ID 101 "Input 1" (with Cnt), ID 151 "Output 1".
 * Standard input: "temp <value>" sets the temperature, "input 0|1" sets the input (a rise counts one).
 * It prints what it receives.
 */

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HwgMonitor {
	static String temperature;
	static int input, count, output;

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		temperature = args.length > 1 ? args[1] : "21.5";
		Thread console = new Thread(HwgMonitor::console);
		console.setDaemon(true);
		console.start();
		System.out.println("HwgMonitor on " + server.getLocalPort());
		while (true) {
			try (Socket s = server.accept()) {
				request(s);
			} catch (Exception e) {
				System.out.println("error " + e);
			}
		}
	}

	static void console() {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
			for (String l; (l = r.readLine()) != null;) {
				String[] w = l.trim().split("\\s+");
				synchronized (HwgMonitor.class) {
					if (w.length == 2 && w[0].equals("temp")) temperature = w[1];
					if (w.length == 2 && w[0].equals("input")) {
						int v = Integer.parseInt(w[1]);
						if (v == 1 && input == 0) count++;
						input = v;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	static String line(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) throw new Exception("end of stream");
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	static void request(Socket s) throws Exception {
		s.setSoTimeout(10000);
		InputStream in = s.getInputStream();
		String request = line(in);
		int length = 0;
		for (String h; !(h = line(in)).isEmpty();) {
			if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
		}
		String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
		System.out.println(request + (body.isEmpty() ? "" : " " + body));
		String reply;
		synchronized (HwgMonitor.class) {
			if (request.startsWith("GET /values.xml")) {
				reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>\n<SenSet>\n"
						+ entry(1, "Temp 1", temperature, null) + "</SenSet>\n<BinaryInSet>\n"
						+ entry(101, "Input 1", Integer.toString(input), Integer.toString(count))
						+ "</BinaryInSet>\n<BinaryOutSet>\n" + entry(151, "Output 1", Integer.toString(output), null)
						+ "</BinaryOutSet>\n</Root>\n";
			} else if (request.startsWith("POST /setup.xml")) {
				Matcher m = Pattern.compile("<Entry><ID>(\\d+)</ID><Value>(\\d+)</Value></Entry>").matcher(body);
				reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>\n";
				while (m.find()) {
					if (m.group(1).equals("151")) {
						output = Integer.parseInt(m.group(2)) == 0 ? 0 : 1;
						System.out.println("output 151 = " + output);
					}
				}
				reply += "</Root>\n";
			} else {
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.0 404 Not Found\r\nConnection: close\r\n\r\n".getBytes());
				return;
			}
		}
		OutputStream out = s.getOutputStream();
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\nConnection: close\r\n\r\n" + reply).getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	static String entry(int id, String name, String value, String cnt) {
		return "<Entry>\n<ID>" + id + "</ID>\n<Name>" + name + "</Name>\n<Value>" + value + "</Value>\n"
				+ (cnt == null ? "" : "<Cnt>" + cnt + "</Cnt>\n") + "</Entry>\n";
	}
}
