/*
 * Builds the XML text of an SPP update-response SOAP message from a fixed template. buildRequest
 * parses xmlRequest and writes the given session ID and status into the two empty attributes of
 * its spp:sppUpdateResponse element. It then serializes the document back to a string with a
 * default Transformer.
 */
package com.torsarix.cm.lib.core.hs20;

import com.torsarix.cm.lib.core.utils.DLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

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
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * spp update response
 */
public class SppUpdateResponse {
    /**
     * Template whose spp:sessionID and spp:sppStatus attributes start empty. buildRequest parses
     * it afresh on each call, so changes made to one DOM never reach the next call.
     */
    public static String xmlRequest = "<s12:Envelope xmlns:s12=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:spp=\"http://www.wi-fi.org/specifications/hotspot2dot0/v1.0/spp\"> <s12:Body> <spp:sppUpdateResponse spp:sppVersion=\"1.0\" spp:sessionID=\"\" spp:sppStatus=\"\"> </spp:sppUpdateResponse> </s12:Body> </s12:Envelope>";

    public static String buildRequest(String sessionID, String sppStatus)
            throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlRequest));
            Document doc = db.parse(is);

            // Matched by literal qualified name since the factory is not namespace aware by
            // default. The template uses the spp prefix, so the lookup finds it.
            NamedNodeMap attrs = doc.getElementsByTagName("spp:sppUpdateResponse").item(0).getAttributes();
            // Setting the text content of an attribute node replaces its value, so sessionID and
            // sppStatus end up as attribute values that the serializer escapes as needed.
            attrs.getNamedItem("spp:sessionID").setTextContent(sessionID);
            attrs.getNamedItem("spp:sppStatus").setTextContent(sppStatus);

            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            // A transformer made without a stylesheet copies the DOM to the output unchanged.
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            return writer.toString();
        } catch (ParserConfigurationException e) {
            DLog.e("Exception", "Exception", e);
        } catch (SAXException e) {
            DLog.e("Exception", "Exception", e);
        } catch (IOException e) {
            DLog.e("Exception", "Exception", e);
        } catch (TransformerConfigurationException e) {
            DLog.e("Exception", "Exception", e);
        } catch (TransformerException e) {
            DLog.e("Exception", "Exception", e);
        }

        // Every listed failure is logged and yields an empty string rather than null, so an empty
        // result marks a failed build.
        return "";
    }
}
