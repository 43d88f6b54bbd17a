/*
 * Builds SOAP request strings for a user web service and turns its XML replies into results or
 * exceptions. Each create*Request method joins one of three header templates with a fixed body
 * skeleton and hands the text, with the API user and password from CoreLibrary, to the inherited
 * createXMLDocumentWithSecurityHeader. It then fills placeholders found by child position, adds
 * optional elements only for non-null fields, and serializes with convertXMLToString; on any
 * checked parse or transform exception it logs and returns null. Each process*Response method
 * first runs a chain of fault checks that throw on a matching SOAP faultcode, with the catch-all
 * generic check always last, and then pulls out the wanted value. processLoginResponse stores the
 * session ID in inherited state and createGetMyUserRequest reads it back, so a login must succeed
 * before GetMyUser; the other MyUser update builders take the session ID as a parameter instead.
 */
package com.torsarix.cm.lib.core.managers;

import android.util.Log;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.User;
import com.torsarix.cm.lib.core.beans.User.AccountAttribute;
import com.torsarix.cm.lib.core.beans.User.BillingDetails;
import com.torsarix.cm.lib.core.beans.User.Contact;
import com.torsarix.cm.lib.core.beans.User.Credential;
import com.torsarix.cm.lib.core.beans.User.PaymentDetail;
import com.torsarix.cm.lib.core.beans.User.TaxIdentifier;
import com.torsarix.cm.lib.core.exceptions.InternalErrorException;
import com.torsarix.cm.lib.core.exceptions.InvalidInputException;
import com.torsarix.cm.lib.core.exceptions.UserAlreadyExistsException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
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

import org.apache.http.auth.InvalidCredentialsException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Package-private, so only code in the managers package can reach it. It declares no instance
 * fields; the session ID it reads and writes lives in ServicesManager and is reached through
 * getSessionID and setSessionID.
 */
class UserServicesManager extends ServicesManager {
	
	/**
	 * Log tag shared by every catch block in the request builders.
	 */
	private static final String TAG = UserServicesManager.class.getCanonicalName();
	
	/**
	 * Fault codes are compared as whole strings against the faultcode text, prefix included, so
	 * they match only when the service writes them with the literal ns1 prefix. USER_NOT_FOUND is
	 * tested by manageInvalidCredentialsErrors.
	 */
	private static final String USER_NOT_FOUND = "ns1:Client.USER_NOT_FOUND";
	/**
	 * INCORRECT_PASSWORD and INVALID_ACCOUNT both lead to InvalidCredentialsException in
	 * manageIncorrectPasswordErrors.
	 */
	private static final String INCORRECT_PASSWORD = "ns1:Client.INCORRECT_PASSWORD";
	private static final String INVALID_ACCOUNT = "ns1:Client.INVALID_INPUT.INVALID_ACCOUNT";
	
	/**
	 * Tested only by manageUserAlreadyExistsErrors, which only processCreateUserResponse calls.
	 */
	private static final String USER_ALREADY_EXISTS = "ns1:Client.CONFLICT.USER_ALREADY_EXISTS";
	
	/*
	 * Headers for User SOAP requests
	 */	
	
	// Authentication methods
	
	private static final String EAM_HEADER_MY_USER_AUTHENTICATION = "<soapenv:Envelope " +
			"xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
			"xmlns:def=\"http://service.ws.eamuser.example/schema/definitionsMyUserAuthentication\" " +
			"xmlns:com=\"http://service.ws.eamuser.example/schema/commonTypes\">" +
			"<soapenv:Header>" +
				"<wsse:Security soapenv:mustUnderstand=\"1\" " +
				"xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" " +
				"xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" +
					"<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">" +
						"<wsse:Username></wsse:Username>" +
						"<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>" +
						"<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>" +
						"<wsu:Created></wsu:Created>" +
					"</wsse:UsernameToken>" +
				"</wsse:Security>" +
			"</soapenv:Header>";
	
	// User management methods
	
	private static final String EAM_HEADER_MY_USER_MANAGEMENT = "<soapenv:Envelope " +
			"xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
			"xmlns:def=\"http://service.ws.eamuser.example/schema/definitionsMyUserManagement\" " +
			"xmlns:com=\"http://service.ws.eamuser.example/schema/commonTypes\">" +
			"<soapenv:Header>" +
				"<wsse:Security soapenv:mustUnderstand=\"1\" " +
				"xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" " +
				"xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" +
					"<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">" +
						"<wsse:Username></wsse:Username>" +
						"<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>" +
						"<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>" +
						"<wsu:Created></wsu:Created>" +
					"</wsse:UsernameToken>" +
				"</wsse:Security>" +
			"</soapenv:Header>";
	
	/**
	 * The three header templates are the same except for the namespace bound to the def prefix:
	 * authentication, my-user management or user management. Each stops after the Header and
	 * leaves Envelope open, so every builder must append a Body and the closing Envelope tag. The
	 * UsernameToken children are left empty here, and the joined text goes to
	 * createXMLDocumentWithSecurityHeader together with the API user and password. The strings put
	 * no whitespace between tags, so parsing them yields no stray text nodes, and the index-based
	 * navigation in every builder depends on that.
	 */
	private static final String EAM_HEADER_USER_MANAGEMENT = "<soapenv:Envelope " +
			"xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
			"xmlns:def=\"http://service.ws.eamuser.example/schema/definitionsUserManagement\" " +
			"xmlns:com=\"http://service.ws.eamuser.example/schema/commonTypes\">" +
			"<soapenv:Header>" +
				"<wsse:Security soapenv:mustUnderstand=\"1\" " +
				"xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" " +
				"xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" +
					"<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">" +
						"<wsse:Username></wsse:Username>" +
						"<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>" +
						"<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>" +
						"<wsu:Created></wsu:Created>" +
					"</wsse:UsernameToken>" +
				"</wsse:Security>" +
			"</soapenv:Header>";
	
	
	/*
	 * User management methods
	 */
	
	public String createCreateUserRequest(User user) {
		// Builds a CreateUser request under the user-management namespace. The identifiers
		// (externalId, then credentials), billingDetails and acceptCommunication go inside
		// userDetails. Account attributes, contacts, tax identifiers and payment details are
		// appended to CreateUserRequest itself, after userDetails and in that order. Returns the
		// serialized envelope, or null after logging if building or serializing fails, so callers
		// must check for null before sending.
		DocumentBuilderFactory documentBuilderFactory;
		Document document;
		
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		try {
			
			document = createXMLDocumentWithSecurityHeader(EAM_HEADER_USER_MANAGEMENT +
								 "<soapenv:Body>" +
								 	"<def:CreateUserRequest>" +
								 		"<def:userDetails>" +
								 			"<def:identifiers>" +
								 			"</def:identifiers>" +
								 		"</def:userDetails>" +
								 	"</def:CreateUserRequest>" +
								 "</soapenv:Body>" +
								 "</soapenv:Envelope>", 
								 documentBuilderFactory, 
								 CoreLibrary.sharedInstance().getUserAPIUser(), 
								 CoreLibrary.sharedInstance().getUserAPIPassword());
			
			// The Envelope is the document's first child. Its children are [Header, Body], so
			// item(1) is the Body, and the Body's first child is CreateUserRequest. Adding an
			// element before Body, or whitespace anywhere in the template, would shift these
			// indices.
			Node createUserNode = document.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			// userDetails is the request's first child and identifiers is the first child of
			// userDetails. Both are empty shells from the template that the steps below fill.
			Element userDetailsElement = (Element) createUserNode.getFirstChild();
			Element identifiersElement = (Element) userDetailsElement.getFirstChild();
			
			// externalId is written only when set. Because it is appended first, it always comes
			// before credentials inside identifiers.
			if (user.getExternalID() != null) {
				Element externalIDElement = document.createElement("def:externalId");
				identifiersElement.appendChild(externalIDElement);
				externalIDElement.appendChild(document.createTextNode(user.getExternalID()));
			}
			
			// The credentials wrapper is always emitted, even for an empty credential list.
			// getCredentials() must not return null, since a for-each over null throws
			// NullPointerException.
			Element credentialsElement = document.createElement("def:credentials");
			identifiersElement.appendChild(credentialsElement);
			
			// Each credential becomes credentialType, userName and password, in that fixed order
			// and with all three written unconditionally.
			for (User.Credential credential: user.getCredentials()) {
				Element credentialElement = document.createElement("def:credential");
				credentialsElement.appendChild(credentialElement);
				
				Element credentialTypeElement = document.createElement("def:credentialType");
				credentialElement.appendChild(credentialTypeElement);
				credentialTypeElement.appendChild(document.createTextNode(credential.getType()));
				
				Element userNameElement = document.createElement("def:userName");
				credentialElement.appendChild(userNameElement);
				userNameElement.appendChild(document.createTextNode(credential.getUserName()));
				
				Element passwordElement = document.createElement("def:password");
				credentialElement.appendChild(passwordElement);
				passwordElement.appendChild(document.createTextNode(credential.getPassword()));
			}
			
			// Within billingDetails, each of profileName, rsCycleName and currency is emitted only
			// when non-null. A BillingDetails with all three null therefore yields an empty
			// billingDetails element.
			if (user.getBillingDetails() != null) {
				Element billingDetailsElement = document.createElement("def:billingDetails");
				userDetailsElement.appendChild(billingDetailsElement);
				
				if (user.getBillingDetails().getProfileName() != null) {
					Element profileNameElement = document.createElement("def:profileName");
					billingDetailsElement.appendChild(profileNameElement);
					profileNameElement.appendChild(document.createTextNode(user.getBillingDetails().getProfileName()));
				}
				
				if (user.getBillingDetails().getRsCycleName() != null) {
					Element rsCycleNameElement = document.createElement("def:rsCycleName");
					billingDetailsElement.appendChild(rsCycleNameElement);
					rsCycleNameElement.appendChild(document.createTextNode(user.getBillingDetails().getRsCycleName()));
				}
				
				if (user.getBillingDetails().getCurrency() != null) {
					Element currencyElement = document.createElement("def:currency");
					billingDetailsElement.appendChild(currencyElement);
					currencyElement.appendChild(document.createTextNode(user.getBillingDetails().getCurrency()));
				}
			}
			
			// acceptCommunication is always sent as the literal text true or false. It is appended
			// after billingDetails inside userDetails.
			Element acceptCommunicationElement = document.createElement("def:acceptCommunication");
			userDetailsElement.appendChild(acceptCommunicationElement);
			acceptCommunicationElement.appendChild((user.isAcceptCommunications())?document.createTextNode("true"):document.createTextNode("false"));
			
			// A null list omits accountAttributes entirely, while an empty list still produces an
			// empty accountAttributes element. The same holds for contacts, tax identifiers and
			// payment details below.
			if (user.getAccountAttributes() != null) {
				Element accountAttributesElement = document.createElement("def:accountAttributes");
				createUserNode.appendChild(accountAttributesElement);
				
				for (User.AccountAttribute attribute: user.getAccountAttributes()) {
					Element accountAttributeElement = document.createElement("def:attribute");
					accountAttributesElement.appendChild(accountAttributeElement);
					
					Element nameElement = document.createElement("def:name");
					accountAttributeElement.appendChild(nameElement);
					nameElement.appendChild(document.createTextNode(attribute.getName()));
					
					Element valueElement = document.createElement("def:value");
					accountAttributeElement.appendChild(valueElement);
					valueElement.appendChild(document.createTextNode(attribute.getValue()));
				}
			}
			
			// Each contact becomes a contactAssignment. It holds a contact element, whose optional
			// fields are emitted only when non-null and in a fixed order, followed by
			// contactTypeName.
			if (user.getContacts() != null) {
				Element contactAssignmentsElement = document.createElement("def:contacts");
				createUserNode.appendChild(contactAssignmentsElement);
				
				for (User.Contact contact: user.getContacts()) {
					Element contactAssignmentElement = document.createElement("def:contactAssignment");
					contactAssignmentsElement.appendChild(contactAssignmentElement);
					
					Element contactElement = document.createElement("def:contact");
					contactAssignmentElement.appendChild(contactElement);
					
					if (contact.getFullName() != null) {
						Element fullNameElement = document.createElement("def:fullName");
						contactElement.appendChild(fullNameElement);
						fullNameElement.appendChild(document.createTextNode(contact.getFullName()));
					}
					
					if (contact.getEmail() != null) {
						Element emailElement = document.createElement("def:email");
						contactElement.appendChild(emailElement);
						emailElement.appendChild(document.createTextNode(contact.getEmail()));
					}
					
					if (contact.getFax() != null) {
						Element faxElement = document.createElement("def:fax");
						contactElement.appendChild(faxElement);
						faxElement.appendChild(document.createTextNode(contact.getFax()));
					}
					
					if (contact.getPhone1() != null) {
						Element phone1Element = document.createElement("def:phone1");
						contactElement.appendChild(phone1Element);
						phone1Element.appendChild(document.createTextNode(contact.getPhone1()));
					}
					
					if (contact.getPhone2() != null) {
						Element phone2Element = document.createElement("def:phone2");
						contactElement.appendChild(phone2Element);
						phone2Element.appendChild(document.createTextNode(contact.getPhone2()));
					}
					
					if (contact.getTimeZone() != null) {
						Element timezoneElement = document.createElement("def:timeZone");
						contactElement.appendChild(timezoneElement);
						timezoneElement.appendChild(document.createTextNode(contact.getTimeZone()));
					}
					
					if (contact.getTitle() != null) {
						Element titleElement = document.createElement("def:title");
						contactElement.appendChild(titleElement);
						titleElement.appendChild(document.createTextNode(contact.getTitle()));
					}
					
					if (contact.getLanguage() != null) {
						Element languageElement = document.createElement("def:language");
						contactElement.appendChild(languageElement);
						languageElement.appendChild(document.createTextNode(contact.getLanguage()));
					}
					
					// The address wrapper appears only if at least one of its six fields is set,
					// so a contact with no address data carries no empty address element. Its
					// children use the com prefix, unlike the def-prefixed contact fields.
					if (contact.getAddressLine1() != null || contact.getAddressLine2() != null || contact.getAddressLine3() != null || contact.getCity() != null || contact.getPostalCode() != null || contact.getCountryID() != null) {
						Element addressElement = document.createElement("def:address");
						contactElement.appendChild(addressElement);
						
						if (contact.getAddressLine1() != null) {
							Element addressLine1Element = document.createElement("com:addressLine1");
							addressElement.appendChild(addressLine1Element);
							addressLine1Element.appendChild(document.createTextNode(contact.getAddressLine1()));
						}
						
						if (contact.getAddressLine2() != null) {
							Element addressLine2Element = document.createElement("com:addressLine2");
							addressElement.appendChild(addressLine2Element);
							addressLine2Element.appendChild(document.createTextNode(contact.getAddressLine2()));
						}
						
						if (contact.getAddressLine3() != null) {
							Element addressLine3Element = document.createElement("com:addressLine3");
							addressElement.appendChild(addressLine3Element);
							addressLine3Element.appendChild(document.createTextNode(contact.getAddressLine3()));
						}
						
						if (contact.getCity() != null) {
							Element cityElement = document.createElement("com:city");
							addressElement.appendChild(cityElement);
							cityElement.appendChild(document.createTextNode(contact.getCity()));
						}
						
						if (contact.getPostalCode() != null) {
							Element postalCodeElement = document.createElement("com:postalCode");
							addressElement.appendChild(postalCodeElement);
							postalCodeElement.appendChild(document.createTextNode(contact.getPostalCode()));
						}
						
						if (contact.getCountryID() != null) {
							Element countryIdElement = document.createElement("com:countryId");
							addressElement.appendChild(countryIdElement);
							countryIdElement.appendChild(document.createTextNode(contact.getCountryID()));
						}
					}
					
					// contactTypeName is always written and follows contact, making it the second
					// child of contactAssignment in this request.
					Element contactTypeNameElement = document.createElement("def:contactTypeName");
					contactAssignmentElement.appendChild(contactTypeNameElement);
					contactTypeNameElement.appendChild(document.createTextNode(contact.getContactTypeName()));
				}
			}
			
			// Every tax identifier carries both taxNumberTypeName and taxNumber, in that order,
			// written without null checks.
			if (user.getTaxIdentifiers() != null) {
				Element taxIdentifiersElement = document.createElement("def:taxIdentifiers");
				createUserNode.appendChild(taxIdentifiersElement);
				
				for (User.TaxIdentifier identifier: user.getTaxIdentifiers()) {
					Element taxIdentifierElement = document.createElement("def:taxIdentifier");
					taxIdentifiersElement.appendChild(taxIdentifierElement);
					
					Element taxNumberTypeNameElement = document.createElement("def:taxNumberTypeName");
					taxIdentifierElement.appendChild(taxNumberTypeNameElement);
					taxNumberTypeNameElement.appendChild(document.createTextNode(identifier.getTaxNumberTypeName()));
					
					Element taxNumberElement = document.createElement("def:taxNumber");
					taxIdentifierElement.appendChild(taxNumberElement);
					taxNumberElement.appendChild(document.createTextNode(identifier.getTaxNumber()));
				}
			}
			
			if (user.getPaymentDetails() != null) {
				Element paymentDetailsElement = document.createElement("def:paymentDetails");
				createUserNode.appendChild(paymentDetailsElement);
				
				for (User.PaymentDetail paymentDetail: user.getPaymentDetails()) {
					// Payment detail entries and their children use the com prefix, while their
					// paymentDetails container uses def. The child order is paymentSystemName,
					// value, optional comments, then isDefault.
					Element paymentDetailElement = document.createElement("com:paymentDetail");
					paymentDetailsElement.appendChild(paymentDetailElement);
					
					Element nameElement = document.createElement("com:paymentSystemName");
					paymentDetailElement.appendChild(nameElement);
					nameElement.appendChild(document.createTextNode(paymentDetail.getPaymentSystemName()));
					
					Element valueElement = document.createElement("com:value");
					paymentDetailElement.appendChild(valueElement);
					valueElement.appendChild(document.createTextNode(paymentDetail.getValue()));
					
					if (paymentDetail.getComments() != null) {
						Element commentsElement = document.createElement("com:comments");
						paymentDetailElement.appendChild(commentsElement);
						commentsElement.appendChild(document.createTextNode(paymentDetail.getComments()));
					}
					
					// isDefault is always present, written as true or false from
					// isDefaultPayment().
					Element isDefaultElement = document.createElement("com:isDefault");
					paymentDetailElement.appendChild(isDefaultElement);
					isDefaultElement.appendChild((paymentDetail.isDefaultPayment())?document.createTextNode("true"):document.createTextNode("false"));
				}
			}
					 
			// Serialization is left to the inherited convertXMLToString. Its checked failures
			// reach the catch blocks below like any other.
			return convertXMLToString(document);
			
		} catch (SAXException e) {
			// Each checked failure from building or serializing is logged with the same message
			// and falls through to return null. Unchecked exceptions, such as a ClassCastException
			// from the element casts, are not caught here and propagate to the caller.
			Log.e(TAG, "An exception occurred while creating a CreateUser request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating a CreateUser request", e); 
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a CreateUser request", e); 
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a CreateUser request", e); 
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating a CreateUser request", e); 
		}
		
		// Reached only after one of the logged exceptions.
		return null;
	}
	
	/**
	 * Turns a CreateUser reply into the new user's UUID. The fault checks run before any parsing
	 * and each throws on a match, so their order matters. manageUserAlreadyExistsErrors must come
	 * before manageGenericErrors, which throws for any faultcode and would otherwise report a
	 * duplicate user as InternalErrorException. With no fault, the UUID text is returned; a reply
	 * without a uuid element raises InternalErrorException.
	 */
	public String processCreateUserResponse(String createUserResponse) throws InternalErrorException, InvalidInputException, XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerException, UserAlreadyExistsException  {
		// Check for Invalid Input errors
		manageInvalidInputErrors(createUserResponse);
		// Check for Internal errors 
		manageInternalErrors(createUserResponse);
		// Check if the user already exists
		manageUserAlreadyExistsErrors(createUserResponse);
		// Check for generic errors
		manageGenericErrors(createUserResponse);
		
		DocumentBuilderFactory documentBuilderFactory;
		
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		// The reply is parsed into a DOM with a default factory and then serialized straight back
		// to text. The XPath query below runs on those re-serialized bytes rather than on this
		// DOM.
		Node nodeToEvaluate = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(createUserResponse)));
		
		// Add the namespace context
		
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Omitting the XML declaration makes the re-serialized text start directly at the root
		// element.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter stringWriter = new StringWriter();
		StreamResult streamResult = new StreamResult(stringWriter);

		DOMSource source = new DOMSource(nodeToEvaluate);
		transformer.transform(source, streamResult);

		// The StringWriter's buffer holds the whole serialized reply once transform returns.
		String xmlString = stringWriter.getBuffer().toString();
		
		XPath xPath = XPathFactory.newInstance().newXPath();
		// Binds the ns2 prefix used in the query to the user-management definitions namespace.
		// XPath then matches uuid by that namespace URI, whatever prefix the reply itself uses.
		// Any other prefix resolves to null, and the two reverse lookups simply return null.
		xPath.setNamespaceContext(new NamespaceContext() {
			
			@Override
			public String getPrefix(String namespaceURI) {
				return null;
			}
			
			@Override
			public Iterator getPrefixes(String namespaceURI) {
				return null;
			}
			
			@Override
			public String getNamespaceURI(String prefix) {
					if ("ns2".equals(prefix)) {
						return "http://service.ws.eamuser.example/schema/definitionsUserManagement";
					}
					
					return null;
			}
		});
		
		// //ns2:uuid selects the first uuid element in document order anywhere in the reply. The
		// text is encoded as UTF-8 for the parser, and a failed encoding lookup surfaces as
		// UnsupportedEncodingException, which is covered by the declared IOException.
		Node resultNode = (Node) xPath.evaluate("//ns2:uuid", new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODE);
	
		if (resultNode != null) {			
			// Reads the uuid element's first child, so the element is expected to hold its text
			// directly. A nested element there would return that element's text instead.
			return resultNode.getFirstChild().getTextContent();
		} else {
			// A reply with no fault and no uuid is still treated as an error, so callers never
			// receive a null UUID from this method.
			throw new InternalErrorException("CreateUser returned a null UUID");
		}
	}
	
	/*
	 * User management methods (MyUser)
	 */
	
	public String createGetMyUserRequest() {
		// Builds a GetMyUser request for the stored session. Unlike the other MyUser builders, it
		// takes no session parameter and reads getSessionID(), so processLoginResponse (or another
		// call to setSessionID) must have run first. The timestamp is always sent as the constant
		// 0.
		DocumentBuilderFactory documentBuilderFactory;
		Document document;
		
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		try {
			
			document = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_MANAGEMENT +
								 "<soapenv:Body>" +
								 	"<def:GetMyUserRequest>" +
								 		"<def:user>" +
								 			"<com:sessionId></com:sessionId>" + // this will be set later
								 		"</def:user>" +
								 		"<def:timestamp>0</def:timestamp>" +
								 	"</def:GetMyUserRequest>" +
								 "</soapenv:Body>" +
								 "</soapenv:Envelope>", 
								 documentBuilderFactory, 
								 CoreLibrary.sharedInstance().getUserAPIUser(),
								 CoreLibrary.sharedInstance().getUserAPIPassword());
			
			// Uses the same Envelope, Body, request-element navigation as the other builders. user
			// is the request's first child and sessionId is the first child of user.
			Node getMyUserNode = document.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			Element userNode =(Element) getMyUserNode.getFirstChild();
			Element sessionIdElement = (Element) userNode.getFirstChild();			
			// The session ID becomes the only text of the empty sessionId placeholder.
			sessionIdElement.appendChild(document.createTextNode(this.getSessionID()));			
			
			return convertXMLToString(document);
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyUser request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyUser request", e); 
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyUser request", e); 
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyUser request", e); 
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyUser request", e); 
		}
		
		// Callers receive null instead of a request after any logged failure.
		return null;
	}
	
	/**
	 * Maps a GetMyUser reply onto a new User. It runs the same fault chain as the other handlers,
	 * without the duplicate-user check, then parses with a default DocumentBuilderFactory. That
	 * factory is not namespace-aware, so every getElementsByTagName call below compares the full
	 * tag name and finds only elements written without a prefix. Required elements are
	 * dereferenced directly: identifiers, uuid, credentials, userDetails, accountStatus and
	 * acceptCommunication. Optional sections are skipped when absent.
	 */
	public User processGetMyUserResponse(String getMyUserResponse) throws XPathExpressionException, IOException, InvalidInputException, InternalErrorException, ParserConfigurationException, SAXException, TransformerException {
		// Check for Invalid Input errors
		manageInvalidInputErrors(getMyUserResponse);
		// Check for Internal errors 
		manageInternalErrors(getMyUserResponse);
		// Check for generic errors
		manageGenericErrors(getMyUserResponse);
		
		// Create a document builder
		DocumentBuilderFactory documentBuilderFactory;
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		Node nodeToEvaluate = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(getMyUserResponse)));
		
		User user = new User();
		// The path runs Document, then root Envelope, then its first child, then that child's
		// first child. It assumes the envelope opens directly with the Body, with no Header, and
		// that no whitespace nodes come before these elements.
		Element userResponseElement = (Element) nodeToEvaluate.getFirstChild().getFirstChild().getFirstChild();
		// getElementsByTagName searches all descendants, so the first userDetails anywhere under
		// the response element is used.
		Element userDetailsElement = (Element) userResponseElement.getElementsByTagName("userDetails").item(0);
		
		// identifiers is looked up from the response element, not from userDetails, so it is found
		// wherever it sits below the response.
		Element identifiersElement = (Element) userResponseElement.getElementsByTagName("identifiers").item(0);
		// uuid is required; a reply without it ends in a NullPointerException here rather than a
		// library exception.
		user.setUuid(identifiersElement.getElementsByTagName("uuid").item(0).getTextContent());
		
		// A missing externalId becomes the empty string. By contrast, optional fields read through
		// textOf below stay null when missing.
		if (identifiersElement.getElementsByTagName("externalId")!=null && identifiersElement.getElementsByTagName("externalId").getLength()>0)
			user.setExternalID(identifiersElement.getElementsByTagName("externalId").item(0).getTextContent());
		else
			user.setExternalID("");
			
		// Only the first credentials element is used, and its credential elements may sit at any
		// depth below it.
		Element credentialsElement = (Element) identifiersElement.getElementsByTagName("credentials").item(0);
		NodeList credentialNodeList = credentialsElement.getElementsByTagName("credential");
		
		for (int j=0; j<credentialNodeList.getLength(); j++) {
			Node credentialNode = credentialNodeList.item(j);
			
			User.Credential credential = new User.Credential();
			// The type is the credential's first child and the user name its second, by position.
			// The reply must list them in that order with no whitespace nodes between, and any
			// password in the reply is not read.
			credential.setType(credentialNode.getFirstChild().getTextContent()); 
			// userName is the second child
			credential.setUserName(credentialNode.getChildNodes().item(1).getTextContent()); 
			
			// Lists are built lazily. When the User has no list yet, a new one is created with
			// this item; otherwise the item is appended to the list getCredentials() returns,
			// which is set back. The same pattern repeats for attributes, contacts, tax
			// identifiers and payment details, so a section with no entries leaves that list as
			// the User bean's default.
			if (user.getCredentials() == null) {
				List<User.Credential> credentialList = new ArrayList();
				credentialList.add(credential);
				user.setCredentials(credentialList);
			} else {
				List<User.Credential> userCredentialsList = user.getCredentials();
				userCredentialsList.add(credential);
				user.setCredentials(userCredentialsList);
			}
		}
		
		// accountStatus is required, and the first match under userDetails is used.
		user.setAccountStatus(userDetailsElement.getElementsByTagName("accountStatus").item(0).getTextContent());
		
		// billingDetails is optional. When it is present, each of its three fields is null if its
		// element is missing.
		Element billingDetailsElement = (Element) userDetailsElement.getElementsByTagName("billingDetails").item(0);
		if (billingDetailsElement != null) {
			String profile = textOf(billingDetailsElement, "profileName");
			String cycle = textOf(billingDetailsElement, "rsCycleName");
			String currency = textOf(billingDetailsElement, "currency");
			// The BillingDetails constructor takes currency first, then profile name, then cycle
			// name, which differs from the order the values are read in.
			user.setBillingDetails(new BillingDetails(currency, profile, cycle));
		}
		
		// Only the exact text true yields true; any other text, such as True or 1, yields false.
		// The element itself must be present.
		if (userDetailsElement.getElementsByTagName("acceptCommunication").item(0).getTextContent().equals("true")) {
			user.setAcceptCommunications(true);
		} else {
			user.setAcceptCommunications(false);
		}
		
		// Each attribute's name is its first child and its value the second, read by position, as
		// with credentials.
		Element accountAttributesElement = (Element) userResponseElement.getElementsByTagName("accountAttributes").item(0);
		
		if (accountAttributesElement != null) {
			NodeList accountAttributeList = accountAttributesElement.getElementsByTagName("attribute");		
			for (int k=0; k<accountAttributeList.getLength(); k++) {
				Node accountAttributeNode = accountAttributeList.item(k);			
				
				String name = accountAttributeNode.getChildNodes().item(0).getTextContent();
				String value = accountAttributeNode.getChildNodes().item(1).getTextContent();
				
				User.AccountAttribute accountAttribute = new User.AccountAttribute(name, value);
				
				if (user.getAccountAttributes() == null) {
					List<AccountAttribute> accountAttributes = new ArrayList();
					accountAttributes.add(accountAttribute);
					user.setAccountAttributes(accountAttributes);
				} else {
					List<AccountAttribute> userAccountAttributes = user.getAccountAttributes();
					userAccountAttributes.add(accountAttribute);
					user.setAccountAttributes(userAccountAttributes);
				}
			}
		}
		Element userContactsElement = (Element) userResponseElement.getElementsByTagName("contacts").item(0);
		
		if (userContactsElement != null) {
			NodeList userContactsList = userContactsElement.getElementsByTagName("contactAssignment");
			
			for (int i=0; i<userContactsList.getLength(); i++) {
				Node userContact = userContactsList.item(i);
				// For each contactAssignment, the type name is the first child, the contact
				// element the second and the address the third, all by position.
				String contactTypeName = userContact.getFirstChild().getTextContent();
				
				Element contactElement = (Element) userContact.getChildNodes().item(1);
				
				// Each contact field is null when its element is absent. contactId is kept on the
				// Contact so that createUpdateMyUserContactsRequest, which always writes a
				// contactId, can send it back.
				String contactID = textOf(contactElement, "contactId");
				String fullName = textOf(contactElement, "fullName");
				String email = textOf(contactElement, "email");
				String fax = textOf(contactElement, "fax");
				String phone1 = textOf(contactElement, "phone1");
				String phone2 = textOf(contactElement, "phone2");
				String timezone = textOf(contactElement, "timeZone");
				String title = textOf(contactElement, "title");
				String language = textOf(contactElement, "language");
				
				// If the assignment has no third child, item(2) returns null and textOf maps all
				// six address fields to null instead of failing.
				Element addressElement = (Element) userContact.getChildNodes().item(2);
				
				String addressLine1 = textOf(addressElement, "addressLine1");
				String addressLine2 = textOf(addressElement, "addressLine2");
				String addressLine3 = textOf(addressElement, "addressLine3");
				String city = textOf(addressElement, "city");
				String postalCode = textOf(addressElement, "postalCode");
				String countryID = textOf(addressElement, "countryId");
				
				// Create the User.Contact object
				
				User.Contact userContactObject = new User.Contact();
				userContactObject.setContactID(contactID);
				userContactObject.setContactTypeName(contactTypeName);
				userContactObject.setFullName(fullName);
				userContactObject.setEmail(email);
				userContactObject.setFax(fax);
				userContactObject.setPhone1(phone1);
				userContactObject.setPhone2(phone2);
				userContactObject.setTimeZone(timezone);
				userContactObject.setTitle(title);
				userContactObject.setLanguage(language);
				userContactObject.setAddressLine1(addressLine1);
				userContactObject.setAddressLine2(addressLine2);
				userContactObject.setAddressLine3(addressLine3);
				userContactObject.setCity(city);
				userContactObject.setPostalCode(postalCode);
				userContactObject.setCountryID(countryID);
				
				if (user.getContacts() == null) {
					List<Contact> contacts = new ArrayList();
					contacts.add(userContactObject);
					user.setContacts(contacts);
				} else {
					List<Contact> userContacts = user.getContacts();
					userContacts.add(userContactObject);
					user.setContacts(userContacts);
				}
			}
		}
		
		// Do the same thing for the tax identifiers
		
		Element userTaxIdentifiersElement = (Element) userResponseElement.getElementsByTagName("taxIdentifiers").item(0);
		
		// Tax identifiers are optional as a section. Inside each entry, the type name is the first
		// child and the number the second, by position.
		if (userTaxIdentifiersElement != null) {
			NodeList userTaxIdentifiersList = userTaxIdentifiersElement.getElementsByTagName("taxIdentifier");
			
			for (int i=0; i<userTaxIdentifiersList.getLength(); i++) {
				Node userTaxIdentifier = userTaxIdentifiersList.item(i);
				String taxNumberTypeName = userTaxIdentifier.getFirstChild().getTextContent();
				String taxNumber = userTaxIdentifier.getChildNodes().item(1).getTextContent();
				
				User.TaxIdentifier userTaxIdentifierObject = new User.TaxIdentifier();
				userTaxIdentifierObject.setTaxNumberTypeName(taxNumberTypeName);
				userTaxIdentifierObject.setTaxNumber(taxNumber);
				
				if (user.getTaxIdentifiers() == null) {
					List<TaxIdentifier> taxIdentifiers = new ArrayList();
					taxIdentifiers.add(userTaxIdentifierObject);
					user.setTaxIdentifiers(taxIdentifiers);
				} else {
					List<TaxIdentifier> userTaxIdentifiers = user.getTaxIdentifiers();
					userTaxIdentifiers.add(userTaxIdentifierObject);
					user.setTaxIdentifiers(userTaxIdentifiers);
				}
			}
		}
		
		// Do the same thing for the payment details
		
		Element userPayDetailsElement = (Element) userResponseElement.getElementsByTagName("paymentDetails").item(0);
		
		if (userPayDetailsElement != null) {
			NodeList userPayDetailsList = userPayDetailsElement.getElementsByTagName("paymentDetail");
			
			for (int i=0; i<userPayDetailsList.getLength(); i++) {
				Node userPayDetails = userPayDetailsList.item(i);
				// paymentSystemName and value are the first two children, by position. comments is
				// optional through textOf, while isDefault is required and looked up by name.
				String paymentSystemName = userPayDetails.getFirstChild().getTextContent();
				String value = userPayDetails.getChildNodes().item(1).getTextContent();
				
				Element userPayDetailsElementInner = (Element) userPayDetails;
				
				String comments = textOf(userPayDetailsElementInner, "comments");
				String isDefault = userPayDetailsElementInner.getElementsByTagName("isDefault").item(0).getTextContent();
				
				User.PaymentDetail userPayDetailObject = new User.PaymentDetail();
				userPayDetailObject.setPaymentSystemName(paymentSystemName);
				userPayDetailObject.setValue(value);
				userPayDetailObject.setComments(comments);
				
				// Only the exact text true marks the payment as default.
				if (isDefault.equals("true")) {
					userPayDetailObject.setDefaultPayment(true);
				} else {
					userPayDetailObject.setDefaultPayment(false);
				}
				
				
				if (user.getPaymentDetails() == null) {
					List<PaymentDetail> paymentDetails = new ArrayList();
					paymentDetails.add(userPayDetailObject);
					user.setPaymentDetails(paymentDetails);
				} else {
					List<PaymentDetail> userPaymentDetails = user.getPaymentDetails();
					userPaymentDetails.add(userPayDetailObject);
					user.setPaymentDetails(userPaymentDetails);
				}
			}
		}
		
		// Credential passwords and any reply data not read above are left at the User bean's
		// defaults.
		return user;
	}
	
	// The text of the first element with that name under the element; null when either is missing.
	private static String textOf(Element element, String tagName) {
		// item(0) on an empty NodeList returns null, which the next step turns into a null result
		// rather than an exception.
		Node node = element == null ? null : element.getElementsByTagName(tagName).item(0);
		return node == null ? null : node.getTextContent();
	}
	
	/**
	 * Builds a Login request carrying one credential in the authentication namespace. It neither
	 * reads nor sets the stored session; processLoginResponse does that when it handles the reply.
	 */
	public String createLoginRequest(Credential credential) {
		DocumentBuilderFactory documentBuilderFactory;
		Document document;
		
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		try {
			
			document = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_AUTHENTICATION +
								 "<soapenv:Body>" +
								 	"<def:LoginRequest>" +
								 		"<def:credential>" +
								 			"<def:credentialType></def:credentialType>" +
								 			"<def:userName></def:userName>" +
								 			"<def:password></def:password>" +
								 		"</def:credential>" +
								 	"</def:LoginRequest>" +
								 "</soapenv:Body>" +
								 "</soapenv:Envelope>", 
								 documentBuilderFactory, 
								 CoreLibrary.sharedInstance().getUserAPIUser(),
								 CoreLibrary.sharedInstance().getUserAPIPassword());
			
			// Same navigation as the other builders; the credential element is the LoginRequest's
			// first child.
			Node loginRequestNode = document.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			Element credentialElement =(Element) loginRequestNode.getFirstChild();
			
			// credentialType, userName and password sit at child indices 0, 1 and 2 in the
			// template, so reordering them there would put each value in the wrong element.
			Element credentialTypeElement = (Element) credentialElement.getChildNodes().item(0);
			credentialTypeElement.appendChild(document.createTextNode(credential.getType()));
			
			Element userNameElement = (Element) credentialElement.getChildNodes().item(1);
			userNameElement.appendChild(document.createTextNode(credential.getUserName()));
			
			Element passwordElement = (Element) credentialElement.getChildNodes().item(2);
			passwordElement.appendChild(document.createTextNode(credential.getPassword()));
			
			return convertXMLToString(document);
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating a Login request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating a Login request", e); 
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a Login request", e); 
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a Login request", e); 
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating a Login request", e); 
		}
		
		// Callers receive null instead of a request after any logged failure.
		return null;
	}
	
	/**
	 * Handles a Login reply and records the session. Faults are checked most specific first:
	 * USER_NOT_FOUND, then INCORRECT_PASSWORD or INVALID_ACCOUNT, all raised as
	 * InvalidCredentialsException, before the internal and catch-all generic checks. On success,
	 * the sessionId is stored through setSessionID for later calls such as createGetMyUserRequest.
	 * The result reflects getSessionID() after that step, so it is true whenever any session ID is
	 * stored, including one kept from an earlier call when this reply has none.
	 */
	public boolean processLoginResponse(String loginResponse) throws InvalidInputException, SAXException, XPathExpressionException, InternalErrorException, ParserConfigurationException, TransformerException, IOException, InvalidCredentialsException {
		// Check for Invalid Input errors
		manageInvalidInputErrors(loginResponse);
		// Check for invalid credentials
		manageInvalidCredentialsErrors(loginResponse);
		// Check if password incorrect error occurred
		manageIncorrectPasswordErrors(loginResponse);
		// Check for Internal errors 
		manageInternalErrors(loginResponse);
		// Check for generic errors
		manageGenericErrors(loginResponse);
		
		DocumentBuilderFactory documentBuilderFactory;
		
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		// Same parse-and-reserialize step as processCreateUserResponse; the query runs on the
		// re-serialized text.
		Node nodeToEvaluate = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(loginResponse)));
		
		// Add the namespace context
		
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter stringWriter = new StringWriter();
		StreamResult streamResult = new StreamResult(stringWriter);

		DOMSource source = new DOMSource(nodeToEvaluate);
		transformer.transform(source, streamResult);

		String xmlString = stringWriter.getBuffer().toString();
		
		XPath xPath = XPathFactory.newInstance().newXPath();
		// Here ns2 is bound to the authentication definitions namespace, the same URI the login
		// request's def prefix uses. Other prefixes resolve to null.
		xPath.setNamespaceContext(new NamespaceContext() {
			
			@Override
			public String getPrefix(String namespaceURI) {
				return null;
			}
			
			@Override
			public Iterator getPrefixes(String namespaceURI) {
				return null;
			}
			
			@Override
			public String getNamespaceURI(String prefix) {
					if ("ns2".equals(prefix)) {
						return "http://service.ws.eamuser.example/schema/definitionsMyUserAuthentication";
					}
					
					return null;
			}
		});
		
		// Selects the first sessionId element in that namespace, anywhere in the reply.
		Node resultNode = (Node) xPath.evaluate("//ns2:sessionId", new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODE);
		
		if (resultNode != null) {			
			// A missing sessionId leaves the stored value untouched rather than clearing it.
			this.setSessionID(resultNode.getFirstChild().getTextContent());
		}
		
		return (this.getSessionID() != null);
	}

	/**
	 * Builds an UpdateMyUserAttributes request. The session ID comes from the parameter, and the
	 * stored session is not consulted. Each attribute becomes com:attribute, holding com:name then
	 * com:value, inside the template's accountAttributes element. An empty list sends an empty
	 * container, and a null list throws NullPointerException in the loop.
	 */
	public String createUpdateMyUserAttributesRequest(String sessionID, List<AccountAttribute> accountAttributes) {
		DocumentBuilderFactory documentBuilderFactory;
		Document document;
		
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		try {
			
			document = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_MANAGEMENT +
								 "<soapenv:Body>" +
								 	"<def:UpdateMyUserAttributesRequest>" +
								 		"<def:user>" +
								 			"<com:sessionId></com:sessionId>" + // this will be set later
								 		"</def:user>" +
								 		"<def:accountAttributes>" +
								 		"</def:accountAttributes>" +
								 	"</def:UpdateMyUserAttributesRequest>" +
								 "</soapenv:Body>" +
								 "</soapenv:Envelope>", 
								 documentBuilderFactory, 
								 CoreLibrary.sharedInstance().getUserAPIUser(),
								 CoreLibrary.sharedInstance().getUserAPIPassword());
			
			Node updateMyUserAttributesNode = document.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			Element userNode =(Element) updateMyUserAttributesNode.getFirstChild();
			Element sessionIdElement = (Element) userNode.getFirstChild();			
			// The given session ID fills the empty sessionId placeholder, the first child of user.
			sessionIdElement.appendChild(document.createTextNode(sessionID));
			
			// accountAttributes is the request's second child, after user.
			Element accountAttributesElement = (Element) updateMyUserAttributesNode.getChildNodes().item(1);
			
			for (User.AccountAttribute accountAttribute: accountAttributes) {
				Element attributeElement = document.createElement("com:attribute");
				accountAttributesElement.appendChild(attributeElement);
				
				Element attributeName = document.createElement("com:name");
				attributeElement.appendChild(attributeName);
				attributeName.appendChild(document.createTextNode(accountAttribute.getName()));
				
				Element attributeValue = document.createElement("com:value");
				attributeElement.appendChild(attributeValue);
				attributeValue.appendChild(document.createTextNode(accountAttribute.getValue()));
			}
			
			return convertXMLToString(document);
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Attributes request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Attributes request", e); 
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Attributes request", e); 
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Attributes request", e); 
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Attributes request", e); 
		}
		
		return null;
	}
	
	/**
	 * Builds an UpdateMyUserContact request; the stored session is not consulted. Each contact is
	 * written as contactAssignment, holding contact followed by contactTypeName. The optional
	 * fields follow the same rules as createCreateUserRequest, but with the com prefix throughout
	 * and with contactId always written first inside contact.
	 */
	public String createUpdateMyUserContactsRequest(String sessionID, List<Contact> userContacts) {
		DocumentBuilderFactory documentBuilderFactory;
		Document document;
		
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		try {
			
			document = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_MANAGEMENT +
								 "<soapenv:Body>" +
								 	"<def:UpdateMyUserContactRequest>" +
								 		"<def:user>" +
								 			"<com:sessionId></com:sessionId>" + // this will be set later
								 		"</def:user>" +
								 		"<def:contacts>" +
								 		"</def:contacts>" +
								 	"</def:UpdateMyUserContactRequest>" +
								 "</soapenv:Body>" +
								 "</soapenv:Envelope>", 
								 documentBuilderFactory, 
								 CoreLibrary.sharedInstance().getUserAPIUser(),
								 CoreLibrary.sharedInstance().getUserAPIPassword());
			
			Node updateMyUserContactsNode = document.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			Element userNode =(Element) updateMyUserContactsNode.getFirstChild();
			Element sessionIdElement = (Element) userNode.getFirstChild();			
			sessionIdElement.appendChild(document.createTextNode(sessionID));
			
			// contacts is the request's second child, after user.
			Element contactsElement = (Element) updateMyUserContactsNode.getChildNodes().item(1);
			
			for (User.Contact contact: userContacts) {
				Element contactAssignmentElement = document.createElement("com:contactAssignment");
				contactsElement.appendChild(contactAssignmentElement);
				
				Element contactElement = document.createElement("com:contact");
				contactAssignmentElement.appendChild(contactElement);
				
				// contactId is written for every contact without a null check. The ID is the one
				// processGetMyUserResponse reads back from the contact element.
				Element contactIDElement = document.createElement("com:contactId");
				contactElement.appendChild(contactIDElement);
				contactIDElement.appendChild(document.createTextNode(contact.getContactID()));
				
				if (contact.getFullName() != null) {
					Element fullNameElement = document.createElement("com:fullName");
					contactElement.appendChild(fullNameElement);
					fullNameElement.appendChild(document.createTextNode(contact.getFullName()));
				}
				
				if (contact.getEmail() != null) {
					Element emailElement = document.createElement("com:email");
					contactElement.appendChild(emailElement);
					emailElement.appendChild(document.createTextNode(contact.getEmail()));
				}
				
				if (contact.getFax() != null) {
					Element faxElement = document.createElement("com:fax");
					contactElement.appendChild(faxElement);
					faxElement.appendChild(document.createTextNode(contact.getFax()));
				}
				
				if (contact.getPhone1() != null) {
					Element phone1Element = document.createElement("com:phone1");
					contactElement.appendChild(phone1Element);
					phone1Element.appendChild(document.createTextNode(contact.getPhone1()));
				}
				
				if (contact.getPhone2() != null) {
					Element phone2Element = document.createElement("com:phone2");
					contactElement.appendChild(phone2Element);
					phone2Element.appendChild(document.createTextNode(contact.getPhone2()));
				}
				
				if (contact.getTimeZone() != null) {
					Element timezoneElement = document.createElement("com:timeZone");
					contactElement.appendChild(timezoneElement);
					timezoneElement.appendChild(document.createTextNode(contact.getTimeZone()));
				}
				
				if (contact.getTitle() != null) {
					Element titleElement = document.createElement("com:title");
					contactElement.appendChild(titleElement);
					titleElement.appendChild(document.createTextNode(contact.getTitle()));
				}
				
				if (contact.getLanguage() != null) {
					Element languageElement = document.createElement("com:language");
					contactElement.appendChild(languageElement);
					languageElement.appendChild(document.createTextNode(contact.getLanguage()));
				}
				
				// As in the create request, address appears only when at least one of its six
				// fields is set.
				if (contact.getAddressLine1() != null || contact.getAddressLine2() != null || contact.getAddressLine3() != null || contact.getCity() != null || contact.getPostalCode() != null || contact.getCountryID() != null) {
					Element addressElement = document.createElement("com:address");
					contactElement.appendChild(addressElement);
					
					if (contact.getAddressLine1() != null) {
						Element addressLine1Element = document.createElement("com:addressLine1");
						addressElement.appendChild(addressLine1Element);
						addressLine1Element.appendChild(document.createTextNode(contact.getAddressLine1()));
					}
					
					if (contact.getAddressLine2() != null) {
						Element addressLine2Element = document.createElement("com:addressLine2");
						addressElement.appendChild(addressLine2Element);
						addressLine2Element.appendChild(document.createTextNode(contact.getAddressLine2()));
					}
					
					if (contact.getAddressLine3() != null) {
						Element addressLine3Element = document.createElement("com:addressLine3");
						addressElement.appendChild(addressLine3Element);
						addressLine3Element.appendChild(document.createTextNode(contact.getAddressLine3()));
					}
					
					if (contact.getCity() != null) {
						Element cityElement = document.createElement("com:city");
						addressElement.appendChild(cityElement);
						cityElement.appendChild(document.createTextNode(contact.getCity()));
					}
					
					if (contact.getPostalCode() != null) {
						Element postalCodeElement = document.createElement("com:postalCode");
						addressElement.appendChild(postalCodeElement);
						postalCodeElement.appendChild(document.createTextNode(contact.getPostalCode()));
					}
					
					if (contact.getCountryID() != null) {
						Element countryIdElement = document.createElement("com:countryId");
						addressElement.appendChild(countryIdElement);
						countryIdElement.appendChild(document.createTextNode(contact.getCountryID()));
					}
				}
				
				// contactTypeName follows contact inside contactAssignment and is always written.
				Element contactTypeNameElement = document.createElement("com:contactTypeName");
				contactAssignmentElement.appendChild(contactTypeNameElement);
				contactTypeNameElement.appendChild(document.createTextNode(contact.getContactTypeName()));
			}
			
			return convertXMLToString(document);
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Contacts request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Contacts request", e); 
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Contacts request", e); 
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Contacts request", e); 
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Contacts request", e); 
		}
		
		return null;
	}
	
	/**
	 * Builds an UpdateMyUserDetails request from selected User fields. externalId (wrapped in
	 * identifiers) is sent only when non-null, billingDetails only when the bean has one, and
	 * acceptCommunication always. They are appended after the user element in that order.
	 * Contacts, attributes, payment details and tax identifiers are not included here; each has
	 * its own update request.
	 */
	public String createUpdateMyUserDetailsRequest(String sessionID, User user) {
		DocumentBuilderFactory documentBuilderFactory;
		Document document;
		
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		try {
			
			document = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_MANAGEMENT +
								 "<soapenv:Body>" +
								 	"<def:UpdateMyUserDetailsRequest>" +
								 		"<def:user>" +
								 			"<com:sessionId></com:sessionId>" + // this will be set later
								 		"</def:user>" +
								 	"</def:UpdateMyUserDetailsRequest>" +
								 "</soapenv:Body>" +
								 "</soapenv:Envelope>", 
								 documentBuilderFactory, 
								 CoreLibrary.sharedInstance().getUserAPIUser(),
								 CoreLibrary.sharedInstance().getUserAPIPassword());
			
			Node updateUserDetailsNode = document.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			Element userNode =(Element) updateUserDetailsNode.getFirstChild();
			Element sessionIdElement = (Element) userNode.getFirstChild();			
			// The given session ID fills the sessionId placeholder inside user.
			sessionIdElement.appendChild(document.createTextNode(sessionID));
			
			if (user.getExternalID() != null) {
				
				Element identifiersElement = document.createElement("def:identifiers");
				updateUserDetailsNode.appendChild(identifiersElement);
				
				Element externalIDElement = document.createElement("def:externalId");
				externalIDElement.appendChild(document.createTextNode(user.getExternalID()));
				identifiersElement.appendChild(externalIDElement);
			}
			
			// Unlike the create request, profileName and rsCycleName are written without null
			// checks, and currency is not sent at all.
			if (user.getBillingDetails() != null) {
				
				Element billingDetailsElement = document.createElement("def:billingDetails");
				updateUserDetailsNode.appendChild(billingDetailsElement);
				
					Element profileNameElement = document.createElement("def:profileName");
					profileNameElement.appendChild(document.createTextNode(user.getBillingDetails().getProfileName()));
					billingDetailsElement.appendChild(profileNameElement);
					
					Element rsCycleNameElement = document.createElement("def:rsCycleName");
					rsCycleNameElement.appendChild(document.createTextNode(user.getBillingDetails().getRsCycleName()));
					billingDetailsElement.appendChild(rsCycleNameElement);
			}
			
			// acceptCommunication is always the last element, sent as true or false.
			Element acceptCommunicationElement = document.createElement("def:acceptCommunication");
			updateUserDetailsNode.appendChild(acceptCommunicationElement);
			acceptCommunicationElement.appendChild((user.isAcceptCommunications())?document.createTextNode("true"):document.createTextNode("false"));
			
			return convertXMLToString(document);
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Details request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Details request", e); 
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Details request", e); 
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Details request", e); 
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Details request", e); 
		}
		
		return null;
	}
	
	/**
	 * Builds an UpdateMyUserPayDetails request. Each PaymentDetail becomes com:paymentDetail,
	 * holding paymentSystemName, value, optional comments and isDefault in that order.
	 */
	public String createUpdateMyUserPayDetailsRequest(String sessionID, List<PaymentDetail> userPaymentDetails) {
		DocumentBuilderFactory documentBuilderFactory;
		Document document;
		
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		try {
			
			document = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_MANAGEMENT +
								 "<soapenv:Body>" +
								 	"<def:UpdateMyUserPayDetailsRequest>" +
								 		"<def:user>" +
								 			"<com:sessionId></com:sessionId>" + // this will be set later
								 		"</def:user>" +
								 		"<def:paymentSystemNames>" +								 		
								 		"</def:paymentSystemNames>" +
								 	"</def:UpdateMyUserPayDetailsRequest>" +
								 "</soapenv:Body>" +
								 "</soapenv:Envelope>", 
								 documentBuilderFactory, 
								 CoreLibrary.sharedInstance().getUserAPIUser(),
								 CoreLibrary.sharedInstance().getUserAPIPassword());
			
			Node updateMyUserPayDetailsNode = document.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			Element userNode =(Element) updateMyUserPayDetailsNode.getFirstChild();
			Element sessionIdElement = (Element) userNode.getFirstChild();			
			sessionIdElement.appendChild(document.createTextNode(sessionID));
			
			// The container is the template's paymentSystemNames element, the request's second
			// child after user, and every paymentDetail goes inside it.
			Element userPaymentDetailsElement = (Element) updateMyUserPayDetailsNode.getChildNodes().item(1);
			
			for (User.PaymentDetail paymentDetails: userPaymentDetails) {
				Element paymentDetailElement = document.createElement("com:paymentDetail");
				userPaymentDetailsElement.appendChild(paymentDetailElement);
				Element nameElement = document.createElement("com:paymentSystemName");
				paymentDetailElement.appendChild(nameElement);
				nameElement.appendChild(document.createTextNode(paymentDetails.getPaymentSystemName()));
				Element valueElement = document.createElement("com:value");
				paymentDetailElement.appendChild(valueElement);
				valueElement.appendChild(document.createTextNode(paymentDetails.getValue()));
				
				if (paymentDetails.getComments() != null) {
					Element commentsElement = document.createElement("com:comments");
					paymentDetailElement.appendChild(commentsElement);
					commentsElement.appendChild(document.createTextNode(paymentDetails.getComments()));
				}
				
				Element isDefaultElement = document.createElement("com:isDefault");
				paymentDetailElement.appendChild(isDefaultElement);
				isDefaultElement.appendChild((paymentDetails.isDefaultPayment())?document.createTextNode("true"):document.createTextNode("false"));
			}
			
			return convertXMLToString(document);
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser PayDetails request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser PayDetails request", e); 
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser PayDetails request", e); 
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser PayDetails request", e); 
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser PayDetails request", e); 
		}
		
		return null;
	}
	
	/**
	 * Builds an UpdateMyUserStatus request that sends the given status text unchanged.
	 */
	public String createUpdateMyUserStatusRequest(String sessionID, String newAccountStatus) {
		DocumentBuilderFactory documentBuilderFactory;
		Document document;
		
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		try {
			
			document = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_MANAGEMENT +
								 "<soapenv:Body>" +
								 	"<def:UpdateMyUserStatusRequest>" +
								 		"<def:user>" +
								 			"<com:sessionId></com:sessionId>" + // this will be set later
								 		"</def:user>" +
								 		"<def:newAccountStatus>" +								 		
								 		"</def:newAccountStatus>" +
								 	"</def:UpdateMyUserStatusRequest>" +
								 "</soapenv:Body>" +
								 "</soapenv:Envelope>", 
								 documentBuilderFactory, 
								 CoreLibrary.sharedInstance().getUserAPIUser(),
								 CoreLibrary.sharedInstance().getUserAPIPassword());
			
			Node updateMyUserStatusNode = document.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			Element userNode =(Element) updateMyUserStatusNode.getFirstChild();
			Element sessionIdElement = (Element) userNode.getFirstChild();			
			sessionIdElement.appendChild(document.createTextNode(sessionID));
			
			// newAccountStatus is the request's second child and receives the status as its only
			// text.
			Element accountStatusElement = (Element) updateMyUserStatusNode.getChildNodes().item(1);
			accountStatusElement.appendChild(document.createTextNode(newAccountStatus));
			
			return convertXMLToString(document);
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Status request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Status request", e); 
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Status request", e); 
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Status request", e); 
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Status request", e); 
		}
		
		return null;
	}
	
	/**
	 * Shared handler for the replies to every MyUser update request. It only runs the fault chain
	 * and never parses the body, returning true when no check throws. Any faultcode ends in an
	 * exception, because manageGenericErrors runs last and matches them all.
	 */
	public boolean processUpdateMyUserResponse(String updateMyUserResponse) throws XPathExpressionException, UnsupportedEncodingException, InvalidInputException, InternalErrorException {
		// Check for Invalid Input errors
		manageInvalidInputErrors(updateMyUserResponse);
		// Check for Internal errors 
		manageInternalErrors(updateMyUserResponse);
		// Check for generic errors
		manageGenericErrors(updateMyUserResponse);
		
		// If no error occurred, return true
		return true;
	}	
	
	/**
	 * Builds an UpdateMyUserTaxIdentifiers request. Each identifier is written as
	 * com:taxIdentifier, with taxNumberTypeName then taxNumber, inside the template's
	 * taxIdentifiers element, which is the request's second child.
	 */
	public String createUpdateMyUserTaxIdentifiersRequest(String sessionID, List<TaxIdentifier> userTaxIdentifiers) {
		DocumentBuilderFactory documentBuilderFactory;
		Document document;
		
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		try {
			
			document = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_MANAGEMENT +
								 "<soapenv:Body>" +
								 	"<def:UpdateMyUserTaxIdentifiersRequest>" +
								 		"<def:user>" +
								 			"<com:sessionId></com:sessionId>" + // this will be set later
								 		"</def:user>" +
								 		"<def:taxIdentifiers>" +
								 		"</def:taxIdentifiers>" +
								 	"</def:UpdateMyUserTaxIdentifiersRequest>" +
								 "</soapenv:Body>" +
								 "</soapenv:Envelope>", 
								 documentBuilderFactory, 
								 CoreLibrary.sharedInstance().getUserAPIUser(),
								 CoreLibrary.sharedInstance().getUserAPIPassword());
			
			Node updateMyUserTaxIdentifiersNode = document.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			Element userNode =(Element) updateMyUserTaxIdentifiersNode.getFirstChild();
			Element sessionIdElement = (Element) userNode.getFirstChild();			
			sessionIdElement.appendChild(document.createTextNode(sessionID));
			
			Element taxIdentifiersElement = (Element) updateMyUserTaxIdentifiersNode.getChildNodes().item(1);
			
			for (User.TaxIdentifier taxIdentifier: userTaxIdentifiers) {
				Element taxIdentifierElement = document.createElement("com:taxIdentifier");
				taxIdentifiersElement.appendChild(taxIdentifierElement);
				
				Element taxIdentifierName = document.createElement("com:taxNumberTypeName");
				taxIdentifierElement.appendChild(taxIdentifierName);
				taxIdentifierName.appendChild(document.createTextNode(taxIdentifier.getTaxNumberTypeName()));
				
				Element taxNumberElement = document.createElement("com:taxNumber");
				taxIdentifierElement.appendChild(taxNumberElement);
				taxNumberElement.appendChild(document.createTextNode(taxIdentifier.getTaxNumber()));
			}
			
			return convertXMLToString(document);
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser TaxIdentifiers request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser TaxIdentifiers request", e); 
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser TaxIdentifiers request", e); 
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser TaxIdentifiers request", e); 
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser TaxIdentifiers request", e); 
		}
		
		return null;
	}
	
	/*
	 * Error management methods
	 */
	
	private void manageInvalidCredentialsErrors(String xmlResponse) throws InvalidCredentialsException, XPathExpressionException, UnsupportedEncodingException {
		// Throws InvalidCredentialsException when the first faultcode is USER_NOT_FOUND. The
		// message is the faultstring, or Unknown error when extractFaultString returns null. Any
		// other faultcode, or none, returns normally so the next check can run.
		XPath xPath = XPathFactory.newInstance().newXPath();
		// //faultcode has no prefix, so it matches a faultcode element in no namespace anywhere in
		// the reply, and only the first one in document order is tested. The text is encoded as
		// UTF-8 for the parser, which is why UnsupportedEncodingException is declared.
		Node nodeToEvaluate = (Node) xPath.evaluate("//faultcode", new InputSource(new ByteArrayInputStream(xmlResponse.getBytes("utf-8"))), XPathConstants.NODE);
		
		if (nodeToEvaluate != null) {
			if (nodeToEvaluate.getTextContent().equals(USER_NOT_FOUND)) {
				String faultString = extractFaultString(xmlResponse);
				
				if (faultString != null) {
					throw new InvalidCredentialsException(faultString);
				} else {
					throw new InvalidCredentialsException("Unknown error");
				}
			}
		}
	}
	
	/**
	 * Same pattern as the user-not-found check, but either INCORRECT_PASSWORD or INVALID_ACCOUNT
	 * triggers InvalidCredentialsException. For example, a login reply whose faultcode is
	 * ns1:Client.INCORRECT_PASSWORD passes manageInvalidCredentialsErrors, since the text differs
	 * from USER_NOT_FOUND, and is thrown here before the generic check can turn it into
	 * InternalErrorException.
	 */
	private void manageIncorrectPasswordErrors(String xmlResponse) throws InvalidCredentialsException, XPathExpressionException, UnsupportedEncodingException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		Node nodeToEvaluate = (Node) xPath.evaluate("//faultcode", new InputSource(new ByteArrayInputStream(xmlResponse.getBytes("utf-8"))), XPathConstants.NODE);
		
		if (nodeToEvaluate != null) {
			if (nodeToEvaluate.getTextContent().equals(INCORRECT_PASSWORD) ||
					nodeToEvaluate.getTextContent().equals(INVALID_ACCOUNT)) {
				String faultString = extractFaultString(xmlResponse);
				
				if (faultString != null) {
					throw new InvalidCredentialsException(faultString);
				} else {
					throw new InvalidCredentialsException("Unknown error");
				}
			}
		}
	}
	
	/**
	 * Catch-all check: any faultcode at all becomes InternalErrorException, whatever its value.
	 * Each response handler calls it last, after the specific checks have had their chance to
	 * throw a more precise exception.
	 */
	private void manageGenericErrors(String xmlResponse) throws InternalErrorException, XPathExpressionException, UnsupportedEncodingException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		Node nodeToEvaluate = (Node) xPath.evaluate("//faultcode", new InputSource(new ByteArrayInputStream(xmlResponse.getBytes("utf-8"))), XPathConstants.NODE);
		
		// Only the presence of a faultcode matters here; its text is never compared.
		if (nodeToEvaluate != null) {			
			String faultString = extractFaultString(xmlResponse);
			
			if (faultString != null) {
				throw new InternalErrorException(faultString);
			} else {
				throw new InternalErrorException("Unknown error");
			}
		}
	}
	
	/**
	 * Throws UserAlreadyExistsException for the USER_ALREADY_EXISTS code, with the faultstring or
	 * Unknown error as the message. Otherwise it returns, so the generic check can handle any
	 * remaining fault.
	 */
	private void manageUserAlreadyExistsErrors(String xmlResponse) throws UserAlreadyExistsException, XPathExpressionException, UnsupportedEncodingException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		Node nodeToEvaluate = (Node) xPath.evaluate("//faultcode", new InputSource(new ByteArrayInputStream(xmlResponse.getBytes("utf-8"))), XPathConstants.NODE);
		
		if (nodeToEvaluate != null) {			
			if (nodeToEvaluate.getTextContent().equals(USER_ALREADY_EXISTS)) {
				String faultString = extractFaultString(xmlResponse);
				
				if (faultString != null) {
					throw new UserAlreadyExistsException(faultString);
				} else {
					throw new UserAlreadyExistsException("Unknown error");
				}
			}
		}
	}
}
