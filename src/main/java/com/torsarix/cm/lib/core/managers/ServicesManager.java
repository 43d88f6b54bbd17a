/*
 * Base for the XML service managers: it posts XML request text over HTTP, builds a security header
 * holding a username, a password digest, a nonce and a UTC timestamp, turns DOM documents into
 * single-line strings, and maps fault codes in response text to library exceptions. The helpers
 * chain as follows: a template string goes through createXMLDocumentWithSecurityHeader, the result
 * through convertXMLToString, that text is posted with prepareStringEntityAndGetResponse, and the
 * reply can be checked with the manage*Errors methods. The session ID sits in a static field, so
 * every instance of every subclass reads and writes the same value.
 */
package com.torsarix.cm.lib.core.managers;

import android.util.Base64;
import android.util.Log;

import com.torsarix.cm.lib.core.exceptions.InternalErrorException;
import com.torsarix.cm.lib.core.exceptions.InvalidInputException;
import com.torsarix.cm.lib.core.exceptions.UserTooLongException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class ServicesManager {
	private static final String TAG = ServicesManager.class.getCanonicalName();
    /**
     * Static, so setSessionID on any instance changes what getSessionID returns on all instances.
     */
    protected static String mSessionID = null;
    
    private static final String USER_SERVICE_INVALID_INPUT_USER_TOO_LONG = "ns1:Client.INVALID_INPUT.USER_NAME_LENGTH_TOO_LONG";
    private static final String USER_SERVICE_INVALID_INPUT = "ns1:Client.INVALID_INPUT";
    private static final String USER_SERVICE_INTERNAL_ERROR = "ns1:Client.INTERNAL_ERROR";
	
    /**
     * Sends the entity as the POST body and returns the whole response body as text, decoded with
     * the charset the response declares, if any. The given HttpPost is changed: its entity is
     * replaced, so one HttpPost can be reused for later requests.
     */
    protected String prepareStringEntityAndGetResponse (HttpClient httpClient, HttpPost httpPost, StringEntity stringEntity) throws IOException {
		
		// set content type for string entity
		stringEntity.setContentType("text/xml; charset=UTF-8");

		// add string entity to httpPost
		httpPost.setEntity(stringEntity);

		// create response object
		HttpResponse httpResponse = httpClient.execute(httpPost);

		return EntityUtils.toString(httpResponse.getEntity());
	}
    
	/**
	 * Serializes the whole document without an XML declaration, logs the text, then strips line
	 * breaks so the request goes out as one line.
	 */
	protected static String convertXMLToString (Document xmlDocument) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); 
		StringWriter stringWriter = new StringWriter(); 
		Result dst = new StreamResult(stringWriter);
		Source src = new DOMSource(xmlDocument);
		transformer.transform(src, dst);
		String soapMessage = stringWriter.getBuffer().toString();
		Log.d(TAG, soapMessage);
		// Every CR and LF is removed, including any inside text values, such as the trailing
		// newline Android's Base64.DEFAULT adds to encoded values placed in the header.
		Pattern CRLF = Pattern.compile("\n|\r");  
		Matcher m = CRLF.matcher(soapMessage);   // get a matcher object
		soapMessage=m.replaceAll("");
		return soapMessage;
	}
	
	/**
	 * Parses the template and fills a security block found by a fixed path of first children:
	 * root, then its first child, then two more first-child steps. The template must have no
	 * whitespace text nodes along that path, because getFirstChild also returns text nodes, and
	 * the block's first four children must be the username, password, nonce and created elements
	 * in that order, or the casts fail. Text is appended, so those elements should start empty.
	 */
	protected static Document createXMLDocumentWithSecurityHeader (String soapRequest, DocumentBuilderFactory documentBuilderFactory, String userName, String userPassword) throws ParserConfigurationException, SAXException, IOException {
		Document xmlDocument = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(soapRequest)));
		
		// insert username and password
		Node rootElement = xmlDocument.getFirstChild();
		Node rootChildElement1 = rootElement.getFirstChild();
		Node securityElement = rootChildElement1.getFirstChild().getFirstChild();
		Element userNameElement = (Element)securityElement.getChildNodes().item(0);
		Element passwordElement = (Element)securityElement.getChildNodes().item(1);
		Element nonceElement = (Element)securityElement.getChildNodes().item(2);
		Element createdElement = (Element)securityElement.getChildNodes().item(3);
		// A fresh nonce per request, from 0 to 9999998 in decimal digits.
		String nonceString = String.valueOf(new Random().nextInt(9999999));
		// The same timestamp string goes into both the digest and the created element, so the two
		// agree.
		String createdString = getFormatedTime();
		String passwordDigestString = calculatePasswordDigest(nonceString, createdString, userPassword);
		userNameElement.appendChild(xmlDocument.createTextNode(userName));
		passwordElement.appendChild(xmlDocument.createTextNode(passwordDigestString));
		// The nonce element carries Base64 of the same hexEncode output that starts the digest
		// input, both turned into bytes with the same default charset.
		nonceElement.appendChild(xmlDocument.createTextNode(new String(Base64.encode(hexEncode(nonceString).getBytes(), Base64.DEFAULT), "UTF-8")));
		createdElement.appendChild(xmlDocument.createTextNode(createdString));
		
		return xmlDocument;
	}
	
	/**
	 * Formats the current time in UTC to whole seconds with a literal Z suffix.
	 */
	private static String getFormatedTime () {
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(date);
	}
	
	/**
	 * Digest is Base64(SHA1(hexEncode(nonce) + created + password)), with the joined string turned
	 * into bytes with the platform default charset. Returns null if SHA1 is unavailable or the
	 * UTF-8 decoding fails; the error is only logged.
	 */
	private static String calculatePasswordDigest (String nonce, String created, String password) {
		try {
			// calculate hash value for SHA1 digest
			String str = hexEncode(nonce);
			String toDigest = str + created + password;
			MessageDigest SHA1hash = MessageDigest.getInstance("SHA1");
			SHA1hash.update(toDigest.getBytes());
			byte sha1hash[]= SHA1hash.digest();
			// encode implementation
			return new String(Base64.encode(sha1hash, Base64.DEFAULT), "UTF-8");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "ERROR CALCULATING PASSWORD DIGEST", e);
		} catch (UnsupportedEncodingException UnsEncEx) {
			Log.e(TAG, "ERROR CALCULATING PASSWORD DIGEST", UnsEncEx);
		}
		return null;
	}
	
	/**
	 * Reads the input two characters at a time as hex and appends each value as one char. Example:
	 * "1234567" gives the chars 0x12, 0x34 and 0x56; the last "7" is dropped.
	 */
	private static String hexEncode(String input) {
		StringBuilder returnStringBuilder = new StringBuilder("");
		// The bound is length minus one, so an odd trailing character is skipped and empty or
		// one-character input gives an empty string; a pair that is not hex throws
		// NumberFormatException.
		for (int loop = 0; loop < (input.length() - 2 + 1); loop = loop + 2) {
			String get2chars = input.substring(loop, loop + 2);
			int decimal = Integer.parseInt(get2chars, 16);
			char decimalToChar = (char) decimal;
			returnStringBuilder.append(decimalToChar);
		}
		return returnStringBuilder.toString();
	}
	
	/**
	 * Looks only at the first faultcode element in the response; if there is none, or its code is
	 * not an invalid-input code, the method returns normally.
	 */
	protected void manageInvalidInputErrors(String response) throws InvalidInputException, XPathExpressionException, UnsupportedEncodingException {
		XPath xPath = XPathFactory.newInstance().newXPath(); 
		Node node= (Node)xPath.evaluate("//faultcode", new InputSource(new ByteArrayInputStream(response.getBytes("utf-8"))), XPathConstants.NODE);
		// The exact too-long code is tested first because it also starts with the generic
		// invalid-input prefix and would otherwise be reported as a plain InvalidInputException.
		if(null!=node && node.getTextContent().equals(USER_SERVICE_INVALID_INPUT_USER_TOO_LONG)) {
			String errorMessage = extractFaultString(response);
			if(null!=errorMessage) throw new UserTooLongException(errorMessage); else throw new UserTooLongException("Unknown error");
		} else if(null!=node && node.getTextContent().startsWith(USER_SERVICE_INVALID_INPUT)) {
			String errorMessage = extractFaultString(response);
			if(null!=errorMessage) throw new InvalidInputException(errorMessage); else throw new InvalidInputException("Unknown error");
		}
	}
	
	/**
	 * Throws only on an exact match of the internal-error code; any other fault, or no fault,
	 * returns normally.
	 */
	protected void manageInternalErrors(String response) throws InternalErrorException, XPathExpressionException, UnsupportedEncodingException {
		XPath xPath = XPathFactory.newInstance().newXPath(); 
		Node node= (Node)xPath.evaluate("//faultcode", new InputSource(new ByteArrayInputStream(response.getBytes("utf-8"))), XPathConstants.NODE);
		if(null!=node && node.getTextContent().equals(USER_SERVICE_INTERNAL_ERROR)) {
			String errorMessage = extractFaultString(response);
			if(null!=errorMessage) throw new InternalErrorException(errorMessage); else throw new InternalErrorException("Unknown error");
			
		}
	}
	
	/**
	 * Returns the text of the first faultstring element, or null when the response has none;
	 * callers then fall back to "Unknown error".
	 */
	protected String extractFaultString(String response) throws XPathExpressionException, UnsupportedEncodingException {
		XPath xPath = XPathFactory.newInstance().newXPath(); 
		Node node= (Node)xPath.evaluate("//faultstring", new InputSource(new ByteArrayInputStream(response.getBytes("utf-8"))), XPathConstants.NODE);
		if(null!=node) {
			return node.getTextContent();
		}
		return null;
	}
    
    public String getSessionID() {
		return mSessionID;
	}

	/**
	 * Writes the shared static field, not per-instance state.
	 */
	public void setSessionID(String sessionID) {
		this.mSessionID = sessionID;
	}
}
