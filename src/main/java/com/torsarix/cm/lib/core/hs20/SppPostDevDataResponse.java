/*
 * Parses an SPP post-device-data SOAP reply into the session ID, the status, an optional browser
 * URI, the raw addMO text and a list of NetworkConfig built from that text. parseResponse reads
 * the outer reply with a DOM parser that has external entity and DTD loading switched off. It then
 * reparses the addMO text as a second document with the same builder. It walks that document by
 * fixed child positions to collect each entry's SSIDs, username, password and inner method. The
 * result exposes every value through getters and setters.
 */
package com.torsarix.cm.lib.core.hs20;

import com.torsarix.cm.lib.core.utils.DLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * spp post dev data response
 */
public class SppPostDevDataResponse {

    private String sessionID;
    private String sppStatus;
    private String launchBrowserToURI;
    private String addMO;
    private Collection<NetworkConfig> networksConfig;

    public SppPostDevDataResponse(String sessionID,
            String sppStatus,
            String launchBrowserToURI,
            String addMO,
            Collection<NetworkConfig> networksConfig) {
        this.sessionID = sessionID;
        this.sppStatus = sppStatus;
        this.launchBrowserToURI = launchBrowserToURI;
        this.addMO = addMO;
        this.networksConfig = networksConfig;
    }

    /**
     * Returns null after logging when either document fails to parse. A missing element or
     * attribute, or a document whose children do not sit at the expected positions, instead throws
     * a runtime exception such as NullPointerException to the caller.
     */
    public static SppPostDevDataResponse parseResponse(String xml)
            throws Exception {
        String sessionID, sppStatus, launchBrowserToURI, addMO;
        Collection<NetworkConfig> networksConfig = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // This must run before newDocumentBuilder. The same builder, and so the same settings, is
        // reused for the addMO document.
        disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));
            Document doc = db.parse(is);
            // Matched by literal qualified name because the factory is not namespace aware by
            // default, so the reply must use the spp prefix.
            NamedNodeMap sppPostDevDataResponseAttribs = doc.getElementsByTagName("spp:sppPostDevDataResponse").item(0).getAttributes();

            sessionID = sppPostDevDataResponseAttribs.getNamedItem("spp:sessionID").getNodeValue();
            sppStatus = sppPostDevDataResponseAttribs.getNamedItem("spp:sppStatus").getNodeValue();
            Node launchBrowserToURIResult = doc.getElementsByTagName("spp:launchBrowserToURI").item(0);
            // The URI is the text of the element's first child. An absent element gives null,
            // while an empty element has no first child and throws.
            launchBrowserToURI = launchBrowserToURIResult != null ? launchBrowserToURIResult.getFirstChild().getNodeValue() : null;
            Node addMOResult = doc.getElementsByTagName("spp:addMO").item(0);
            addMO = null;
            // networksConfig stays null, not empty, when there is no addMO element, so callers
            // have to tell the two cases apart.
            if (addMOResult != null) {
                networksConfig = new ArrayList<NetworkConfig>();
                addMO = addMOResult.getFirstChild().getNodeValue();
                // The addMO element's first child holds XML as text, which is parsed here as its
                // own document.
                Document addMODoc = db.parse(new InputSource(new StringReader(addMO)));
                // Child lists count text nodes such as whitespace too, so this index and every
                // fixed index below depend on the exact layout of the server's document,
                // whitespace included.
                Node PpsMof = addMODoc.getFirstChild().getChildNodes().item(1);
                // Every child from index 4 to the end is treated as one network entry. With five
                // or fewer children no NetworkConfig is added and the list stays empty.
                for (int i = 4; i < PpsMof.getChildNodes().getLength(); i++) {
                    String EAPType = null, innerMethod = null;
                    Credential credential = null;
                    Collection<String> SSIDs = new ArrayList<String>();
                    Node anyInstance = PpsMof.getChildNodes().item(i);
                    // The SSID list sits at child 1 of the entry's child 4.
                    Node SSIDList = anyInstance.getChildNodes().item(4).getChildNodes().item(1);
                    // Each child from index 1 on adds one SSID, taken from the first child node of
                    // child 1 of child 1 of that list child. A child of any other shape throws.
                    for (int j = 1; j < SSIDList.getChildNodes().getLength(); j++) {
                        SSIDs.add(SSIDList.getChildNodes().item(j).getChildNodes().item(1).getChildNodes().item(1).getFirstChild().getNodeValue());
                    }
                    Node credentialVOF = anyInstance.getChildNodes().item(5);
                    // The credential type is the text under the first child of the credential
                    // node's child 2.
                    String credentialType = credentialVOF.getChildNodes().item(2).getFirstChild().getFirstChild().getNodeValue();
                    // Only the UsernamePassword type is decoded. For any other type, EAPType,
                    // innerMethod and credential stay null while the SSIDs are still kept.
                    if ("UsernamePassword".equals(credentialType)) {
                        Node UsernamePasswordVOF = credentialVOF.getChildNodes().item(2);
                        // Username and password are read from child 1 and child 2 of the
                        // UsernamePassword node, each taking the text under that child's child 1.
                        String username = UsernamePasswordVOF.getChildNodes().item(1).getChildNodes().item(1).getFirstChild().getNodeValue();
                        String password = UsernamePasswordVOF.getChildNodes().item(2).getChildNodes().item(1).getFirstChild().getNodeValue();
                        credential = new Credential(username, password);
                        // Scans the UsernamePassword children for one whose first child's text is
                        // EAPMethod. It then scans that node's children from index 1 for one
                        // labelled InnerMethod and keeps the text under its child 1. If several
                        // match, the last one wins; if none match, innerMethod stays null.
                        for (int j = 1; j < UsernamePasswordVOF.getChildNodes().getLength(); j++) {
                            Node UsernamePasswordX = UsernamePasswordVOF.getChildNodes().item(j);
                            Node EAPMethod = UsernamePasswordX.getFirstChild();
                            if (EAPMethod.hasChildNodes()) {
                                if ("EAPMethod".equals(EAPMethod.getFirstChild().getNodeValue())) {
                                    UsernamePasswordX = UsernamePasswordVOF.getChildNodes().item(j);
                                    for (int k = 1; k < UsernamePasswordX.getChildNodes().getLength(); k++) {
                                        Node innerEAPMethod = UsernamePasswordX.getChildNodes().item(k).getFirstChild();
                                        if (innerEAPMethod.hasChildNodes()) {
                                            if ("InnerMethod".equals(innerEAPMethod.getFirstChild().getNodeValue())) {
                                                innerMethod = UsernamePasswordX.getChildNodes().item(k).getChildNodes().item(1).getFirstChild().getNodeValue();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // EAPType is set to the fixed string 21 whenever a username and password
                        // were read, whether or not an InnerMethod was found.
                        EAPType = "21";
                    }
                    // One NetworkConfig is added per entry, even when its credential type was not
                    // recognised.
                    networksConfig.add(new NetworkConfig(SSIDs, EAPType, innerMethod, credential));
                }
            }
            return new SppPostDevDataResponse(sessionID, sppStatus, launchBrowserToURI, addMO, networksConfig);

        } catch (ParserConfigurationException e) {
            DLog.e("Exception", "Exception", e);
        } catch (SAXException e) {
            DLog.e("Exception", "Exception", e);
        } catch (IOException e) {
            DLog.e("Exception", "Exception", e);
        }

        return null;
    }

    /**
     * Each feature is switched off on its own, so one the parser does not support is only logged
     * and the rest still apply.
     */
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            try {
                dbf.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                DLog.e("Exception", "Exception", e);
            }
        }
    }

    /**
     * @return the sessionID
     */
    public String getSessionID() {
        return sessionID;
    }

    /**
     * @param sessionID the sessionID to set
     */
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * @return the sppStatus
     */
    public String getSppStatus() {
        return sppStatus;
    }

    /**
     * @param sppStatus the sppStatus to set
     */
    public void setSppStatus(String sppStatus) {
        this.sppStatus = sppStatus;
    }

    /**
     * @return the launchBrowserToURI
     */
    public String getLaunchBrowserToURI() {
        return launchBrowserToURI;
    }

    /**
     * @param launchBrowserToURI the launchBrowserToURI to set
     */
    public void setLaunchBrowserToURI(String launchBrowserToURI) {
        this.launchBrowserToURI = launchBrowserToURI;
    }

    /**
     * @return the addMO
     */
    public String getAddMO() {
        return addMO;
    }

    /**
     * @param addMO the addMO to set
     */
    public void setAddMO(String addMO) {
        this.addMO = addMO;
    }

    /**
     * @return the networksConfig
     */
    public Collection<NetworkConfig> getNetworksConfig() {
        return networksConfig;
    }

    /**
     * @param networksConfig the networksConfig to set
     */
    public void setNetworksConfig(Collection<NetworkConfig> networksConfig) {
        this.networksConfig = networksConfig;
    }
}
