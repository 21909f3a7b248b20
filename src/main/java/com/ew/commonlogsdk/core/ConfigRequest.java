/*
 * Sends a gzip-compressed, encrypted POST to the "conf" path under the base URL and returns the
 * reply's "data" field as a string inside a ResponseData. URL building and body encoding work as
 * in the app-info request. On top of that, this request classifies errors through
 * ExErrorCodes.isFatalError and overrides the retry count and timeout read by BaseRequest.
 * Malformed replies are logged at debug level and yield an empty ResponseData rather than an
 * exception.
 */
package com.ew.commonlogsdk.core;

import android.util.Log;

import com.ew.commonlogsdk.bean.ResponseData;
import com.ew.commonlogsdk.open.ExError;
import com.ew.commonlogsdk.util.StringUtils;
import com.ew.commonlogsdk.util.net.HttpRequest;
import com.ew.commonlogsdk.util.net.RequestMethod;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigRequest extends BaseRequest {
    @Override
    protected Object parseResponse(String response) throws Exception {
        return parseConfig(response);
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
        // A base of "h" or "h/" becomes "h/conf". The stored value is what getBaseUrl later
        // returns.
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
        // The body is UTF-8 encoded, gzipped and then encrypted with getKey, which matches the
        // gzip Content-Encoding header added in prepareRequest.
        byte[] bytes = StringUtils.gzip(content.getBytes(StandardCharsets.UTF_8));
        String result = encrypt(bytes, getKey());
        return StringUtils.nullToEmpty(result);
    }

    @Override
    protected String getLogName() {
        return this.getClass().getSimpleName();
    }

    protected ResponseData parseConfig(String response) throws Exception {
        ResponseData responseData = new ResponseData();
        // Only JSONException is caught. A reply that is not valid JSON therefore still returns a
        // ResponseData, just without data set.
        try {
            JSONObject jsonObject = new JSONObject(response);
            // optString returns an empty string when "data" is missing. A nested object or array
            // comes back as its JSON text.
            responseData.setData(jsonObject.optString("data"));
        } catch (JSONException e) {
            Log.d(getLogName(), "get conf error" + e);
        }
        return responseData;
    }




    @Override
    protected boolean isFatal(ExError err) {
        return ExErrorCodes.isFatalError(err);
    }

    @Override
    protected int getMaxRetries() {
        return 3;
    }

    @Override
    protected String getPath() {
        return "conf";
    }


    @Override
    public int getMethod() {
        return 3;
    }

    @Override
    protected int getTimeout() {
        return 10;
    }
}
