/*
 * Collects selected fields from a WISPr-style XML reply while a SAX parser streams it.
 * startElement records which known element is current, and characters appends text to one of four
 * buffers when that element is responsecode, loginresultsurl, logoffurl or messagetype. The
 * getters trim what was gathered. The buffers are never cleared, so reusing an instance appends a
 * second document's text to the first.
 */
package com.torsarix.cm.lib.core.managers;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class Phase2WISPrResponseHandler extends DefaultHandler {

	enum Tag {
		wispaccessgatewayparam, redirect, responsecode, fonresponsecode, logoffurl, replymessage, authenticationpollreply, messagetype, authenticationreply, loginresultsurl, accessprocedure
	}

	private StringBuilder responseCode = new StringBuilder();

	private StringBuilder loginResults = new StringBuilder();

	private StringBuilder logoffURL = new StringBuilder();

	private StringBuilder messageType = new StringBuilder();

	/**
	 * This is not reset when an element ends, so text after a closing tag, such as whitespace
	 * before the next tag, is added to the buffer of the last tracked element; the getters trim it
	 * away.
	 */
	private Tag actualTag;

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {

		// Element names are matched to a Tag constant after trimming and lowercasing. Any other
		// name leaves no tag, so its text is skipped.
		try {
			actualTag = Tag.valueOf(localName.trim().toLowerCase());
		} catch (IllegalArgumentException e) {
			actualTag = null;
		}

	}

	@Override
	public void characters(char[] caracteres, int start, int length) {

		// Only the slice from start to start+length belongs to this event, and the parser may
		// deliver one element's text over several calls, hence appending.
		String bufferCaracteres = new String(caracteres).substring(start, start + length);

		if (actualTag == null) {
			return;
		}
		if (actualTag.equals(Tag.responsecode)) {
			//Store response code
			responseCode.append(bufferCaracteres);
		} else if (actualTag.equals(Tag.loginresultsurl)) {
			loginResults.append(bufferCaracteres);
		} else if (actualTag.equals(Tag.logoffurl)) {
			logoffURL.append(bufferCaracteres);
		} else if (actualTag.equals(Tag.messagetype)) {
			messageType.append(bufferCaracteres);
		}
	}

	public int getResponseCode() {

		int result = 100; //Returned when the response code cannot be parsed.

		try {
			// A missing responsecode element leaves the buffer empty, which also fails to parse
			// and so yields the default.
			result = Integer.parseInt(responseCode.toString().trim());
		} catch (NumberFormatException e) {
			//Keep the default code.
		}

		return result;
	}

	public String getLoginResults() {

		return loginResults.toString().trim();
	}

	public String getLogoffURL() {

		return logoffURL.toString().trim();
	}

	public String getMessageType() {

		return messageType.toString().trim();
	}

	/**
	 * Prints the untrimmed buffers, so any whitespace collected by characters appears here.
	 */
	@Override
	public String toString() {

		StringBuilder result = new StringBuilder();

		result.append(this.getClass().getSimpleName());
		result.append("{");
		result.append("responseCode: ").append(responseCode).append(", ");
		result.append("loginResults: ").append(loginResults).append(", ");
		result.append("logoffURL: ").append(logoffURL).append(", ");
		result.append("messageType: ").append(messageType);
		result.append("}");

		return result.toString();
	}

}
