/*
 * STAND-IN helper: the SOAP plumbing of the stand-in user and billing APIs (UserApi, BillingApi). Reads
 * values out of the requests by element name and writes the compact SOAP 1.1 answers the app's parsers
 * expect (no whitespace, no Header, Body first in the Envelope; faults with an unqualified faultcode).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Soap {

    /** A request that the stand-in refuses, answered as a SOAP fault. */
    static class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** What one SOAP operation answers: the Body's content. */
    interface Operation {
        String answer(String request) throws Exception;
    }

    private Soap() {
    }

    /** Registers an operation at a path; a Fault or any failure is answered as a SOAP fault. */
    static void on(StandInServer server, String path, Operation operation) {
        server.on(path, exchange -> {
            String answer;
            int status = 200;
            try {
                answer = operation.answer(StandInServer.body(exchange));
            } catch (Fault f) {
                answer = fault(f.code, f.getMessage());
                status = 500;
            } catch (Exception e) {
                answer = fault("ns1:Client.INTERNAL_ERROR", String.valueOf(e));
                status = 500;
            }
            send(exchange, status, answer);
        });
    }

    private static void send(HttpExchange exchange, int status, String body) throws java.io.IOException {
        StandInServer.send(exchange, status, "text/xml", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/"
                + "envelope/\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>");
    }

    private static String fault(String code, String message) {
        return "<soapenv:Fault><faultcode>" + esc(code) + "</faultcode><faultstring>" + esc(message)
                + "</faultstring></soapenv:Fault>";
    }

    /** @return the local name of the request's operation, the Body's first element. */
    static String operation(String xml) {
        Matcher m = Pattern.compile("<(?:\\w+:)?Body[^>]*><(?:\\w+:)?(\\w+)").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** @return the contents of each element with that local name, in order. */
    static List<String> all(String xml, String name) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">",
                Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    /** @return the text of the first element with that local name; null when there is none or it is empty. */
    static String text(String xml, String name) {
        List<String> found = all(xml, name);
        return found.isEmpty() || found.get(0).isEmpty() ? null : unesc(found.get(0));
    }

    /** @return the text of every element holding only text, by local name. */
    static Map<String, String> leaves(String xml) {
        Map<String, String> leaves = new LinkedHashMap<>();
        Matcher m = Pattern.compile("<(?:\\w+:)?(\\w+)>([^<]*)</").matcher(xml);
        while (m.find()) {
            leaves.put(m.group(1), unesc(m.group(2)));
        }
        return leaves;
    }

    /** @return an element with that name and text, empty when the text is null. */
    static String el(String name, Object text) {
        return "<" + name + ">" + (text == null ? "" : esc(String.valueOf(text))) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
