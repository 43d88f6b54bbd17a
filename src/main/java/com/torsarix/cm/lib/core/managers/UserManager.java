/*
 * Public entry point for user account operations against the remote user API: creating a user,
 * reading and updating the signed-in user, and checking stored credentials. Each call builds a
 * request body with the UserServicesManager, posts it to the configured base URL plus a fixed
 * path, and hands the reply text back to the same manager to parse. getUser and updateUser first
 * log in with the credentials kept in CMConfiguration by storeUserCredential. Most checked parsing
 * and transport errors are rethrown as InternalErrorException; validateStoredUser instead logs
 * them and reports false.
 */
package com.torsarix.cm.lib.core.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.User;
import com.torsarix.cm.lib.core.beans.User.Credential;
import com.torsarix.cm.lib.core.exceptions.InternalErrorException;
import com.torsarix.cm.lib.core.exceptions.InvalidInputException;
import com.torsarix.cm.lib.core.exceptions.UserAlreadyExistsException;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.cm.lib.core.utils.DLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.SAXException;

public class UserManager {
	private final static String LOG_TAG = UserManager.class.getSimpleName(); 
	private final static String MY_USER_MANAGEMENT_URL = "/myUserManagement";
	private final static String USER_MANAGEMENT_URL = "/userManagement";
	private final static String LOGIN_USER_MANAGEMENT_URL = "/myUserAuthentication";
	
	/**
	 * Builds every request and parses every response; each DefaultHttpClient created below is used
	 * only for the call that makes it.
	 */
	private UserServicesManager mUserServicesManager = new UserServicesManager();
	
	/**
	 * Needs a non-null user with at least one credential, checked before any network work, and
	 * returns whatever the response parser gives for the create reply.
	 */
	public String createUser(User user) throws InvalidInputException, InternalErrorException, UserAlreadyExistsException {
		
		if(null==user) {
			throw new InvalidInputException("User object cannot be null");
		} else if(null==user.getCredentials() || user.getCredentials().size()==0) {
			throw new InvalidInputException("Credentials are not filled for this user object");
		}
		
		// create HttpClient
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		
		// The path is added to the URL's string form, so a base ending in "/" would give a doubled
		// slash.
		URL userAPIURL = CoreLibrary.sharedInstance().getUserAPIURL();
		if(null==userAPIURL) {
			throw new InternalErrorException("User API URL is not configured in the library.");
		}
		
		// create HttpPost object based on URL
		HttpPost httpPost = new HttpPost(userAPIURL+USER_MANAGEMENT_URL);
		
		StringEntity stringEntity;
		
		try {
			stringEntity = new StringEntity(mUserServicesManager.createCreateUserRequest(user), "UTF-8");
		
			String response = mUserServicesManager.prepareStringEntityAndGetResponse(defaultHttpClient, httpPost, stringEntity);
		
			Logger.logDebug(LOG_TAG, "CreateUser - CreateCreateUserRequest - Response: " + response);

			return mUserServicesManager.processCreateUserResponse(response);

		} catch (UnsupportedEncodingException e) {
			throw new InternalErrorException(e);
		} catch (IOException e) {
			throw new InternalErrorException(e);
		} catch (XPathExpressionException e) {
			throw new InternalErrorException(e);
		} catch (ParserConfigurationException e) {
			throw new InternalErrorException(e);
		} catch (SAXException e) {
			throw new InternalErrorException(e);
		} catch (TransformerException e) {
			throw new InternalErrorException(e);
		}
		
		
	}
		
	/**
	 * Returns null, with no request sent, when the stored-credential login reports false; it
	 * throws InvalidCredentialsException when no credentials are stored at all.
	 */
	public User getUser(Context applicationContext) throws InvalidInputException, InternalErrorException, InvalidCredentialsException {
		
		// check if user is loged-in first
		if(validateStoredUser(applicationContext)) {
		
			// create HttpClient
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			
			URL userAPIURL = CoreLibrary.sharedInstance().getUserAPIURL();
			if(null==userAPIURL) {
				throw new InternalErrorException("User API URL is not configured in the library.");
			}
			
			// create HttpPost object based on URL
			HttpPost httpPost = new HttpPost(userAPIURL+MY_USER_MANAGEMENT_URL);
			
			StringEntity stringEntity;
			
			try {
				stringEntity = new StringEntity(mUserServicesManager.createGetMyUserRequest(), "UTF-8");
				
				String response = mUserServicesManager.prepareStringEntityAndGetResponse(defaultHttpClient, httpPost, stringEntity);
			
				Logger.logDebug(LOG_TAG, "GetUser - CreateGetMyUserRequest - Response: " + response);
				
	            return mUserServicesManager.processGetMyUserResponse(response);
			
			} catch (IOException e) {
				throw new InternalErrorException(e);
			} catch (SAXException e) {
				throw new InternalErrorException(e);
			} catch (XPathExpressionException e) {
				throw new InternalErrorException(e);
			} catch (ParserConfigurationException e) {
				throw new InternalErrorException(e);
			} catch (TransformerException e) {
				throw new InternalErrorException(e);
			}
		}		
		return null;
	}
	
	/**
	 * Only the username and password are saved in the configuration; the type is checked for null
	 * but not stored.
	 */
	public void storeUserCredential(Context applicationContext, Credential userCredential) throws InvalidInputException, InternalErrorException {
		
		if(null==userCredential) {
			throw new InvalidInputException("Credential object cannot be null");
		} else if(null==userCredential.getType() || null==userCredential.getUserName() || null==userCredential.getPassword()) {
			throw new InvalidInputException("Credential fields cannot be null");
		}
		
		CMConfiguration config = CoreLibrary.sharedInstance().loadConfiguration(applicationContext);
		config.setUsername(userCredential.getUserName());
		config.setPassword(userCredential.getPassword());
		
		try {
			// The saved flag is set only after the configuration is saved, so an IOException here
			// leaves the flag unchanged.
			CoreLibrary.sharedInstance().saveConfiguration(applicationContext, config);
		
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			SharedPreferences.Editor prefEdit = defaultSharedPreferences.edit();
			// mark the credentials as saved
			prefEdit.putBoolean(HS20ProvManager.HS20ProvManagerCredentialsSavedFlag, true);
			// apply writes the preference asynchronously and reports no failure.
			prefEdit.apply();
		
		} catch (IOException e) {
			throw new InternalErrorException(e);
		}
		
	}
	

	/**
	 * Never returns null; the username and password are whatever the configuration holds, and may
	 * be null when nothing was stored.
	 */
	public Credential getStoredUserCredential (Context applicationContext) {
		
		CMConfiguration config = CoreLibrary.sharedInstance().loadConfiguration(applicationContext);
		
		Credential userCredential = new Credential();
		userCredential.setType("USER_NAME");
		userCredential.setUserName(config.getUsername());
		userCredential.setPassword(config.getPassword());
		
		return userCredential;
	}
	
	/**
	 * Logs in with the stored credentials and returns the parsed result. Missing credentials throw
	 * InvalidCredentialsException, but parse, transport and serialization errors are only logged
	 * and give false, so callers such as getUser and updateUser cannot tell them apart from a
	 * rejected login.
	 */
	public boolean validateStoredUser(Context applicationContext) throws InvalidInputException, InternalErrorException, InvalidCredentialsException {
		
		CMConfiguration config = CoreLibrary.sharedInstance().loadConfiguration(applicationContext);
		String userName  = config.getUsername();
		String passWord = config.getPassword();
		
		if(null==userName || null==passWord) {
			throw new InvalidCredentialsException("There are no stored credentials.");
		}
		
		Credential userCredential = new Credential();
		userCredential.setType("USER_NAME");
		userCredential.setUserName(userName);
		userCredential.setPassword(passWord);
		
		// Stays false unless processLoginResponse runs and returns true.
		boolean validated = false;
		// create HttpClient
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		
		URL userAPIURL = CoreLibrary.sharedInstance().getUserAPIURL();
		if(null==userAPIURL) {
			throw new InternalErrorException("User API URL is not configured in the library.");
		}
		
		// create HttpPost object based on URL
		HttpPost httpPost = new HttpPost(userAPIURL+LOGIN_USER_MANAGEMENT_URL);
		
		StringEntity stringEntity;
		
		try {
			stringEntity = new StringEntity(mUserServicesManager.createLoginRequest(userCredential), "UTF-8");
			String response = mUserServicesManager.prepareStringEntityAndGetResponse(defaultHttpClient, httpPost, stringEntity);
			Logger.logDebug(LOG_TAG, "ValidateStoredUser - CreateLoginRequest - Response: " + response);
			validated = mUserServicesManager.processLoginResponse(response);
		} catch (ParserConfigurationException e) {
			DLog.e("Exception", "Exception", e);
		} catch (UnsupportedEncodingException e) {
			DLog.e("Exception", "Exception", e);
		} catch (IOException e) {
			DLog.e("Exception", "Exception", e);
		} catch (XPathExpressionException e) {
			DLog.e("Exception", "Exception", e);
		} catch (SAXException e) {
			DLog.e("Exception", "Exception", e);
		} catch (TransformerException e) {
			DLog.e("Exception", "Exception", e);
		}

		return validated;
		
	}
	
	/**
	 * Sends one request for each non-null part of the user, in a fixed order: status, payment
	 * details, external ID or billing details, attributes, tax identifiers, contacts. Example: a
	 * user with only status and contacts set gives two POSTs; if the status reply parses as false,
	 * InternalErrorException is thrown before the contacts request is sent. Returns false, with
	 * nothing sent, when the login check reports false.
	 */
	public boolean updateUser(Context appCtx, User user) throws InvalidInputException, InvalidCredentialsException, InternalErrorException {
		
		if(null==user) {
			throw new InvalidInputException("User object cannot be null");
		}
		
		// check if user is loged-in first
		if(validateStoredUser(appCtx)) {
			// stays true while every request sent so far succeeded
			boolean updated = true;
			// create HttpClient
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			
			// Every request below reuses this client and HttpPost; each one replaces the post's
			// entity before it is sent.
			URL userAPIURL = CoreLibrary.sharedInstance().getUserAPIURL();
			if(null==userAPIURL) {
				throw new InternalErrorException("User API URL is not configured in the library.");
			}
			
			// create HttpPost object based on URL
			HttpPost httpPost = new HttpPost(userAPIURL+MY_USER_MANAGEMENT_URL);
			StringEntity stringEntity;
			
			if(null!=user.getAccountStatus()) {
				try {
					// The session ID is read from the services manager's shared static field at
					// the time of each request.
					String soapReq = mUserServicesManager.createUpdateMyUserStatusRequest(mUserServicesManager.getSessionID(), user.getAccountStatus());
					stringEntity = new StringEntity(soapReq, "UTF-8");
					String response = mUserServicesManager.prepareStringEntityAndGetResponse(defaultHttpClient, httpPost, stringEntity);
					Logger.logDebug(LOG_TAG, "UpdateUser - CreateUpdateMyUserStatusRequest - Response: " + response);
					updated = mUserServicesManager.processUpdateMyUserResponse(response);
				} catch (UnsupportedEncodingException e) {
					throw new InternalErrorException(e);
				} catch (IOException e) {
					throw new InternalErrorException(e);
				} catch (XPathExpressionException e) {
					throw new InternalErrorException(e);
				}
			}
			
			// A skipped step leaves the flag at the last value already checked, so these checks
			// fail only right after a request whose reply parsed as false.
			if(!updated) {
				throw new InternalErrorException();
			}
				
			if(null!=user.getPaymentDetails()) {
				try {
					String soapReq = mUserServicesManager.createUpdateMyUserPayDetailsRequest(mUserServicesManager.getSessionID(), user.getPaymentDetails());
					stringEntity = new StringEntity(soapReq, "UTF-8");
				
					String response = mUserServicesManager.prepareStringEntityAndGetResponse(defaultHttpClient, httpPost, stringEntity);
					Logger.logDebug(LOG_TAG, "UpdateUser - CreateUpdateMyUserPayDetailsRequest - Response: " + response);
					updated = mUserServicesManager.processUpdateMyUserResponse(response);
				} catch (UnsupportedEncodingException e) {
					throw new InternalErrorException(e);
				} catch (IOException e) {
					throw new InternalErrorException(e);
				} catch (XPathExpressionException e) {
					throw new InternalErrorException(e);
				} 
			}

			if(!updated) {
				throw new InternalErrorException();
			}
			
			// One details request covers both fields, sent if either is set, and it is given the
			// whole user object.
			if(null!=user.getExternalID() || null!=user.getBillingDetails()) {
				try {
					String soapReq = mUserServicesManager.createUpdateMyUserDetailsRequest(mUserServicesManager.getSessionID(), user);
					stringEntity = new StringEntity(soapReq, "UTF-8");				
					String response = mUserServicesManager.prepareStringEntityAndGetResponse(defaultHttpClient, httpPost, stringEntity);
					Logger.logDebug(LOG_TAG, "UpdateUser - CreateUpdateMyUserDetailsRequest - Response: " + response);
					updated = mUserServicesManager.processUpdateMyUserResponse(response);
				} catch (UnsupportedEncodingException e) {
					throw new InternalErrorException(e);
				} catch (IOException e) {
					throw new InternalErrorException(e);
				} catch (XPathExpressionException e) {
					throw new InternalErrorException(e);
				} 
			}
				
			if(!updated) {
				throw new InternalErrorException();
			}
			
			if(null!=user.getAccountAttributes()) {
				try {
					String soapReq = mUserServicesManager.createUpdateMyUserAttributesRequest(mUserServicesManager.getSessionID(), user.getAccountAttributes());
					stringEntity = new StringEntity(soapReq, "UTF-8");
				
					String response = mUserServicesManager.prepareStringEntityAndGetResponse(defaultHttpClient, httpPost, stringEntity);
					Logger.logDebug(LOG_TAG, "UpdateUser - CreateUpdateMyUserAttributesRequest - Response: " + response);
					updated = mUserServicesManager.processUpdateMyUserResponse(response);
				} catch (UnsupportedEncodingException e) {
					throw new InternalErrorException(e);
				} catch (IOException e) {
					throw new InternalErrorException(e);
				} catch (XPathExpressionException e) {
					throw new InternalErrorException(e);
				} 
			}

			if(!updated) {
				throw new InternalErrorException();
			}
			
			if(null!=user.getTaxIdentifiers()) {
				try {
					String soapReq = mUserServicesManager.createUpdateMyUserTaxIdentifiersRequest(mUserServicesManager.getSessionID(), user.getTaxIdentifiers());
					stringEntity = new StringEntity(soapReq, "UTF-8");
				
					String response = mUserServicesManager.prepareStringEntityAndGetResponse(defaultHttpClient, httpPost, stringEntity);
					Logger.logDebug(LOG_TAG, "UpdateUser - CreateUpdateMyUserTaxIdentifiersRequest - Response: " + response);
					updated = mUserServicesManager.processUpdateMyUserResponse(response);
				} catch (UnsupportedEncodingException e) {
					throw new InternalErrorException(e);
				} catch (IOException e) {
					throw new InternalErrorException(e);
				} catch (XPathExpressionException e) {
					throw new InternalErrorException(e);
				} 
			}
				
			if(!updated) {
				throw new InternalErrorException();
			}
			
			if(null!=user.getContacts()) {
				try {
					String soapReq = mUserServicesManager.createUpdateMyUserContactsRequest(mUserServicesManager.getSessionID(), user.getContacts());
					stringEntity = new StringEntity(soapReq, "UTF-8");
				
					String response = mUserServicesManager.prepareStringEntityAndGetResponse(defaultHttpClient, httpPost, stringEntity);
					Logger.logDebug(LOG_TAG, "UpdateUser - CreateUpdateMyUserContactsRequest - Response: " + response);
					updated = mUserServicesManager.processUpdateMyUserResponse(response);
				} catch (UnsupportedEncodingException e) {
					throw new InternalErrorException(e);
				} catch (IOException e) {
					throw new InternalErrorException(e);
				} catch (XPathExpressionException e) {
					throw new InternalErrorException(e);
				} 
			}

			if(!updated) {
				throw new InternalErrorException();
			}
			// Reached only when every request that was sent reported success, including when none
			// were sent.
			return true;
		}
			
		return false;
	}

	public URL getRecoveryPasswordURL() {
		return CoreLibrary.sharedInstance().getRecoveryPasswordURL();
	}
	
	public UserServicesManager getUserServicesManager() {
		return mUserServicesManager;
	}

	/**
	 * All later operations use the given instance; a null here makes them throw
	 * NullPointerException.
	 */
	public void setUserServicesManager(UserServicesManager userServicesManager) {
		this.mUserServicesManager = userServicesManager;
	}
}
