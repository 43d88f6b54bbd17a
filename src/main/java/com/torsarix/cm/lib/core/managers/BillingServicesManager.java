/*
 * Builds SOAP request strings for a billing web service and turns its XML responses into Product,
 * BillingInformation and PurchaseOrder beans, one create/process pair per operation. Each create
 * method joins one of three header templates with a body template and passes the text to the
 * inherited createXMLDocumentWithSecurityHeader, along with the billing API user and password from
 * CoreLibrary. It then fills the session ID and its arguments into empty elements found by child
 * position, and serializes the result. Each process method runs the inherited error checks, parses
 * namespace-aware and reads elements by namespace. The class's two instance fields keep the
 * purchase ID and payment URI from the last ProcessMyPurchase response.
 */
package com.torsarix.cm.lib.core.managers;

import android.net.Uri;
import android.util.Log;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.BillingInformation;
import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.beans.PurchaseOrder;
import com.torsarix.cm.lib.core.exceptions.InternalErrorException;
import com.torsarix.cm.lib.core.exceptions.InvalidInputException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The services manager for the Billing API web service
 */
class BillingServicesManager extends ServicesManager {
	private static final String TAG = BillingServicesManager.class.getCanonicalName();

	/**
	 * processGetProductsAndPaymentsResponse looks up priceList and paymentMethods in the product
	 * catalog namespace. Almost every other response element is looked up in the common types
	 * namespace, so a namespace mismatch makes those lookups return empty lists.
	 */
	private static final String EAM_PRODUCT_CATALOG_NAMESPACE = "http://service.ws.eambilling.torsarix.com/schema/definitionsProductCatalog";
	private static final String EAM_MY_PRODUCT_MANAGEMENT_NAMESPACE = "http://service.ws.eambilling.torsarix.com/schema/definitionsMyProductManagement";
	private static final String EAM_MY_PURCHASES_NAMESPACE = "http://service.ws.eambilling.torsarix.com/schema/definitionsMyPurchases";
	private static final String EAM_COMMON_TYPES_NAMESPACE = "http://service.ws.eambilling.torsarix.com/schema/commonTypes";

	/**
	 * Substituted whenever a null channel name reaches createGetProductsAndPayments(String) or
	 * createProcessPurchaseRequest, so "Android" is sent in both cases.
	 */
	private static final String DEFAULT_CHANNEL_NAME = "Android";
	
	/**
	 * The header templates open Envelope and Header but close only Header. Each body string
	 * appends Body and the closing Envelope tag, so a template is never valid XML alone. They bind
	 * def to a per-service namespace and com to the common types, which is why bodies may use both
	 * prefixes. This one is used only by createGetProductsAndPayments.
	 */
	private static final String EAM_HEADER_PRODUCT_CATALOG = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:def=\"" + EAM_PRODUCT_CATALOG_NAMESPACE
			+ "\" xmlns:com=\"" + EAM_COMMON_TYPES_NAMESPACE + "\">" + "<soapenv:Header>"
			+ "<wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" "
			+ "xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
			+ "<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">" + "<wsse:Username></wsse:Username>"
			+ "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>"
			+ "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>"
			+ "<wsu:Created></wsu:Created>" + "</wsse:UsernameToken>" + "</wsse:Security>" + "</soapenv:Header>";

	/**
	 * Same layout as the catalog header, but def is bound to the product management namespace;
	 * createGetMyAvailableProducts and createBurnPassRequest use it.
	 */
	private static final String EAM_HEADER_MY_PRODUCT_MANAGEMENT = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:def=\"" + EAM_MY_PRODUCT_MANAGEMENT_NAMESPACE
			+ "\" xmlns:com=\"" + EAM_COMMON_TYPES_NAMESPACE + "\">" + "<soapenv:Header>"
			+ "<wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" "
			+ "xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
			+ "<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">" + "<wsse:Username></wsse:Username>"
			+ "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>"
			+ "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>"
			+ "<wsu:Created></wsu:Created>" + "</wsse:UsernameToken>" + "</wsse:Security>" + "</soapenv:Header>";

	/**
	 * Same layout again, with def bound to the purchases namespace; used by the billed purchase
	 * search, the purchase request and the purchase status request.
	 */
	private static final String EAM_HEADER_MY_PURCHASES = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:def=\""
			+ EAM_MY_PURCHASES_NAMESPACE
			+ "\" xmlns:com=\""
			+ EAM_COMMON_TYPES_NAMESPACE
			+ "\">"
			+ "<soapenv:Header>"
			+ "<wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" "
			+ "xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
			+ "<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">" + "<wsse:Username></wsse:Username>"
			+ "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>"
			+ "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>"
			+ "<wsu:Created></wsu:Created>" + "</wsse:UsernameToken>" + "</wsse:Security>" + "</soapenv:Header>";

	/**
	 * Both fields start as null and are written only by processProcessPurchaseResponse; the
	 * getters return whatever the last call to it stored.
	 */
	private String mPaymentURI;
	private String mPurchaseID;

	/**
	 * Creates GetProductsAndPayments XML request. It is used to get information about available products (passes). Uses the default channel name and the received username/password.
	 * 
	 * @return The XML string
	 */
	public String createGetProductsAndPayments() {
	    return createGetProductsAndPayments(DEFAULT_CHANNEL_NAME);
	}
	
	/**
	 * Creates GetProductsAndPayments XML request. It is used
	 * to get information about available products (passes).
	 * Uses the received username/password.
	 *
     * @param value The value to be passed with salesChannelName key
     * @return The XML string
     */
    public String createGetProductsAndPayments(String value) {
		// A null value falls back to the default channel. The value is concatenated into the
		// markup before parsing, so it must be plain text without XML markup characters.
		String soapBody = "<soapenv:Body>" + "<def:GetProductsAndPaymentsRequest>" + "<def:salesChannelName>"
				+ ((value == null) ? DEFAULT_CHANNEL_NAME : value) + "</def:salesChannelName>"
				+ "</def:GetProductsAndPaymentsRequest>" + "</soapenv:Body>" + "</soapenv:Envelope>";

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document request;
		String xmlString = null;

		// Every failure is logged and swallowed, leaving xmlString null, so callers must treat a
		// null return as a failed build rather than as an empty request.
		try {
			request = createXMLDocumentWithSecurityHeader(EAM_HEADER_PRODUCT_CATALOG + soapBody, factory, CoreLibrary
					.sharedInstance().getBillingAPIUser(), CoreLibrary.sharedInstance().getBillingAPIPassword());

			xmlString = convertXMLToString(request);

		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating a GetProductsAndPayments request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating a GetProductsAndPayments request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a GetProductsAndPayments request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a GetProductsAndPayments request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating a GetProductsAndPayments request", e);
		}

		return xmlString;
	}

	/**
	 * Gets information about available products and payment methods.
	 * 
	 * @param responseXML The XML response
	 * @return A BillingInformation object
	 * @throws XPathExpressionException
	 * @throws IOException
	 * @throws InternalErrorException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws InvalidInputException
	 */
	public BillingInformation processGetProductsAndPaymentsResponse(String responseXML) throws XPathExpressionException,
			IOException, InternalErrorException, ParserConfigurationException, SAXException, InvalidInputException {
		// Runs on the raw string before parsing, so an error response is reported as an exception
		// before any element lookup can fail on its missing nodes.
		manageInternalErrors(responseXML);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// getElementsByTagNameNS only matches in a namespace-aware DOM; without this flag every
		// lookup below would return an empty list.
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document xmlDocument = builder.parse(new InputSource(new StringReader(responseXML)));
		// Takes the first child node of the root element; all later searches are scoped to it and
		// reach any depth beneath it.
		Element resultElement = (Element) xmlDocument.getChildNodes().item(0).getFirstChild();

		// Only the first priceList is read; any further priceList elements are ignored.
		NodeList priceListNode = resultElement.getElementsByTagNameNS(EAM_PRODUCT_CATALOG_NAMESPACE, "priceList");

		List<Product> products = new ArrayList<Product>();
		Element priceList;
		Element priceListItem;
		Element productDetail;
		Element productCategory;
		Element productPrice;
		Element timeInfo;
		Element passApplicability;

		Product product;

		int length = priceListNode.getLength();

		String type;
		String unit;
		String quantity;
		String duration;
		Period nextDurationNormalized;
		long nextDuration;

		if (length > 0) {
			priceList = (Element) priceListNode.item(0);

			NodeList priceListItems = priceList.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "priceListItem");

			// Each priceListItem becomes one Product, added to the list in document order.
			for (int j = 0; j < priceListItems.getLength(); j++) {
				product = new Product();
				priceListItem = (Element) priceListItems.item(j);

				// Get all "productDetail"'s data
				productDetail = (Element) priceListItem.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
						"productDetail").item(0);

				// productName, productCategory, type and the price fields are required.
				// NodeList.item(0) returns null for an empty list, so a missing element ends the
				// whole parse with a NullPointerException.
				product.setProductName(productDetail.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "productName")
						.item(0).getTextContent());

				NodeList productDescription = productDetail.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
						"productDescription");

				// productDescription is optional and becomes null when absent.
				product.setProductDescription((productDescription.getLength() > 0) ? productDescription.item(0)
						.getTextContent() : null);

				// Get all productCategory's data
				productCategory = (Element) productDetail.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
						"productCategory").item(0);

				type = productCategory.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "type").item(0)
						.getTextContent();
				product.setType(type);

				NodeList unitNode = productCategory.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "unit");

				// Three cases decide the unit: a unit element inside productCategory is used as
				// is, a "BU" type without one gets a derived ISO period, and any other type gets
				// null.
				if (unitNode.getLength() > 0) {
					unit = unitNode.item(0).getTextContent();
				} else {

					if (type.equals("BU")) {
						// Positional lookup: the child at index 3 of the item, then its first
						// child. This matches only when the response has no whitespace text nodes
						// between elements, since those would shift the indices.
						quantity = ((Element) priceListItem.getChildNodes().item(3).getChildNodes().item(0))
								.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "quantity").item(0)
								.getTextContent();

						// The period text comes from the first unit element anywhere under
						// priceList, not from the current item.
						duration = priceList.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "unit").item(0)
								.getTextContent();

						nextDuration = Integer.parseInt(quantity)
								* ISOPeriodFormat.standard().parsePeriod(duration).toDurationFrom(new DateTime())
										.getMillis();

						// The period is turned into milliseconds starting from now and multiplied
						// by the quantity. For example, quantity 3 with unit P1D on a 24-hour day
						// gives 259,200,000 ms; Period(long) holds that as 72 hours, and
						// normalizedStandard turns it into P3D. Month or year units depend on the
						// current date.
						nextDurationNormalized = (new Period(nextDuration)).normalizedStandard();
						unit = ISOPeriodFormat.standard().print(nextDurationNormalized);
					} else
						unit = null;

				}

				product.setUnit(unit);

				// Get all price's data
				productPrice = (Element) priceListItem.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
						"productPrice").item(0);

				// Prices, tax amount and percentage go through Double.parseDouble, so non-numeric
				// text throws NumberFormatException and aborts the parse.
				product.setPriceWithoutTaxes(Double.parseDouble(productPrice.getElementsByTagNameNS(
						EAM_COMMON_TYPES_NAMESPACE, "beforeDiscountNetAmount").item(0).getTextContent()));

				product.setTaxAmount(Double.parseDouble(productPrice.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
						"beforeDiscountTaxAmount").item(0).getTextContent()));

				product.setPriceCurrency(productPrice.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
						"priceCurrency").item(0).getTextContent());

				product.setTaxName(productPrice.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "taxName").item(0)
						.getTextContent());

				product.setTaxPercentage(Double.parseDouble(productPrice.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
						"taxPercentage").item(0).getTextContent()));

				NodeList passApplicabilityNode = priceListItem.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
						"passApplicability");

				// passApplicability, timeInfo, unitsAvailable and validityPeriod are all optional;
				// an absent one leaves the matching Product field unset rather than setting it to
				// null.
				if (passApplicabilityNode.getLength() > 0) {

					// Get time info's data
					passApplicability = (Element) passApplicabilityNode.item(0);

					NodeList timeInfoNode = passApplicability.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
							"timeInfo");

					if (timeInfoNode.getLength() > 0) {
						timeInfo = (Element) timeInfoNode.item(0);

						NodeList unitsAvailable = timeInfo.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
								"unitsAvailable");

						if (unitsAvailable.getLength() > 0) {
							product.setUnitsAvailable(unitsAvailable.item(0).getTextContent());
						}

						NodeList validityPeriod = timeInfo.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
								"validityPeriod");

						if (validityPeriod.getLength() > 0) {
							product.setValidityPeriod(validityPeriod.item(0).getTextContent());
						}
					}

				}

				products.add(product);

			}
		}

		// A HashSet collapses duplicate payment method names and keeps no document order.
		HashSet<String> paymentMethods = new HashSet<String>();

		NodeList paymentsMethodsList = resultElement.getElementsByTagNameNS(EAM_PRODUCT_CATALOG_NAMESPACE,
				"paymentMethods");
		NodeList payments;

		// Without a paymentMethods element the set stays empty, never null.
		if (paymentsMethodsList.getLength() > 0) {
			payments = ((Element) paymentsMethodsList.item(0)).getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
					"paymentMethodName");

			for (int i = 0; i < payments.getLength(); i++) {
				paymentMethods.add(payments.item(i).getTextContent());
			}

		}

		return new BillingInformation(products, paymentMethods);
	}

	/**
	 * Creates GetMyAvailableProducts XML request. It is used to get information about available connections made by the user with the associated session.
	 * 
	 * @return The generated XML string, or null if an error occurred
	 */
	public String createGetMyAvailableProducts() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document xmlDocument;
		Element sessionIDElement;
		String xmlString = null;

		String soapBody = "<soapenv:Body>" + "<def:GetMyAvailableConnectionProductsRequest>" + "<def:user>"
				+ "<com:sessionId></com:sessionId>" + "</def:user>" + "</def:GetMyAvailableConnectionProductsRequest>"
				+ "</soapenv:Body>" + "</soapenv:Envelope>";

		try {
			xmlDocument = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_PRODUCT_MANAGEMENT + soapBody, factory,
					CoreLibrary.sharedInstance().getBillingAPIUser(), CoreLibrary.sharedInstance().getBillingAPIPassword());

			// Envelope (root) → child 1, which is Body because Header is child 0 → request element
			// → user → sessionId. This path depends on the parsed document mirroring the template
			// with no extra nodes.
			sessionIDElement = (Element) xmlDocument.getChildNodes().item(0).getChildNodes().item(1).getChildNodes()
					.item(0).getFirstChild().getFirstChild();
			// The session ID is added as a DOM text node rather than concatenated, so
			// serialization escapes any markup characters in it.
			sessionIDElement.appendChild(xmlDocument.createTextNode(getSessionID()));

			xmlString = convertXMLToString(xmlDocument);

		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyProducts request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyProducts request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyProducts request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyProducts request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyProducts request", e);
		}

		return xmlString;
	}

	/**
	 * Gets all available connections made by the user with the associated session.
	 * 
	 * @param responseXML The XML response
	 * @return A HashMap<String, Product> object
	 * @throws InvalidInputException
	 * @throws XPathExpressionException
	 * @throws IOException
	 * @throws InternalErrorException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public HashMap<String, Product> processGetMyProductsResponse(String responseXML) throws InvalidInputException,
			XPathExpressionException, IOException, InternalErrorException, ParserConfigurationException,
			SAXException {
		// Invalid-input errors are checked before internal errors; either one throws before the
		// response is parsed.
		manageInvalidInputErrors(responseXML);
		manageInternalErrors(responseXML);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document xmlDocument = builder.parse(new InputSource(new StringReader(responseXML)));
		Element resultElement = (Element) xmlDocument.getChildNodes().item(0).getFirstChild();

		HashMap<String, Product> products = new HashMap<String, Product>();

		// Only the first passProducts element is read; each passInfo inside it yields one Product.
		NodeList passProductsList = resultElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "passProducts");
		Product product;
		Element passProduct;
		Element passDetails;
		Element productCategory;
		Element assignmentInfo;

		if (passProductsList.getLength() > 0) {

			NodeList passInfoList = ((Element) passProductsList.item(0)).getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
					"passInfo");

			for (int i = 0; i < passInfoList.getLength(); i++) {
				product = new Product();
				passProduct = (Element) passInfoList.item(i);

				// Get all "passDetails's" data
				passDetails = (Element) passProduct.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "passDetails")
						.item(0);

				// passId, productName, productDescription, type and unit are required here. A
				// missing one throws a NullPointerException from item(0), which differs from the
				// catalog parse, where description and unit may be absent.
				product.setPassID(passDetails.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "passId").item(0)
						.getTextContent());

				product.setProductName(passDetails.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "productName")
						.item(0).getTextContent());

				product.setProductDescription(passDetails
						.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "productDescription").item(0)
						.getTextContent());

				// Get all productCategory's data
				productCategory = (Element) passDetails.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
						"productCategory").item(0);

				product.setType(productCategory.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "type").item(0)
						.getTextContent());

				product.setUnit(productCategory.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "unit").item(0)
						.getTextContent());

				// Get assignment info's data
				assignmentInfo = (Element) passProduct.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
						"assignmentInfo").item(0);

				product.setAssignDate(assignmentInfo.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "assignDate")
						.item(0).getTextContent());

				String beingBurnt = assignmentInfo.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "beingBurnt")
						.item(0).getTextContent();
				// Only the exact text "true" sets the flag; "TRUE", "1" or anything else counts as
				// false.
				product.setBeingBurnt(beingBurnt.equals("true"));

				NodeList validityStartList = assignmentInfo.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
						"validityStart");
				// validityStart and validityEnd are optional and become null when absent, unlike
				// assignDate, numUnitsLimit and numUnitsRemaining, which are required.
				product.setValidityStart((validityStartList.getLength() > 0) ? validityStartList.item(0)
						.getTextContent() : null);

				NodeList validityEndList = assignmentInfo.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
						"validityEnd");
				product.setValidityEnd((validityEndList.getLength() > 0) ? validityEndList.item(0).getTextContent()
						: null);

				String numUnitsLimit = assignmentInfo.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "numUnitsLimit")
						.item(0).getTextContent();

				String numUnitsRemaining = assignmentInfo.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
						"numUnitsRemaining").item(0).getTextContent();

				// The limit is stored as unitsAvailable, the same field the catalog parse fills
				// from unitsAvailable; both counts stay strings.
				product.setUnitsAvailable(numUnitsLimit);
				product.setUnitsRemaining(numUnitsRemaining);

				// Products are keyed by sourceEventId, so a second pass with the same ID replaces
				// the first, and HashMap iteration order is unrelated to document order.
				products.put(assignmentInfo.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "sourceEventId").item(0)
						.getTextContent(), product);
			}

		}

		return products;
	}

	/**
	 * Builds a SearchMyBilledPurchases request with the session ID, the paging offset and limit,
	 * and a fixed DESC sort order. It returns null after logging if any step fails; offset and
	 * limit are written unchecked.
	 */
	public String createSearchMyBilledPurchases(int offset, int limit) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document xmlDocument;
		Element sessionIDElement;
		Element offsetElement;
		Element limitElement;
		String xmlString = null;

		String soapBody = "<soapenv:Body>" + "<def:SearchMyBilledPurchasesRequest>" + "<def:searchPurchase>"
				+ "<com:user>" + "<com:sessionId></com:sessionId>" + "</com:user>" + "</def:searchPurchase>"
				+ "<def:offset></def:offset>" + "<def:limit></def:limit>" + "<def:sortOrder>DESC</def:sortOrder>"
				+ "</def:SearchMyBilledPurchasesRequest>" + "</soapenv:Body>" + "</soapenv:Envelope>";

		try {
			xmlDocument = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_PURCHASES + soapBody, factory, CoreLibrary
					.sharedInstance().getBillingAPIUser(), CoreLibrary.sharedInstance().getBillingAPIPassword());

			// Despite its name, soapBodyNode holds the request element, which is child 0 of Body;
			// the offset, limit and session elements below are found relative to it.
			Node soapBodyNode = xmlDocument.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);

			// Three levels down: request → searchPurchase → user → sessionId, one level deeper
			// than in the other requests because user is nested in searchPurchase.
			sessionIDElement = (Element) soapBodyNode.getFirstChild().getFirstChild().getFirstChild();
			sessionIDElement.appendChild(xmlDocument.createTextNode(getSessionID()));

			// Children 1 and 2 of the request are offset and limit; for example, offset 20 and
			// limit 10 serialize as <def:offset>20</def:offset><def:limit>10</def:limit>.
			offsetElement = (Element) soapBodyNode.getChildNodes().item(1);
			offsetElement.appendChild(xmlDocument.createTextNode(String.valueOf(offset)));

			limitElement = (Element) soapBodyNode.getChildNodes().item(2);
			limitElement.appendChild(xmlDocument.createTextNode(String.valueOf(limit)));

			xmlString = convertXMLToString(xmlDocument);

		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating a SearchMyBilledPurchases request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating a SearchMyBilledPurchases request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a SearchMyBilledPurchases request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a SearchMyBilledPurchases request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating a SearchMyBilledPurchases request", e);
		}

		return xmlString;
	}

	/**
	 * Maps each purchaseOrder in the first purchaseOrders element to a Product keyed by its
	 * orderId; the map is empty when no purchaseOrders element exists.
	 */
	public HashMap<String, Product> processSearchMyBilledPurchasesResponse(String responseXML)
			throws InvalidInputException, XPathExpressionException, IOException, InternalErrorException,
			ParserConfigurationException, SAXException {
		manageInvalidInputErrors(responseXML);
		manageInternalErrors(responseXML);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document xmlDocument = builder.parse(new InputSource(new StringReader(responseXML)));
		Element resultElement = (Element) xmlDocument.getChildNodes().item(0).getFirstChild();

		HashMap<String, Product> products = new HashMap<String, Product>();

		NodeList purchaseOrdersNode = resultElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "purchaseOrders");
		Product product;
		Element purchaseOrder;
		Element orderInfo;
		Element orderDetails;
		Element orderItem;
		Element productCategory;

		if (purchaseOrdersNode.getLength() > 0) {
			NodeList purchaseOrders = ((Element) purchaseOrdersNode.item(0)).getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
					"purchaseOrder");

			for (int i = 0; i < purchaseOrders.getLength(); i++) {
				product = new Product();
				purchaseOrder = (Element) purchaseOrders.item(i);

				orderInfo = (Element) purchaseOrder.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "orderInfo")
						.item(0);

				// orderTimestamp must be a whole number; other text throws NumberFormatException.
				product.setOrderTimestamp(Long.parseLong(orderInfo.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
						"orderTimestamp").item(0).getTextContent()));

				orderDetails = (Element) purchaseOrder.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "orderDetails")
						.item(0);

				NodeList orderItems = ((Element) orderDetails.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "orderItems")
						.item(0)).getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "orderItem");

				// All order items write into the same Product, so with several items the type,
				// unit, name and description of the last one remain.
				for (int j = 0; j < orderItems.getLength(); j++) {
					orderItem = (Element) orderItems.item(j);

					productCategory = (Element) orderItem.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
							"productCategory").item(0);

					product.setType(productCategory.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "type").item(0)
							.getTextContent());

					NodeList unitNode = productCategory.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "unit");
					// unit is optional here and becomes null when absent, while type, productName
					// and productDescription are required.
					product.setUnit((unitNode.getLength() > 0) ? unitNode.item(0).getTextContent() : null);

					product.setProductName(orderItem.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "productName")
							.item(0).getTextContent());

					product.setProductDescription(orderItem
							.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "productDescription").item(0)
							.getTextContent());
				}

				// A repeated orderId replaces the earlier entry in the map.
				products.put(orderInfo.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "orderId").item(0)
						.getTextContent(), product);

			}
		}

		return products;
	}

	/**
	 * Passes a null channel name, which the full overload replaces with the default channel.
	 */
	public String createProcessPurchaseRequest(Product product, String transactionId, String paymentMethod, 
			String successURL, String errorURL, boolean burnPasses) {
	    return createProcessPurchaseRequest(product, transactionId, paymentMethod,
	            successURL, errorURL, burnPasses, null);
	}
	
	public String createProcessPurchaseRequest(Product product, String transactionId, String paymentMethod, 
			String successURL, String errorURL, boolean burnPasses, String salesChannelName) {
		// The body fixes the quantity at 1 and leaves language, URLs, payment method, burn flag
		// and product name empty; they are filled in by position below, so the child order here
		// must match the indices used there.
		String soapBody = "<soapenv:Body>" + "<def:ProcessMyPurchaseRequest>" + "<def:user>"
				+ "<com:sessionId></com:sessionId>" + "</def:user>" + "<def:purchaseCart>" + "<com:purchaseDetails>"
				+ "<com:salesChannelName>"+((salesChannelName == null) ? DEFAULT_CHANNEL_NAME : salesChannelName)+"</com:salesChannelName>" + "<com:language></com:language>"
				+ "<com:successURL></com:successURL>" + "<com:errorURL></com:errorURL>" + "</com:purchaseDetails>"
				+ "<com:billingDetails>" + "<com:paymentMethod></com:paymentMethod>" + "<com:burnPasses></com:burnPasses>"
				+ "</com:billingDetails>" + "<com:orderItemList>" + "<com:orderItem>" + "<com:productName></com:productName>"
				+ "<com:quantity>1</com:quantity>" + "</com:orderItem>" + "</com:orderItemList>" + "</def:purchaseCart>"
				+ "</def:ProcessMyPurchaseRequest>" + "</soapenv:Body>" + "</soapenv:Envelope>";

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document xmlDocument;
		Element sessionIDElement;
		Element languageElement;
		Element errorURLElement;
		Element successURLElement;
		Element paymentMethodElement;
		Element burnPassElement;
		Element productNameElement;

		String xmlString = null;

		try {
			xmlDocument = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_PURCHASES + soapBody, factory, CoreLibrary
					.sharedInstance().getBillingAPIUser(), CoreLibrary.sharedInstance().getBillingAPIPassword());

			// Envelope → Body (child 1) → request element; the same fixed path as in the other
			// request builders.
			Node soapBodyNode = xmlDocument.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);

			// Get user's session id
			sessionIDElement = (Element) soapBodyNode.getFirstChild().getFirstChild();
			// request → user → sessionId.
			sessionIDElement.appendChild(xmlDocument.createTextNode(getSessionID()));

			// Get purchaseCart node
			Node purchaseCartNode = soapBodyNode.getChildNodes().item(1);

			// Get purchaseDetails's elements
			String language = Locale.getDefault().getLanguage();

			// Locale.getLanguage returns an empty string when the default locale has no language,
			// so "en" is sent instead.
			if (language.isEmpty()) {
				language = "en";
			}

			// purchaseDetails children: 0 salesChannelName, 1 language, 2 successURL, 3 errorURL.
			languageElement = (Element) purchaseCartNode.getFirstChild().getChildNodes().item(1);
			languageElement.appendChild(xmlDocument.createTextNode(language));

			successURLElement = (Element) purchaseCartNode.getFirstChild().getChildNodes().item(2);
			// The transaction ID is appended after an ampersand, so a success URL S and
			// transaction T become "S&transaction_id=T". The base URL is expected to already carry
			// a query string.
			successURLElement.appendChild(xmlDocument.createTextNode(String.format("%s&transaction_id=%s", successURL, transactionId)));

			errorURLElement = (Element) purchaseCartNode.getFirstChild().getChildNodes().item(3);
			errorURLElement.appendChild(xmlDocument.createTextNode(String.format("%s&transaction_id=%s", errorURL, transactionId)));

			// Get billingDetails's elements
			paymentMethodElement = (Element) purchaseCartNode.getChildNodes().item(1).getFirstChild();
			// billingDetails is child 1 of purchaseCart; its children are paymentMethod (0) and
			// burnPasses (1).
			paymentMethodElement.appendChild(xmlDocument.createTextNode(paymentMethod));

			burnPassElement = (Element) purchaseCartNode.getChildNodes().item(1).getChildNodes().item(1);
			// The boolean is written as the literal text "true" or "false".
			burnPassElement.appendChild(xmlDocument.createTextNode((burnPasses) ? "true" : "false"));

			// Get product name's element
			productNameElement = (Element) purchaseCartNode.getChildNodes().item(2).getFirstChild().getFirstChild();
			// orderItemList is child 2 of purchaseCart; its first orderItem's first child is
			// productName. The product must have a name, since it is the only product data sent.
			productNameElement.appendChild(xmlDocument.createTextNode(product.getProductName()));

			xmlString = convertXMLToString(xmlDocument);

		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating a ProcessPurchase request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating a ProcessPurchase request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a ProcessPurchase request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a ProcessPurchase request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating a ProcessPurchase request", e);
		}

		return xmlString;
	}

	/**
	 * Stores the purchase ID and the payment URI in the instance fields before returning them as a
	 * PurchaseOrder. If a lookup fails after the purchase ID is read, mPurchaseID is already
	 * updated while mPaymentURI keeps its old value.
	 */
	public PurchaseOrder processProcessPurchaseResponse(String responseXML) throws InvalidInputException,
			XPathExpressionException, IOException, InternalErrorException, ParserConfigurationException,
			SAXException {
		manageInvalidInputErrors(responseXML);
		manageInternalErrors(responseXML);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document xmlDocument = builder.parse(new InputSource(new StringReader(responseXML)));
		Element resultElement = (Element) xmlDocument.getChildNodes().item(0).getFirstChild();

		// The purchase ID comes from the first orderInfo in the result; orderInfo and purchaseId
		// are required.
		mPurchaseID = ((Element) resultElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "orderInfo").item(0)).
				getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "purchaseId").item(0).getTextContent();

		Element paymentInfo = (Element) resultElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "paymentInfo").item(0);
		String schema = paymentInfo.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "schema").item(0).getTextContent();
		String url = paymentInfo.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "url").item(0).getTextContent();
		// schema and url are required, but urlParameters may be absent: item(0) then returns null
		// and the URI gets no query string.
		Element urlParameters = (Element) paymentInfo.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "urlParameters").item(0);
		
		StringBuilder builderURI = new StringBuilder();
		builderURI.append(String.format("%s://%s", schema.toLowerCase(), url));

		if (urlParameters != null) {
			NodeList urlParameterList = urlParameters.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "urlParameter");
			Element urlParameter;
			String key;
			String value;
			boolean first = true;
			for (int i = 0; i < urlParameterList.getLength(); i++) {
				urlParameter = (Element) urlParameterList.item(i);
				// Key and value are taken as the first and second child nodes. Only the value is
				// encoded, so parameters (a, "x y") and (b, "1") append "?a=x%20y&b=1".
				key = urlParameter.getChildNodes().item(0).getTextContent();
				value = Uri.encode(urlParameter.getChildNodes().item(1).getTextContent());
				builderURI.append((first) ? "?" : "&");
				builderURI.append(key);
				builderURI.append("=");
				builderURI.append(value);
				first = false;
			}
		}

		mPaymentURI = builderURI.toString();
		return new PurchaseOrder(mPaymentURI, mPurchaseID);
	}

	public String getPaymentURI() {
		return mPaymentURI;
	}

	public String getPurchaseID() {
		return mPurchaseID;
	}

	/**
	 * Builds a GetMyPurchaseStatus request for the given purchase ID, such as the one
	 * processProcessPurchaseResponse stores. It returns null after logging if any step fails.
	 */
	public String createGetMyPurchaseStatusRequest(String purchaseId) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document xmlDocument;
		Element sessionIDElement;
		String xmlString = null;

		String soapBody = "<soapenv:Body>" + "<def:GetMyPurchaseStatusRequest>" + "<def:user>"
				+ "<com:sessionId></com:sessionId>" + "</def:user>" + "<def:purchaseId></def:purchaseId>"
				+ "</def:GetMyPurchaseStatusRequest>" + "</soapenv:Body>" + "</soapenv:Envelope>";

		try {
			xmlDocument = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_PURCHASES + soapBody, factory, CoreLibrary
					.sharedInstance().getBillingAPIUser(), CoreLibrary.sharedInstance().getBillingAPIPassword());

			Node soapBodyNode = xmlDocument.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);

			sessionIDElement = (Element) soapBodyNode.getFirstChild().getFirstChild();
			sessionIDElement.appendChild(xmlDocument.createTextNode(getSessionID()));

			// purchaseId is child 1 of the request, right after user.
			Element purchaseIdElement = (Element) soapBodyNode.getChildNodes().item(1);
			purchaseIdElement.appendChild(xmlDocument.createTextNode(purchaseId));

			xmlString = convertXMLToString(xmlDocument);

		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyPurchaseStatus request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyPurchaseStatus request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyPurchaseStatus request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyPurchaseStatus request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyPurchaseStatus request", e);
		}

		return xmlString;
	}

	public String processGetMyPurchaseStatusResponse(String responseXML) throws InvalidInputException,
			XPathExpressionException, IOException, InternalErrorException, ParserConfigurationException,
			SAXException {
		manageInvalidInputErrors(responseXML);
		manageInternalErrors(responseXML);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document xmlDocument = builder.parse(new InputSource(new StringReader(responseXML)));

		// Searches the whole document rather than the result element and returns the first
		// purchaseStatus text; a missing element throws a NullPointerException.
		String purchaseStatus = xmlDocument.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "purchaseStatus").item(0)
				.getTextContent();

		return purchaseStatus;
	}

	/**
	 * Builds a BurnMyPass request for one pass ID, such as the passID processGetMyProductsResponse
	 * sets on each Product. It returns null after logging if any step fails.
	 */
	public String createBurnPassRequest(String passId) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document xmlDocument;
		Element sessionIDElement;
		String xmlString = null;

		String soapBody = "<soapenv:Body>" + "<def:BurnMyPassRequest>" + "<def:user>"
				+ "<com:sessionId></com:sessionId>" + "</def:user>" + "<def:passId></def:passId>"
				+ "</def:BurnMyPassRequest>" + "</soapenv:Body>" + "</soapenv:Envelope>";

		try {
			xmlDocument = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_PRODUCT_MANAGEMENT + soapBody, factory,
					CoreLibrary.sharedInstance().getBillingAPIUser(), CoreLibrary.sharedInstance().getBillingAPIPassword());

			Node soapBodyNode = xmlDocument.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);

			sessionIDElement = (Element) soapBodyNode.getFirstChild().getFirstChild();
			sessionIDElement.appendChild(xmlDocument.createTextNode(getSessionID()));

			// passId is child 1 of the request, after user.
			Element passIdElement = (Element) soapBodyNode.getChildNodes().item(1);
			passIdElement.appendChild(xmlDocument.createTextNode(passId));

			xmlString = convertXMLToString(xmlDocument);

		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating a BurnPass request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating a BurnPass request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a BurnPass request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a BurnPass request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating a BurnPass request", e);
		}

		return xmlString;
	}

	/**
	 * Reads nothing from the response: success means neither error check threw, and an error
	 * response surfaces only as the exception they raise.
	 */
	public void processBurnPassResponse(String responseXML) throws InternalErrorException, XPathExpressionException,
			UnsupportedEncodingException, InvalidInputException {
		manageInvalidInputErrors(responseXML);
		manageInternalErrors(responseXML);
	}

}
