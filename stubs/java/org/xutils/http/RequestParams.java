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

    /** b(name, value) = add a form body parameter; a null value is sent as empty. */
    public void b(String name, String value) {
        bodyParams.put(name, value);
    }

    /** a(name, value) = add (or replace) a request header. */
    public void a(String name, String value) {
        headers.put(name, value);
    }

    /** a(ms) = connect timeout in milliseconds. */
    public void a(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** b(ms) = read timeout in milliseconds. */
    public void b(int readTimeout) {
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
