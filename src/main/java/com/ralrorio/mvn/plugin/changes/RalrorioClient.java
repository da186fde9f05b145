/*
 * Runs a report query and returns the result as a DOM.
 */
package com.ralrorio.mvn.plugin.changes;

import org.w3c.dom.Document;

public interface RalrorioClient {
	
	public  Document executeReport(String query);
}
