package com.torsarix.wifi.services;

import com.torsarix.cm.lib.core.CoreLibrary;

import java.io.StringReader;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;

/**
 * Base of the app's SOAP service managers, on the library's: its request helpers, the result codes,
 * the HTTP client and the service credentials of the WS-Security header, which are the library's API
 * credentials.
 */
public abstract class ServicesManager extends com.torsarix.cm.lib.core.managers.ServicesManager {

	public static final int SUCCESS = 0;
	public static final int ERROR = 1;
	public static final int USER_NOT_FOUND = 2;
	public static final int DATA_VALIDATION = 3;
	public static final int USER_ALREADY_EXISTS = 4;
	public static final int NON_REGISTRABLE_REALM = 5;

	protected HttpClient httpClient = new DefaultHttpClient();
	protected HttpPost httpPost;

	protected String userAuthUsername = CoreLibrary.sharedInstance().getUserAPIUser();
	protected String userAuthPassword = CoreLibrary.sharedInstance().getUserAPIPassword();
	protected String purchasesAuthUsername = CoreLibrary.sharedInstance().getBillingAPIUser();
	protected String purchasesAuthPassword = CoreLibrary.sharedInstance().getBillingAPIPassword();

	/**
	 * @return true when there is no response, it is not XML or it is a SOAP fault.
	 */
	boolean checkError(String response) {
		if (response == null) {
			return true;
		}
		try {
			return XPathFactory.newInstance().newXPath().evaluate("//faultcode",
					new InputSource(new StringReader(response)), XPathConstants.NODE) != null;
		} catch (XPathExpressionException e) {
			return true;
		}
	}
}
