package com.torsarix.connectivity.android.httprequest;

import java.io.IOException;
import java.util.Map;

/**
 * The Http Request Manager is responsible to perform HTTP requests
 * performing just a few work for the developer.
 */
public interface HttpRequestManager {


    /**
     * Returns the URL passed to initialize. isInternetAvailable expects 204 from it. In the shown
     * implementation, performRequest blocks the caller and follows up to five redirects.
     * performRequestAsync and performRequestOnWifi start a new thread per call and report to the
     * callback from a background thread, never the caller's. Omitting maxRetries means a single
     * attempt. Omitting findWisprOn302 means false, so redirects carrying WISPr data are followed
     * rather than returned.
     */
    String getCheckUrl();

    /**
     * Performs a Synchronous request to a url
     *
     * @param url the url to perform the request
     * @return the response of the request
     * @throws IOException If socket fails or there is no Internet connection
     */
    HttpResponse performRequest(String url) throws IOException;

    /**
     * Performs a Synchronous request to a url
     *
     * @param url  the url to perform the request
     * @param body A String to be sent as a body in POST/PUT/PATCH request
     * @return the response of the request
     * @throws IOException If socket fails or there is no Internet connection
     */
    HttpResponse performRequest(String url, String body) throws IOException;

    /**
     * Performs a Synchronous request to a url
     *
     * @param url               the url to perform the request
     * @param requestProperties HttpHeaders
     * @return the response of the request
     * @throws IOException If socket fails or there is no Internet connection
     */
    HttpResponse performRequest(String url, Map<String, String> requestProperties) throws IOException;

    /**
     * Performs a Synchronous request to a url
     *
     * @param url               the url to perform the request
     * @param requestProperties HttpHeaders
     * @param body              the body to send in a POST/PUT/PATCH requests
     * @return the response of the request
     * @throws IOException If socket fails or there is no Internet connection
     */
    HttpResponse performRequest(String url, Map<String, String> requestProperties, String body) throws IOException;


    /**
     * Performs an Asynchronous request to a url
     *
     * @param url                   the url to perform the request
     * @param performRequestHandler callback that receives the response or the error
     */
    void performRequestAsync(final String url, final HttpResponse.Callback performRequestHandler);

    /**
     * Performs an Asynchronous request to a url
     *
     * @param url                   the url to perform the request
     * @param requestProperties     HttpHeaders
     * @param performRequestHandler callback that receives the response or the error
     */
    void performRequestAsync(final String url, Map<String, String> requestProperties, HttpResponse.Callback performRequestHandler);

    /**
     * Performs an Asynchronous request to a url
     *
     * @param url                   the url to perform the request
     * @param body                  the body to send in a POST/PUT/PATCH requests
     * @param performRequestHandler callback that receives the response or the error
     */
    void performRequestAsync(final String url, String body, HttpResponse.Callback performRequestHandler);

    /**
     * Performs an Asynchronous request to a url
     *
     * @param url                   the url to perform the request
     * @param requestProperties     HttpHeaders
     * @param body                  the body to send in a POST/PUT/PATCH requests
     * @param performRequestHandler callback that receives the response or the error
     */
    void performRequestAsync(final String url, final Map<String, String> requestProperties, final String body, final HttpResponse.Callback performRequestHandler);

    /**
     * Performs a request to a url over the Wifi network
     *
     * @param url                   the url to perform the request
     * @param performRequestHandler callback that receives the response or the error
     */
    void performRequestOnWifi(final String url, final HttpResponse.Callback performRequestHandler);


    /**
     * Performs a request to a url over the Wifi network
     *
     * @param url                   the url to perform the request
     * @param maxRetries            Max number of retries if request fails
     * @param performRequestHandler callback that receives the response or the error
     */
    void performRequestOnWifi(final String url, final int maxRetries, final HttpResponse.Callback performRequestHandler);

    /**
     * Performs a request to a url over the Wifi network
     *
     * @param url                   the url to perform the request
     * @param maxRetries            Max number of retries if request fails
     * @param requestProperties     HttpHeaders
     * @param performRequestHandler callback that receives the response or the error
     */
    void performRequestOnWifi(final String url, final int maxRetries, final Map<String, String> requestProperties, final HttpResponse.Callback performRequestHandler);


    /**
     * Performs a request to a url over the Wifi network
     *
     * @param url                   the url to perform the request
     * @param requestProperties     HttpHeaders
     * @param performRequestHandler callback that receives the response or the error
     */
    void performRequestOnWifi(final String url, final Map<String, String> requestProperties, final HttpResponse.Callback performRequestHandler);


    /**
     * Performs a request to a url over the Wifi network
     *
     * @param url                   the url to perform the request
     * @param requestProperties     HttpHeaders
     * @param findWisprOn302        Whether to check WISPr page on redirection 302/Moved Permanently
     * @param performRequestHandler callback that receives the response or the error
     */
    void performRequestOnWifi(final String url, final Map<String, String> requestProperties, final boolean findWisprOn302, final HttpResponse.Callback performRequestHandler);


    /**
     * Performs a request to a url over the Wifi network
     *
     * @param url                   the url to perform the request
     * @param body                  the body to send in a POST/PUT/PATCH requests
     * @param performRequestHandler callback that receives the response or the error
     */
    void performRequestOnWifi(final String url, final String body, final HttpResponse.Callback performRequestHandler);

    /**
     * Performs a request to a url over the Wifi network
     *
     * @param url                   the url to perform the request
     * @param requestProperties     HttpHeaders
     * @param body                  the body to send in a POST/PUT/PATCH requests
     * @param performRequestHandler callback that receives the response or the error
     */
    void performRequestOnWifi(final String url, final Map<String, String> requestProperties, final String body, final HttpResponse.Callback performRequestHandler);


    /**
     * Performs a request to a url over the Wifi network
     *
     * @param url                   the url to perform the request
     * @param requestProperties     HttpHeaders
     * @param body                  the body to send in a POST/PUT/PATCH requests
     * @param maxRetries            Max number of retries if request fails
     * @param performRequestHandler callback that receives the response or the error
     */
    void performRequestOnWifi(final String url, final Map<String, String> requestProperties, final String body, final int maxRetries, final HttpResponse.Callback performRequestHandler);

    /**
     * Performs a request to a url over the Wifi network
     *
     * @param url                   the url to perform the request
     * @param requestProperties     HttpHeaders
     * @param body                  the body to send in a POST/PUT/PATCH requests
     * @param performRequestHandler callback that receives the response or the error
     * @param findWisprOn302        Whether to check WISPr page on redirection 302/Moved Permanently
     * @param maxRetries            Max number of retries if request fails
     */
    void performRequestOnWifi(final String url, final Map<String, String> requestProperties, final String body, final int maxRetries, final boolean findWisprOn302, final HttpResponse.Callback performRequestHandler);


    /**
     * @return true if perform and internet request to the configured checkUrl to check the implemented status code
     */
    boolean isInternetAvailable();

    /**
     * @return true if statusCode equals the expected status code of the checkUrl: 204
     */
    boolean isStatusCode204(int httpResponseCode);

}
