/*
 * Sends XML bodies over HTTP with Apache HttpClient and returns the reply text. Each public method
 * builds its own DefaultHttpClient, runs one request, reads the body through parseContent and then
 * shuts that client's connection manager down, so no connection is kept between calls.
 * getUrlByPost passes failures to its caller, while getServerGroup and postClientGroup log them
 * and return null or false instead.
 */
package com.torsarix.cm.lib.core.hs20.utils;

import com.torsarix.cm.lib.core.managers.Logger;
import com.torsarix.cm.lib.core.utils.DLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtils {

    private static final String LOG_TAG = HttpUtils.class.getSimpleName() + "-HS20";

    /**
     * The request carries a text/xml entity but an application/soap+xml Content-Type header set on
     * the request itself, and the whole reply body is returned as unparsed text.
     */
    public static String getUrlByPost(URI url, String SOAPRequestXML)
            throws ClientProtocolException, IOException {
        Logger.logDebug(LOG_TAG, "getUrlByPost - url: " + url);
        Logger.logDebug(LOG_TAG, "getUrlByPost - SOAPRequestXML: " + SOAPRequestXML);

        HttpPost requestPostMethod = new HttpPost(url);
        // Construct the SOAP request message
        final StringEntity stringEntity = new StringEntity(SOAPRequestXML, "UTF-8");
        stringEntity.setContentType("text/xml");

        // Set the required HTTP headers
        requestPostMethod.setHeader("Content-Type", "application/soap+xml");
        requestPostMethod.setEntity(stringEntity);

        final HttpClient client = new DefaultHttpClient();

        // Execute the post request
        final HttpResponse httpResponse = client.execute(requestPostMethod);

        // Read the response
        final String stringResponse = parseContent(httpResponse.getEntity().getContent());
        // Shutdown comes only after parseContent has read the body, because reading needs the
        // connection still open.
        client.getConnectionManager().shutdown();

        return stringResponse;
    }

    /**
     * Returns the body of a GET to the given URI, or null when executing the request throws an
     * IOException, which is logged.
     */
    public static String getServerGroup(String launchBrowserToURI) {
        Logger.logDebug(LOG_TAG, "getServerGroup - launchBrowserToURI: " + launchBrowserToURI);

        String responseString = null;
        final HttpGet requestGetMethod = new HttpGet(launchBrowserToURI);

        final HttpClient client = new DefaultHttpClient();

        // Send the HTTP get request
        InputStream in;
        try {
            in = client.execute(requestGetMethod).getEntity().getContent();
            responseString = parseContent(in);
        } catch (IOException e) {
            DLog.e("Exception", "Exception", e);
        }
        client.getConnectionManager().shutdown();

        return responseString;
    }

    /**
     * Returns true only when the reply text contains exactly <StatusCode>0</StatusCode>; any other
     * code, extra spacing or attribute inside that tag, or any protocol or I/O failure gives
     * false.
     */
    public static boolean postClientGroup(String launchBrowserToURI, String clientGroupXML) {
        Logger.logDebug(LOG_TAG, "postClientGroup - launchBrowserToURI: " + launchBrowserToURI);
        Logger.logDebug(LOG_TAG, "postClientGroup - clientGroupXml: " + clientGroupXML);

        String responseString;
        final HttpPost requestPostMethod = new HttpPost(launchBrowserToURI);
        final HttpClient client = new DefaultHttpClient();

        InputStream in;
        try {
            // Create a StringEntity object for the XML request message
            final StringEntity stringEntity = new StringEntity(clientGroupXML, "UTF-8");
            stringEntity.setContentType("text/xml");

            // Set the required HTTP headers
            requestPostMethod.setHeader("Content-Type", "text/xml; charset=UTF-8");

            // Set the XML request message as the HTTP post request entity
            requestPostMethod.setEntity(stringEntity);

            // Send the HTTP post request
            in = client.execute(requestPostMethod).getEntity().getContent();
            responseString = parseContent(in);

            Logger.logDebug(LOG_TAG, "postClientGroup - responseString: " + responseString);
            if (responseString.contains("<StatusCode>0</StatusCode>"))
                return true;

        } catch (ClientProtocolException e) {
            DLog.e("Exception", "Exception", e);
        } catch (IOException e) {
            DLog.e("Exception", "Exception", e);
        } finally {
            // Runs on every path, including the early return of true, so the client is always shut
            // down here.
            client.getConnectionManager().shutdown();
        }

        return false;
    }

    /**
     * Reads the stream line by line and rejoins the lines with \n, so every line, the last one
     * included, ends in a newline and \r\n endings become \n; for example "a\r\nb" becomes
     * "a\nb\n". The reader decodes with the platform default charset.
     */
    protected static String parseContent(InputStream in) {
        String returnString = "";
        final BufferedReader br = new BufferedReader(new InputStreamReader(in));
        final StringBuilder bodyBuilder = new StringBuilder();

        String nextLine;
        try {
            while ((nextLine = br.readLine()) != null) {
                bodyBuilder.append(nextLine + "\n");
            }

            // Assigned only after the whole stream is read, so a failure midway returns the empty
            // string rather than partial text.
            returnString = bodyBuilder.toString();
        } catch (Exception e) {
        } finally {
            try {
                // The stream is closed in every case, and a failure to close is ignored.
                in.close();
            } catch (Exception e) {
            }
        }

        return returnString;
    }

}
