package com.torsarix.cm.lib.core.managers;

/**
 * The body of an HTTP answer and the host that gave it, after any redirects.
 */
public class HttpResult {

    private final String mContent;

    private final String mTargetHost;

    public HttpResult(String content, String targetHost) {
        mContent = content;
        mTargetHost = targetHost;
    }

    public String getContent() {
        return mContent;
    }

    public String getTargetHost() {
        return mTargetHost;
    }
}
