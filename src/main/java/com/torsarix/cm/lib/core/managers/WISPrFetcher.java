package com.torsarix.cm.lib.core.managers;

import com.torsarix.cm.lib.core.utils.DLog;

class WISPrFetcher {

	public static final String SFR_WISPR_TAG_START = "SFRLoginURL_JIL";
	public static final String SFR_WISPR_TAG_END = "-->";
	public static final String WISPR_TAG_NAME = "WISPAccessGatewayParam";
	public static final String WISPR_TAG_START = "<"+WISPR_TAG_NAME;
	public static final String WISPR_TAG_END = "</"+WISPR_TAG_NAME+">";
	
	private static final String SFR_WISPR_TAG_START_INVALID = "<!--"+WISPR_TAG_NAME;
	private static final String SFR_WISPR_TAG_START_VALID = WISPR_TAG_START;
	
	private static final String SFR_WISPR_TAG_END_INVALID = "</"+WISPR_TAG_NAME+"-->";
	private static final String SFR_WISPR_TAG_END_VALID = WISPR_TAG_END;
	
	private static final String SFR_NOT_YET = "notyet";
	private static final String SFR_SMART_CLIENT = "smartclient";
	
	/**
	 * First rewrites the commented-out start and end tags into real ones. It then returns the
	 * first WISPAccessGatewayParam element, closing tag included, or null if none is complete.
	 */
	public static String getWISPrXML(String responseBody) {
		DLog.println("getWISPrXML", responseBody);
		if (responseBody != null && (responseBody.contains(SFR_WISPR_TAG_START_INVALID) || responseBody.contains(SFR_WISPR_TAG_END_INVALID))) {
			responseBody = responseBody.replace(SFR_WISPR_TAG_START_INVALID, SFR_WISPR_TAG_START_VALID).replace(SFR_WISPR_TAG_END_INVALID, SFR_WISPR_TAG_END_VALID);
		}
		String wisprContent = null;
		if (responseBody == null) {
			return null;
		}
		int wisprTagStart = responseBody.indexOf(WISPR_TAG_START);
		// A negative fromIndex makes indexOf search from 0, so an end tag can be found even
		// without a start tag. The start < end test below rejects that case.
		int wisprTagEnd = responseBody.indexOf(WISPR_TAG_END, wisprTagStart);
		if (wisprTagEnd > -1) {
			wisprTagEnd += WISPR_TAG_END.length();
		}

		// If received message is not correctly formed XML code, don't continue
		// I must check if wisprTagEnd > -1, because body can be chunked, in first part of response
		if (wisprTagStart > -1 && wisprTagEnd > -1 && wisprTagStart < wisprTagEnd) {
			wisprContent = new String(responseBody.substring(wisprTagStart, wisprTagEnd));
			// Replacing '&' with '&amp;' for correct parsing
			if (!wisprContent.contains("&amp;")) {
				wisprContent = wisprContent.replace("&", "&amp;");
			}
		}
		return wisprContent;
	}
	
	/**
	 * Searches for the bare tag name and prepends '<', so a start tag written with a different
	 * prefix is still captured.
	 */
	public static String getSFRWISPrXML(String fullSFRString){
		int wisprTagStart = fullSFRString.indexOf(WISPR_TAG_NAME);
		int wisprTagEnd = fullSFRString.indexOf(WISPR_TAG_END, wisprTagStart);
		if (wisprTagEnd > -1) {
			wisprTagEnd += WISPR_TAG_END.length();
		}

		// If received message is not correctly formed XML code, don't continue
		// I must check if wisprTagEnd > -1, because body can be chunked, in first part of response
		if (wisprTagStart > -1 && wisprTagEnd > -1) {
			String wisprContent = new String("<" + fullSFRString.substring(wisprTagStart, wisprTagEnd));
			// Replacing '&' with '&amp;' for correct parsing
			if (!wisprContent.contains("&amp;")) {
				wisprContent = wisprContent.replace("&", "&amp;");
			}
			return wisprContent;
		}
		return null;
	}

	/**
	 * Takes the text from the SFRLoginURL_JIL marker to the next "-->", starting at the first
	 * "https", or returns null when there is none. It unescapes "&amp;" and replaces every "notyet"
	 * with "smartclient".
	 */
	public static String getSFRWISPrURL(String fullSFRString){
		int httpTagStart = fullSFRString.indexOf(SFR_WISPR_TAG_START);
		int httpTagEnd = fullSFRString.indexOf(SFR_WISPR_TAG_END, httpTagStart);
		if (httpTagStart > -1 && httpTagEnd > -1) {
			String httpContent = new String(fullSFRString.substring(httpTagStart, httpTagEnd));
			// A marked range without "https" gives no URL.
			if (!httpContent.contains("https")) {
				return null;
			}
			httpContent = httpContent.substring(httpContent.indexOf("https"));
			httpContent = httpContent.replace("&amp;", "&");
			httpContent = httpContent.replace(SFR_NOT_YET, SFR_SMART_CLIENT);
			return httpContent;
		}
		return null;
	}
	
	
}
