package com.torsarix.connectivity.android.httprequest;

/**
 * The outcome of one request: the body that was read, the final status code and the Location header
 * (null when the answer had none).
 */
public class HttpResponse {

    /**
     * Receives the result of an asynchronous request, on the thread that ran it.
     */
    public interface Callback {
        void onSuccess(HttpResponse response);

        void onError(Exception e);
    }

    private final String content;
    private final int statusCode;
    private final String redirectUrl;

    public HttpResponse(String content, int statusCode, String redirectUrl) {
        this.content = content;
        this.statusCode = statusCode;
        this.redirectUrl = redirectUrl;
    }

    public String getContent() {
        return content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    @Override
    public String toString() {
        return "HttpResponse{statusCode=" + statusCode + ", redirectUrl=" + redirectUrl + ", content=" + content + "}";
    }
}
