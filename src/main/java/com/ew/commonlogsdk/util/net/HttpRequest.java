/*
 * Collects a request's URL, method, headers, body, timeout and cache flag through setters. Then
 * execute opens one HttpURLConnection, applies them, writes the body for a POST and keeps the
 * reply's text for getResponseBody. The connection is disconnected when execute ends, whether it
 * returned or threw. Headers keep their insertion order, and a repeated name keeps its last value.
 */
package com.ew.commonlogsdk.util.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP exchange over HttpURLConnection.
 */
public class HttpRequest {

    private String url;
    /**
     * The default is GET, so a body is sent only after the method has been set to POST.
     */
    private RequestMethod method = RequestMethod.GET;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String body;
    /**
     * Left at 0, the timeout means no limit for both connecting and reading, as HttpURLConnection
     * treats 0.
     */
    private int timeoutMs;
    private boolean useCaches;
    private String responseBody;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(RequestMethod method) {
        this.method = method;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
    }

    /**
     * Sends the request and returns the HTTP status; the reply's text, kept for a status below
     * 400, is then getResponseBody().
     * A time-out throws SocketTimeoutException.
     */
    public int execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(useCaches);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // setDoOutput must come before getOutputStream. The try block closes the stream before
            // getResponseCode, so the whole body is written first.
            if (body != null && method == RequestMethod.POST) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For a status of 400 or more the reply is not read and the body becomes empty, so a
            // 404 returns 404 with body "". Before the first execute, getResponseBody returns
            // null.
            responseBody = status < 400 ? read(connection.getInputStream()) : "";
            return status;
        } finally {
            connection.disconnect();
        }
    }

    public String getResponseBody() {
        return responseBody;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are gathered whole before decoding, so a UTF-8 character split across two
            // 4096-byte reads still decodes as one.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
