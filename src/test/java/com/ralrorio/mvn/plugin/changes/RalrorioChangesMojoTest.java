/*
 * Runs RalrorioChangesMojo against an embedded HTTP server that records the decoded query. The
 * server answers with three actions, of issue types Requirements, Bug and Task, and with a status
 * each test may set. The mojo's private fields are filled by reflection, and the written file's
 * action types are read back in order.
 */
package com.ralrorio.mvn.plugin.changes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

public class RalrorioChangesMojoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private int status = 200;
	private String received;

	@Before
	public void startServer() throws Exception {
		// Port 0 takes any free port, and that port is then put into ralrorio.url so the client
		// reaches this server.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/report", exchange -> {
			// Decoding the raw query keeps its query= prefix, which the first test's assertion
			// includes.
			received = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
			byte[] body = ("<body><action issueType=\"Requirements\"/>"
					+ "<action issueType=\"Bug\"/><action issueType=\"Task\"/></body>").getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("ralrorio.url", "http://localhost:" + server.getAddress().getPort() + "/report");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the goal as Maven would; returns the file it is to write. */
	private File touch(String defaultType, Map<String, String> issueTypesMap) throws Exception {
		RalrorioChangesMojo mojo = new RalrorioChangesMojo();
		String[] names = { "query", "defaultType", "xmlPath", "issueTypesMap" };
		// Values follow the order of names, and xmlPath sits in a subfolder that does not exist
		// yet, so the file exists only if the mojo wrote it.
		Object[] values = { "version = '1.0'", defaultType, new File(folder.getRoot(), "new/changes.xml"), issueTypesMap };
		for (int i = 0; i < names.length; i++) {
			Field field = RalrorioChangesMojo.class.getDeclaredField(names[i]);
			field.setAccessible(true);
			field.set(mojo, values[i]);
		}
		mojo.execute();
		return (File) values[2];
	}

	/** The actions' types in order; a leftover issueType shows in front of its type. */
	private static String types(File xml) throws Exception {
		NodeList actions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("action");
		String types = "";
		for (int i = 0; i < actions.getLength(); i++) {
			Element action = (Element) actions.item(i);
			// A missing attribute reads as empty, so a converted action yields its type alone and
			// one still holding issueType yields, for example, Bugfix.
			types += action.getAttribute("issueType") + action.getAttribute("type") + " ";
		}
		return types.trim();
	}

	@Test
	public void writesTheReportWithTypes() throws Exception {
		assertEquals("add remove remove", types(touch("remove", null)));
		assertEquals("query=version = '1.0'", received);
	}

	@Test
	public void mapsIssueTypesToAcceptedTypesOnly() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Requirements", "update");
		map.put("Bug", "bogus");
		// Requirements takes its mapped update, while Bug's bogus mapping and the bogus default
		// are both expected to become fix.
		assertEquals("update fix fix", types(touch("bogus", map)));
	}

	@Test
	public void writesNoFileOnServerError() throws Exception {
		status = 500;
		assertFalse(touch("fix", null).exists());
	}
}
