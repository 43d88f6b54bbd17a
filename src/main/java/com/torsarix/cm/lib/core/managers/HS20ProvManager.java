/*
 * Runs a Hotspot 2.0 subscription provisioning exchange over HTTP, with the server address and a
 * credential kept in static fields shared by all callers. setServerURL must be called before
 * start, which returns null while the address is unset. start chains three round trips: a first
 * device-data post, a registration post of the user's credentials to the URI the server returned,
 * and a second device-data post for the same session. Any unexpected status or failed post ends
 * the run with null, and exceptions from the helpers propagate to the caller. sppUpdateResponse
 * sends the follow-up acknowledgement.
 */
package com.torsarix.cm.lib.core.managers;

import android.util.Log;

import com.torsarix.cm.lib.core.hs20.Credential;
import com.torsarix.cm.lib.core.hs20.SppExchangeComplete;
import com.torsarix.cm.lib.core.hs20.SppPostDevData;
import com.torsarix.cm.lib.core.hs20.SppPostDevDataResponse;
import com.torsarix.cm.lib.core.hs20.SppUpdateResponse;
import com.torsarix.cm.lib.core.hs20.utils.HttpUtils;
import com.torsarix.cm.lib.core.utils.DLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HS20ProvManager {

    public static String HS20ProvManagerCredentialsSavedFlag = "HS20ProvManagerCredentialsSavedFlag";

    private static final String TAG = HS20ProvManager.class.getCanonicalName();
    /**
     * This is the target of every post below; only start checks it for null.
     */
    private static URI url;

    private static Credential credential = null;

    public static SppPostDevDataResponse start(String deviceId, String username, String password) throws Exception {
        if (url == null) {
            Logger.logDebug(TAG, "HS20 Server URL == null, do not start process");
            return null;
        }

        // SubscriptionProvisioning
        SppPostDevDataResponse sppPostDevDataResponse = sppPostDevData1(deviceId);

        // Only the exact status "OK" lets the run continue. The same response also supplies the
        // browser URI and the session ID used in the next steps.
        if (sppPostDevDataResponse.getSppStatus().equals("OK") == false) {
            return null;
        }

        // Registration Protocol
        String serverGroup = HttpUtils.getServerGroup(sppPostDevDataResponse.getLaunchBrowserToURI());
        // The server group is only logged; the client group is posted to the same URI either way.
        Logger.logDebug(TAG, "Registration Protocol (Server Group XML):" + serverGroup);

        String clientGroup = buildClientGroup(username, password);
        if (HttpUtils.postClientGroup(sppPostDevDataResponse.getLaunchBrowserToURI(), clientGroup) == false) {
            return null;
        }

        // SubscriptionProvisioning
        SppPostDevDataResponse sppPostDevDataResponse2 = sppPostDevData2(sppPostDevDataResponse.getSessionID());
        // The run succeeds only when the server reports this exact status. The second response is
        // then returned, and its session can be passed to sppUpdateResponse.
        if (sppPostDevDataResponse2.getSppStatus().equals("Provisioning complete, request sppUpdateResponse") == false) {
            return null;
        }

        return sppPostDevDataResponse2;
    }

    public static void setServerURL(URI url) {
        HS20ProvManager.url = url;
    }

    public static SppPostDevDataResponse sppPostDevData1(String deviceId) throws Exception {
        // Opens the session: the request carries the reason "Subscription provisioning" and the
        // device ID, and the raw response is logged before parsing.
        String response = HttpUtils.getUrlByPost(url, SppPostDevData.buildRequest1("Subscription provisioning",
                deviceId, ""));
        Log.d(HS20ProvManager.class.getSimpleName(), response);

        return SppPostDevDataResponse.parseResponse(response);
    }

    public static SppPostDevDataResponse sppPostDevData2(String sessionId) throws Exception {
        // Continues the session named by sessionId, this time with the reason "User input
        // completed".
        String response = HttpUtils.getUrlByPost(url, SppPostDevData.buildRequest2("User input completed", sessionId,
                ""));
        Log.d(HS20ProvManager.class.getSimpleName(), response);

        return SppPostDevDataResponse.parseResponse(response);
    }

    public static String buildClientGroup(String username, String password) {
        String regRequestXML;
        // XML template filled in below with the credentials
        regRequestXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<RegistrationProtocol xmlns=\"http://www.wi-fi.org/specifications/hotspot2dot0/v1.0/rep\" "
                + "repVersion=\"1.0\">" + "<LoginUsernameInfo>" + "<Username></Username>" + "<Password></Password>"
                + "</LoginUsernameInfo>" + "<TermsAndConditionsAccept>true</TermsAndConditionsAccept>"
                + "</RegistrationProtocol>";

        String returnValue = "";
        try {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        // The template is parsed rather than concatenated, so the credentials go in as text
        // content and the transformer escapes characters such as < or & when it writes the XML
        // out.
        Document document = builder.parse(new InputSource(new StringReader(regRequestXML)));
        Node regProtocol = document.getElementsByTagName("RegistrationProtocol").item(0);

        // Because the template has no whitespace, the first child of RegistrationProtocol is
        // LoginUsernameInfo, whose first child is Username and last child is Password. Adding
        // nodes to the template would shift these targets.
        regProtocol.getFirstChild().getFirstChild().setTextContent(username);
        regProtocol.getFirstChild().getLastChild().setTextContent(password);

        // Output the XML

        // set up a transformer
        TransformerFactory transfac = TransformerFactory.newInstance();
        Transformer trans = transfac.newTransformer();

        // create string from xml tree
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(document);
        trans.transform(source, result);

            // On any parsing or transform error, the exception is logged and an empty string is
            // returned instead of XML.
            returnValue = sw.toString();
        } catch (ParserConfigurationException ex) {
            DLog.e("Exception", "Exception", ex);
        } catch (SAXException ex) {
            DLog.e("Exception", "Exception", ex);
        } catch (IOException ex) {
            DLog.e("Exception", "Exception", ex);
        } catch (TransformerConfigurationException ex) {
            DLog.e("Exception", "Exception", ex);
        } catch (TransformerException ex) {
            DLog.e("Exception", "Exception", ex);
        }
        return returnValue;
    }

    public static SppExchangeComplete sppUpdateResponse(String sessionId) throws Exception {
        // Acknowledges the provisioned session with status "OK" and parses the reply as an
        // SppExchangeComplete.
        String response = HttpUtils.getUrlByPost(url, SppUpdateResponse.buildRequest(sessionId, "OK"));
        Log.d(HS20ProvManager.class.getSimpleName(), response);

        return SppExchangeComplete.parseResponse(response);
    }

    public static Credential getCredential() {
        return credential;
    }

}
