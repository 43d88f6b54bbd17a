package com.torsarix.cm.lib.core.hs20;

/**
 * spp post dev data: the SOAP 1.2 sppPostDevData requests that the device sends to the OSU server.
 * The first one opens a subscription provisioning with the device's DevInfo; the second one, in the
 * session the server opened, tells it that the user input is complete.
 */
public class SppPostDevData {

    private static final String MO_LIST = "urn:wfa:mo:hotspot2dot0-perprovidersubscription:1.0 urn:oma:mo:oma-dm-devinfo:1.0";

    public static String buildRequest1(String requestReason, String deviceId, String redirectURI) {
        String devInfo = "<MgmtTree><VerDTD>1.2</VerDTD><Node><NodeName>DevInfo</NodeName><Node><NodeName>DevID</NodeName><Value>"
                + escape(deviceId) + "</Value></Node></Node></MgmtTree>";
        return build(requestReason, null, redirectURI,
                "<spp:moContainer spp:moURN=\"urn:oma:mo:oma-dm-devinfo:1.0\">" + escape(devInfo) + "</spp:moContainer>");
    }

    public static String buildRequest2(String requestReason, String sessionId, String redirectURI) {
        return build(requestReason, sessionId, redirectURI, "");
    }

    private static String build(String requestReason, String sessionId, String redirectURI, String moContainer) {
        StringBuilder xml = new StringBuilder();
        xml.append("<s12:Envelope xmlns:s12=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:spp=\"http://www.wi-fi.org/specifications/hotspot2dot0/v1.0/spp\">");
        xml.append("<s12:Body><spp:sppPostDevData spp:sppVersion=\"1.0\" spp:requestReason=\"").append(escape(requestReason)).append('"');
        if (sessionId != null && sessionId.length() > 0) {
            xml.append(" spp:sessionID=\"").append(escape(sessionId)).append('"');
        }
        if (redirectURI != null && redirectURI.length() > 0) {
            xml.append(" spp:redirectURI=\"").append(escape(redirectURI)).append('"');
        }
        xml.append("><spp:supportedSPPVersions>1.0</spp:supportedSPPVersions>");
        xml.append("<spp:supportedMOList>").append(MO_LIST).append("</spp:supportedMOList>");
        xml.append(moContainer);
        xml.append("</spp:sppPostDevData></s12:Body></s12:Envelope>");
        return xml.toString();
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
