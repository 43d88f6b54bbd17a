/*
 * Talks to a SOAP user service to log a user in and out, create a user, check a user's credentials
 * and fetch the user's profile category, turning each reply into a ServicesManager result code.
 * Each public operation builds its request in a create*Request helper. That helper fills the empty
 * elements of a fixed envelope template, then hands the text to the inherited client and post. A
 * process*Response method parses the reply and reads service-namespace elements with XPath. A
 * successful login stores the session token that getUserProfile later sends, and a successful
 * profile reply stores the profile type, so login must succeed before the profile request carries
 * a token.
 */
package com.torsarix.wifi.services;

import android.util.Log;

import com.torsarix.cm.lib.core.CoreLibrary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LoginServicesManager extends ServicesManager {

	private static final String TAG = LoginServicesManager.class.getName();
	
	/**
	 * Stays null until processGetProfileResponse sees a SUCCESS reply whose resultObject text
	 * equals one of the three profile name constants; a name matching none leaves the previous
	 * value in place.
	 */
	private UserProfileType userProfileType;

	/**
	 * The three categories a profile reply can be mapped to; isUserAnAlien tests for the third.
	 */
	public enum UserProfileType {
		LINUS_USER,
		BILL_USER,
		ALIEN_USER
	}

	/**
	 * Exact resultObject texts compared in processGetProfileResponse; equals is case-sensitive, so
	 * a differently cased name matches none.
	 */
	private static final String LINUS_USER = "Linus";
	private static final String BILL_USER = "Bill";
	private static final String ALIEN_USER = "Alien";

	/**
	 * Reply texts compared against either the code or the description element, depending on the
	 * operation; SUCCESS is also what processLogoutResponse expects in the description.
	 */
	private static String CHECK_CREDENTIALS_SUCCESS = "SUCCESS";
	private static String CHECK_CREDENTIALS_USER_NOT_FOUND = "USER_NOT_FOUND";
	private static String CHECK_CREDENTIALS_INTERNAL_ERROR = "INTERNAL_ERROR";

	/**
	 * Codes recognised only by processCreateUserResponse, mapped to USER_ALREADY_EXISTS and
	 * NON_REGISTRABLE_REALM respectively.
	 */
	private static String USER_ALREADY_EXISTS_ERROR = "USER_ALREADY_EXISTS";
	private static String USER_SERVICE_INVALID_DOMAIN = "INVALID_DOMAIN";


	/**
	 * Written only by processLoginResponse on a SUCCESS reply and read by
	 * createGetUserProfileRequest and the getter; logoutUser sends its own argument and does not
	 * reset this field.
	 */
	private String userServiceSessionToken;

	/**
	 * Service address passed through CoreLibrary.serverURL; both the shared post built in the
	 * constructor and the private post in checkUsernameAndPassword are aimed at the result.
	 */
	private String wsUser = "https://user.service.example/appuser/userService/userService";

	public LoginServicesManager() {
		// Sets the inherited httpPost that loginUser, logoutUser, getUserProfile and createUser
		// all reuse with a fresh entity per call; checkUsernameAndPassword builds its own instead.
		httpPost = new HttpPost(CoreLibrary.serverURL(wsUser));
	}
	
	/**
	 * Builds the login envelope, posts it through the inherited helper and returns whatever
	 * processLoginResponse maps the reply to; any of the caught exceptions is logged and the
	 * method then returns ERROR.
	 */
	public int loginUser(String user, String password) {
		
		// Kept as ERROR when any step below throws one of the caught exceptions, so the caller
		// never sees an exception from these failures.
		int resultCode = ServicesManager.ERROR;
		
		try {

			StringEntity requestEntity = new StringEntity(createLoginUserRequest(user, password), HTTP.UTF_8);
			
			String loginUserResponse = prepareStringEntityAndGetResponse(httpClient, httpPost, requestEntity);

			// The response carries the session token, so its body is not logged
			if (loginUserResponse != null) {
				Log.d(TAG, "Login response received");
			}

			// Called even when the reply is null; processLoginResponse first passes it to
			// checkError before any parsing.
			resultCode = processLoginResponse(loginUserResponse);

		} catch (ClientProtocolException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		}
		
		return resultCode;

	}

	/**
	 * Maps a login reply to a result code and, on success, stores the session token. The reply
	 * must contain a LoginUserResponse element and a code element, otherwise ERROR is returned.
	 * Code SUCCESS plus a sessionToken gives SUCCESS; SUCCESS without a token gives ERROR. For any
	 * other code the description text decides: USER_NOT_FOUND gives USER_NOT_FOUND, INTERNAL_ERROR
	 * gives ERROR, anything else gives DATA_VALIDATION, and a missing description leaves ERROR.
	 */
	public int processLoginResponse(String loginUserResponse) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerException {
		
		int resultCode = ServicesManager.ERROR;
		
		// Returns before parsing when the inherited checkError flags the reply, so the parser
		// never sees it.
		if (checkError(loginUserResponse)) {
			return ServicesManager.ERROR;
		}

		InputSource inputSource = new InputSource(new StringReader(loginUserResponse));

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document document = builder.parse(inputSource);

		// Serialises the parsed document back to text without an XML declaration; each XPath query
		// below reads this text through a new InputSource, because a byte stream is used up by one
		// evaluation and cannot be read again.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter stringWriter = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(stringWriter));
		String xml = stringWriter.getBuffer().toString();

		XPath xpath = XPathFactory.newInstance().newXPath();
		// Binds only the prefix ns1 to the service namespace; the expressions below use no other
		// prefix, and any other prefix resolves to null.
		xpath.setNamespaceContext(new NamespaceContext() {

			@Override
			public Iterator getPrefixes(String namespaceURI) {
				return null;
			}

			@Override
			public String getPrefix(String namespaceURI) {
				return null;
			}

			@Override
			public String getNamespaceURI(String prefix) {

				if ("ns1".equals(prefix)) {
					return "http://service.ws.user.api.example/";
				}
				return null;
			}
		});

		String expression;

		// The leading // finds the element at any depth inside the SOAP envelope and body, and
		// matching goes by namespace URI and local name, so the prefix the server itself used does
		// not matter.
		expression = "//ns1:LoginUserResponse";

		InputSource source = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));

		// With XPathConstants.NODE the result is the first match in document order, or null when
		// nothing matches.
		Node loginUserResponseNode = (Node) xpath.evaluate(expression, source, XPathConstants.NODE);

		if (loginUserResponseNode != null) {

			expression = "//ns1:code";

			source = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));

			Node codeNode = (Node) xpath.evaluate(expression, source, XPathConstants.NODE);

			if (codeNode != null) {

				// Reads the text of the element's first child; for a reply holding a code element
				// with the text SUCCESS this yields SUCCESS.
				String codeValue = codeNode.getFirstChild().getTextContent();

				if (CHECK_CREDENTIALS_SUCCESS.equals(codeValue)) {

					expression = "//ns1:sessionToken";

					source = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));

					Node sessionTokenNode = (Node) xpath.evaluate(expression, source, XPathConstants.NODE);

					if (sessionTokenNode != null) {

						// The only assignment of the session token; getUserProfile depends on it
						// having happened.
						userServiceSessionToken = sessionTokenNode.getFirstChild().getTextContent();

						resultCode = ServicesManager.SUCCESS;

					} else {
						resultCode =  ServicesManager.ERROR;
					}

				} else {

					// In this branch the outcome comes from the description element, not the code,
					// unlike processGetProfileResponse, which maps the code itself.
					expression = "//ns1:description";

					source = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));

					Node descriptionNode = (Node) xpath.evaluate(expression, source, XPathConstants.NODE);

					if (descriptionNode != null) {

						String descriptionValue =descriptionNode.getFirstChild().getTextContent();

						// For example, a description of USER_NOT_FOUND gives USER_NOT_FOUND,
						// INTERNAL_ERROR gives ERROR, and a description such as a validation
						// message gives DATA_VALIDATION.
						if (CHECK_CREDENTIALS_USER_NOT_FOUND.equals(descriptionValue)){
							resultCode = ServicesManager.USER_NOT_FOUND;
						}else if (CHECK_CREDENTIALS_INTERNAL_ERROR.equals(descriptionValue)){
							resultCode = ServicesManager.ERROR;
						}else{
							resultCode = ServicesManager.DATA_VALIDATION;
						}
					}
				}


			}

		} 		
		
		return resultCode;

	}

	/**
	 * Sends the token passed in, which may differ from the stored userServiceSessionToken, and
	 * returns the code from processLogoutResponse; caught exceptions give ERROR.
	 */
	public int logoutUser(String sessionToken) {
		
		int resultCode = ServicesManager.ERROR;
		
		try {

			StringEntity requestEntity = new StringEntity(createLogoutUserRequest(sessionToken), HTTP.UTF_8);
			
			String logoutUserResponse = prepareStringEntityAndGetResponse(httpClient, httpPost, requestEntity);

			if (logoutUserResponse != null) {
				Log.d(TAG, String.format("Logout response: %s", logoutUserResponse));
			}

			resultCode = processLogoutResponse(logoutUserResponse);

		} catch (ClientProtocolException e) {
			Log.e(TAG, "ERROR LOGOUT USERNAME", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR LOGOUT USERNAME", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR LOGOUT USERNAME", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR LOGOUT USERNAME", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR LOGOUT USERNAME", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR LOGOUT USERNAME", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR LOGOUT USERNAME", e);
		}
		
		return resultCode;

	}

	/**
	 * Decides the logout outcome from the description element alone, with no code lookup. A
	 * LogoutUserResponse whose description reads SUCCESS gives SUCCESS; any other description text
	 * gives DATA_VALIDATION. A missing wrapper or description leaves ERROR, as does a reply
	 * flagged by checkError.
	 */
	public int processLogoutResponse(String logoutUserResponse) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerException {
		
		int resultCode = ServicesManager.ERROR;
		
		if (checkError(logoutUserResponse)) {
			return ServicesManager.ERROR;
		}

		InputSource inputSource = new InputSource(new StringReader(logoutUserResponse));

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document document = builder.parse(inputSource);

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter stringWriter = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(stringWriter));
		String xml = stringWriter.getBuffer().toString();

		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {

			@Override
			public Iterator getPrefixes(String namespaceURI) {
				return null;
			}

			@Override
			public String getPrefix(String namespaceURI) {
				return null;
			}

			@Override
			public String getNamespaceURI(String prefix) {

				if ("ns1".equals(prefix)) {
					return "http://service.ws.user.api.example/";
				}
				return null;
			}
		});

		String expression;

		expression = "//ns1:LogoutUserResponse";

		InputSource source = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));

		Node logoutUserResponseNode = (Node) xpath.evaluate(expression, source, XPathConstants.NODE);

		if (logoutUserResponseNode != null) {

			expression = "//ns1:description";

			source = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));

			Node descriptionNode = (Node) xpath.evaluate(expression, source, XPathConstants.NODE);

			if (descriptionNode != null) {

				String descriptionValue =descriptionNode.getFirstChild().getTextContent();

				if (CHECK_CREDENTIALS_SUCCESS.equals(descriptionValue)) {
					resultCode = ServicesManager.SUCCESS;
				}else{
					resultCode = ServicesManager.DATA_VALIDATION;
				}
			}
		} 		

		return resultCode;

	}

	/**
	 * Takes no argument: the request carries userServiceSessionToken, so it only holds a token
	 * after loginUser has succeeded; the result comes from processGetProfileResponse, or ERROR on
	 * a caught exception.
	 */
	public int getUserProfile() {
		
		int resultCode = ServicesManager.ERROR;
		
		try {

			StringEntity requestEntity = new StringEntity(createGetUserProfileRequest(), HTTP.UTF_8);
			
			String getUserProfileResponse = prepareStringEntityAndGetResponse(httpClient, httpPost, requestEntity);

			if (getUserProfileResponse != null) {
				Log.d(TAG, String.format("GetUserProfile response: %s", getUserProfileResponse));
			}

			resultCode = processGetProfileResponse(getUserProfileResponse);

		} catch (ClientProtocolException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		}
		
		return resultCode;
	}

	/**
	 * Maps a profile reply to a result code and records the profile type. Code SUCCESS with a
	 * resultObject gives SUCCESS even when the name matches no profile constant, in which case
	 * userProfileType is left as it was. SUCCESS without resultObject gives ERROR. Other codes map
	 * as USER_NOT_FOUND to USER_NOT_FOUND, INTERNAL_ERROR to ERROR, and the rest to
	 * DATA_VALIDATION. A missing wrapper or code leaves ERROR.
	 */
	public int processGetProfileResponse(String getUserProfileResponse) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerException {
		
		int resultCode = ServicesManager.ERROR;
		
		if (checkError(getUserProfileResponse)) {
			return ServicesManager.ERROR;
		}

		InputSource inputSource = new InputSource(new StringReader(getUserProfileResponse));

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document document = builder.parse(inputSource);

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter stringWriter = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(stringWriter));
		String xml = stringWriter.getBuffer().toString();

		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {

			@Override
			public Iterator getPrefixes(String namespaceURI) {
				return null;
			}

			@Override
			public String getPrefix(String namespaceURI) {
				return null;
			}

			@Override
			public String getNamespaceURI(String prefix) {

				if ("ns1".equals(prefix)) {
					return "http://service.ws.user.api.example/";
				}
				return null;
			}
		});

		String expression;

		expression = "//ns1:GetUserProfileResponse";

		InputSource source = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));

		Node getUserProfileResponseNode = (Node) xpath.evaluate(expression, source, XPathConstants.NODE);

		if (getUserProfileResponseNode != null) {


			expression = "//ns1:code";

			source = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));

			Node codeNode = (Node) xpath.evaluate(expression, source, XPathConstants.NODE);

			if (codeNode != null) {

				String codeValue = codeNode.getFirstChild().getTextContent();

				if (CHECK_CREDENTIALS_SUCCESS.equals(codeValue)) {

					expression = "//ns1:resultObject";

					source = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));

					Node resultObjectNode = (Node) xpath.evaluate(expression, source, XPathConstants.NODE);

					if (resultObjectNode != null) {

						// The first child's text is the profile name; for example a resultObject
						// reading Alien sets ALIEN_USER, which makes isUserAnAlien return true.
						String profileName = resultObjectNode.getFirstChild().getTextContent();
						
						Log.e(TAG, String.format("User profile: %s", profileName));

						if (profileName.equals(LINUS_USER)) {
							userProfileType = UserProfileType.LINUS_USER;
						}else if (profileName.equals(BILL_USER)) {
							userProfileType = UserProfileType.BILL_USER;
						}else if (profileName.equals(ALIEN_USER)) {
							userProfileType = UserProfileType.ALIEN_USER;
						}						

						resultCode = ServicesManager.SUCCESS;

					} else {
						resultCode = ServicesManager.ERROR;
					}


				}else {

					// Here the non-success outcome is read from the code value itself, not from a
					// description element.
					if (CHECK_CREDENTIALS_USER_NOT_FOUND.equals(codeValue)){
						resultCode = ServicesManager.USER_NOT_FOUND;
					}else if (CHECK_CREDENTIALS_INTERNAL_ERROR.equals(codeValue)){
						resultCode = ServicesManager.ERROR;
					}else{
						resultCode = ServicesManager.DATA_VALIDATION;
					}

				}
			} 
		} 
		
		return resultCode;

	}

	/**
	 * Maps a create-user reply by its code: SUCCESS gives SUCCESS, USER_ALREADY_EXISTS gives
	 * USER_ALREADY_EXISTS, INVALID_DOMAIN gives NON_REGISTRABLE_REALM, and any other code gives
	 * ERROR. A reply flagged by checkError, or one lacking CreateUserResponse or code, also gives
	 * ERROR.
	 */
	public int processCreateUserResponse(String createUserResponse) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerException {
		
		int resultCode = ServicesManager.ERROR;
		
		if (checkError(createUserResponse)) {
			return ServicesManager.ERROR;
		}

		InputSource inputSource = new InputSource(new StringReader(createUserResponse));

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document document = builder.parse(inputSource);

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter stringWriter = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(stringWriter));
		String xml = stringWriter.getBuffer().toString();

		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {

			@Override
			public Iterator getPrefixes(String namespaceURI) {
				return null;
			}

			@Override
			public String getPrefix(String namespaceURI) {
				return null;
			}

			@Override
			public String getNamespaceURI(String prefix) {

				if ("ns1".equals(prefix)) {
					return "http://service.ws.user.api.example/";
				}
				return null;
			}
		});

		String expression;

		expression = "//ns1:CreateUserResponse";

		InputSource source = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));

		Node createUserResponseNode = (Node) xpath.evaluate(expression, source, XPathConstants.NODE);

		if (createUserResponseNode != null) {


			expression = "//ns1:code";

			source = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));

			Node codeNode = (Node) xpath.evaluate(expression, source, XPathConstants.NODE);

			if (codeNode != null) {

				String codeValue = codeNode.getFirstChild().getTextContent();

				if (CHECK_CREDENTIALS_SUCCESS.equals(codeValue)) {
					resultCode = ServicesManager.SUCCESS;
				}else if (USER_ALREADY_EXISTS_ERROR.equals(codeValue)){
					resultCode = ServicesManager.USER_ALREADY_EXISTS;
				} else if (USER_SERVICE_INVALID_DOMAIN.equals(codeValue)) {
					resultCode = ServicesManager.NON_REGISTRABLE_REALM;
				} else {	
					resultCode = ServicesManager.ERROR; 
				}
			}

		} 		

		return resultCode;

	}

	/**
	 * Fills the login template and returns it as text, or null when any caught parsing or
	 * transform exception occurs. The security header is handed the inherited userAuthUsername and
	 * userAuthPassword, while the user and password arguments go only into the body.
	 */
	private String createLoginUserRequest(String user, String password) {

		String soapRequest = new StringBuilder()
		.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.user.api.example/\">")
		.append("<soapenv:Header><wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><wsse:UsernameToken wsu:Id=\"UsernameToken-10\"><wsse:Username></wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password><wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce><wsu:Created></wsu:Created></wsse:UsernameToken></wsse:Security></soapenv:Header>")
		.append("<soapenv:Body><ser:LoginUserRequest>")
		.append("<ser:username></ser:username>")
		.append("<ser:password></ser:password>")
		.append("</ser:LoginUserRequest></soapenv:Body>")
		.append("</soapenv:Envelope>")
		.toString();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		Document dom = null;



		try {

			dom = createXMLDocumentWithSecurityHeader(soapRequest, dbf, userAuthUsername, userAuthPassword);

			// The path follows the template: the document's first child is the Envelope, its
			// second child is the Body, and the Body's first child is LoginUserRequest, whose
			// children are username and password. The indexes hold because the template joins its
			// tags with no whitespace, which would otherwise add text nodes and shift every
			// position.
			NodeList children = dom.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0).getChildNodes();

			Element eUsername = (Element) children.item(0);
			Element ePassword = (Element) children.item(1);					

			// Inserting values as text nodes rather than splicing them into the template string
			// means characters such as < or & are escaped when the document is serialised.
			eUsername.appendChild(dom.createTextNode(user));
			ePassword.appendChild(dom.createTextNode(password));

			return convertXMLToString(dom);			

		} catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING LOGIN USER REQUEST", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR CREATING LOGIN USER REQUEST", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING LOGIN USER REQUEST", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING LOGIN USER REQUEST", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING LOGIN USER REQUEST", e);
		}

		return null;

	}

	/**
	 * Same approach as the login request: Envelope, then Body, then LogoutUserRequest, whose only
	 * child is the sessionToken element that receives the argument. Returns null on a caught
	 * exception.
	 */
	private String createLogoutUserRequest(String sessionToken) {

		String soapRequest = new StringBuilder()
		.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.user.api.example/\">")
		.append("<soapenv:Header><wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><wsse:UsernameToken wsu:Id=\"UsernameToken-10\"><wsse:Username></wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password><wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce><wsu:Created></wsu:Created></wsse:UsernameToken></wsse:Security></soapenv:Header>")
		.append("<soapenv:Body><ser:LogoutUserRequest>")
		.append("<ser:sessionToken></ser:sessionToken>")
		.append("</ser:LogoutUserRequest></soapenv:Body>")
		.append("</soapenv:Envelope>")
		.toString();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		Document dom = null;


		try {

			dom = createXMLDocumentWithSecurityHeader(soapRequest, dbf, userAuthUsername, userAuthPassword);					

			Element eSessionToken = (Element) dom.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0).getChildNodes().item(0);

			eSessionToken.appendChild(dom.createTextNode(sessionToken));

			return convertXMLToString(dom);

		} catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING LOGOUT USER REQUEST", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR CREATING LOGOUT USER REQUEST", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING LOGOUT USER REQUEST", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING LOGOUT USER REQUEST", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING LOGOUT USER REQUEST", e);
		}

		return null;
	}

	/**
	 * Sends the create-user envelope over the shared post and maps the reply with
	 * processCreateUserResponse; every caught exception is logged and leaves ERROR.
	 */
	public int createUser(String username, String password) {
		
		int resultCode = ServicesManager.ERROR;
		
		try {
			
			StringEntity requestEntity = new StringEntity(createCreateUserRequest(username, password), HTTP.UTF_8);
			
			String createUserResponse = prepareStringEntityAndGetResponse(httpClient, httpPost, requestEntity);
			
			if (createUserResponse != null) {
				Log.d(TAG, String.format("CreateUser response: %s", createUserResponse));
			}
			
			resultCode = processCreateUserResponse(createUserResponse);
			
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ERROR CREATING USERNAME", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR CREATING USERNAME", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR CREATING USERNAME", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING USERNAME", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING USERNAME", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING USERNAME", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING USERNAME", e);
		}
		
		return resultCode;
		
	}
	
	/**
	 * Builds the create-user envelope, whose body nests one level deeper than the others because
	 * the fields sit inside a createUser element. The username argument is written into the email
	 * element. Returns null on any caught exception.
	 */
	private String createCreateUserRequest(String user, String password) {

		String soapRequest = new StringBuilder()
		.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.user.api.example/\">")
		.append("<soapenv:Header><wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><wsse:UsernameToken wsu:Id=\"UsernameToken-10\"><wsse:Username></wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password><wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce><wsu:Created></wsu:Created></wsse:UsernameToken></wsse:Security></soapenv:Header>")
		.append("<soapenv:Body><ser:CreateUserRequest>")
		.append("<ser:createUser><ser:email></ser:email><ser:password></ser:password><ser:languageCode></ser:languageCode><ser:address><ser:countryCode></ser:countryCode></ser:address></ser:createUser>")
		.append("</ser:CreateUserRequest></soapenv:Body>")
		.append("</soapenv:Envelope>")
		.toString();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		Document dom = null;



		try {

			dom = createXMLDocumentWithSecurityHeader(soapRequest, dbf, userAuthUsername, userAuthPassword);

			// Envelope, Body, CreateUserRequest and createUser; the createUser children are email,
			// password, languageCode and address, in that order.
			NodeList createUserChildren = dom.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0).getChildNodes().item(0).getChildNodes();

			Element eEmail = (Element) createUserChildren.item(0);
			Element ePassword = (Element) createUserChildren.item(1);					
			Element eLanguageCode = (Element) createUserChildren.item(2);
			// countryCode is the single child of address, the fourth createUser child, so it needs
			// one more step down.
			Element eCountryCode = (Element) createUserChildren.item(3).getChildNodes().item(0);


			eEmail.appendChild(dom.createTextNode(user));
			ePassword.appendChild(dom.createTextNode(password));
			// Language and country come from the device's default locale at call time; for an
			// English US locale these are en and US.
			eLanguageCode.appendChild(dom.createTextNode(Locale.getDefault().getLanguage()));
			eCountryCode.appendChild(dom.createTextNode(Locale.getDefault().getCountry()));

			return convertXMLToString(dom);			

		} catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING CREATE USER REQUEST", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR CREATING CREATE USER REQUEST", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING CREATE USER REQUEST", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING CREATE USER REQUEST", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING CREATE USER REQUEST", e);
		}

		return null;

	}

	/**
	 * Puts the stored session token into the sessionToken element, the first child of
	 * GetUserProfileRequest, and returns the text, or null on a caught exception.
	 */
	private String createGetUserProfileRequest() {

		String soapRequest = new StringBuilder()
		.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.user.api.example/\">")
		.append("<soapenv:Header><wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><wsse:UsernameToken wsu:Id=\"UsernameToken-10\"><wsse:Username></wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password><wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce><wsu:Created></wsu:Created></wsse:UsernameToken></wsse:Security></soapenv:Header>")
		.append("<soapenv:Body><ser:GetUserProfileRequest>")
		.append("<ser:sessionToken></ser:sessionToken>")
		.append("</ser:GetUserProfileRequest></soapenv:Body>")
		.append("</soapenv:Envelope>")
		.toString();		

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		Document dom = null;


		try {

			dom = createXMLDocumentWithSecurityHeader(soapRequest, dbf, userAuthUsername, userAuthPassword);					

			Element eSessionToken = (Element) dom.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0).getChildNodes().item(0);

			eSessionToken.appendChild(dom.createTextNode(userServiceSessionToken));

			return convertXMLToString(dom);

		} catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING GET USER PROFILE REQUEST", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR CREATING GET USER PROFILE REQUEST", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING GET USER PROFILE REQUEST", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING GET USER PROFILE REQUEST", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING GET USER PROFILE REQUEST", e);
		}

		return null;
	}

	/**
	 * Checks credentials over a client and post made for this call alone, not the shared ones. It
	 * posts the envelope with an explicit text/xml UTF-8 content type and reads the reply body
	 * directly. The code element then decides the result: SUCCESS gives SUCCESS, USER_NOT_FOUND
	 * gives USER_NOT_FOUND, INTERNAL_ERROR gives ERROR, and anything else gives DATA_VALIDATION. A
	 * flagged reply or a missing element gives ERROR.
	 */
	public int checkUsernameAndPassword(String username, String password) {
		
		int resultCode = ServicesManager.ERROR;
		

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(CoreLibrary.serverURL(wsUser));

		try {

			StringEntity requestEntity = new StringEntity(createCheckCredentialsRequest(username, password), HTTP.UTF_8);
			requestEntity.setContentType("text/xml; charset=UTF-8");
			httpPost.setEntity(requestEntity);

			HttpResponse response = httpClient.execute(httpPost);
			
			String res = EntityUtils.toString(response.getEntity());
			

			// The early return still runs the finally block, so the private client's connections
			// are released on this path too.
			if (super.checkError(res)) {
				return ServicesManager.ERROR;
			} else {				

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

				DocumentBuilder db = dbf.newDocumentBuilder();

				InputSource is = new InputSource(new StringReader(res));

				Document doc = db.parse(is);

				// Adds an xmlns:ns1 declaration for the service namespace to the reply's root
				// element before it is serialised again for the XPath queries.
				doc.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ns1", "http://service.ws.user.api.example/");
				doc.setPrefix("ns1");

				Transformer tf = TransformerFactory.newInstance().newTransformer();
				tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				StringWriter sw = new StringWriter();
				tf.transform(new DOMSource(doc), new StreamResult(sw));
				String xml = sw.getBuffer().toString();

				XPath xpath = XPathFactory.newInstance().newXPath();				

				xpath.setNamespaceContext(new NamespaceContext() {	

					@Override
					public Iterator getPrefixes(String namespaceURI) {
						return null;
					}

					@Override
					public String getPrefix(String namespaceURI) {
						return null;
					}

					@Override
					public String getNamespaceURI(String prefix) {

						if ("ns1".equals(prefix)) {
							return "http://service.ws.user.api.example/";
						}
						return null;
					}
				});

				String expression;

				expression = "//ns1:CheckCredentialsResponse";

				InputSource source = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));

				Node checkCredentialsResponseNode = (Node) xpath.evaluate(expression, source, XPathConstants.NODE);

				if (checkCredentialsResponseNode != null) {

					expression = "//ns1:code";
					source = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));

					Node codeNode = (Node) xpath.evaluate(expression, source, XPathConstants.NODE);

					if (codeNode != null) {					
						
						// Requires the code element's first child to be a text node; the cast
						// fails for any other node type.
						Text codeValue = (Text)codeNode.getFirstChild();
						String code = codeValue.getTextContent();

						// Command returned OK
						if (CHECK_CREDENTIALS_SUCCESS.equals(code)) {
							resultCode = ServicesManager.SUCCESS;
						}else if (CHECK_CREDENTIALS_USER_NOT_FOUND .equals(code)){ //ERROR CODES
							resultCode = ServicesManager.USER_NOT_FOUND;
						}else if (CHECK_CREDENTIALS_INTERNAL_ERROR.equals(code)){
							resultCode = ServicesManager.ERROR;
						}else{
							resultCode = ServicesManager.DATA_VALIDATION;
						}

					}

				} 

			} 

		} catch (ClientProtocolException e) {
			Log.e(TAG, "ERROR CHECKING USERNAME", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR CHECKING USERNAME", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR CHECKING USERNAME", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR CHECKING USERNAME", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CHECKING USERNAME", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR CHECKING USERNAME", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CHECKING USERNAME", e);
		} finally {
			// Shutting down this call's own connection manager releases its connections whether
			// the call returned, failed or caught an exception; the shared client is not touched.
			httpClient.getConnectionManager().shutdown();
		}
		
		return resultCode;

	}

	/**
	 * Fills the credentials template: the user and password elements are the first and second
	 * children of CheckCredentialsRequest, reached through the Envelope's Body. Returns the text,
	 * or null on a caught exception.
	 */
	private String createCheckCredentialsRequest(String user, String password) {

		String soapRequest = new StringBuilder()
		.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.user.api.example/\">")
		.append("<soapenv:Header><wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><wsse:UsernameToken wsu:Id=\"UsernameToken-10\"><wsse:Username></wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password><wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce><wsu:Created></wsu:Created></wsse:UsernameToken></wsse:Security></soapenv:Header>")
		.append("<soapenv:Body><ser:CheckCredentialsRequest>")
		.append("<ser:user></ser:user>") 
		.append("<ser:password></ser:password>")
		.append("</ser:CheckCredentialsRequest></soapenv:Body>")
		.append("</soapenv:Envelope>")
		.toString();


		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		Document dom = null;

		try {



			dom = createXMLDocumentWithSecurityHeader(soapRequest, dbf, userAuthUsername, userAuthPassword);

			Element eUsername = (Element) dom.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0).getChildNodes().item(0);

			Element ePassword = (Element) dom.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0).getChildNodes().item(1);

			eUsername.appendChild(dom.createTextNode(user));
			ePassword.appendChild(dom.createTextNode(password));

			return convertXMLToString(dom);			

		} catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING CHECK CREDENTIALS REQUEST", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR CREATING CHECK CREDENTIALS REQUEST", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING CHECK CREDENTIALS REQUEST", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING CHECK CREDENTIALS REQUEST", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING CHECK CREDENTIALS REQUEST", e);
		}

		return null;
	}

	/**
	 * Null until a login has succeeded, and still set after logoutUser.
	 */
	public String getUserServiceSessionToken() {
		return userServiceSessionToken;
	}

	/**
	 * Null until a profile reply has matched one of the three names.
	 */
	public UserProfileType getUserProfileType() {
		return userProfileType;
	}
	
	/**
	 * False while no profile type is known, since null never equals ALIEN_USER.
	 */
	public boolean isUserAnAlien() {
		return (getUserProfileType() == UserProfileType.ALIEN_USER);
	}
}
