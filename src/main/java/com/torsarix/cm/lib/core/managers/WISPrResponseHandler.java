package com.torsarix.cm.lib.core.managers;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a WISPr authentication reply: the response code, the network's own FON response code and
 * the logoff URL. Other elements are skipped.
 */
public class WISPrResponseHandler extends DefaultHandler {

	private StringBuilder responseCode = new StringBuilder();

	private StringBuilder fonResponseCode = new StringBuilder();

	private StringBuilder logoffURL = new StringBuilder();

	private StringBuilder actualTag;

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {

		String tag = localName.trim().toLowerCase();
		if (tag.equals("responsecode")) {
			actualTag = responseCode;
		} else if (tag.equals("fonresponsecode")) {
			actualTag = fonResponseCode;
		} else if (tag.equals("logoffurl")) {
			actualTag = logoffURL;
		} else {
			actualTag = null;
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {

		actualTag = null;
	}

	@Override
	public void characters(char[] caracteres, int start, int length) {

		if (actualTag != null) {
			actualTag.append(caracteres, start, length);
		}
	}

	/**
	 * @return the WISPr response code; 100 (login rejected) when there is none.
	 */
	public int getResponseCode() {

		return parse(responseCode, 100);
	}

	/**
	 * @return the FON response code; -1 when there is none.
	 */
	public int getFonResponseCode() {

		return parse(fonResponseCode, -1);
	}

	/**
	 * @return the logoff URL; null when there is none.
	 */
	public String getLogoffURL() {

		String url = logoffURL.toString().trim();
		return url.length() == 0 ? null : url;
	}

	public void setLogoffURL(String logoffURL) {

		this.logoffURL = new StringBuilder(logoffURL == null ? "" : logoffURL);
	}

	private static int parse(StringBuilder value, int defaultValue) {

		try {
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	public String toString() {

		StringBuilder result = new StringBuilder();

		result.append(this.getClass().getSimpleName());
		result.append("{");
		result.append("responseCode: ").append(responseCode).append(", ");
		result.append("fonResponseCode: ").append(fonResponseCode).append(", ");
		result.append("logoffURL: ").append(logoffURL);
		result.append("}");

		return result.toString();
	}
}
