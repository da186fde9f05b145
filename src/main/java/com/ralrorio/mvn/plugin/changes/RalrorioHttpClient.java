/*
 * Sends the query, URL-encoded as UTF-8, to the address in the ralrorio.url property and parses
 * the reply as XML into a DOM document.
 */
package com.ralrorio.mvn.plugin.changes;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Asks the Ralrorio server, at the system property "ralrorio.url", for the report of a query.
 */
public class RalrorioHttpClient implements RalrorioClient {

	public Document executeReport(String query) {
		try {
			String address = System.getProperty("ralrorio.url", "http://localhost:8080/report");
			InputStream in = new URL(address + "?query=" + URLEncoder.encode(query, "UTF-8")).openStream();
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Every failure is only printed here, including an HTTP error status that makes
			// openStream throw, and callers get null.
			e.printStackTrace();
			return null;
		}
	}
}
