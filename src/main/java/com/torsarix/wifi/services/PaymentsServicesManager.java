/*
 * Client for a SOAP purchases service: each network operation fills a fixed request envelope by
 * child position, posts it through the inherited httpClient and the one httpPost built in the
 * constructor, and turns the reply into SUCCESS or ERROR. Reply parsing first runs the inherited
 * checkError, then re-serializes the reply without its XML declaration and runs XPath queries
 * under the ns2 prefix; a reply can succeed only when the expected response element exists and the
 * first ns2:code reads SUCCESS. Data from a successful reply goes into instance fields read later
 * through the getters, so each getter is meaningful only after its matching call has returned
 * SUCCESS.
 */
package com.torsarix.wifi.services;

import android.net.Uri;
import android.util.Log;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.wifi.payments.Product;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every request method passes its own entity together with the same httpPost, so all operations go
 * to one endpoint and differ only in the SOAP body. The result fields are replaced by each
 * successful call and keep their old values when a call fails.
 */
public class PaymentsServicesManager extends ServicesManager{
		
	/**
	 * Outcome of the last purchase status check: BILLED and PAYED are set when the matching reply
	 * text is seen, ERROR for any other text in a status node.
	 */
	public enum PurchaseStatusType {
		PURCHASE_STATUS_ERROR,
		PURCHASE_STATUS_BILLED,
		PURCHASE_STATUS_PAYED
	}
	
	private final static String TAG = PaymentsServicesManager.class.getName();
	
	/**
	 * The three status strings are compared with equals, which is exact and case-sensitive, so the
	 * spelling here must match the reply text character for character.
	 */
	private static String PURCHASES_SERVICE_STATUS_BILLED = "BILLED";
	private static String PURCHASES_SERVICE_STATUS_PAYED = "PAYED";
	private static String PURCHASES_SERVICE_STATUS_SUCCESS = "SUCCESS";
	
	/**
	 * Service address; the constructor resolves it through CoreLibrary.serverURL before building
	 * the post, and nothing reassigns it afterwards.
	 */
	private String wsPurchases = "https://purchases.example/purchasesapi/PurchasesService/PurchasesService";
	
	// PROCESS PURCHASE VARIABLES
	private static String PROCESS_PURCHASE_SUCCESS_URL = "fonapp://fon-purchase?result_code=success";
    /**
     * Sent in the errorURL element of a ProcessPurchase request; the success URL above gets
     * "&transaction_id=" plus the caller's token appended, which is why "&" is used, since it
     * already carries a query.
     */
    private static String PROCESS_PURCHASE_ERROR_URL = "fonapp://fon-purchase?result_code=fail";
    /**
     * Fixed values written into the routerMac and userIP elements of every ProcessPurchase
     * request, whatever device or network the call is made from.
     */
    public static final String MAC_ADDRESS = "02-00-00-00-02-00";
    public static final String IP_ADDRESS = "203.0.113.10";
    /**
     * Built by processPurchaseResponse from the last ns2:uri in the reply with each ns2:parameter
     * appended as a query argument; read through getPaymentURI.
     */
    private String paymentURI;
    
    // GET PRODUCTS AND PAYMENTS VARIABLES
    private ArrayList<Product> productsList;
    /**
     * Keyed by product name; when two products share a name the later one wins in the map while
     * both stay in productsList.
     */
    private HashMap<String,Product> productsMap;
    /**
     * Names of payment methods from the last successful getProductsAndPayments; repeated names
     * collapse into one entry and iteration order is not defined by HashSet.
     */
    private HashSet<String> paymentMethods;
    
    // GET PURCHASE STATUS VARIABLES
    private PurchaseStatusType purchaseStatus;
    
    // USER PRODUCTS AVAILABLE AND USED VARIABLES
    private ArrayList<Product> availableProductsList;
    /**
     * Filled together with availableProductsList by
     * processGetUserProductsAvailableAndUsedResponse; both lists are replaced on success, never
     * merged.
     */
    private ArrayList<Product> usedProductsList;
	/**
	 * Text of the last ns2:purchaseId element in a successful ProcessPurchase reply.
	 */
	private String purchaseID;
		
	
	
	/**
	 * Builds the single HttpPost that every operation reuses; the URL is resolved here once, when
	 * the object is created.
	 */
	public PaymentsServicesManager() {
		super();
		
		httpPost = new HttpPost(CoreLibrary.serverURL(wsPurchases));
	}
	
	
	/**
	 * Asks the service for the products on offer at a location and the payment methods allowed. On
	 * SUCCESS, productsList, productsMap and paymentMethods are replaced; on any other outcome,
	 * including a caught exception, they keep their previous values and ERROR is returned.
	 */
	public int getProductsAndPayments(String sessionToken,String location){		
	    DocumentBuilderFactory factory;
	    DocumentBuilder builder = null;
	    Document document = null;
	    XPath xPath = null;
	    // Starts as ERROR so that a rejected reply, a missing response element or code, and every
	    // caught exception all return ERROR without setting it again.
	    int getProductsAndPaymentsStatus = ERROR;
	    
	    // CREATES XML STRING AS MESSAGE ENTITY
	    String xmlString = createGetProductsAndPaymentsRequest(sessionToken, location);	    
	    StringEntity entity;
			
	    try {
	    	entity = new StringEntity(xmlString, HTTP.UTF_8);
	    	// The inherited helper receives the client, the shared post and this entity and
	    	// returns the reply body as a string, which all the parsing below works on.
	    	String response = prepareStringEntityAndGetResponse(httpClient,httpPost,entity);
	    	
				// A reply the inherited checkError flags is reported as ERROR without being parsed
				// at all.
				if(checkError(response)){
					getProductsAndPaymentsStatus = ERROR;
	    		}
				else{
				    factory = DocumentBuilderFactory.newInstance();
	    			builder = factory.newDocumentBuilder();		
	    			document = builder.parse(new InputSource(new StringReader(response)));
	    			
	    			Element elem = document.getDocumentElement();
	    			// Adds an xmlns:ns2 declaration to the root element before the document is
	    			// written back to text; the XPath queries below resolve ns2 through their own
	    			// NamespaceContext.
	    			elem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ns2","http://service.ws.purchases.api.torsarix.com/");
	    			document.setPrefix("ns2");
	    			
	    			// Writes the parsed document back to a string without the XML declaration; the
	    			// request variable xmlString is reused to hold this reply text, and every
	    			// query below parses it again from scratch.
	    			Transformer t = TransformerFactory.newInstance().newTransformer();
	    			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    			StringWriter sw = new StringWriter();
	    			t.transform(new DOMSource(document), new StreamResult(sw));
	    			xmlString = sw.getBuffer().toString();
	    			
	    			// ONLY FOR DEBUG
	    			Log.d(TAG, String.format("GetProductsAndPayments response: %s", xmlString));
	    			
	    			XPathFactory xFactory = XPathFactory.newInstance();
	    			xPath = xFactory.newXPath();
	    			// Only the prefix ns2 resolves to the service namespace; any other prefix in a
	    			// query gets null back, so each query must use ns2 for service elements.
	    			xPath.setNamespaceContext(
	    		            new NamespaceContext() {
	    		                public String getNamespaceURI(String prefix) {
	    		                    if ("ns2".equals(prefix))
	    		                        return "http://service.ws.purchases.api.torsarix.com/";
	    		                    else 
	    		                        return null;
	    		                }
	    		                // XPath prefix resolution goes through getNamespaceURI, so these
	    		                // two lookups in the other direction can return null here.
	    		                public String getPrefix(String arg0) {
	    		                    return null;
	    		                }
	    		                public Iterator getPrefixes(String arg0) {
	    		                    return null;
	    		                }
	    		            }
	    		        );
	    			
    				// FIRST WE TRY TO CHECK THAT WE HAVE RESPONSE OBJECT
					Node responseObject = (Node) xPath.evaluate("//ns2:GetProductsAndPaymentsResponse", new InputSource(	new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODE);
	 				
			    	// A reply without a GetProductsAndPaymentsResponse element leaves the result
			    	// at ERROR and the stored lists untouched.
			    	if(responseObject != null){
	    				// WE NEED TO CHECK STATUS: SHOULD BE 'SUCCESS'
		    			Node status = (Node) xPath.evaluate("//ns2:code", new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODE);
		    			
		    			// "//ns2:code" selects the first code element anywhere in the reply in
		    			// document order; if there is none, the result stays ERROR.
		    			if(status != null){
			    			// The status is the text of the code element's first child, so a code
			    			// element with no child at all cannot be read here.
			    			String getPurchaseStatusString = status.getFirstChild().getTextContent();
			    			
			    			if(PURCHASES_SERVICE_STATUS_SUCCESS.equals(getPurchaseStatusString)){
				    			// PARSE RESPONSE OBJECT
				    					    		    			
			    				NodeList products = (NodeList)xPath.evaluate("//ns2:products/*", new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODESET);
				    			// Fresh collections are made only on the success path, so a failed
				    			// call never leaves a half-cleared list behind.
				    			productsList = new ArrayList<Product>();
				    			productsMap = new HashMap<String, Product>();
				    			
				    			// Each child element of any ns2:products is read by position:
				    			// child 0 is the name, 1 the duration, and 2 a price element whose
				    			// children 0 to 4 are currency, amount before taxes, amount after
				    			// taxes, taxes and tax. Positions count every child node, text
				    			// included, so whitespace between elements in the reply would
				    			// shift them.
				    			for(int i=0;i<products.getLength();i++){
				    				Node product = products.item(i);
				    				
				    				Product productobj = new Product();
				    				productobj.setName(product.getChildNodes().item(0).getTextContent());
				    				productobj.setDuration(product.getChildNodes().item(1).getTextContent());
				    				productobj.setCurrency(product.getChildNodes().item(2).getChildNodes().item(0).getTextContent());	    			
				    				// The three amounts go through Double.parseDouble, so text
				    				// such as "4.99" becomes 4.99, while non-numeric text throws
				    				// NumberFormatException, which none of the catch clauses below
				    				// handles, so it leaves this method.
				    				productobj.setAmountBeforeTaxes(Double.parseDouble(product.getChildNodes().item(2).getChildNodes().item(1).getTextContent()));	    			
				    				productobj.setAmountAfterTaxes(Double.parseDouble(product.getChildNodes().item(2).getChildNodes().item(2).getTextContent()));	    			
				    				productobj.setTaxes(Double.parseDouble(product.getChildNodes().item(2).getChildNodes().item(3).getTextContent()));
				    				productobj.setTax(product.getChildNodes().item(2).getChildNodes().item(4).getTextContent());
				    				productsList.add(productobj);
				    				// The same Product object goes into both the list and the map,
				    				// so a change to one shows in the other.
				    				productsMap.put(productobj.getName(), productobj);
				    			}
				    			
				    			// Each child of any ns2:payment element counts as one method, and
				    			// its name is the text inside that child's first child element; a
				    			// method listed twice ends up once in the set.
				    			NodeList payments = (NodeList)xPath.evaluate("//ns2:payment/*", new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODESET);
				    			paymentMethods = new HashSet<String>();
				    			
				    			for(int i=0;i<payments.getLength();i++){
				    				Node payment = payments.item(i);
				    				
				    				String paymentName = payment.getChildNodes().item(0).getChildNodes().item(0).getTextContent();
				    				paymentMethods.add(paymentName);
				    			}
				    			// SUCCESS is set only after both loops finish, even when either
				    			// list turned out empty.
				    			getProductsAndPaymentsStatus = SUCCESS;	    		
			    			}
			    			else{
			    				getProductsAndPaymentsStatus = ERROR;
			    			}
			    		}
	    			}
		    	}
		    }
	    	catch (ClientProtocolException e1) {
	    		// Each caught exception is only logged; the status keeps its ERROR value and the
	    		// method still returns normally.
	    		Log.e(TAG,"ERROR GETTING PRODUCTS AND PAYMENTS",e1);
	    	} 
	    	catch (IOException e1) {
	    		Log.e(TAG,"ERROR GETTING PRODUCTS AND PAYMENTS",e1);
	    	} 
	    	catch (XPathExpressionException e1) {
	    		Log.e(TAG,"ERROR GETTING PRODUCTS AND PAYMENTS",e1);
	    	} 
	    	catch (SAXException e1) {
	    		Log.e(TAG,"ERROR GETTING PRODUCTS AND PAYMENTS",e1);
	    	} catch (TransformerConfigurationException e1) {
	    		Log.e(TAG,"ERROR GETTING PRODUCTS AND PAYMENTS",e1);
	    	} catch (TransformerException e1) {
	    		Log.e(TAG,"ERROR GETTING PRODUCTS AND PAYMENTS",e1);
	    	} catch (ParserConfigurationException e1) {
	    		Log.e(TAG,"ERROR GETTING PRODUCTS AND PAYMENTS",e1);
	    	}
	    
		// Callers read the products and payment methods through the getters only after checking
		// this value.
		return getProductsAndPaymentsStatus;
	}
	
	
	/**
	 * Sends a ProcessPurchase request for one product and payment method, with useBundle set from
	 * fromWifiPass and productYamiToken put into the success URL. The reply is handed to
	 * processPurchaseResponse, which stores purchaseID and paymentURI; exceptions are logged and
	 * give ERROR.
	 */
	public int processPurchase(String sessionToken, Product purchasedProduct,String selectedPaymentMethod,String productYamiToken, boolean fromWifiPass){		
	    int processPurchaseStatus = ERROR;
	    
	    // CREATES XML STRING AS MESSAGE ENTITY
	    String xmlString = createProcessPurchaseRequest(sessionToken, purchasedProduct,selectedPaymentMethod,productYamiToken, fromWifiPass);	    
	    StringEntity entity;
			
	    try {
    		entity = new StringEntity(xmlString, HTTP.UTF_8);
    		String response = prepareStringEntityAndGetResponse(httpClient,httpPost,entity);
    		
    		// The null check only guards the log line; the reply is handed to
    		// processPurchaseResponse either way.
    		if(response != null){
    	    	
    			// ONLY FOR DEGUB
    			Log.d(TAG,String.format("ProcessPurchase response: %s", response));
    		}
    			
    		// HERE WE START PROCESSING THE RESPONSE
    		processPurchaseStatus = processPurchaseResponse(response);
		}
	    catch (ClientProtocolException e1) {
	    	// A failure in sending or parsing is only logged, so callers see ERROR and purchaseID
	    	// and paymentURI keep their previous values.
	    	Log.e(TAG,"ERROR PROCESSING PURCHASE",e1);
	    } 
	    catch (IOException e1) {
	    	Log.e(TAG,"ERROR PROCESSING PURCHASE",e1);
	    } 
	    catch (XPathExpressionException e1) {
	    	Log.e(TAG,"ERROR PROCESSING PURCHASE",e1);
	    } 
	    catch (SAXException e1) {
	    	Log.e(TAG,"ERROR PROCESSING PURCHASE",e1);
	    } catch (TransformerConfigurationException e1) {
	    	Log.e(TAG,"ERROR PROCESSING PURCHASE",e1);
	    } catch (TransformerException e1) {
	    	Log.e(TAG,"ERROR PROCESSING PURCHASE",e1);
	    } catch (ParserConfigurationException e1) {
	    	Log.e(TAG,"ERROR PROCESSING PURCHASE",e1);
	    }
	    
		return processPurchaseStatus;
	}
	
	/**
	 * Public and throwing rather than catching, so a caller can feed it reply text obtained
	 * elsewhere and handle parse failures itself. It sets purchaseID and paymentURI only when the
	 * reply's code is SUCCESS.
	 */
	public int processPurchaseResponse(String xmlResponse) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerException {
		int processPurchaseStatus = ERROR;
		
		// WE FIRST CHECK eRROR
		if(checkError(xmlResponse)){
			// A reply the inherited checkError flags returns ERROR before any parsing or field
			// update.
			return ERROR;
		}
		else{
		    DocumentBuilderFactory	factory = DocumentBuilderFactory.newInstance();
	    	DocumentBuilder builder = factory.newDocumentBuilder();		
	    	// Unlike getProductsAndPayments, no namespace declaration is added before the document
	    	// is written back to text.
	    	Document document = builder.parse(new InputSource(new StringReader(xmlResponse)));

	    	Transformer t = TransformerFactory.newInstance().newTransformer();
	    	t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    	StringWriter sw = new StringWriter();
	    	t.transform(new DOMSource(document), new StreamResult(sw));
	    	String xmlString = sw.getBuffer().toString();
	    			
			XPathFactory xFactory = XPathFactory.newInstance();	    			
			XPath xPath = xFactory.newXPath();	    			
			xPath.setNamespaceContext(
		            new NamespaceContext() {
		                public String getNamespaceURI(String prefix) {
		                    if ("ns2".equals(prefix))
		                        return "http://service.ws.purchases.api.torsarix.com/";
		                    else 
		                        return null;
		                }
		                public String getPrefix(String arg0) {
		                    return null;
		                }
		                public Iterator getPrefixes(String arg0) {
		                    return null;
		                }
		            }
		        );
			
			// FIRST WE TRY TO CHECK THAT WE HAVE RESPONSE OBJECT
			Node responseObject = (Node) xPath.evaluate("//ns2:ProcessPurchaseResponse", new InputSource(	new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODE);
			
	    	// A reply without a ProcessPurchaseResponse element returns ERROR and changes no
	    	// field.
	    	if(responseObject != null){
				// WE NEED TO CHECK STATUS: SHOULD BE 'SUCCESS'
    			Node status = (Node)xPath.evaluate("//ns2:code", new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODE);
    			if(status != null){
	    			String getPurchaseStatusString = status.getFirstChild().getTextContent();
	    			
	    			if(PURCHASES_SERVICE_STATUS_SUCCESS.equals(getPurchaseStatusString)){	    				
	    				// Every ns2:purchaseId is visited and each one overwrites the field, so
	    				// the last one in document order is kept.
	    				NodeList purchaseIDList = (NodeList)xPath.evaluate("//ns2:purchaseId", new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODESET);
	    				for(int i=0;i<purchaseIDList.getLength();i++){
	    					Node purchaseID = purchaseIDList.item(i);
	    					
	    					// Takes the text of the element's first child node.
	    					this.purchaseID = purchaseID.getChildNodes().item(0).getTextContent();
	    				}
	    				
	    				// As with the purchase ID, the last ns2:uri wins; if the reply has none,
	    				// paymentURI keeps what it held before and the parameters below are
	    				// appended to that.
	    				NodeList uriList = (NodeList)xPath.evaluate("//ns2:uri", new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODESET);
	    				for(int i=0;i<uriList.getLength();i++){
	    					Node uri = uriList.item(i);
	    					paymentURI = uri.getChildNodes().item(0).getTextContent();
	    				}

	    				// APPEND EACH PARAMETER AS AN ENCODED QUERY ARGUMENT OF THE PAYMENT URI
	    				boolean firstParam = true;
	    				// Each ns2:parameter gives a key from child 0 and a value from child 1;
	    				// only the value is percent-encoded. For a uri U and parameters (a, "1 2")
	    				// then (b, "x"), the loop builds U?a=1%202 and then U?a=1%202&b=x.
	    				NodeList parameterList = (NodeList)xPath.evaluate("//ns2:parameter", new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODESET);
	    				for(int i=0;i<parameterList.getLength();i++){
	    					String data = null;
	    					
	    					Node parameter = parameterList.item(i);
	    					String key = parameter.getChildNodes().item(0).getTextContent();
	    					String value = parameter.getChildNodes().item(1).getTextContent();
	    					
	    					value = Uri.encode(value);
	    					// The first parameter always gets "?" and later ones "&", whether or
	    					// not the uri from the reply already carries a query.
	    					data = String.format("%s%s%s=%s", paymentURI,(firstParam) ? "?" : "&", key,value);
	    					
	    					// paymentURI is rebuilt on every pass, so it holds the full URI only
	    					// after the loop ends.
	    					this.paymentURI = data;
	    					firstParam = false;
	    				}
	    				
	    				// SUCCESS does not depend on a uri or any parameter being present in the
	    				// reply.
	    				processPurchaseStatus = SUCCESS;
	    			}
	    			else{
			    		processPurchaseStatus = ERROR;
	    			}
    			}
	    	}
			// ERROR comes back here when the response element or the code is missing, or the code
			// is not SUCCESS.
			return processPurchaseStatus;
		}
	}
	
	
	/**
	 * Parses a GetUserProductsAvailableAndUsed reply; when the code is SUCCESS, both product lists
	 * are replaced and filled from the availableProducts and usedProducts sections. Parse failures
	 * are thrown to the caller.
	 */
	public int processGetUserProductsAvailableAndUsedResponse(String xmlResponse) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerException {
		int processUserProductsAvailableAndUsedStatus = ERROR;
		
		// WE FIRST CHECK eRROR
		if(checkError(xmlResponse)){
			// A reply the inherited checkError flags returns ERROR and leaves both lists as they
			// were.
			return ERROR;
		}
		else{
		    DocumentBuilderFactory	factory = DocumentBuilderFactory.newInstance();
	    	DocumentBuilder builder = factory.newDocumentBuilder();		
	    	Document document = builder.parse(new InputSource(new StringReader(xmlResponse)));

	    	Transformer t = TransformerFactory.newInstance().newTransformer();
	    	t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    	StringWriter sw = new StringWriter();
	    	t.transform(new DOMSource(document), new StreamResult(sw));
	    	String xmlString = sw.getBuffer().toString();
	    			
			XPathFactory xFactory = XPathFactory.newInstance();	    			
			XPath xPath = xFactory.newXPath();	    			
			xPath.setNamespaceContext(
		            new NamespaceContext() {
		                public String getNamespaceURI(String prefix) {
		                    if ("ns2".equals(prefix)){
		                        return "http://service.ws.purchases.api.torsarix.com/";
		                    }
		                    else {return null;}
		                }
		                public String getPrefix(String arg0) {
		                    return null;
		                }
		                public Iterator getPrefixes(String arg0) {
		                    return null;
		                }
		            }
		        );
			
			// FIRST WE TRY TO CHECK THAT WE HAVE RESPONSE OBJECT
			Node responseObject = (Node) xPath.evaluate("//ns2:GetUserProductsAvailableAndUsedResponse", new InputSource(	new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODE);
			
	    	// Without the response element or a code element the method returns ERROR and both
	    	// lists keep their old contents.
	    	if(responseObject != null){
				// WE NEED TO CHECK STATUS: SHOULD BE 'SUCCESS'
    			Node status = (Node)xPath.evaluate("//ns2:code", new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODE);
    			if(status != null){
	    			String getPurchaseStatusString = status.getFirstChild().getTextContent();
	    			
	    			if(PURCHASES_SERVICE_STATUS_SUCCESS.equals(getPurchaseStatusString)){	    				
	    				
	    				// Both lists are replaced before filling; if processProducts throws
	    				// partway, the fields already point to the new, partly filled lists.
	    				availableProductsList = new ArrayList<Product>();
	    				usedProductsList = new ArrayList<Product>();
	    				
	    				// PROCESS AVAILABLE PRODUCTS LIST 
	    				processProducts(xmlString,xPath,"//ns2:availableProducts/*",availableProductsList);
	    				
	    				// PROCESS USED PRODUCTS LIST 
	    				processProducts(xmlString,xPath,"//ns2:usedProducts/*",usedProductsList);
	    				
	    				// SUCCESS is set even when both sections held no bundles and the lists
	    				// stay empty.
	    				processUserProductsAvailableAndUsedStatus = SUCCESS;
	    			}
	    			else{
	    				processUserProductsAvailableAndUsedStatus = ERROR;
	    			}
    			}
	    	}
			return processUserProductsAvailableAndUsedStatus;
		}
	}


	/**
	 * Appends one Product to productsArray for each node matched by xpathString whose node name is
	 * exactly "bundles"; getNodeName gives the qualified name, so a child written with a prefix,
	 * such as ns2:bundles, is skipped. Children are read by position: 0 name, 2 duration, 3 amount
	 * consumed, 4 amount left, 5 last-usage time, while child 1 is not read.
	 */
	private void processProducts(String xmlString, XPath xPath, String xpathString, ArrayList<Product> productsArray)
			throws UnsupportedEncodingException, XPathExpressionException {
		NodeList products = (NodeList)xPath.evaluate(xpathString, new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODESET);
		for(int i=0;i<products.getLength();i++){
			// The trailing Z in the pattern reads a numeric zone offset such as +0000, which is
			// why the reply text is rewritten before parsing below.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			Node product = products.item(i);
			if (product.getNodeName().equals("bundles")) {
				Product productobj = new Product();
			
				productobj.setName(product.getChildNodes().item(0).getTextContent());
				productobj.setDuration(product.getChildNodes().item(2).getTextContent());
				// Both amounts go through Double.parseDouble, so non-numeric text throws
				// NumberFormatException out of this method, which does not declare or catch it.
				productobj.setAmountConsumed(Double.parseDouble(product.getChildNodes().item(3).getTextContent()));
				productobj.setAmountLeft(Double.parseDouble(product.getChildNodes().item(4).getTextContent()));
				String dateString = product.getChildNodes().item(5).getTextContent();
				// An empty or null last-usage text leaves lastUsage unset instead of failing.
				if ((dateString != null) && (!dateString.equals(""))) {
					try {
						// A time ending in ".000Z" becomes one ending in "+0000", which the
						// pattern reads as a UTC offset. A time with other milliseconds, such as
						// ".123Z", is not rewritten and fails to parse; the exception is only
						// printed and lastUsage stays unset while the product is still added.
						Date date = dateFormat.parse(dateString.replace(".000Z", "+0000"));
						productobj.setLastUsage(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
				// Only elements that passed the name check reach here, so the result can be
				// shorter than the node list.
				productsArray.add(productobj);
			}
		}
	}
	
	
	/**
	 * Sends a UseSpecificBundle request naming one bundle for the session; nothing is stored from
	 * the reply, and the int result is all the caller gets. Exceptions are logged and give ERROR.
	 */
	public int useSpecificBundle(String sessionToken, String bundleName) {
	    
	    int useSpecificProductStatus = ERROR;
	    
	    // CREATES XML STRING AS MESSAGE ENTITY
	    String xmlString = createUseSpecificBundleRequest(sessionToken, bundleName);
	    StringEntity entity;
			
	    try {
    		entity = new StringEntity(xmlString, HTTP.UTF_8);
    		String response = prepareStringEntityAndGetResponse(httpClient,httpPost,entity);
    		
    		// The null check only guards the log line; the reply still goes to
    		// processUseSpecificBundleResponse.
    		if(response != null){
    	    	
    			// ONLY FOR DEGUB
    			Log.d(TAG,String.format("UseSpecificBundle response: %s", response));
    		}
    			
    		// HERE WE START PROCESSING THE RESPONSE
    		useSpecificProductStatus = processUseSpecificBundleResponse(response);
		}
	    catch (ClientProtocolException e1) {
	    	// Any failure is only logged, so callers see ERROR whether sending or parsing went
	    	// wrong.
	    	Log.e(TAG,"ERROR USING SPECIFIC BUNDLE",e1);
	    } 
	    catch (IOException e1) {
	    	Log.e(TAG,"ERROR USING SPECIFIC BUNDLE",e1);
	    } 
	    catch (XPathExpressionException e1) {
	    	Log.e(TAG,"ERROR USING SPECIFIC BUNDLE",e1);
	    } 
	    catch (SAXException e1) {
	    	Log.e(TAG,"ERROR USING SPECIFIC BUNDLE",e1);
	    } catch (TransformerConfigurationException e1) {
	    	Log.e(TAG,"ERROR USING SPECIFIC BUNDLE",e1);
	    } catch (TransformerException e1) {
	    	Log.e(TAG,"ERROR USING SPECIFIC BUNDLE",e1);
	    } catch (ParserConfigurationException e1) {
	    	Log.e(TAG,"ERROR USING SPECIFIC BUNDLE",e1);
	    }
	    
		return useSpecificProductStatus;
	}
	
	/**
	 * Fetches the session's available and used bundles; on SUCCESS the results are read through
	 * getAvailableProductsList and getUsedProductsList, and on failure those lists keep their
	 * previous values.
	 */
	public int getUserProductsAvailableAndUsed(String sessionToken) {
	    
	    int processUserProductsAvailableAndUsedStatus = ERROR;
	    
	    // CREATES XML STRING AS MESSAGE ENTITY
	    String xmlString = createGetUserProductsAvailableAndUsedRequest(sessionToken);	    
	    StringEntity entity;
			
	    try {
    		entity = new StringEntity(xmlString, HTTP.UTF_8);
    		String response = prepareStringEntityAndGetResponse(httpClient,httpPost,entity);
    		
    		// The null check only guards the log line; the reply is passed on either way.
    		if(response != null){
    	    	
    			// ONLY FOR DEGUB
    			Log.d(TAG,String.format("GetUserProductsAvailableAndUsed response: %s", response));
    		}
    			
    		// HERE WE START PROCESSING THE RESPONSE
    		processUserProductsAvailableAndUsedStatus = processGetUserProductsAvailableAndUsedResponse(response);
		}
	    catch (ClientProtocolException e1) {
	    	// Caught exceptions are only logged and the method returns ERROR.
	    	Log.e(TAG,"ERROR USER PRODUCTS AVAILABLE AND USED",e1);
	    }
	    catch (IOException e1) {
	    	Log.e(TAG,"ERROR USER PRODUCTS AVAILABLE AND USED",e1);
	    }
	    catch (XPathExpressionException e1) {
	    	Log.e(TAG,"ERROR USER PRODUCTS AVAILABLE AND USED",e1);
	    }
	    catch (SAXException e1) {
	    	Log.e(TAG,"ERROR USER PRODUCTS AVAILABLE AND USED",e1);
	    }
	    catch (TransformerConfigurationException e1) {
	    	Log.e(TAG,"ERROR USER PRODUCTS AVAILABLE AND USED",e1);
	    }
	    catch (TransformerException e1) {
	    	Log.e(TAG,"ERROR USER PRODUCTS AVAILABLE AND USED",e1);
	    }
	    catch (ParserConfigurationException e1) {
	    	Log.e(TAG,"ERROR USER PRODUCTS AVAILABLE AND USED",e1);
	    }
	    
		return processUserProductsAvailableAndUsedStatus;
	}

	/**
	 * Succeeds only when the reply passes checkError, has a UseSpecificBundleResponse element and
	 * its first code reads SUCCESS; no field is changed either way.
	 */
	public int processUseSpecificBundleResponse(String xmlResponse) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerException {
		int useSpecificBundleStatus = ERROR;
		
		// WE FIRST CHECK eRROR
		if(checkError(xmlResponse)){
			// A reply the inherited checkError flags returns ERROR before any parsing.
			return ERROR;
		}
		else {
		    DocumentBuilderFactory	factory = DocumentBuilderFactory.newInstance();
	    	DocumentBuilder builder = factory.newDocumentBuilder();		
	    	Document document = builder.parse(new InputSource(new StringReader(xmlResponse)));

	    	Transformer t = TransformerFactory.newInstance().newTransformer();
	    	t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    	StringWriter sw = new StringWriter();
	    	t.transform(new DOMSource(document), new StreamResult(sw));
	    	String xmlString = sw.getBuffer().toString();
	    			
			XPathFactory xFactory = XPathFactory.newInstance();	    			
			XPath xPath = xFactory.newXPath();	    			
			xPath.setNamespaceContext(
		            new NamespaceContext() {
		                public String getNamespaceURI(String prefix) {
		                    if ("ns2".equals(prefix))
		                        return "http://service.ws.purchases.api.torsarix.com/";
		                    else 
		                        return null;
		                }
		                public String getPrefix(String arg0) {
		                    return null;
		                }
		                public Iterator getPrefixes(String arg0) {
		                    return null;
		                }
		            }
		        );
			
			// FIRST WE TRY TO CHECK THAT WE HAVE RESPONSE OBJECT
			Node responseObject = (Node) xPath.evaluate("//ns2:UseSpecificBundleResponse", new InputSource(	new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODE);
			
	    	// A missing response element or code element leaves the result at ERROR.
	    	if(responseObject != null){
				// WE NEED TO CHECK STATUS: SHOULD BE 'SUCCESS'
    			Node status = (Node)xPath.evaluate("//ns2:code", new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODE);
    			if(status != null){
	    			String getPurchaseStatusString = status.getFirstChild().getTextContent();
	    			
	    			if(PURCHASES_SERVICE_STATUS_SUCCESS.equals(getPurchaseStatusString)){
	    				
	    				useSpecificBundleStatus = SUCCESS;
	    			}
	    			else{
	    				useSpecificBundleStatus = ERROR;
	    			}
    			}
	    	}
			return useSpecificBundleStatus;
		}
	}

	/**
	 * Fills the ProcessPurchase template by position after the inherited helper has received it
	 * together with the purchases credentials. The template has no whitespace between tags, so
	 * every child index below counts elements only; adding, removing or reordering an element in
	 * the template shifts the indices. Any exception is logged and null is returned.
	 */
	private String createProcessPurchaseRequest(String sessionToken, Product purchasedProduct,String selectedPaymentMethod,String productYamiToken, boolean fromWifiPass){
		String processPurchaseRequest = null;
		
		String xmlString =	 "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.purchases.api.torsarix.com/\">" 
							+"<soapenv:Header>" 
								+"<wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
									+"<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">" 
										+"<wsse:Username></wsse:Username>"
										+"<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>"
										+"<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>" 
										+"<wsu:Created></wsu:Created>" 
									+"</wsse:UsernameToken>" 
								+"</wsse:Security>" 
							+"</soapenv:Header>" 
							+"<soapenv:Body>" 
								+"<ser:ProcessPurchaseRequest>" 
									+"<ser:sessionToken></ser:sessionToken>" 
									+"<ser:paymentMethod></ser:paymentMethod>" 
									+"<ser:routerMac></ser:routerMac>" 
									+"<ser:userIP></ser:userIP>"
									+"<ser:channel>Android</ser:channel>"
									+"<ser:products>" 
										+"<ser:product>" 
											+"<ser:name></ser:name>" 
											+"<ser:price>" 
												+"<ser:currency></ser:currency>" 
												+"<ser:amountBeforeTaxes></ser:amountBeforeTaxes>" 
												+"<ser:amountAfterTaxes></ser:amountAfterTaxes>" 
												+"<ser:taxes></ser:taxes>" 
												+"<ser:tax></ser:tax>"
											+"</ser:price>" 
										+"</ser:product>" 
									+"</ser:products>" 
									+"<ser:language></ser:language>" 
									+"<ser:successURL></ser:successURL>" 
									+"<ser:errorURL></ser:errorURL>" 
									+"<ser:userDetail></ser:userDetail>"
									+"<ser:useBundle></ser:useBundle>"
								+"</ser:ProcessPurchaseRequest>" 
							+"</soapenv:Body>" 
						+"</soapenv:Envelope>";
		
		  
	    // The factory is handed to the inherited helper, which returns the document edited below.
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try {
	      Document	doc = createXMLDocumentWithSecurityHeader(xmlString, factory, purchasesAuthUsername, purchasesAuthPassword); 
		  
	      // Child 0 of the document is the Envelope, whose child 1 is taken as Body, so Header
	      // must stay first and Body second.
	      NodeList childrens = doc.getChildNodes().item(0).getChildNodes();
		  NodeList bodyChild = childrens.item(1).getChildNodes();
		  // Body's only child is ProcessPurchaseRequest, whose children run: 0 sessionToken, 1
		  // paymentMethod, 2 routerMac, 3 userIP, 4 channel, 5 products, 6 language, 7 successURL,
		  // 8 errorURL, 9 userDetail, 10 useBundle.
		  NodeList processPurchaseChild = bodyChild.item(0).getChildNodes();
		  
		  Element sessionTokenElement = (Element) processPurchaseChild.item(0);    		  
		  Element paymentMethod =(Element) processPurchaseChild.item(1);
		  Element routerMac =(Element) processPurchaseChild.item(2);
		  Element userIP = (Element) processPurchaseChild.item(3);
		  		  
		  // Index 5 is products; its single product holds the name at 0 and the price at 1, whose
		  // children 0 to 4 are currency, amountBeforeTaxes, amountAfterTaxes, taxes and tax.
		  NodeList productChilds = processPurchaseChild.item(5).getChildNodes();
		  Element productName = (Element) productChilds.item(0).getChildNodes().item(0);
		  Element currency = (Element) productChilds.item(0).getChildNodes().item(1).getChildNodes().item(0);
		  Element amountBeforeTaxes = (Element) productChilds.item(0).getChildNodes().item(1).getChildNodes().item(1);
		  Element amountAfterTaxes = (Element) productChilds.item(0).getChildNodes().item(1).getChildNodes().item(2);
		  Element taxes = (Element) productChilds.item(0).getChildNodes().item(1).getChildNodes().item(3);
		  Element tax = (Element) productChilds.item(0).getChildNodes().item(1).getChildNodes().item(4);
		  
		  // Index 4 (channel, already "Android" in the template) and index 9 (userDetail) are not
		  // touched, so they go out as written in the template.
		  Element language = (Element) processPurchaseChild.item(6);
		  Element successURL = (Element) processPurchaseChild.item(7);
		  Element errorURL = (Element) processPurchaseChild.item(8);
		  Element useBundle = (Element) processPurchaseChild.item(10);

		  sessionTokenElement.appendChild(doc.createTextNode(sessionToken));
		  paymentMethod.appendChild(doc.createTextNode(selectedPaymentMethod));
	  	  routerMac.appendChild(doc.createTextNode(MAC_ADDRESS));
	  	  userIP.appendChild(doc.createTextNode(IP_ADDRESS));
	  	  productName.appendChild(doc.createTextNode(purchasedProduct.getName()));
	  	  currency.appendChild(doc.createTextNode(purchasedProduct.getCurrency()));
	  	  // String.valueOf on a double writes 4.99 as "4.99" and 5 as "5.0", so whole amounts
	  	  // always carry a ".0".
	  	  amountBeforeTaxes.appendChild(doc.createTextNode(String.valueOf(purchasedProduct.getAmountBeforeTaxes())));
	  	  amountAfterTaxes.appendChild(doc.createTextNode(String.valueOf(purchasedProduct.getAmountAfterTaxes())));
		  taxes.appendChild(doc.createTextNode(String.valueOf(purchasedProduct.getTaxes())));
		  tax.appendChild(doc.createTextNode(String.valueOf(purchasedProduct.getTax())));
		  
		  String lang = Locale.getDefault().getLanguage();
		  // An empty language code from the default locale is sent as "en"; a Spanish locale, for
		  // example, sends "es".
		  lang = (lang.isEmpty()) ? "en" : lang;
		  
		  language.appendChild(doc.createTextNode(lang));
		  // The token is appended without URL-encoding: for a token T the element holds the
		  // success URL followed by "&transaction_id=T", and a null token is written as the text
		  // "null" by String.format.
		  successURL.appendChild(doc.createTextNode(String.format("%s&transaction_id=%s", PROCESS_PURCHASE_SUCCESS_URL, productYamiToken)));
		  errorURL.appendChild(doc.createTextNode(PROCESS_PURCHASE_ERROR_URL));
		  
		  // The useBundle element carries the text "true" when fromWifiPass is set and "false"
		  // otherwise.
		  Text useBundleBoolean = doc.createTextNode("false");
		  if(fromWifiPass)
			  useBundleBoolean = doc.createTextNode("true");
		  
		  useBundle.appendChild(useBundleBoolean);
		  
	      // The inherited convertXMLToString turns the filled document into the request text; if
	      // anything above throws, this line is skipped and null is returned.
	      processPurchaseRequest = convertXMLToString(doc);
	    } 
	    catch (SAXException e) {Log.e(TAG,"ERROR CREATING PROCESS PURCHASE REQUEST",e);} 
	    catch (IOException e) {Log.e(TAG,"ERROR CREATING PROCESS PURCHASE REQUEST",e);} 
	    catch (ParserConfigurationException e) {Log.e(TAG,"ERROR CREATING PROCESS PURCHASE REQUEST",e);} 
	    catch (TransformerConfigurationException e) {Log.e(TAG,"ERROR CREATING PROCESS PURCHASE REQUEST",e);} 
	    catch (TransformerException e) {Log.e(TAG,"ERROR CREATING PROCESS PURCHASE REQUEST",e);} 
	    
	    
	    // Null when building failed; the caller passes whatever comes back straight into a
	    // StringEntity.
	    return processPurchaseRequest;
	}
	
	/**
	 * Fills the GetProductsAndPayments template: Body's request element holds sessionToken at
	 * index 0 and location at index 1, with channel at index 2 fixed to "Android" in the template.
	 * Any exception is logged and null is returned.
	 */
	private String createGetProductsAndPaymentsRequest(String sessionToken,String location){
		String getProductsAndPaymentsRequest = null;
		
		String xmlString =	 "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.purchases.api.torsarix.com/\">" +
							"<soapenv:Header>" +
								"<wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" +
									"<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">" +
										"<wsse:Username></wsse:Username>" +
										"<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>" +
										"<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>" +
										"<wsu:Created></wsu:Created>" +
									"</wsse:UsernameToken>" +
								"</wsse:Security>" +
							"</soapenv:Header>" +
							"<soapenv:Body>" +
								"<ser:GetProductsAndPaymentsRequest>" +
									"<ser:sessionToken></ser:sessionToken>" +
									"<ser:location></ser:location>" +
									"<ser:channel>Android</ser:channel>" +
								"</ser:GetProductsAndPaymentsRequest>" +
							"</soapenv:Body>" +
						"</soapenv:Envelope>";
		
		
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try {
	      Document	doc = createXMLDocumentWithSecurityHeader(xmlString, factory, purchasesAuthUsername, purchasesAuthPassword); 
		  
	      // Same layout as the other builders: Envelope child 1 is Body, and Body child 0 is the
	      // request element.
	      NodeList childrens = doc.getChildNodes().item(0).getChildNodes();
		  NodeList bodyChild = childrens.item(1).getChildNodes();
		  NodeList getProductsRequestDataChild = bodyChild.item(0).getChildNodes();
		  
		  Element sessionTokenElement = (Element) getProductsRequestDataChild.item(0);    		  
		  Element locationElement =(Element) getProductsRequestDataChild.item(1);
		  
		  sessionTokenElement.appendChild(doc.createTextNode(sessionToken));
		  locationElement.appendChild(doc.createTextNode(location));
		  
	      // Reached only when the document was built and filled; otherwise null is returned.
	      getProductsAndPaymentsRequest = convertXMLToString(doc);
	    } 
	    catch (SAXException e) {Log.e(TAG,"ERROR CREATING PRODUCTS AND PAYMENTS REQUEST",e);} 
	    catch (IOException e) {Log.e(TAG,"ERROR CREATING PRODUCTS AND PAYMENTS REQUEST",e);} 
	    catch (ParserConfigurationException e) {Log.e(TAG,"ERROR CREATING PRODUCTS AND PAYMENTS REQUEST",e);} 
	    catch (TransformerConfigurationException e) {Log.e(TAG,"ERROR CREATING PRODUCTS AND PAYMENTS REQUEST",e);} 
	    catch (TransformerException e) {Log.e(TAG,"ERROR CREATING PRODUCTS AND PAYMENTS REQUEST",e);} 
	    
	    return getProductsAndPaymentsRequest;
	}
	
	/**
	 * Fills the UseSpecificBundle template with the session token at index 0 and the bundle name
	 * at index 1 of the request element. Any exception is logged and null is returned.
	 */
	private String createUseSpecificBundleRequest(String sessionToken, String bundleName){
		String processPurchaseRequest = null;
		
		String xmlString =	 "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.purchases.api.torsarix.com/\">" 
							+"<soapenv:Header>" 
								+"<wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
									+"<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">" 
										+"<wsse:Username></wsse:Username>"
										+"<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>"
										+"<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>" 
										+"<wsu:Created></wsu:Created>" 
									+"</wsse:UsernameToken>" 
								+"</wsse:Security>" 
							+"</soapenv:Header>" 
							+"<soapenv:Body>" 
								+"<ser:UseSpecificBundleRequest>" 
									+"<ser:sessionToken></ser:sessionToken>" 
									+"<ser:bundleName></ser:bundleName>" 
								+"</ser:UseSpecificBundleRequest>" 
							+"</soapenv:Body>" 
						+"</soapenv:Envelope>";
		
		  
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try {
	      Document	doc = createXMLDocumentWithSecurityHeader(xmlString, factory, purchasesAuthUsername, purchasesAuthPassword); 		  
	      
	      // The same positional walk as the other builders, so the template must keep Header
	      // before Body and hold no whitespace between tags.
	      NodeList childrens = doc.getChildNodes().item(0).getChildNodes();
		  NodeList bodyChild = childrens.item(1).getChildNodes();
		  NodeList useSpecificBundleRequest = bodyChild.item(0).getChildNodes();
		  		  
		  Element sessionTokenElement = (Element) useSpecificBundleRequest.item(0);    		  
		  Element productName = (Element) useSpecificBundleRequest.item(1);

		  sessionTokenElement.appendChild(doc.createTextNode(sessionToken));		  
	  	  productName.appendChild(doc.createTextNode(bundleName));
	  	  
	      processPurchaseRequest = convertXMLToString(doc);
	    } 
	    catch (SAXException e) {Log.e(TAG,"ERROR CREATING USE SPECIFIC BUNDLE REQUEST",e);} 
	    catch (IOException e) {Log.e(TAG,"ERROR CREATING USE SPECIFIC BUNDLE REQUEST",e);} 
	    catch (ParserConfigurationException e) {Log.e(TAG,"ERROR CREATING USE SPECIFIC BUNDLE REQUEST",e);} 
	    catch (TransformerConfigurationException e) {Log.e(TAG,"ERROR CREATING USE SPECIFIC BUNDLE REQUEST",e);} 
	    catch (TransformerException e) {Log.e(TAG,"ERROR CREATING USE SPECIFIC BUNDLE REQUEST",e);} 
	    
	    
	    return processPurchaseRequest;
	}
	
	/**
	 * Fills the GetUserProductsAvailableAndUsed template, whose request element has only the
	 * session token at index 0. Any exception is logged and null is returned.
	 */
	private String createGetUserProductsAvailableAndUsedRequest(String sessionToken){
		String processPurchaseRequest = null;
		
		String xmlString =	 "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.purchases.api.torsarix.com/\">" 
							+"<soapenv:Header>" 
								+"<wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
									+"<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">" 
										+"<wsse:Username></wsse:Username>"
										+"<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>"
										+"<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>" 
										+"<wsu:Created></wsu:Created>" 
									+"</wsse:UsernameToken>" 
								+"</wsse:Security>" 
							+"</soapenv:Header>" 
							+"<soapenv:Body>" 
								+"<ser:GetUserProductsAvailableAndUsedRequest>" 
									+"<ser:sessionToken></ser:sessionToken>" 
								+"</ser:GetUserProductsAvailableAndUsedRequest>" 
							+"</soapenv:Body>" 
						+"</soapenv:Envelope>";
		
		  
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try {
	      Document	doc = createXMLDocumentWithSecurityHeader(xmlString, factory, purchasesAuthUsername, purchasesAuthPassword); 
		  
	      NodeList childrens = doc.getChildNodes().item(0).getChildNodes();
		  NodeList bodyChild = childrens.item(1).getChildNodes();
		  NodeList processPurchaseChild = bodyChild.item(0).getChildNodes();
		  
		  Element sessionTokenElement = (Element) processPurchaseChild.item(0);    		  
		  
		  sessionTokenElement.appendChild(doc.createTextNode(sessionToken));
		  
	      processPurchaseRequest = convertXMLToString(doc);
	    } 
	    catch (SAXException e) {Log.e(TAG,"ERROR CREATING USER PRODUCTS AVAILABLE AND USED REQUEST",e);} 
	    catch (IOException e) {Log.e(TAG,"ERROR CREATING USER PRODUCTS AVAILABLE AND USED REQUEST",e);} 
	    catch (ParserConfigurationException e) {Log.e(TAG,"ERROR CREATING USER PRODUCTS AVAILABLE AND USED REQUEST",e);} 
	    catch (TransformerConfigurationException e) {Log.e(TAG,"ERROR CREATING USER PRODUCTS AVAILABLE AND USED REQUEST",e);} 
	    catch (TransformerException e) {Log.e(TAG,"ERROR CREATING USER PRODUCTS AVAILABLE AND USED REQUEST",e);} 
	    
	    
	    return processPurchaseRequest;
	}


	/**
	 * Checks how far a purchase has gone; on SUCCESS the state is read through
	 * getPurchaseStatus(), which tells billed from payed. Exceptions are logged and give ERROR,
	 * leaving the stored status unchanged.
	 */
	public int getPurchaseStatus(String sessionToken,String purchaseId) {

	    // Starts as ERROR so every caught exception returns ERROR.
	    int getProductsAndPaymentsStatus = ERROR;
	    
	    // CREATES XML STRING AS MESSAGE ENTITY
	    String xmlString = createGetPurchaseStatusRequest(sessionToken,purchaseId);
	    StringEntity entity;
			
	    try {
    		entity = new StringEntity(xmlString, HTTP.UTF_8);
    		String response = prepareStringEntityAndGetResponse(httpClient,httpPost,entity);
    		
    		// The null check only guards the log line; the reply is still handed to
    		// getPurchaseStatusResponse.
    		if(response != null){ 	    	
    			// ONLY FOR DEGUB
    			Log.d(TAG,String.format("GetPurchaseStatus response: %s", response));
    		}
    			
    		// HERE WE START PROCESSING THE RESPONSE
    		getProductsAndPaymentsStatus = getPurchaseStatusResponse(response);
		}
	    catch (ClientProtocolException e1) {Log.e(TAG,"ERROR PROCESSING PURCHASE",e1);} 
	    catch (IOException e1) {Log.e(TAG,"ERROR PROCESSING PURCHASE",e1);} 
	    catch (XPathExpressionException e1) {Log.e(TAG,"ERROR PROCESSING PURCHASE",e1);} 
	    catch (SAXException e1) {Log.e(TAG,"ERROR PROCESSING PURCHASE",e1);} 
	    catch (TransformerConfigurationException e1) {Log.e(TAG,"ERROR PROCESSING PURCHASE",e1);} 
	    catch (TransformerException e1) {Log.e(TAG,"ERROR PROCESSING PURCHASE",e1);} 
	    catch (ParserConfigurationException e1) {Log.e(TAG,"ERROR PROCESSING PURCHASE",e1);}
	    
		// SUCCESS here means the last status in the reply was BILLED or PAYED.
		return getProductsAndPaymentsStatus;
	}
	
	/**
	 * Fills the GetPurchaseStatus template with the session token at index 0 and the purchase ID
	 * at index 1. Any exception is logged and null is returned.
	 */
	private String createGetPurchaseStatusRequest(String sessionToken,String purchaseId){
		String getPurchaseStatusRequest = null;
		
		String xmlString =	 "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.purchases.api.torsarix.com/\">" 
							+"<soapenv:Header>" 
								+"<wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
									+"<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">" 
										+"<wsse:Username></wsse:Username>"
										+"<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>"
										+"<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>" 
										+"<wsu:Created></wsu:Created>" 
									+"</wsse:UsernameToken>" 
								+"</wsse:Security>" 
							+"</soapenv:Header>" 
							+"<soapenv:Body>" 
								+"<ser:GetPurchaseStatusRequest>" 
									+"<ser:sessionToken></ser:sessionToken>" 
									+"<ser:purchaseId></ser:purchaseId>" 
								+"</ser:GetPurchaseStatusRequest>" 
							+"</soapenv:Body>" 
						+"</soapenv:Envelope>";
		
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try {
	      Document	doc = createXMLDocumentWithSecurityHeader(xmlString, factory, purchasesAuthUsername, purchasesAuthPassword); 
		  
	      NodeList childrens = doc.getChildNodes().item(0).getChildNodes();
		  NodeList bodyChild = childrens.item(1).getChildNodes();
		  NodeList getPurchaseStatusChild = bodyChild.item(0).getChildNodes();
		  
		  Element sessionTokenElement = (Element) getPurchaseStatusChild.item(0);    		  
		  Element purchaseIdElement =(Element) getPurchaseStatusChild.item(1);
 		  
		  sessionTokenElement.appendChild(doc.createTextNode(sessionToken));
		  // Every occurrence of "Android" is removed from the ID before it is sent: "Android123"
		  // becomes "123", and "xAndroidyAndroid" becomes "xy".
		  purchaseId = purchaseId.replace("Android", "");
		  purchaseIdElement.appendChild(doc.createTextNode(purchaseId));
		  
	      // The reassigned purchaseId parameter is local, so the caller's string is not changed.
	      getPurchaseStatusRequest = convertXMLToString(doc);
	    } 
	    catch (SAXException e) {Log.e(TAG,"ERROR CREATING GET PURCHASE STATUS REQUEST",e);} 
	    catch (IOException e) {Log.e(TAG,"ERROR CREATING GET PURCHASE STATUS REQUEST",e);} 
	    catch (ParserConfigurationException e) {Log.e(TAG,"ERROR CREATING GET PURCHASE STATUS REQUEST",e);} 
	    catch (TransformerConfigurationException e) {Log.e(TAG,"ERROR CREATING GET PURCHASE STATUS REQUEST",e);} 
	    catch (TransformerException e) {Log.e(TAG,"ERROR CREATING GET PURCHASE STATUS REQUEST",e);} 
	    
	    return getPurchaseStatusRequest;
	}
	
	
	/**
	 * Parses a GetPurchaseStatus reply. With code SUCCESS it visits every ns2:status element, and
	 * each one overwrites both the result and the purchaseStatus field, so only the last counts:
	 * BILLED then PAYED gives SUCCESS and PAYED, while PAYED then any other text gives ERROR and
	 * PURCHASE_STATUS_ERROR.
	 */
	public int getPurchaseStatusResponse(String xmlResponse) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerException {
		int purchaseStatusResult = ERROR;
		
		// WE FIRST CHECK eRROR
		if(checkError(xmlResponse)){
			// A reply the inherited checkError flags returns ERROR without touching
			// purchaseStatus.
			return ERROR;
		}
		else{
		    DocumentBuilderFactory	factory = DocumentBuilderFactory.newInstance();
	    	DocumentBuilder builder = factory.newDocumentBuilder();		
	    	Document document = builder.parse(new InputSource(new StringReader(xmlResponse)));

	    	Transformer t = TransformerFactory.newInstance().newTransformer();
	    	t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    	StringWriter sw = new StringWriter();
	    	t.transform(new DOMSource(document), new StreamResult(sw));
	    	String xmlString = sw.getBuffer().toString();
			    			
			XPathFactory xFactory = XPathFactory.newInstance();	    			
			XPath xPath = xFactory.newXPath();	    			
			xPath.setNamespaceContext(
		            new NamespaceContext() {
		                public String getNamespaceURI(String prefix) {
		                    if ("ns2".equals(prefix))
		                        return "http://service.ws.purchases.api.torsarix.com/";
		                    else 
		                        return null;
		                }
		                public String getPrefix(String arg0) {
		                    return null;
		                }
		                public Iterator getPrefixes(String arg0) {
		                    return null;
		                }
		            }
		        );
			
			// FIRST WE TRY TO CHECK THAT WE HAVE RESPONSE OBJECT
			Node responseObject = (Node) xPath.evaluate("//ns2:GetPurchaseStatusResponse", new InputSource(	new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODE);
			
	    	// A reply without a GetPurchaseStatusResponse element returns ERROR and leaves
	    	// purchaseStatus as it was.
	    	if(responseObject != null){
				// WE NEED TO CHECK STATUS: SHOULD BE 'SUCCESS'
	    		
    			Node code = (Node) xPath.evaluate("//ns2:code", new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODE);
    			
    			if(code != null){
	    			// The local status first holds the reply code and is then reused in the loop
	    			// for each purchase status text.
	    			String status = code.getFirstChild().getTextContent();
	    		
	    			if(PURCHASES_SERVICE_STATUS_SUCCESS.equals(status)){
					
	    				// With no ns2:status element the loop does not run, so the result stays
	    				// ERROR and purchaseStatus keeps its previous value even though the code
	    				// was SUCCESS.
	    				NodeList purchaseStatus = (NodeList)xPath.evaluate("//ns2:status", new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), XPathConstants.NODESET);
						for(int i=0;i<purchaseStatus.getLength();i++){
							Node processes = purchaseStatus.item(i);
							
							// Only the text of each status element's first child node is compared.
							status = processes.getChildNodes().item(0).getTextContent();
							if(status.equals(PURCHASES_SERVICE_STATUS_BILLED)){
								purchaseStatusResult = SUCCESS;
								this.purchaseStatus = PurchaseStatusType.PURCHASE_STATUS_BILLED;
							}
							else if(status.equals(PURCHASES_SERVICE_STATUS_PAYED)){
								purchaseStatusResult = SUCCESS;
								this.purchaseStatus = PurchaseStatusType.PURCHASE_STATUS_PAYED;
							}
							else{
								purchaseStatusResult = ERROR;
								this.purchaseStatus = PurchaseStatusType.PURCHASE_STATUS_ERROR;
							}
						}
	    			}
	    			else{
			    		purchaseStatusResult = ERROR;
	    			}
    			}
	    	}
			// ERROR also comes back when the code element is missing or is not SUCCESS.
			return purchaseStatusResult;
		}
	}
	
	
	/**
	 * Returns the stored list itself, not a copy; it is null until the first successful
	 * getProductsAndPayments and is replaced by each later success.
	 */
	public ArrayList<Product> getProductsList() {
		return productsList;
	}

	/**
	 * Null until the first successful getProductsAndPayments; the set itself is returned, so
	 * changes made by a caller show in later reads.
	 */
	public HashSet<String> getPaymentMethods() {
		return paymentMethods;
	}

	/**
	 * Null until a GetPurchaseStatus reply with code SUCCESS and at least one status element has
	 * been parsed.
	 */
	public PurchaseStatusType getPurchaseStatus() {
		return purchaseStatus;
	}
	
	/**
	 * Null until a successful ProcessPurchase reply containing an ns2:purchaseId has been parsed.
	 */
	public String getPurchaseID(){
		return purchaseID;
	}

	/**
	 * Holds the URI with its appended query arguments as left by the last successful
	 * processPurchaseResponse.
	 */
	public String getPaymentURI() {
		return paymentURI;
	}
	
	/**
	 * Null until the first successful getUserProductsAvailableAndUsed; the list itself is
	 * returned, and it holds only entries named "bundles".
	 */
	public ArrayList<Product> getAvailableProductsList(){
		return availableProductsList;
	}
	
	/**
	 * Replaced together with the available list, so the two always come from the same reply.
	 */
	public ArrayList<Product> getUsedProductsList(){
		return usedProductsList;
	}
	
}
