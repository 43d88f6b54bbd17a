/*
 * Collects the text of three WISPr elements from a SAX parse into separate buffers; the getters
 * return them trimmed, and empty when the element was absent.
 */
package com.torsarix.cm.lib.core.managers;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the WISPr Redirect of a captive portal: its message type, response code and login URL.
 * Other elements are skipped.
 */
public class WISPrInfoHandler extends DefaultHandler {

	private StringBuilder messageType = new StringBuilder();

	private StringBuilder responseCode = new StringBuilder();

	private StringBuilder loginURL = new StringBuilder();

	private StringBuilder actualTag;

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {

		// Matched on localName, ignoring case; SAX leaves localName empty unless the parser is
		// namespace-aware, and then nothing is captured.
		String tag = localName.trim().toLowerCase();
		if (tag.equals("messagetype")) {
			actualTag = messageType;
		} else if (tag.equals("responsecode")) {
			actualTag = responseCode;
		} else if (tag.equals("loginurl")) {
			actualTag = loginURL;
		} else {
			actualTag = null;
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {

		// Closing any element stops capture, so whitespace between tags and text after a nested
		// child are not added.
		actualTag = null;
	}

	@Override
	public void characters(char[] caracteres, int start, int length) {

		if (actualTag != null) {
			// Text may arrive in several chunks, hence append.
			actualTag.append(caracteres, start, length);
		}
	}

	public String getMessageType() {

		return messageType.toString().trim();
	}

	public String getResponseCode() {

		return responseCode.toString().trim();
	}

	public String getLoginURL() {

		return loginURL.toString().trim();
	}
}
