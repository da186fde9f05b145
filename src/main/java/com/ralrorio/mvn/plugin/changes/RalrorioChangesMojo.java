/*
 * Maven goal that runs the configured query through a RalrorioClient, then rewrites every action
 * element of the returned DOM so its issueType attribute becomes a type attribute, and writes the
 * result to xmlPath. execute must first fill issueTypesMap and acceptedTypes, because processDoc
 * reads both. defaultType is checked against the accepted set before any mapping happens.
 */
package com.ralrorio.mvn.plugin.changes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Goal which writes the changes file from a Ralrorio report.
 *
 * @goal touch
 *
 * @phase process-sources
 */
public class RalrorioChangesMojo  extends AbstractMojo {


	/**
	 * Ralrorio Query.
	 *
	 * @parameter expression="${changes.query}" default-value="Version build
	 *            release 'version' AND planned delivery =
	 *            'version' "
	 * @required
	 *
	 */
	private String query;

	/**
	 * The default action  type.
	 *
	 * @parameter expression="${changes.defaultType}" default-value="fix"
	 *            must be add, fix, update or remove
	 *
	 */
	private String defaultType;

	/**
	 * @parameter
	 * @required
	 */
	private File xmlPath;

	/**
	 * @parameter
	 */
	private Map<String, String> issueTypesMap;

	/**
	 * Holds add, fix, update and remove; it stays null until execute fills it, so processDoc must
	 * not run before that.
	 */
	private Set<String> acceptedTypes;

	private final static String TYPE_ADD="add";
	private final static String TYPE_FIX="fix";
	private final static String TYPE_UPDATE="update";
	private final static String TYPE_REMOVE="remove";

	public void execute() throws MojoExecutionException {
		getLog().info("Using query:" + query);
		RalrorioClient client = new RalrorioHttpClient();
		// Only an unconfigured map gets the Requirements entry; a map supplied by the user is kept
		// unchanged.
		if(issueTypesMap==null  ) {
			issueTypesMap=new HashMap<String, String>();
			issueTypesMap.put("Requirements", TYPE_ADD);
		}
		acceptedTypes = new HashSet<String>();
		acceptedTypes.add(TYPE_ADD);
		acceptedTypes.add(TYPE_FIX);
		acceptedTypes.add(TYPE_UPDATE);
		acceptedTypes.add(TYPE_REMOVE);
		// Example: a configured "delete" is not in the set, so a warning is logged and "fix" is
		// used.
		if(defaultType==null || !acceptedTypes.contains(defaultType)) {
			getLog().warn("Not valid default type use: add, fix, update or remove. Using default type:\"fix\"");
			defaultType=TYPE_FIX;
		}
		Document reportDoc=client.executeReport(query);
		// A null report ends the goal without writing the file or failing the build.
		if (reportDoc==null) {
			System.out.println("RalrorioChangesMojo.execute() null report");
			return;
		}
		processDoc(reportDoc);
		File parent=xmlPath.getParentFile();
		// The result of mkdirs is not checked; if the directory cannot be made, opening the stream
		// below fails and the goal fails.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream os=null;
			try {
				os = new FileOutputStream(xmlPath);
			} catch (FileNotFoundException e1) {
				throw new MojoExecutionException("Error creating file ", e1);
			}
		try {

			writeDom(reportDoc,os);
		} catch (Exception e) {
			throw new MojoExecutionException("Error creating file ", e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					//ignore
				}
			}
		}

	}

	/**
	 * Process document to set type based on issue type
	 * @param document
	 */

	private void processDoc(Document document) {
		NodeList actions= document.getElementsByTagName("action");
		// getElementsByTagName returns a live list, but only attributes change here, so the
		// indices stay valid.
		for (int i=0;i<actions.getLength();i++) {
			Element action=(Element)actions.item(i);
			String issueType=action.getAttribute("issueType");
			// The attribute is removed so the written file carries only type.
			action.removeAttribute("issueType");
			// Example: with the built-in map, "Requirements" gives "add", while "Bug" or a missing
			// attribute falls to defaultType.
			String actionType=issueTypesMap.get(issueType);
			//use default action type if null or not accepted
			if (actionType==null || !acceptedTypes.contains(actionType)) {
				actionType=defaultType;
			}
			action.setAttribute("type",actionType);
		}
	}


	/**
	 * Writing dom to the output stream
	 */
	private void writeDom(Document document,OutputStream os) throws TransformerException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// With no stylesheet, the transformer copies the DOM to the stream unchanged.
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(os);
		transformer.transform(source, result);
	}
}
