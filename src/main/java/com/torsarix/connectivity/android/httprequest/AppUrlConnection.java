/*
 * Runs one configured HTTP request and follows redirects itself, either over the default route or
 * bound to a Wi-Fi Network obtained through NetworkRequestHelper. Both public entry points pass a
 * connection provider into the redirect loop. That loop calls the per-URL retry method up to five
 * times, following Location headers and HTML meta refreshes until a response needs no further hop.
 * Each retry opens a fresh connection, applies the timeouts, headers, method and body, and reads
 * the whole response as text. The body field is cleared on redirects other than 307, so a reused
 * instance loses its body after such a hop.
 */
package com.torsarix.connectivity.android.httprequest;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.os.Build;

import com.torsarix.connectivity.android.model.MetaRefresh;
import com.torsarix.connectivity.android.util.HttpUtils;
import com.torsarix.connectivity.android.util.MetaRefreshUtil;
import com.torsarix.connectivity.android.util.TLSSocketFactory;
import com.torsarix.connectivity.android.util.log.FonLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * A class to initiate an HttpUrlConnection and perform requests
 */
public class AppUrlConnection {

    private static final Class LOG_CLASS = AppUrlConnection.class;
    private static final String LOG_TAG = "HTTP_REQUEST";

    /**
     * Abstracts how a connection is opened for a URL, so the same retry and redirect logic serves
     * both the default route and a specific Network.
     */
    interface HttpURLConnectionProvider {
        HttpURLConnection getHttpURLConnection(String url) throws IOException;
    }

    private String mUrl;
    /**
     * Counts extra attempts after the first: 0 means a single try, and 2 means up to three tries
     * for each URL.
     */
    private int mMaxRetries;
    /**
     * Both timeouts are applied only when positive; zero or a negative value leaves the
     * connection's own default in place.
     */
    private int mConnectTimeout;
    private int mReadTimeout;
    private boolean mUseCaches;
    private String mRequestMethod;
    /**
     * Not final: the redirect loop sets it to null after any redirect hop other than a 307.
     */
    private String mBody;
    private Map<String, String> mRequestProperties;

    /**
     * Constructor.
     *
     * @param url               Url to perform the request
     * @param maxRetries        Number of retries in case a SocketException or IOException occurs
     * @param connectTimeout    Maximum time the socket will wait in a connect attempt
     * @param readTimeout       Maximum time the socket will wait when reading from the InputStream
     * @param useCaches         Whether do use cached version of the URL or perform a new petition
     * @param requestMethod     Type of request. Default "GET"
     * @param body              Contents to send in the request body (that matches request method
     * @param requestProperties Request properties to be sent by the HttpUrlConnection in the request
     */
    public AppUrlConnection(final String url,
                     final int maxRetries,
                     final int connectTimeout,
                     final int readTimeout,
                     final boolean useCaches,
                     final String requestMethod,
                     final String body,
                     final Map<String, String> requestProperties) {
        this.mUrl = url;
        this.mMaxRetries = maxRetries;
        this.mConnectTimeout = connectTimeout;
        this.mReadTimeout = readTimeout;
        this.mUseCaches = useCaches;
        this.mRequestMethod = requestMethod;
        this.mBody = body;
        this.mRequestProperties = requestProperties;
    }

    /**
     * Opens connections with URL.openConnection, so the request takes whatever route the system
     * picks.
     */
    public HttpResponse performRequest(final boolean findWisprOn302) throws IOException {
        return performRequestWithFollowRedirects(findWisprOn302, new HttpURLConnectionProvider() {
            @Override
            public HttpURLConnection getHttpURLConnection(String url) throws IOException {
                return (HttpURLConnection) new URL(url).openConnection();
            }
        });
    }

    /**
     * The request runs inside the helper's listener once a Wi-Fi Network is delivered, so the
     * callback fires only if that happens. IOExceptions are logged and passed to onError; other
     * exceptions are not caught here.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void performRequestOnWifi(final boolean findWisprOn302, Context context, final HttpResponse.Callback callback) {
        new NetworkRequestHelper(context, new NetworkRequestHelper.OnNetworkListener() {
            @Override
            public void onNetwork(Network network) {
                try {
                    callback.onSuccess(performRequest(findWisprOn302, network));
                } catch (IOException e) {
                    FonLog.printInform(LOG_CLASS, LOG_TAG, "", e);
                    callback.onError(e);
                }
            }
        }).requestWiFiNetwork();
    }


    /**
     * Same flow as the public overload, but every connection, including each redirect hop, is
     * opened through the given Network so that all traffic stays on it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private HttpResponse performRequest(final boolean findWisprOn302, final Network network) throws IOException {
        return performRequestWithFollowRedirects(findWisprOn302, new HttpURLConnectionProvider() {
            @Override
            public HttpURLConnection getHttpURLConnection(String url) throws IOException {
                return (HttpURLConnection) network.openConnection(new URL(url));
            }
        });
    }

    /**
     * Tries one URL up to mMaxRetries + 1 times and stops at the first body it reads.
     * SocketException and other IOExceptions are both retried and are rethrown only when the last
     * allowed attempt fails. Example: with mMaxRetries at 1, an IOException at attempt 0 (0 < 1)
     * leads to a retry, and a success at attempt 1 ends the loop. The status code and Location
     * header are then read from the last connection opened.
     */
    private HttpResponse performRequest(HttpURLConnectionProvider httpURLConnectionProvider, String url) throws IOException {
        // Starts at -1 so that the first increment gives attempt 0.
        int attempt = -1;
        OutputStream outputStream;
        String content = null;
        HttpURLConnection connection = null;
        while (attempt < this.mMaxRetries && content == null) {
            attempt++;
            // Each attempt opens its own connection: a used one can be neither set up nor read again.
            connection = httpURLConnectionProvider.getHttpURLConnection(url);
            HttpsURLConnection httpsURLConnection = null;
            // HTTPS connections get a new TLSSocketFactory on every attempt; plain HTTP
            // connections skip this step.
            if (connection instanceof HttpsURLConnection) {
                httpsURLConnection = (HttpsURLConnection) connection;
                httpsURLConnection.setSSLSocketFactory(new TLSSocketFactory());
            }
            // Automatic redirects are turned off so that 3xx responses come back here, where the
            // redirect loop can inspect their body and Location header.
            connection.setInstanceFollowRedirects(false);

            // Connection timeout setting
            if (mConnectTimeout > 0) {
                connection.setConnectTimeout(mConnectTimeout);
            }
            // Read timeout setting
            if (mReadTimeout > 0) {
                connection.setReadTimeout(mReadTimeout);
            }
            connection.setUseCaches(mUseCaches);

            // Add Request Headers
            if (mRequestProperties != null) {
                for (Map.Entry<String, String> entry : mRequestProperties.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // A null method leaves the connection's default of GET in place; a body further down
            // then switches the method to POST.
            if (mRequestMethod != null) {
                connection.setRequestMethod(mRequestMethod);
            }

            try {

                // Add body if exists
                if (mBody != null) {
                    // setDoOutput must come before getOutputStream. The body is written as UTF-8
                    // and the writer is closed before connect. A method set explicitly above is
                    // kept even when a body is present.
                    connection.setDoOutput(true);
                    if (this.mRequestMethod == null) {
                        connection.setRequestMethod("POST");
                    }
                    outputStream = connection.getOutputStream();

                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                    // The body may carry login credentials, so only its size is logged
                    FonLog.printInform(LOG_CLASS, LOG_TAG, "Output Stream: " + mBody.length() + " chars", null);

                    writer.write(mBody);
                    writer.flush();
                    writer.close();

                    connection.connect();
                }

                // getInputStream throws an IOException for error status codes, so a 4xx or 5xx
                // response takes the retry path instead of returning content.
                StringBuilder response = new StringBuilder();
                // Stream reader
                InputStream in = connection.getInputStream();
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;

                // Read Server Response
                while ((line = streamReader.readLine()) != null) {
                    // readLine strips line terminators, so the content is every line joined with
                    // no separators. An empty body gives an empty string, which is non-null and
                    // still ends the retry loop.
                    response.append(line);
                }
                streamReader.close();
                content = response.toString();

            } catch (SocketException e) {
                // A failed attempt's socket is released before the next attempt or the throw.
                connection.disconnect();
                FonLog.printInform(LOG_CLASS, LOG_TAG, "SocketException: " + e.getMessage(), e);
                // attempt equals mMaxRetries only on the last allowed try, so the exception is
                // rethrown only then.
                if (attempt >= mMaxRetries) {
                    throw e;
                }
            } catch (IOException e) {
                connection.disconnect();
                FonLog.printInform(LOG_CLASS, LOG_TAG, "IOException, retrying " + attempt, e);
                if (attempt >= mMaxRetries) {
                    throw e;
                }

            }
        }

        // When content has been set, the last connection opened is the attempt that succeeded.
        int responseCode = connection.getResponseCode();


        FonLog.printInform(LOG_CLASS, LOG_TAG, "\n Response Code: " + responseCode, null);
        FonLog.printInform(LOG_CLASS, LOG_TAG, "Input Stream: " + content, null);

        // The Location header is passed through as received and may be null or relative; the
        // redirect loop resolves it.
        return new HttpResponse(content, responseCode, connection.getHeaderField("Location"));
    }

    /**
     * Caps the chain at five requests in total. A response that HttpUtils.is300 accepts and that
     * carries a Location header moves on to the resolved URL. It stops instead, returning that
     * same response, when its body holds the WISPr marker (checked only when findWisprOn302 is
     * set) or both polling-reply markers. A redirect with no Location header is also returned as
     * it is. Any other response is followed if it contains a meta refresh and returned if it does
     * not. After the fifth request the last response is returned, even if it is a redirect.
     */
    private HttpResponse performRequestWithFollowRedirects(final boolean findWisprOn302, HttpURLConnectionProvider httpURLConnectionProvider) throws IOException {
        int maxRedirects = 5;
        HttpResponse httpResponse = null;
        String urlToConnect = mUrl;
        while (maxRedirects > 0) {
            maxRedirects--;
            httpResponse = performRequest(httpURLConnectionProvider, urlToConnect);
            if (HttpUtils.is300(httpResponse.getStatusCode())) {
                String location = httpResponse.getRedirectUrl();
                if (location != null) {
                    // A relative Location is resolved against the URL just requested.
                    urlToConnect = new URL(new URL(urlToConnect), location).toString();
                    boolean wisprRedirection = findWisprOn302 && httpResponse.getContent() != null && httpResponse.getContent().contains("WISPAccessGatewayParam");
                    // Both markers must appear together, and this check applies whatever the value
                    // of findWisprOn302.
                    boolean flowRedirection = httpResponse.getContent() != null && httpResponse.getContent().contains("AuthenticationPollReply") && httpResponse.getContent().contains("<MessageType>140</MessageType>");

                    if ((wisprRedirection) || (flowRedirection)) {
                        break;
                    } else {
                        // Other redirect codes drop the body for this hop and every later one, so
                        // the next request is sent without it; a 307 keeps the body and sends it
                        // again.
                        if (httpResponse.getStatusCode() != 307) { //HTTP 307 redirects need the POST body
                            mBody = null;
                        }
                        FonLog.printInform(LOG_CLASS, LOG_TAG, "Url to redirect: " + urlToConnect, null);
                        FonLog.printInform(LOG_CLASS, LOG_TAG, "[ - - - END Redirect - - - ]", null);
                    }
                } else {
                    break;
                }
            } else {
                // Search META refresh

                FonLog.printInform(LOG_CLASS, LOG_TAG, "Searching META refresh");

                if (MetaRefreshUtil.existsMetaRefresh(httpResponse.getContent())) {
                    MetaRefresh metaRefresh = MetaRefreshUtil.parseContent(httpResponse.getContent());
                    // The meta refresh target is resolved against the current URL, the same way as
                    // a relative Location header.
                    urlToConnect = new URL(new URL(urlToConnect), metaRefresh.getParsedContentUrl()).toString();
                    // Converts seconds to milliseconds: a refresh value of 3 makes this thread
                    // wait 3000 ms before the next request.
                    int delay = metaRefresh.getParsedContentSeconds() * 1000;
                    try {

                        FonLog.printInform(LOG_CLASS, LOG_TAG, "Found META refresh. Waiting " + delay + " for redirection");

                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        FonLog.printError(LOG_CLASS, LOG_TAG, e.toString(), e);
                        // Restores the interrupt flag so that callers can see it; the redirect
                        // still goes on to the next request.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    break;
                }
            }
        }
        return httpResponse;
    }

}
