// Stand-in for a Yamaha network AV receiver (RX-V series, XML control over HTTP), for the `yamaharxv67` driver
// (YamahaRX.java). Run: java stubs/YamahaReceiver.java <port>   (listens on 127.0.0.1 only)
// Serves POST /YamahaRemoteControl/ctrl: <YAMAHA_AV cmd="GET"> reads and <YAMAHA_AV cmd="PUT"> writes of the
// system power and party mode and of four zones (Main_Zone, Zone_2..Zone_4): power, sleep, volume (Lvl Val on
// the -805..165 scale, tenths of dB), mute, input and, in the main zone, surround program, straight and enhancer.
// <Zone>/Basic_Status returns the zone's state. System power reads On while any zone is on; setting it On powers
// the main zone, Standby powers every zone down. Unknown elements (scenes too: none is stored) answer RC="3", bad
// values RC="4".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class YamahaReceiver {
	static final String ZONE = "<Power_Control><Power>Standby</Power><Sleep>Off</Sleep></Power_Control>"
			+ "<Volume><Lvl><Val>-400</Val><Exp>1</Exp><Unit>dB</Unit></Lvl><Mute>Off</Mute></Volume>"
			+ "<Input><Input_Sel>HDMI1</Input_Sel><Current_Input_Sel_Item><Title>HDMI1</Title></Current_Input_Sel_Item></Input>";
	static Document state;

	public static void main(String[] args) throws Exception {
		state = parse("<YAMAHA_AV><System><Power_Control><Power>Standby</Power></Power_Control><Party_Mode><Mode>Off</Mode>"
				+ "<Target_Zone><Zone_2>Enable</Zone_2><Zone_3>Enable</Zone_3><Zone_4>Enable</Zone_4></Target_Zone></Party_Mode></System>"
				+ "<Main_Zone>" + ZONE + "<Surround><Program_Sel><Current><Straight>Off</Straight><Enhancer>Off</Enhancer>"
				+ "<Sound_Program>Standard</Sound_Program></Current></Program_Sel></Surround></Main_Zone>"
				+ "<Zone_2>" + ZONE + "</Zone_2><Zone_3>" + ZONE + "</Zone_3><Zone_4>" + ZONE + "</Zone_4></YAMAHA_AV>");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 10);
		server.createContext("/YamahaRemoteControl/ctrl", YamahaReceiver::handle);
		server.start();
		System.out.println("Yamaha receiver stand-in on 127.0.0.1:" + args[0]);
	}

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	static void handle(HttpExchange x) {
		try {
			String request = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("RX " + request);
			String answer;
			synchronized (YamahaReceiver.class) {
				answer = answer(parse(request).getDocumentElement());
			}
			System.out.println("TX " + answer);
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
		} catch (Exception e) {
			System.out.println("bad request: " + e);
			try {
				x.sendResponseHeaders(400, -1);
			} catch (Exception ignore) {
			}
		}
		x.close();
	}

	static String answer(Element request) throws Exception {
		String cmd = request.getAttribute("cmd");
		List<Element> leaves = new ArrayList<>();
		leaves(request, leaves);
		int rc = 0;
		StringBuilder body = new StringBuilder();
		for (Element leaf : leaves) {
			List<String> path = new ArrayList<>();
			for (Node n = leaf; n != request; n = n.getParentNode()) path.add(0, n.getNodeName());
			boolean status = path.size() == 2 && path.get(1).equals("Basic_Status");
			Element target = find(status ? path.subList(0, 1) : path);
			if (target == null || status && target.getNodeName().equals("System")) {
				rc = 3;
			} else if (cmd.equals("GET")) {
				syncSystemPower();
				body.append(wrap(path, children(target)));
			} else if (cmd.equals("PUT")) {
				rc = Math.max(rc, put(path, target, leaf.getTextContent()));
			} else rc = 1;
		}
		return "<YAMAHA_AV rsp=\"" + cmd + "\" RC=\"" + rc + "\">" + (rc == 0 ? body : "") + "</YAMAHA_AV>";
	}

	static void leaves(Element e, List<Element> out) {
		boolean inner = false;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element c) {
				inner = true;
				leaves(c, out);
			}
		}
		if (!inner && e.getParentNode() != e.getOwnerDocument()) out.add(e);
	}

	static Element find(List<String> path) {
		Element e = state.getDocumentElement();
		for (String name : path) {
			Element next = null;
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeName().equals(name)) next = (Element) n;
			}
			if (next == null) return null;
			e = next;
		}
		return e;
	}

	static int put(List<String> path, Element target, String value) {
		String p = String.join(".", path);
		if (value.isEmpty() || target.getFirstChild() instanceof Element) return 4;
		if (p.endsWith("Lvl.Val")) {
			try {
				int v = Integer.parseInt(value);
				if (v < -805 || v > 165) return 4;
			} catch (NumberFormatException e) {
				return 4;
			}
		} else if (p.endsWith("Lvl.Exp") || p.endsWith("Lvl.Unit")) {
			return target.getTextContent().equals(value) ? 0 : 4;
		} else if (p.endsWith("Power")) {
			if (!value.equals("On") && !value.equals("Standby")) return 4;
			if (p.startsWith("System.")) {
				for (String zone : new String[] {"Main_Zone", "Zone_2", "Zone_3", "Zone_4"}) {
					if (value.equals("Standby") || zone.equals("Main_Zone")) find(List.of(zone, "Power_Control", "Power")).setTextContent(value);
				}
			}
		} else if (p.endsWith("Input_Sel")) {
			// Any non-empty input name is stored and echoed as the current title here, while a
			// real receiver can select only its own fixed set of inputs.
			find(List.of(path.get(0), "Input", "Current_Input_Sel_Item", "Title")).setTextContent(value);
		} else if (p.endsWith("Sleep")) {
			if (!value.matches("Off|(30|60|90|120) min")) return 4;
		} else if (!value.equals("On") && !value.equals("Off") && !p.endsWith("Sound_Program")) {
			return 4;
		}
		target.setTextContent(value);
		return 0;
	}

	static void syncSystemPower() {
		String on = "Standby";
		for (String zone : new String[] {"Main_Zone", "Zone_2", "Zone_3", "Zone_4"}) {
			if (find(List.of(zone, "Power_Control", "Power")).getTextContent().equals("On")) on = "On";
		}
		find(List.of("System", "Power_Control", "Power")).setTextContent(on);
	}

	static String wrap(List<String> path, String inner) {
		StringBuilder sb = new StringBuilder(inner);
		for (int i = path.size() - 1; i >= 0; i--) sb.insert(0, "<" + path.get(i) + ">").append("</" + path.get(i) + ">");
		return sb.toString();
	}

	static String children(Element e) throws Exception {
		var t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) t.transform(new DOMSource(n), new StreamResult(w));
		return w.toString();
	}
}
