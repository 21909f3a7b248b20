/*
 * Fetches with GET from the URL that getUrl yields and returns the reply's "data" field as a
 * string inside a ResponseData. initRequest sets that URL before the base setup runs.
 * handleResponse casts the parsed object and forwards it through deliverResponse to the base
 * handler. Errors are classified through ExErrorCodes.isFatalError. Invalid JSON is logged at
 * debug level and yields an empty ResponseData.
 */
package com.ew.commonlogsdk.core;

import android.util.Log;

import com.ew.commonlogsdk.bean.ResponseData;
import com.ew.commonlogsdk.open.ExError;
import com.ew.commonlogsdk.util.PrefsStore;
import com.ew.commonlogsdk.util.net.HttpRequest;
import com.ew.commonlogsdk.util.net.RequestMethod;

import org.json.JSONException;
import org.json.JSONObject;

class DomainRequest extends BaseRequest {



    private int domainType;

    public DomainRequest() {
        this.domainType = readInitDomainType();
    }

    private int readInitDomainType() {
        // A stored 0 maps to 0, and any other value, including the default of 1 when nothing is
        // stored, maps to 1.
        int initDomainType = PrefsStore.getInteger(LogConstants.PreferenceKeys.initDomainTypeKey, 1);
        return initDomainType == 0 ? 0 : 1;
    }

    @Override
    protected String getPath() {
        return "";
    }

    @Override
    protected Object parseResponse(String response) throws Exception {
        return parseAddress(response);
    }

    @Override
    protected void handleResponse(Object response) {
        // The cast holds because parseResponse always returns the ResponseData built by
        // parseAddress.
        deliverResponse((ResponseData) response);
    }

    @Override
    protected String getLogName() {
        return this.getClass().getSimpleName();
    }


    @Override
    protected void initRequest(HttpRequest httpRequest) {
        httpRequest.setUrl(getUrl());
        super.initRequest(httpRequest);
    }


    @Override
    protected boolean isFatal(ExError err) {
        return ExErrorCodes.isFatalError(err);
    }



    @Override
    protected int getTimeout() {
        return 10;
    }

    @Override
    protected HttpRequest prepareRequest(HttpRequest request) {
        HttpRequest httpRequest = super.prepareRequest(request);
        httpRequest.setMethod(RequestMethod.GET);
        return httpRequest;
    }




    protected void deliverResponse(ResponseData response) {
        // Calls the base handler directly. Calling handleResponse here would re-enter this class's
        // override and recurse without end.
        super.handleResponse(response);
    }

    protected ResponseData parseAddress(String response) {
        ResponseData responseData = new ResponseData();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // optString gives an empty string when "data" is missing.
            responseData.setData(jsonObject.optString("data"));
        } catch (JSONException e) {
            Log.d(getLogName(), "getAddress error" + e);
        }
        return responseData;
    }

}
