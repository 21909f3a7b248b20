/*
 * Requests the server time from the URL that getUrl yields and turns the reply's "timestamp" into
 * a server-minus-local offset. Before each URL is set, initRequest runs ensureReachable, which
 * switches domainType between 0 and 1 based on failCount and a reachability probe. Responses are
 * not cached. An "m: 0" header is added. handleResponse forwards the parsed ResponseData through
 * deliverResponse to the base handler.
 */
package com.ew.commonlogsdk.core;

import com.ew.commonlogsdk.bean.ResponseData;
import com.ew.commonlogsdk.open.ExError;
import com.ew.commonlogsdk.util.NetworkUtil;
import com.ew.commonlogsdk.util.PrefsStore;
import com.ew.commonlogsdk.util.net.HttpRequest;

import org.json.JSONObject;

class TimeSyncRequest extends BaseRequest {
    @Override
    protected Object parseResponse(String response) throws Exception {
        return parseTimestamp(response);
    }



    private int domainType;

    public TimeSyncRequest() {
        this.domainType = readInitDomainType();
    }

    private int readInitDomainType() {
        int initDomainType = PrefsStore.getInteger(LogConstants.PreferenceKeys.initDomainTypeKey, 1);
        // A stored 0 maps to 0. Anything else, including the default of 1, maps to 1.
        return initDomainType == 0 ? 0 : 1;
    }

    @Override
    protected boolean shouldCache() {
        return false;
    }

    @Override
    protected String getPath() {
        return "";
    }

    @Override
    protected void handleResponse(Object response) {
        deliverResponse((ResponseData) response);
    }

    @Override
    protected String getLogName() {
        return this.getClass().getSimpleName();
    }


    @Override
    protected void initRequest(HttpRequest httpRequest) {
        ensureReachable();
        httpRequest.setUrl(getUrl());
        super.initRequest(httpRequest);
    }


    @Override
    protected boolean isFatal(ExError err) {
        return ExErrorCodes.isFatalError(err);
    }

    // After two failures, falls back to domain type 0 when the base URL can't be reached
    private void ensureReachable() {
        // A value of 0 flips back to 1 on the next request, so 0 lasts for one initRequest.
        // Starting at 1 with failCount 2 and an unreachable base URL, the sequence is 0 on this
        // request and 1 on the next.
        if (domainType == 0) {
            domainType = 1;
        } else if (failCount >= 2) {
            // The probe gets 5000 as its timeout argument and runs on the thread that calls
            // initRequest.
            boolean reachable = NetworkUtil.isReachable(getBaseUrl(), 5000);

            if (!reachable) {
                domainType = 0;
            }
        }
    }

    @Override
    protected int getTimeout() {
        return 10;
    }

    @Override
    protected HttpRequest prepareRequest(HttpRequest request) {
        HttpRequest httpRequest = super.prepareRequest(request);
        httpRequest.addHeader("m", "0");
        return httpRequest;
    }




    protected void deliverResponse(ResponseData response) {
        // Calls the base handler directly, since calling handleResponse would loop back into this
        // class's override.
        super.handleResponse(response);
    }

    protected ResponseData parseTimestamp(String response) throws Exception {
        JSONObject obj = new JSONObject(response);
        ResponseData responseData = new ResponseData();
        long curTime = System.currentTimeMillis();
        // Server 1000500 against local 1000000 gives an offset of +500. A missing "timestamp"
        // makes getLong throw JSONException out of parseResponse.
        responseData.setTimeOffset(obj.getLong("timestamp") - curTime);
        return responseData;
    }

}
