/*
 * Manages WISPr captive-portal login and logoff on Wi-Fi, and keeps the rule set that decides
 * which networks are handled. updateManagedNetworks(String) parses rules XML into two static lists
 * shared by every instance: managed networks that match and vet a network, and username rewriters
 * applied before login. updateManagedNetworks(Context) fills the lists from the cached copy or the
 * bundled resource, then downloads a remote copy when the remote timestamp is greater. wisprLogin
 * checks the Wi-Fi state, reads the portal's WISPr XML and posts the rewritten credentials through
 * tryToLogin. It stores the returned logoff URL for LogOffTask, reports codes through
 * WISPrLoginCallback and, after a success, starts HS20 profile provisioning on its own thread.
 */
package com.torsarix.cm.lib.core.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import com.torsarix.cm.lib.R;
import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.ManagedNetwork;
import com.torsarix.cm.lib.core.exceptions.ManagedNetworkException;
import com.torsarix.cm.lib.core.exceptions.ManagedNetworkException.TYPE;
import com.torsarix.cm.lib.core.exceptions.WisprCredentialsNotAvailableException;
import com.torsarix.cm.lib.core.exceptions.WisprException;
import com.torsarix.cm.lib.core.hs20.Credential;
import com.torsarix.cm.lib.core.hs20.NetworkConfig;
import com.torsarix.cm.lib.core.hs20.SppExchangeComplete;
import com.torsarix.cm.lib.core.hs20.SppPostDevDataResponse;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.cm.lib.core.utils.DLog;
import com.torsarix.connectivity.android.util.api.DeviceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConnectionManager
{

    private static final String TAG = ConnectionManager.class.getCanonicalName();
    /**
     * Lowercase markers searched for in the lowercased target host of a login response that has no
     * WISPr XML; a match means the portal sent the user to a purchase page.
     */
    private static final CharSequence PURCHASE_MARKER_URL = "purchase";
    private static final CharSequence PURCHASE_MARKER_URL2 = "getaccess";
    /**
     * SSID compared ignoring case in tryToLogin; only for this network is the two-step result
     * fetch of tryToLoginPhase2 attempted.
     */
    private static final String SSID_SFR = "SFR WiFi FON";

    /**
     * Set by every wisprLogin call and used by tryToLogin, so a later call on the same instance
     * replaces the callback of an earlier one.
     */
    private WISPrLoginCallback mCallback;
    /**
     * Supplies the connection status, the available network, the connectivity file and the rules
     * files; setInternetFetcher can replace it.
     */
    private InternetFetcher mInternetFetcher = new InternetFetcher();

    /**
     * Content, compared ignoring case, that the connectivity file holds when there is open
     * Internet access; any other content is treated as a captive portal.
     */
    private static final String CONNECTED = "CONNECTED";
    /**
     * Form field names of the login POST built in tryToLogin.
     */
    private static final String USER_NAME = "UserName";
    private static final String PASSWORD = "Password";

    /**
     * Secondary code sent with each onWISPrLogin call: WISPR_NO_ERROR after a success, the
     * handler's code after a failure, or WISPR_NOT_ENOUGH_CREDIT after a purchase-page redirect.
     */
    private int mFonResponseCode;

    /**
     * WISPr response codes compared in tryToLogin and tryToLoginPhase2: 50 means the login
     * succeeded and 201 that it is still pending.
     */
    public static int WISPR_LOGIN_SUCCESS = 50;
    public static int WISPR_LOGIN_ERROR = 100;
    public static int WISPR_LOGIN_INPROCESS = 201;
    public static int WISPR_LOGIN_INTERNAL_ERROR = 255;

    /**
     * Secondary error codes delivered as the fonCode of onWISPrLogin; in this class only
     * WISPR_NO_ERROR and WISPR_NOT_ENOUGH_CREDIT are assigned directly, and the others come from
     * the parsed response.
     */
    public static int WISPR_NO_ERROR = 0;
    public static int WISPR_GENERAL_ERROR = 900;
    public static int WISPR_NOT_ENOUGH_CREDIT = 901;
    public static int WISPR_BAD_CREDENTIALS = 902;
    public static int WISPR_BLACKLISTED = 903;
    public static int WISPR_USER_LIMIT_EXCEEDED = 905;
    public static int WISPR_HOTSPOT_LIMIT_EXCEEDED = 906;
    public static int WISPR_NOT_AUTHORIZED = 907;
    public static int WISPR_PARTNER_ERROR = 908;
    public static int WISPR_INTERNAL_ERROR = 909;
    public static int WISPR_UNKNOWN_ERROR = 910;
    public static int WISPR_INVALID_TEMPORARY_CREDENTIAL = 911;
    public static int WISPR_AUTHORIZATION_CONNECTION_ERROR = 912;
    public static int WISPR_BANNED_REALM = 913;
    public static int WISPR_BANNED_USER = 914;
    public static int WISPR_FLOOD_LIMIT_EXCEEDED = 915;
    public static int WISPR_DATACAP_EXCEEDED = 916;
    public static int WISPR_USER_SUSPENDED = 917;
    public static int WISPR_DEVICE_NOT_AUTHORIZED = 918;
    public static int WISPR_NOT_CREDENTIALS = 920;
    public static int WISPR_USER_HAS_PASSES = 921;
    public static int WISPR_INSERT_PROMO_CODE = 922;
    public static int WISPR_VIEW_PROMO_CODE = 923;
    public static int WISPR_NOT_PASS_PURCHASE_AVAILABLE = 924;
    public static int WISPR_NOT_ENOUGH_CREDIT_2 = 925;
    public static int WISPR_INTERNAL_ERROR_2 = 926;
    public static int WISPR_NOT_AUTHORIZED_OWN_HOTSPOT = 927;

    /**
     * Static, so every ConnectionManager shares these rules; updateManagedNetworks(String) clears
     * and refills the lists in place, while the setters swap in other list objects.
     */
    private static List<ManagedNetwork> mCompatibleNetworks = new ArrayList<ManagedNetwork>();
    private static List<AuthenticationUserName> mAuthenticationUserNames = new ArrayList<AuthenticationUserName>();


    /**
     * Performs a WISPr login on the current Wi-Fi and reports through callback. Stored credentials
     * must exist and the device must be on Wi-Fi; then the process is bound to Wi-Fi so the probes
     * go over it. The connectivity file decides between onAlreadyConnected and a login attempt,
     * which needs WISPr message type 100 with response code 0. Inside the try, a
     * ManagedNetworkException passes through unchanged. Anything else, a WisprException included,
     * comes out wrapped in a new WisprException.
     */
    public void wisprLogin(Context context, WISPrLoginCallback callback) throws WisprCredentialsNotAvailableException, WisprException, ManagedNetworkException
    {
        mCallback = callback;
        String username = getUsername(context);
        String password = getPassword(context);
        // A missing username or password stops the login before any network access.
        if (username == null || password == null)
        {
            throw new WisprCredentialsNotAvailableException("Credentials are not stored on the device, hence WISPr login cannot continue.");
        }

        // The status is refreshed first so that the status and the available network read below
        // describe the current connection.
        mInternetFetcher.refreshConnectionStatus(context);
        // Only these two states count as being on Wi-Fi; any other status throws NO_WIFI before
        // the try, so neither bind nor unbind happens.
        if ((mInternetFetcher.getInternetStatus() == InternetFetcher.STATUS_CONNECTED_TO_WIFI || mInternetFetcher.getInternetStatus() == InternetFetcher.STATUS_CONNECTED_TO_WIFI_DISCONNECTED) == false)
        {
            throw new ManagedNetworkException("Not in wifi network", TYPE.NO_WIFI, null, null);
        }

        try
        {
            // On post-Lollipop devices a null result from the bind means there is no Wi-Fi network
            // to bind to; once this try is entered, the finally block unbinds in every case.
            if (DeviceUtils.isPostLollipop() && HttpUtils.bindProcessToWifiNetwork(context) == null)
            {
                throw new ManagedNetworkException("Wifi network not available in Android Post Lollipop", TYPE.NO_WIFI, null, null);
            }

            // Null means the connectivity check got no answer, which is taken as no WISPr support.
            String connectivityFile = mInternetFetcher.getConnectivityFileContent();
            if (connectivityFile == null)
            {
                Logger.logDebug(TAG, "WISPr seems not to be present");
                throw new WisprException("WISPr not present");
            }

            // Content other than CONNECTED means the request was intercepted, so the returned page
            // is searched for WISPr XML.
            if (isCaptiveByCP(connectivityFile))
            {
                String wisprXML = WISPrFetcher.getWISPrXML(connectivityFile);
                if (wisprXML == null)
                {
                    Logger.logDebug(TAG, "XML NOT Found");
                    throw new WisprException("Network seems to be captive but WISPr is not present");
                }
                else
                {
                    Logger.logDebug(TAG, "XML Found: " + wisprXML);
                    WISPrInfoHandler handler = new WISPrInfoHandler();
                    // Xml.parse drives the SAX handler; a malformed document throws SAXException,
                    // which the generic catch below wraps.
                    Xml.parse(wisprXML, handler);
                    // Only message type 100 with response code 0 counts as a usable login offer;
                    // for example, type 100 with code 1 takes the else branch. The parsed login
                    // URL is stored on the available network, which tryToLogin then reads.
                    if (handler.getMessageType().equals(String.valueOf(100)) && handler.getResponseCode().equals(String.valueOf(0)))
                    {
                        mInternetFetcher.setLoginURLForAvailableNetwork(handler.getLoginURL());
                        tryToLogin(context, username, password, mInternetFetcher.getAvailableNetwork());
                    }
                    else
                    {
                        Logger.logDebug(TAG, "Invalid captive portal code");
                        throw new WisprException("Invalid captive portal code");
                    }
                }
            }
            else
            {
                Logger.logDebug(TAG, "The user already have Internet connection");
                mCallback.onAlreadyConnected();
            }
        }
        catch (ManagedNetworkException e)
        {
            Logger.logDebug(TAG,"Managed network exception: " + e.getMessage());
            throw e;
        }
        catch (Exception e)
        {
            Logger.logDebug(TAG, "An exception occurred while trying to log in: " + e.getMessage());
            throw new WisprException(e);
        }
        finally
        {
            // Runs after both success and failure, so later traffic is no longer forced onto
            // Wi-Fi.
            HttpUtils.unbindProcessToWifiNetwork(context);
        }
    }

    /**
     * Returns at once; the logoff request runs in a background task and the callback receives the
     * result later.
     */
    public void wisprLogoff(Context context, LogOffCallback callback)
    {
        LogOffTask logOffTask = new LogOffTask(callback);
        logOffTask.execute(context);
    }

    /**
     * Loads the cached XML saved in the configuration, or the bundled resource when no cache
     * exists, and then a remote copy if the timestamp check reports a newer version. Loading a
     * local copy first keeps usable rules when the download fails or is skipped. With no
     * managed-networks URL configured, only the bundled rules are loaded and no timestamp is
     * checked.
     */
    public void updateManagedNetworks(Context context)
    {
        // Both URLs come from the shared CoreLibrary, and either may be null.
        URL managedNetworksURL = CoreLibrary.sharedInstance().getManagedNetworksFileURL();
        URL timestampFileURL = CoreLibrary.sharedInstance().getTimestampFileURL();

        Logger.logDebug(TAG, "updateManagedNetworks - managedNetworksFileURL = " + managedNetworksURL);
        Logger.logDebug(TAG, "updateManagedNetworks - timestampFileURL = " + timestampFileURL);

        if (managedNetworksURL != null)
        {
            CMConfiguration cmConfig = CoreLibrary.sharedInstance().loadConfiguration(context);
            // The configuration's ManagedNetworksXMLURL holds the XML text itself, as stored by
            // saveManagedNetworkRulesXML.
            String resourceContent = cmConfig.getManagedNetworksXMLURL();
            if (resourceContent != null)
            {
                Logger.logDebug(TAG, "updateManagedNetworks - load local rules");
                updateManagedNetworks(resourceContent);
            }
            else
            {
                Logger.logDebug(TAG, "updateManagedNetworks - load default rules");
                loadDefaultRules(context);
            }

            // Null means the cached rules are current; any other value is the version to save
            // after a successful download.
            String newVersion = isManagedNetworksXMLUpToDate(cmConfig, timestampFileURL);
            if (newVersion == null)
            {
                Logger.logDebug(TAG, "updateManagedNetworks - rules up to date");
            }
            else
            {
                if (getManagedNetworksFromRemoteServer(context, managedNetworksURL, newVersion))
                {
                    Logger.logDebug(TAG, "updateManagedNetworks - remote rules loaded");
                }
                else
                {
                    Logger.logDebug(TAG, "updateManagedNetworks - remote rules error");
                }
            }
        }
        else
        {
            Logger.logDebug(TAG, "updateManagedNetworks - load default rules");
            loadDefaultRules(context);
        }

        Logger.logDebug(TAG, "updateManagedNetworks - mCompatibleNetworks = " + mCompatibleNetworks.size() + " - mAuthenticationUserNames = " + mAuthenticationUserNames.size());
    }

    // Returns null when the local rules are current, otherwise the version to store after downloading
    private String isManagedNetworksXMLUpToDate(CMConfiguration cmConfig, URL timestampUrl)
    {
        // A missing local timestamp counts as 0, so any positive remote timestamp triggers a
        // download. Without a timestamp URL the local version is returned, which also leads to a
        // download.
        String localVersion = cmConfig.getTimestamp() != null ? cmConfig.getTimestamp() : "0";

        if (timestampUrl == null)
        {
            return localVersion;
        }

        try
        {
            // Both values are parsed as long: local 100 with remote 120 returns "120", while a
            // remote of 100 or less returns null. A failed fetch or an unparsable or null value
            // reaches the catch and returns the local version, so the rules are downloaded and the
            // same version is saved again.
            String remoteVersion = mInternetFetcher.getNetworksInfoFileContent(timestampUrl.toString());
            long timestampNumberLocal = Long.parseLong(localVersion);
            long timestampNumberRemote = Long.parseLong(remoteVersion);
            Log.d(TAG, "updateManagedNetworks - localVersion = " + timestampNumberLocal + " - remoteVersion = " + timestampNumberRemote);

            return timestampNumberRemote <= timestampNumberLocal ? null : remoteVersion;
        }
        catch (Exception e)
        {
            return localVersion;
        }
    }

    /**
     * Downloads the rules and stores both the XML and its version only if they parse into the
     * static lists. A null download, a parse failure or any exception returns false and leaves the
     * stored configuration unchanged.
     */
    private boolean getManagedNetworksFromRemoteServer(Context context, URL managedNetworksUrl, String version)
    {
        try
        {
            String resourceContent = mInternetFetcher.getNetworksInfoFileContent(managedNetworksUrl.toString());
            if (resourceContent == null)
            {
                return false;
            }

            if (updateManagedNetworks(resourceContent))
            {
                // The XML is saved before the timestamp, each with its own load and save of the
                // configuration. If the timestamp save fails, it is only logged, the new rules
                // stay cached under the old version, and the next check downloads them again.
                saveManagedNetworkRulesXML(context, resourceContent);
                saveTimestamp(context, version);
                Log.d(TAG, "updateManagedNetworks - version number saved: " + version);
                return true;
            }

            return false;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Reads the bundled rules resource line by line, restores each line break, parses the text
     * into the static lists and caches it as the stored rules XML. An IOException while reading is
     * only logged, and whatever was read up to that point is parsed and saved. No timestamp is
     * stored here.
     */
    private void loadDefaultRules(Context context)
    {
        InputStream is = context.getResources().openRawResource(R.raw.managed_networks_info);
        InputStreamReader isr = new InputStreamReader(is);

        StringBuilder sb = new StringBuilder();
        String line;
        try (BufferedReader br = new BufferedReader(isr))
        {
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
                sb.append('\n');
            }
        }
        catch (IOException e)
        {
            DLog.e("Exception", "Exception", e);
        }

        String resourceContent = sb.toString();
        updateManagedNetworks(resourceContent);
        saveManagedNetworkRulesXML(context, resourceContent);
    }

    /**
     * Loads the whole configuration, replaces only the rules XML and writes it back; a failed save
     * is only logged.
     */
    private void saveManagedNetworkRulesXML(Context context, String xmlContent)
    {
        CMConfiguration cmConfig = CoreLibrary.sharedInstance().loadConfiguration(context);
        cmConfig.setManagedNetworksXMLURL(xmlContent);
        try
        {
            CoreLibrary.sharedInstance().saveConfiguration(context, cmConfig);
        }
        catch (IOException e)
        {
            DLog.e("Exception", "Exception", e);
        }
    }

    /**
     * Same load, change and save pattern as saveManagedNetworkRulesXML, applied to the rules
     * version.
     */
    private void saveTimestamp(Context context, String timestamp)
    {
        CMConfiguration cmConfig = CoreLibrary.sharedInstance().loadConfiguration(context);
        cmConfig.setTimestamp(timestamp);
        try
        {
            CoreLibrary.sharedInstance().saveConfiguration(context, cmConfig);
        }
        catch (IOException e)
        {
            DLog.e("Exception", "Exception", e);
        }
    }

    /**
     * Parses a rules document into new lists and copies them into the static lists only after
     * every element has been read, so a document that fails partway leaves the previous rules in
     * place. The expected shape is a root holding managedNetworks with managedNetwork entries, and
     * authenticationUsernames with authenticationUsername entries. Null input or a parser, SAX or
     * I/O exception returns false; other exceptions leave the method.
     */
    public boolean updateManagedNetworks(String xmlContent)
    {
        if (xmlContent == null)
        {
            return false;
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try
        {
            // Turns off external entity resolution; the empty catch lets parsing go on with the
            // parser's defaults when a feature is not supported.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            // Not every parser implementation supports these features
        }
        DocumentBuilder db;
        try
        {
            List<ManagedNetwork> tmpCompatibleNetworks = new ArrayList<ManagedNetwork>();
            List<AuthenticationUserName> tmpAuthenticationUserNames = new ArrayList<AuthenticationUserName>();

            db = dbf.newDocumentBuilder();

            Document assetDoc = db.parse(new InputSource(new StringReader(xmlContent)));
            // The document's first child must be the root element, otherwise this cast fails.
            Element rootElement = (Element)assetDoc.getFirstChild();

            ManagedNetwork managedNetwork;
            ManagedNetworkRule managedNetworkRule;
            AuthenticationUserName authenticationUserName;

            // Only the first managedNetworks element is used; getElementsByTagName searches all
            // descendants, not only direct children.
            NodeList nodeList = rootElement.getElementsByTagName("managedNetworks");
            Element managedNetworksElement = (Element)nodeList.item(0);
            nodeList = managedNetworksElement.getElementsByTagName("managedNetwork");
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Element managedNetworkElement = (Element)nodeList.item(i);

                managedNetwork = new ManagedNetwork();
                // The network type is the first type element in document order below
                // managedNetwork, so it must come before the rules, whose entries also contain
                // type elements.
                managedNetwork.setType(managedNetworkElement.getElementsByTagName("type").item(0).getTextContent());

                Element associationRulesElement = (Element)managedNetworkElement.getElementsByTagName("associationRules").item(0);
                NodeList associationRulesNodeList = associationRulesElement.getElementsByTagName("managedNetworkRule");

                // Each rule needs type and value elements; types other than SSID, BSSID and DOMAIN
                // are skipped, so a rule of type OSU adds nothing here.
                for (int j = 0; j < associationRulesNodeList.getLength(); j++)
                {
                    Element associationRuleElement = (Element)associationRulesNodeList.item(j);

                    String ruleType = associationRuleElement.getElementsByTagName("type").item(0).getTextContent();
                    String ruleValue = associationRuleElement.getElementsByTagName("value").item(0).getTextContent();

                    if (ruleType.equals("SSID"))
                    {
                        managedNetworkRule = new SSIDManagedNetworkRule(ruleValue);
                    }
                    else if (ruleType.equals("BSSID"))
                    {
                        managedNetworkRule = new BSSIDManagedNetworkRule(ruleValue);
                    }
                    else if (ruleType.equals("DOMAIN"))
                    {
                        managedNetworkRule = new ValidDomainManagedNetworkRule(ruleValue);
                    }
                    else
                    {
                        continue;
                    }

                    // A list is created only when the first accepted rule arrives; with no
                    // accepted rule, no list is set here.
                    if (managedNetwork.getAssociationRules() == null)
                    {
                        managedNetwork.setAssociationRules(new ArrayList<ManagedNetworkRule>());
                    }

                    List<ManagedNetworkRule> rules = managedNetwork.getAssociationRules();
                    rules.add(managedNetworkRule);

                    managedNetwork.setAssociationRules(rules);
                }

                // Authentication rules use the same type mapping but are stored as the network's
                // authentication rules, separate from the association rules.
                Element authenticationRulesElement = (Element)managedNetworkElement.getElementsByTagName("authenticationRules").item(0);
                NodeList authenticationRulesNodeList = authenticationRulesElement.getElementsByTagName("managedNetworkRule");
                for (int j = 0; j < authenticationRulesNodeList.getLength(); j++)
                {
                    Element authenticationRuleElement = (Element)authenticationRulesNodeList.item(j);

                    String ruleType = authenticationRuleElement.getElementsByTagName("type").item(0).getTextContent();
                    String ruleValue = authenticationRuleElement.getElementsByTagName("value").item(0).getTextContent();

                    if (ruleType.equals("SSID"))
                    {
                        managedNetworkRule = new SSIDManagedNetworkRule(ruleValue);
                    }
                    else if (ruleType.equals("BSSID"))
                    {
                        managedNetworkRule = new BSSIDManagedNetworkRule(ruleValue);
                    }
                    else if (ruleType.equals("DOMAIN"))
                    {
                        managedNetworkRule = new ValidDomainManagedNetworkRule(ruleValue);
                    }
                    else
                    {
                        continue;
                    }

                    if (managedNetwork.getAuthenticationRules() == null)
                    {
                        managedNetwork.setAuthenticationRules(new ArrayList<ManagedNetworkRule>());
                    }

                    List<ManagedNetworkRule> rules = managedNetwork.getAuthenticationRules();
                    rules.add(managedNetworkRule);

                    managedNetwork.setAuthenticationRules(rules);
                }

                // Every managedNetwork element is added, even one with no accepted rules.
                tmpCompatibleNetworks.add(managedNetwork);
            }

            nodeList = rootElement.getElementsByTagName("authenticationUsernames");
            Element authenticationUsernamesElement = (Element)nodeList.item(0);
            nodeList = authenticationUsernamesElement.getElementsByTagName("authenticationUsername");

            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Element authenticationUsernameElement = (Element)nodeList.item(i);

                authenticationUserName = new AuthenticationUserName();

                // Prefix wins: the suffix is looked up only when there is no prefix element, so an
                // entry with both gets its prefix set and an empty suffix. Missing values stay as
                // empty strings.
                String prefix = "";
                String suffix = "";

                NodeList prefixNodeList = authenticationUsernameElement.getElementsByTagName("prefix");
                if (prefixNodeList.getLength() > 0)
                {
                    prefix = authenticationUsernameElement.getElementsByTagName("prefix").item(0).getTextContent();
                }
                else
                {
                    NodeList suffixNodeList = authenticationUsernameElement.getElementsByTagName("suffix");
                    if (suffixNodeList.getLength() > 0)
                    {
                        suffix = authenticationUsernameElement.getElementsByTagName("suffix").item(0).getTextContent();
                    }
                }

                authenticationUserName.setPrefix(prefix);
                authenticationUserName.setSuffix(suffix);

                Element authenticationUsernameRulesElement = (Element)authenticationUsernameElement.getElementsByTagName("authenticationUsernameRules").item(0);
                NodeList authenticationUsernameRulesNodeList = authenticationUsernameRulesElement.getElementsByTagName("managedNetworkRule");

                for (int j = 0; j < authenticationUsernameRulesNodeList.getLength(); j++)
                {
                    Element authenticationUsernameRuleElement = (Element)authenticationUsernameRulesNodeList.item(j);

                    String ruleType = authenticationUsernameRuleElement.getElementsByTagName("type").item(0).getTextContent();
                    String ruleValue = authenticationUsernameRuleElement.getElementsByTagName("value").item(0).getTextContent();

                    // Username rules also accept OSU, which takes no value; the value element is
                    // still read above, so it must be present.
                    if (ruleType.equals("SSID"))
                    {
                        managedNetworkRule = new SSIDManagedNetworkRule(ruleValue);
                    }
                    else if (ruleType.equals("BSSID"))
                    {
                        managedNetworkRule = new BSSIDManagedNetworkRule(ruleValue);
                    }
                    else if (ruleType.equals("DOMAIN"))
                    {
                        managedNetworkRule = new ValidDomainManagedNetworkRule(ruleValue);
                    }
                    else if (ruleType.equals("OSU"))
                    {
                        managedNetworkRule = new OSUManagedNetworkRule();
                    }
                    else
                    {
                        continue;
                    }

                    if (authenticationUserName.getAuthenticationUsernameRules() == null)
                    {
                        authenticationUserName.setAuthenticationUsernameRules(new ArrayList<ManagedNetworkRule>());
                    }

                    List<ManagedNetworkRule> rules = authenticationUserName.getAuthenticationUsernameRules();
                    rules.add(managedNetworkRule);
                    authenticationUserName.setAuthenticationUsernameRules(rules);
                }

                tmpAuthenticationUserNames.add(authenticationUserName);
            }

            // The swap happens only after the whole document has parsed. Clear and addAll keep the
            // same list objects, so references obtained earlier from the getters see the new
            // rules.
            mCompatibleNetworks.clear();
            mCompatibleNetworks.addAll(tmpCompatibleNetworks);
            mAuthenticationUserNames.clear();
            mAuthenticationUserNames.addAll(tmpAuthenticationUserNames);

            Logger.logDebug(TAG, "updateManagedNetworks - File loaded: " + xmlContent);

            return true;
        }
        catch (ParserConfigurationException e)
        {
            DLog.e("Exception", "Exception", e);
        }
        catch (SAXException e)
        {
            DLog.e("Exception", "Exception", e);
        }
        catch (IOException e)
        {
            DLog.e("Exception", "Exception", e);
        }

        return false;
    }

    /**
     * Refreshes the connection status first so that the network returned is the current one.
     */
    public AvailableNetwork getAvailableNetwork(Context context)
    {
        mInternetFetcher.refreshConnectionStatus(context);
        return mInternetFetcher.getAvailableNetwork();
    }

    /**
     * Replaces the static list reference for all instances; later updateManagedNetworks calls then
     * clear and refill the list passed in here.
     */
    public void setCompatibleNetworkRules(List<ManagedNetwork> compatibleNetworks)
    {
        mCompatibleNetworks = compatibleNetworks;
    }

    /**
     * Returns the shared static list itself.
     */
    public List<ManagedNetwork> getCompatibleNetworkRules()
    {
        return mCompatibleNetworks;
    }

    /**
     * Status after a fresh refresh; wisprLogin accepts only STATUS_CONNECTED_TO_WIFI and
     * STATUS_CONNECTED_TO_WIFI_DISCONNECTED.
     */
    public int getInternetStatus(Context context)
    {
        mInternetFetcher.refreshConnectionStatus(context);
        return mInternetFetcher.getInternetStatus();
    }

    public boolean isManagedNetwork(AvailableNetwork availableNetwork)
    {
        return getManagedNetworkRules(availableNetwork) != null;
    }

    /**
     * Returns the first managed network, in rules-file order, whose own matching accepts the
     * network, or null when none does.
     */
    public ManagedNetwork getManagedNetworkRules(AvailableNetwork availableNetwork)
    {
        for (ManagedNetwork managedNetwork : mCompatibleNetworks)
        {
            if (managedNetwork.isManagedNetwork(availableNetwork))
            {
                return managedNetwork;
            }
        }

        return null;
    }

    /**
     * True if any managed network reports the network secure, not only the one
     * getManagedNetworkRules would pick; tryToLogin checks the picked one.
     */
    public boolean isNetworkSecure(AvailableNetwork availableNetwork)
    {
        for (ManagedNetwork managedNetwork : mCompatibleNetworks)
        {
            if (managedNetwork.isNetworkSecure(availableNetwork))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Passes the username through every AuthenticationUserName in list order, each receiving the
     * previous result, so rewrites can stack; with an empty list the input comes back unchanged.
     * tryToLogin passes the current network, while the provisioning thread passes null.
     */
    public String authenticationUsername(AvailableNetwork availableNetwork, String authenticationUsername)
    {
        String authUserName = authenticationUsername;

        for (AuthenticationUserName authenticationUserName : mAuthenticationUserNames)
        {
            authUserName = authenticationUserName.authenticationUsername(availableNetwork, authUserName);
        }

        return authUserName;
    }

    /**
     * Returns the shared static list itself.
     */
    public List<AuthenticationUserName> getAuthenticationUserNames()
    {
        return mAuthenticationUserNames;
    }

    public void setAuthenticationUserNames(List<AuthenticationUserName> authenticationUserNames)
    {
        mAuthenticationUserNames = authenticationUserNames;
    }

    /**
     * Replaces the fetcher used by all later calls on this instance.
     */
    protected void setInternetFetcher(InternetFetcher internetFetcher)
    {
        mInternetFetcher = internetFetcher;
    }

    /**
     * Null counts as not captive; any other content that is not CONNECTED, ignoring case, counts
     * as captive. For example, "connected" gives false and an HTML page gives true.
     */
    private boolean isCaptiveByCP(String content)
    {
        return (content != null && content.equalsIgnoreCase(CONNECTED) == false);
    }

    /**
     * Sends the credentials to the login URL of a network that is both managed and secure, then
     * turns the portal's answer into one onWISPrLogin call. A WISPr answer yields its response
     * code. No WISPr XML but a purchase-style target host yields code -1 with
     * WISPR_NOT_ENOUGH_CREDIT. Anything else, and any IOException, becomes a WisprException.
     */
    private void tryToLogin(Context context, String username, String password, AvailableNetwork availableNetwork) throws WisprException, ManagedNetworkException
    {
        Logger.logDebug(TAG, "Trying to Log to URL: " + availableNetwork.getLoginURL());

        // Rules are matched now that the login URL is set; an unmanaged or insecure network throws
        // a ManagedNetworkException carrying its SSID and BSSID.
        ManagedNetwork managedNetwork = getManagedNetworkRules(availableNetwork);
        if (managedNetwork == null)
        {
            throw new ManagedNetworkException("Not in managed network", TYPE.NO_MANAGED, availableNetwork.getSSID(), availableNetwork.getBSSID());
        }

        if (managedNetwork.isNetworkSecure(availableNetwork) == false)
        {
            throw new ManagedNetworkException("Not in secured network", TYPE.NO_SECURE, availableNetwork.getSSID(), availableNetwork.getBSSID());
        }

        // The posted username is the result of the authentication username rules, not the stored
        // value.
        username = authenticationUsername(availableNetwork, username);

        Map<String, String> params = new HashMap<String, String>();
        params.put(USER_NAME, username);
        params.put(PASSWORD, password);

        Logger.logDebug(TAG, "WISPr final user name:" + username);

        HttpResult result;
        try
        {
            // The result gives both the response body and the host the request ended on; the host
            // is used below when the body has no WISPr XML.
            result = HttpUtils.getUrlByPost(availableNetwork.getLoginURL(), params);
            String capXML = result.getContent();
            String targetHost = result.getTargetHost();
            Logger.logDebug(TAG, "TargetHost: " + targetHost);

            if (capXML == null)
            {
                Logger.logDebug(TAG, "We received no response from Login URL");
                throw new WisprException("Login URL is not available");
            }

            String wisprXML = WISPrFetcher.getWISPrXML(capXML);
            if (wisprXML != null)
            {
                Logger.logDebug(TAG, "WISPr response:" + wisprXML);
                WISPrResponseHandler handler;
                try
                {
                    // handler stays null unless phase 2 succeeds; any phase 2 exception is only
                    // logged, and the first response is then parsed as usual below.
                    handler = null;
                    // This network answers with a pending code first; the final result is fetched separately
                    if (availableNetwork.getSSID() != null && availableNetwork.getSSID().equalsIgnoreCase(SSID_SFR))
                    {
                        try
                        {
                            handler = tryToLoginPhase2(wisprXML);
                        }
                        catch (Exception e)
                        {
                            Logger.logDebug(TAG, "Wispr login phase 2, network " + availableNetwork.getSSID() + ", exception tryToLoginPhase2: " + e.getMessage());
                        }
                    }

                    if (handler == null)
                    {
                        handler = new WISPrResponseHandler();
                        Xml.parse(wisprXML, handler);
                    }

                    int code = handler.getResponseCode();
                    // After a success the secondary code is forced to WISPR_NO_ERROR; otherwise it
                    // comes from the response. For example, code 50 gives 0, while a failure code
                    // gives whatever error code the handler parsed.
                    mFonResponseCode = (WISPR_LOGIN_SUCCESS == code ? WISPR_NO_ERROR : handler.getFonResponseCode());
                    // The logoff URL is saved before the callback, so a failed save throws a
                    // WisprException and the callback is not called. Otherwise the callback runs
                    // for failures too.
                    setLogoffURL(context, handler);
                    mCallback.onWISPrLogin(code, mFonResponseCode);
                    HttpUtils.notifyLastWifiNetworkHasConnectivity(context);

                    if (WISPR_LOGIN_SUCCESS == code)
                    {
                        // Provisioning runs on a new thread, so the login path does not wait on
                        // its network exchanges. It reloads the credentials from the configuration
                        // and rewrites the username with a null network.
                        new Thread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                String username = authenticationUsername(null, getUsername(context));
                                hs20EAPProfileProvisioning(context, username, getPassword(context));
                            }
                        }).start();
                    }
                }
                catch (SAXException e)
                {
                    Logger.logDebug(TAG, e.getMessage());
                    throw new WisprException("Network seems to be captive but WISPr is not present", e);
                }
            }
            else
            {
                // Without WISPr XML, a target host containing purchase or getaccess, in any letter
                // case, is treated as a redirect to a pass purchase page.
                boolean found = false;

                if (targetHost.toLowerCase().contains(PURCHASE_MARKER_URL) || targetHost.toLowerCase().contains(PURCHASE_MARKER_URL2))
                {
                    found = true;
                }

                if (found)
                {
                    Logger.logDebug(TAG, "Redirect to pass purchase page.");
                    mFonResponseCode = WISPR_NOT_ENOUGH_CREDIT;
                    // Code -1 marks this case, since no WISPr response code was received.
                    mCallback.onWISPrLogin(-1, mFonResponseCode);
                }
                else
                {
                    Logger.logDebug(TAG, "We received no WISPr response from Login URL");
                    throw new WisprException("Network seems to be captive but WISPr is not present");
                }
            }
        }
        catch (IOException e)
        {
            throw new WisprException(e);
        }
    }

    /**
     * Second step for the network in SSID_SFR: the first answer must carry code 201 and a
     * login-results URL, which is fetched with a GET. The WISPr XML found there is parsed as the
     * final answer, while the logoff URL is taken from the first answer. Every failure throws, and
     * tryToLogin catches it to fall back to the first answer.
     */
    private WISPrResponseHandler tryToLoginPhase2(String currentWispr) throws Exception
    {
        WISPrResponseHandler handler;
        String loginResultsURL;
        String capXML, wisprXML;
        Logger.logDebug(TAG, "Wispr login phase 2, try to login");
        Phase2WISPrResponseHandler resultsHandler = new Phase2WISPrResponseHandler();
        Xml.parse(currentWispr, resultsHandler);

        int code = resultsHandler.getResponseCode();
        Logger.logDebug(TAG, "Wispr login phase 2, response code: " + code);
        if (code != WISPR_LOGIN_INPROCESS)
        {
            Logger.logDebug(TAG, "Wispr login phase 2, wispr code != WISPR_RESPONSE_CODE_AUTH_PENDING (201)");
            throw new WisprException("Wispr login phase 2, wispr code != WISPR_RESPONSE_CODE_AUTH_PENDING (201)");
        }

        loginResultsURL = resultsHandler.getLoginResults();
        // The URL comes from XML text with the ampersand escape still in it; for example,
        // a?x=1&amp;y=2 becomes a?x=1&y=2 before the request.
        loginResultsURL = loginResultsURL.replace("&amp;", "&");
        Logger.logDebug(TAG, "Wispr login phase 2, loginResultsURL: " + loginResultsURL);

        try
        {
            capXML = HttpUtils.getUrl(loginResultsURL).getContent();
            if (capXML == null)
            {
                Logger.logDebug(TAG, "Wispr login phase 2, response from " + loginResultsURL + " is null");
                throw new WisprException("Wispr login phase 2, error wispr response");
            }

            wisprXML = WISPrFetcher.getWISPrXML(capXML);
            if (wisprXML == null)
            {
                Logger.logDebug(TAG, "Wispr login phase 2, error wispr not present");
                throw new WisprException("Wispr login phase 2, error wispr not present");
            }
            Logger.logDebug(TAG, "Wispr login phase 2, result wispr: " + wisprXML);

            handler = new WISPrResponseHandler();
            try
            {
                Xml.parse(wisprXML, handler);
                // Replaces any logoff URL in the results answer with the one from the first
                // answer; setLogoffURL later stores it.
                handler.setLogoffURL(resultsHandler.getLogoffURL());
                Logger.logDebug(TAG, "Wispr login phase 2, wispr response parse: "
                        + handler.toString().trim().replaceAll("\t","").replaceAll("\n", ""));
                return handler;
            }
            catch (SAXException e)
            {
                Logger.logDebug(TAG, "Wispr login phase 2, error parse wispr: " + e.getMessage());
                throw new WisprException("Wispr login phase 2, error parse wispr: " + e.getMessage(), e);
            }
        }
        catch (IOException e)
        {
            Logger.logDebug(TAG, "Wispr login phase 2, couldn't get from URL: " + loginResultsURL + ", exception: " + e.getMessage());
            throw new WisprException("Wispr login phase 2, couldn't get from URL: " + loginResultsURL + ", exception: " + e.getMessage(), e);
        }
    }

    /**
     * Persists the logoff URL, possibly null, in the configuration, where LogOffTask reads it back
     * later; a failed save becomes a WisprException.
     */
    private void setLogoffURL(Context context, WISPrResponseHandler handler) throws WisprException
    {
        CMConfiguration config = CoreLibrary.sharedInstance().loadConfiguration(context);
        config.setLogoffURL(handler.getLogoffURL());
        try
        {
            CoreLibrary.sharedInstance().saveConfiguration(context, config);
        }
        catch (IOException e)
        {
            Logger.logDebug(TAG, e.getMessage());
            throw new WisprException("Could not save logoff URL from captive portal");
        }
    }

    /**
     * Credentials are read from a fresh configuration load on every call, so changes saved
     * elsewhere take effect immediately.
     */
    private String getUsername(Context context)
    {
        CMConfiguration config = CoreLibrary.sharedInstance().loadConfiguration(context);
        return config.getUsername();
    }

    private String getPassword(Context context)
    {
        CMConfiguration config = CoreLibrary.sharedInstance().loadConfiguration(context);
        return config.getPassword();
    }

    /**
     * Runs only when an OSU backend URI is set and the HS20 credentials-saved flag is true. On the
     * completion status it adds a Wi-Fi EAP profile for each SSID of each network config that has
     * a credential. It then clears the flag and confirms with sppUpdateResponse using the session
     * ID. Any exception is logged; if it happens before the flag is cleared, the flag stays set
     * and the next successful login tries again.
     */
    private void hs20EAPProfileProvisioning(Context context, String username, String password)
    {
        URI osuBackendURI = CoreLibrary.sharedInstance().getOsuBackendURI();

        if (osuBackendURI != null)
        {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            if(sharedPreferences.getBoolean(HS20ProvManager.HS20ProvManagerCredentialsSavedFlag, false))
            {

                try
                {
                    Logger.logDebug(TAG, "HS20 EAP-TTLS Profile Provisioning process started");
                    HS20ProvManager.setServerURL(osuBackendURI);

                    SppPostDevDataResponse result = HS20ProvManager.start("", username, password);
                    if (result != null)
                    {

                        // Only this exact status string counts as complete; any other status, or a
                        // null result, is just logged.
                        if (result.getSppStatus().equals("Provisioning complete, request sppUpdateResponse"))
                        {

                            Logger.logDebug(TAG, "SppPostDevDataResponse status = PROVISIONING_COMPLETE");

                            for (NetworkConfig networkConf : result.getNetworksConfig())
                            {
                                // Network configs without a credential get no profile.
                                if (networkConf.getCredential() == null)
                                {
                                    continue;
                                }
                                for (String networkSSID : networkConf.getSSIDs())
                                {

                                    // Android WifiConfiguration expects a plain-text SSID wrapped
                                    // in double quotes; for example, Guest becomes "Guest".
                                    networkSSID = '\"' + networkSSID + '\"';

                                    Credential credential = networkConf.getCredential();

                                    // The EAP type arrives as text and must parse as an integer; a
                                    // NumberFormatException ends provisioning through the outer
                                    // catch before the flag is cleared.
                                    int eapTypeInt = Integer.parseInt(networkConf.getEAPType());

                                    int phase2MethodInt;
                                    String phase2Method = networkConf.getInnerMethod();

                                    // PAP, MS-CHAP and MS-CHAP-V2 map to their constants; any
                                    // other value, null included, falls back to MS-CHAP-V2.
                                    if ("PAP".equals(phase2Method))
                                    {
                                        phase2MethodInt = EapConfigurationManager.ENTERPRISE_PHASE2_PAP;
                                    }
                                    else if ("MS-CHAP".equals(phase2Method))
                                    {
                                        phase2MethodInt = EapConfigurationManager.ENTERPRISE_PHASE2_MSCHAP;
                                    }
                                    else if ("MS-CHAP-V2".equals(phase2Method))
                                    {
                                        phase2MethodInt = EapConfigurationManager.ENTERPRISE_PHASE2_MSCHAPV2;
                                    }
                                    else
                                    {
                                        phase2MethodInt = EapConfigurationManager.ENTERPRISE_PHASE2_MSCHAPV2;
                                    }

                                    WifiConfiguration wc = EapConfigurationManager.getWifiConfiguration(networkSSID, credential.getUsername(), credential.getPassword(), 1, false, eapTypeInt, phase2MethodInt);

                                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                    // Each SSID gets its own configuration added through
                                    // WifiManager.
                                    wifiManager.addNetwork(wc);

                                    Logger.logDebug(TAG, "WiFi configuration profile stored for SSID:" + networkSSID);

                                }
                            }

                            // Cleared only after all profiles have been added, so provisioning
                            // runs once per saved set of credentials.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean(HS20ProvManager.HS20ProvManagerCredentialsSavedFlag, false);
                            editor.apply();

                            // Confirms the exchange with the server; the returned status is only
                            // logged.
                            SppExchangeComplete exchangeComplete = HS20ProvManager.sppUpdateResponse(result.getSessionID());
                            Logger.logDebug(TAG, "SppExchangeComplete status = " + (exchangeComplete == null ? null : exchangeComplete.getSppStatus()));

                        }
                        else
                        {
                            Logger.logDebug(TAG, "SppExchangeComplete IS null OR status IS NOT EXCHANGE_COMPLETE");
                        }

                    }
                    else
                    {
                        Logger.logDebug(TAG, "SppExchangeComplete IS null OR status IS NOT EXCHANGE_COMPLETE");
                    }

                }
                catch (Exception e)
                {
                    DLog.e("Exception", "Exception", e);
                }

            }

        }
    }

    /**
     * Results of wisprLogin: onWISPrLogin carries the WISPr response code, or -1 for a purchase
     * redirect, plus the secondary code; onAlreadyConnected is called when the connectivity check
     * shows open access.
     */
    public interface WISPrLoginCallback
    {
        void onWISPrLogin(int code, int fonCode);

        void onAlreadyConnected();
    }

    public interface LogOffCallback
    {
        void onLogoffDone(boolean success);
    }

    /**
     * Runs the logoff request off the main thread by fetching the stored logoff URL with a GET.
     * Success only means the request threw no exception, whatever the content.
     */
    private class LogOffTask extends AsyncTask<Context, Void, Boolean>
    {
        private LogOffCallback mCallback;

        public LogOffTask(LogOffCallback callback)
        {
            super();
            mCallback = callback;
        }

        @Override
        protected Boolean doInBackground(Context... contexts)
        {
            boolean success = false;
            CoreLibrary lib = CoreLibrary.sharedInstance();
            // Needs one Context as its first argument, as passed by wisprLogoff.
            CMConfiguration config = lib.loadConfiguration(contexts[0]);
            String logOffUrl = config.getLogoffURL();

            Log.d(getClass().getName(), "LogOffTask - logoffUrl: " + logOffUrl);

            // With no stored logoff URL, nothing is sent and false is reported.
            if (logOffUrl != null)
            {
                try
                {
                    String contentFile = HttpUtils.getUrl(logOffUrl).getContent();
                    Log.d(getClass().getName(), "LogOffTask - content: " + contentFile);
                    success = true;
                }
                catch (Exception e)
                {
                    Logger.logDebug(TAG, "Error while logging the user off.");
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // onPostExecute runs on the main thread, so the callback is called there with the
            // background result.
            Log.d(getClass().getName(), "LogOffTask - Success: " + result);
            mCallback.onLogoffDone(result);
        }
    }


}
