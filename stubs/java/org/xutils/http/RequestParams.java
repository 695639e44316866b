// Stand-in for xUtils' request description: a URL, form body parameters, headers and timeouts.
package org.xutils.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

    private final String uri;
    private final Map<String, String> bodyParams = new LinkedHashMap<String, String>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private int connectTimeout = 15000;
    private int readTimeout = 15000;

    public RequestParams(String uri) {
        this.uri = uri;
    }

    /** A null value is sent as empty. */
    public void addBodyParameter(String name, String value) {
        bodyParams.put(name, value);
    }

    /** Adds or replaces a request header. */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** In milliseconds. */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** In milliseconds. */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public String getUri() {
        return uri;
    }

    public Map<String, String> getBodyParams() {
        return bodyParams;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
