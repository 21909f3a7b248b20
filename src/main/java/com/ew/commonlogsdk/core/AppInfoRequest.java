/*
 * Sends a gzip-compressed, encrypted POST to the "app" path under a configured base URL and turns
 * the JSON reply into the gap between the server clock and the local clock. setBaseUrl builds the
 * full endpoint and keeps it, so getBaseUrl returns the path-qualified URL. prepareRequest
 * declares gzip encoding to match the compression done in encodeBody. parseResponse hands the
 * reply to parseTimestamp.
 */
package com.ew.commonlogsdk.core;

import com.ew.commonlogsdk.bean.ResponseData;
import com.ew.commonlogsdk.util.StringUtils;
import com.ew.commonlogsdk.util.net.HttpRequest;
import com.ew.commonlogsdk.util.net.RequestMethod;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

class AppInfoRequest extends BaseRequest {
    @Override
    protected Object parseResponse(String response) throws Exception {
        return parseTimestamp(response);
    }

    String baseUrl = "";

    @Override
    protected HttpRequest prepareRequest(HttpRequest request) {
        HttpRequest httpRequest = super.prepareRequest(request);
        httpRequest.setMethod(RequestMethod.POST);
        httpRequest.addHeader("Content-Encoding", "gzip");
        return httpRequest;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        String url;
        // Joins with exactly one slash: "h" and "h/" both become "h/app". The path is appended to
        // the argument, not to the stored value, so calling this twice does not stack paths.
        if (baseUrl.endsWith("/")) {
            url = baseUrl + getPath();
        } else {
            url = baseUrl + "/" + getPath();
        }
        this.baseUrl = url;
        super.setBaseUrl(url);
    }

    @Override
    protected String getBaseUrl() {
        return baseUrl;
    }

    @Override
    protected String encodeBody(String content) {
        // The text is UTF-8 encoded, then gzipped, then encrypted with getKey, so the gzip header
        // set in prepareRequest describes the compression step.
        byte[] bytes = StringUtils.gzip(content.getBytes(StandardCharsets.UTF_8));
        String result = encrypt(bytes, getKey());
        return StringUtils.nullToEmpty(result);
    }

    @Override
    protected String getLogName() {
        return this.getClass().getSimpleName();
    }

    protected ResponseData parseTimestamp(String response) throws Exception {
        JSONObject obj = new JSONObject(response);
        ResponseData responseData = new ResponseData();
        long curTime = System.currentTimeMillis();
        // The offset is the server time minus the local time. A server value of 1000500 against a
        // local 1000000 gives +500. getLong throws JSONException when "timestamp" is absent, and
        // that propagates out of parseResponse.
        responseData.setTimeOffset(obj.getLong("timestamp") - curTime);
        return responseData;
    }




    @Override
    public int getMethod() {
        return 3;
    }

    @Override
    protected String getPath() {
        return "app";
    }


}
