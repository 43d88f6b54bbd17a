/*
 * Parses an SPP exchange-complete SOAP reply into two strings, the session ID and the status, and
 * holds them behind plain getters and setters. parseResponse builds a DOM parser with external
 * entity and external DTD loading switched off. It reads the two attributes of the first
 * spp:sppExchangeComplete element and wraps them in a new instance.
 */
package com.torsarix.cm.lib.core.hs20;

import com.torsarix.cm.lib.core.utils.DLog;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Spp exchange complete
 */
public class SppExchangeComplete {
    private String sessionID;
    private String sppStatus;

    public SppExchangeComplete(String sessionID, String sppStatus) {
        this.sessionID = sessionID;
        this.sppStatus = sppStatus;
    }

    /**
     * When the XML cannot be parsed, the error is logged and null is returned. A reply with no
     * spp:sppExchangeComplete element, or without either attribute, makes item(0) or getNamedItem
     * return null, so a NullPointerException reaches the caller instead.
     */
    public static SppExchangeComplete parseResponse(String xml) throws Exception {
        String sessionID, sppStatus;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Features are set on the factory before newDocumentBuilder, because a builder takes the
        // factory's settings when it is created.
        disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));
            Document doc = db.parse(is);
            // The lookup matches the literal qualified name because the factory is not namespace
            // aware by default. A reply that binds the namespace to a prefix other than spp is not
            // found.
            NamedNodeMap sppExchangeCompleteAttribs = doc.getElementsByTagName("spp:sppExchangeComplete").item(0).getAttributes();

            sessionID = sppExchangeCompleteAttribs.getNamedItem("spp:sessionID").getNodeValue();
            sppStatus = sppExchangeCompleteAttribs.getNamedItem("spp:sppStatus").getNodeValue();
            return new SppExchangeComplete(sessionID, sppStatus);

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
     * Each feature is switched off separately, so a parser that rejects one still gets the others;
     * a rejected feature is only logged.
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
}
