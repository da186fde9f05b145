// A stand-in for the Ralrorio issue server. It answers RalrorioHttpClient's GET /report?query=...
// with the issues file less the actions that the query does not match.
// Run: java stubs/RalrorioServer.java [port] [issues file]
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

public class RalrorioServer {

	private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*=\\s*'([^']*)'\\s*");

	public static void main(String[] args) throws Exception {
		File issues = new File(args.length > 1 ? args[1] : "stubs/issues.xml");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
		server.createContext("/report", exchange -> {
			try {
				String raw = exchange.getRequestURI().getRawQuery();
				// Clauses field = 'value' joined by " AND ".
				String[] clauses = URLDecoder.decode(raw == null ? "" : raw.replaceFirst("^query=", ""), "UTF-8").split(" AND ");
				Matcher[] matchers = new Matcher[clauses.length];
				for (int c = 0; c < clauses.length; c++) {
					matchers[c] = CLAUSE.matcher(clauses[c]);
					if (!matchers[c].matches()) {
						byte[] message = ("Not field = 'value': " + clauses[c]).getBytes("UTF-8");
						exchange.sendResponseHeaders(400, message.length);
						exchange.getResponseBody().write(message);
						return;
					}
				}
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(issues);
				NodeList actions = doc.getElementsByTagName("action");
				for (int i = actions.getLength() - 1; i >= 0; i--) {
					Element action = (Element) actions.item(i);
					for (Matcher m : matchers) {
						if (!action.getAttribute(m.group(1)).equals(m.group(2))) {
							action.getParentNode().removeChild(action);
							break;
						}
					}
				}
				exchange.getResponseHeaders().set("Content-Type", "application/xml");
				exchange.sendResponseHeaders(200, 0);
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(exchange.getResponseBody()));
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}
}
