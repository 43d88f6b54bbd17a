/*
 * Turns XML strings into lists of ManagedNetwork and AuthenticationUserName objects. Both public
 * parse methods build a DOM with newDocumentBuilder, take the first wrapper element they look for
 * and walk its entries. Each rules block goes to createManagedNetworkRules, which maps
 * managedNetworkRule entries of type SSID, BSSID or DOMAIN to the matching rule classes. The
 * parser keeps no state between calls, so one instance can parse any number of documents.
 * Malformed XML surfaces as the declared exceptions, and input without the wrapper element yields
 * an empty list.
 */
package com.torsarix.cm.lib.core.managers;

import com.torsarix.cm.lib.core.beans.ManagedNetwork;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class ManagedNetworksParser {

    // Builds a parser that does not resolve external entities, where the parser supports it.
    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] features = {"http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        // Each feature is tried on its own, so a parser that lacks one still gets the others
        // turned off, and a builder is still returned.
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                //Feature not supported by this parser
            }
        }
        return factory.newDocumentBuilder();
    }

    /**
     * Expects every managedNetwork entry to contain a type, an associationRules and an
     * authenticationRules element. For example, two managedNetwork entries under the first
     * managedNetworks element yield a list of two, in document order.
     */
    public List<ManagedNetwork> parseManagedNetworksList(String xml) throws ParserConfigurationException, IOException, SAXException {

        Document document = newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        List<ManagedNetwork> managedNetworks = new ArrayList<ManagedNetwork>();

        NodeList managedNetworksNodeList = document.getElementsByTagName("managedNetworks");
        if (managedNetworksNodeList.getLength() <= 0) {
            //No managed networks
            return managedNetworks;
        }

        //Only the first "managedNetworks" is used
        Element managedNetworksElement = (Element) managedNetworksNodeList.item(0);

        // getElementsByTagName searches all descendants of the wrapper, so managedNetwork elements
        // at any depth under it are counted, not only direct children.
        NodeList managedNetworkNodeList = managedNetworksElement.getElementsByTagName("managedNetwork");

        for (int i=0; i < managedNetworkNodeList.getLength(); i++) {

            Element managedNetworkElement = (Element) managedNetworkNodeList.item(i);
            ManagedNetwork managedNetwork = new ManagedNetwork();

            //Set type
            Element typeElement = (Element) managedNetworkElement.getElementsByTagName("type").item(0);
            // The first type descendant in document order supplies the value, so if a nested
            // rule's type came before the network's own type, the rule's type would be read
            // instead.
            managedNetwork.setType(typeElement.getTextContent());

            //Extract every list
            NodeList associationRulesNodeList = managedNetworkElement.getElementsByTagName("associationRules");
            // Only the first associationRules block is read, and one must be present because the
            // rule builder calls into the element it receives.
            List<ManagedNetworkRule> associationRules = createManagedNetworkRules((Element)associationRulesNodeList.item(0));

            NodeList authenticationRulesNodeList = managedNetworkElement.getElementsByTagName("authenticationRules");
            List<ManagedNetworkRule> authenticationRules = createManagedNetworkRules((Element)authenticationRulesNodeList.item(0));

            //Add lists to managedNetwork object
            managedNetwork.setAssociationRules(associationRules);
            managedNetwork.setAuthenticationRules(authenticationRules);

            //Add object to list
            managedNetworks.add(managedNetwork);
        }

        return managedNetworks;

    }

    /**
     * Reads the authenticationUsername entries under the first authenticationUsernames element.
     * Prefix and suffix are optional, and their setters are skipped when they are absent.
     */
    public List<AuthenticationUserName> parseAuthenticationUserNames(String xml) throws ParserConfigurationException, IOException, SAXException {

        Document document = newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        List<AuthenticationUserName> authenticationUserNames = new ArrayList<AuthenticationUserName>();

        NodeList authenticationUsernamesNodeList = document.getElementsByTagName("authenticationUsernames");
        if (authenticationUsernamesNodeList.getLength() <= 0) {
            //No authentication user names
            return authenticationUserNames;
        }

        //Only the first "authenticationUsernames" is used
        Element authenticationUsernamesElement = (Element) authenticationUsernamesNodeList.item(0);

        NodeList authenticationUsernameNodeList = authenticationUsernamesElement.getElementsByTagName("authenticationUsername");

        for (int i=0; i < authenticationUsernameNodeList.getLength(); i++) {

            Element authenticationUsernameElement = (Element) authenticationUsernameNodeList.item(i);

            AuthenticationUserName authenticationUserName = new AuthenticationUserName();

            //Set prefix and suffix
            extractPrefix(authenticationUserName, authenticationUsernameElement);
            extractSuffix(authenticationUserName, authenticationUsernameElement);

            NodeList authenticationUsernameRulesNodeList = authenticationUsernameElement.getElementsByTagName("authenticationUsernameRules");
            // An entry without an authenticationUsernameRules element is skipped entirely, so it
            // never reaches the returned list, even if it has a prefix or suffix.
            if (authenticationUsernameRulesNodeList.getLength() <= 0) continue;
            List<ManagedNetworkRule> authenticationUsernameRules = createManagedNetworkRules((Element)authenticationUsernameRulesNodeList.item(0));

            //Add list to Authentication user name
            authenticationUserName.setAuthenticationUsernameRules(authenticationUsernameRules);

            //Add object to list
            authenticationUserNames.add(authenticationUserName);
        }

        return authenticationUserNames;

    }

    /**
     * Copies the text of the first suffix descendant, if there is one; with no suffix the setter
     * is not called.
     */
    private void extractSuffix(AuthenticationUserName authenticationUserName, Element authenticationUsernameElement) {
        NodeList suffixNodeList = authenticationUsernameElement.getElementsByTagName("suffix");
        if (suffixNodeList.getLength() > 0) {
            Element suffixElement = (Element) suffixNodeList.item(0);
            authenticationUserName.setSuffix(suffixElement.getTextContent());
        }
    }

    /**
     * Works the same as extractSuffix, for the first prefix descendant.
     */
    private void extractPrefix(AuthenticationUserName authenticationUserName, Element authenticationUsernameElement) {
        NodeList prefixNodeList = authenticationUsernameElement.getElementsByTagName("prefix");
        if (prefixNodeList.getLength() > 0) {
            Element prefixElement = (Element) prefixNodeList.item(0);
            authenticationUserName.setPrefix(prefixElement.getTextContent());
        }
    }


    /**
     * Builds one rule for each managedNetworkRule descendant of the given element, which must not
     * be null. Each rule needs a type child, and the three known types also need a value child.
     * Types are compared case-sensitively, and any other type, such as lower-case ssid, is dropped
     * without error, so the result can be shorter than the number of entries. Example: entries of
     * types SSID, FOO and DOMAIN give a two-rule list holding an SSIDManagedNetworkRule and a
     * ValidDomainManagedNetworkRule.
     */
    private List<ManagedNetworkRule> createManagedNetworkRules(Element listElement) {
        NodeList managedNetworkRulesNodeList = listElement.getElementsByTagName("managedNetworkRule");
        List<ManagedNetworkRule> managedNetworkRules = new ArrayList<ManagedNetworkRule>();

        for (int i=0; i < managedNetworkRulesNodeList.getLength(); i++) {
            Element managedNetworkRuleElement = (Element) managedNetworkRulesNodeList.item(i);
            Element typeElement = (Element) managedNetworkRuleElement.getElementsByTagName("type").item(0);

            String type = typeElement.getTextContent();
            if (type.equals("SSID")) {
                //It's an SSID rule
                //Get the value
                Element valueElement = (Element) managedNetworkRuleElement.getElementsByTagName("value").item(0);
                String value = valueElement.getTextContent();
                //Create rule and add it to list
                managedNetworkRules.add(new SSIDManagedNetworkRule(value));

            }
            else if (type.equals("BSSID")) {
                //It's a BSSID rule
                //Get the value
                Element valueElement = (Element) managedNetworkRuleElement.getElementsByTagName("value").item(0);
                String value = valueElement.getTextContent();
                //Create rule and add it to list
                managedNetworkRules.add(new BSSIDManagedNetworkRule(value));

            }
            else if (type.equals("DOMAIN")) {
                //It's a DOMAIN rule
                //Get the value
                Element valueElement = (Element) managedNetworkRuleElement.getElementsByTagName("value").item(0);
                String value = valueElement.getTextContent();
                //Create rule and add it to list
                managedNetworkRules.add(new ValidDomainManagedNetworkRule(value));

            }

        }

        // An element with no managedNetworkRule entries gives an empty, non-null list.
        return managedNetworkRules;

    }
}
