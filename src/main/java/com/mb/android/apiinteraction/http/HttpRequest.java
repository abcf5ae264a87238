/*
 * A plain mutable holder for a request's URL, method, body, content type and headers, read back
 * through getters. Nothing is checked when a value is set.
 */
package com.mb.android.apiinteraction.http;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request for RequestHelper: a GET with no headers and no body until set otherwise.
 */
public class HttpRequest {

    private String url;
    private String method = "GET";
    private String requestContentType;
    private String requestContent;
    private HashMap<String, String> requestHeaders = new HashMap<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getRequestContentType() {
        return requestContentType;
    }

    public void setRequestContentType(String requestContentType) {
        this.requestContentType = requestContentType;
    }

    public String getRequestContent() {
        return requestContent;
    }

    public void setRequestContent(String requestContent) {
        this.requestContent = requestContent;
    }

    /**
     * Returns the held map itself, so headers put into it become part of the request; after
     * setRequestHeaders(null) this returns null.
     */
    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(HashMap<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }
}
