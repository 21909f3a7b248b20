/*
 * Runs one exchange with the collection server on a pooled worker thread and hands the outcome
 * back on the main thread. Callers fill in params, headers, payload and callback, then call
 * setDomain, which sets the base URL and starts the send. send calls attempt up to getMaxRetries()
 * + 1 times, with no pause between tries. Every failure becomes an ExError with its own code, and
 * the first result that is not an ExError ends the loop. Subclasses supply the path, log name and
 * parser, and may override the hooks for timeout, retries, fatal errors, caching, body encoding
 * and the method number.
 */
package com.ew.commonlogsdk.core;

import com.ew.commonlogsdk.bean.ResponseData;
import com.ew.commonlogsdk.open.Callback;
import com.ew.commonlogsdk.open.ExError;
import com.ew.commonlogsdk.open.SimpleCallback;
import com.ew.commonlogsdk.util.CryptoUtil;
import com.ew.commonlogsdk.util.Logger;
import com.ew.commonlogsdk.util.NetworkUtil;
import com.ew.commonlogsdk.util.StringUtils;
import com.ew.commonlogsdk.util.ThreadPoolManager;
import com.ew.commonlogsdk.util.config.GlobalConfigStore;
import com.ew.commonlogsdk.util.net.HttpRequest;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the collection server. setDomain sends it from a thread of its own; each
 * attempt builds a new HttpRequest with initRequest and prepareRequest, and
 * a failed attempt is retried up to getMaxRetries() times unless isFatal says otherwise. The
 * parsed reply reaches the callback's onSuccess, the last error its onError.
 */
abstract class BaseRequest {

    private static final String TAG = Logger.makeTag("BaseRequest");

    /**
     * A cached pool makes or reuses a thread for each send, so a slow exchange never waits behind
     * another.
     */
    private static final ThreadPoolManager EXCHANGES =
            new ThreadPoolManager(ThreadPoolManager.CACHED_POOL, 1);

    /**
     * Insertion-ordered, so query parameters appear in the order they were added; adding a key
     * again replaces its value in place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String baseUrl = "";
    private String payload;
    /**
     * Dereferenced without a null check when the outcome arrives, so it must be set before
     * setDomain.
     */
    private Callback<ResponseData> callback;

    /**
     * Failed attempts so far.
     */
    protected int failCount;

    public void addParam(String key, Object value) {
        // String.valueOf turns a null value into the text "null" instead of dropping the key.
        params.put(key, String.valueOf(value));
    }

    public void addParams(Map<String, ?> values) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            addParam(entry.getKey(), entry.getValue());
        }
    }

    public void addHeaders(Map<String, ?> values) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            headers.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setCallback(Callback<ResponseData> callback) {
        this.callback = callback;
    }

    /**
     * Sets the base URL and sends the request. Its attempts may outlast LogTaskManager's 8 s task
     * limit, so they run on a thread of their own; the outcome goes, as LogTaskManager hands
     * results over, through the main thread to the callback on the dispatch executor.
     */
    public void setDomain(String domain) {
        setBaseUrl(domain);
        // The task is built before the worker starts, so it exists by the time the result is
        // posted. It gets no Callable, only the callback that routes the result.
        CallbackTask<Object> task = new CallbackTask<>(
            getLogName(),
            null,
            new SimpleCallback<Object>() {
                @Override
                public void callback(Object result) {
                    // Any ExError, including the last one after all retries, goes to onError;
                    // anything else goes through handleResponse, which subclasses may override.
                    if (result instanceof ExError) {
                        callback.onError((ExError) result);
                    } else {
                        handleResponse(result);
                    }
                }
            }
        );
        EXCHANGES.execute(() -> {
            Object result = send();
            // The result is posted to the main handler rather than delivered from the worker, so
            // the callback gets the same thread handoff as other tasks.
            SdkManager.getMainHandler().post(() -> task.notifyCallback(result));
        });
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    protected String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The base URL with the parameters as its query.
     */
    protected String getUrl() {
        // Each key and value is URL-encoded as UTF-8 and joined with ? and then &: base B with a=1
        // and b="x y" gives B?a=1&b=x+y. With no params, the base URL comes back unchanged.
        StringBuilder url = new StringBuilder(getBaseUrl());
        String separator = "?";
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(separator)
                    .append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
            separator = "&";
        }
        return url.toString();
    }

    protected abstract String getPath();

    protected abstract String getLogName();

    protected abstract Object parseResponse(String response) throws Exception;

    protected void initRequest(HttpRequest httpRequest) {
        httpRequest.setUrl(getUrl());
        // getTimeout is in seconds, so the default 15 becomes 15000 ms here.
        httpRequest.setTimeout(getTimeout() * 1000);
        httpRequest.setUseCaches(shouldCache());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpRequest.addHeader(header.getKey(), header.getValue());
        }
        // A null payload means no body at all. Otherwise encodeBody runs on every attempt, so an
        // encrypting override encrypts again on each retry.
        if (payload != null) {
            httpRequest.setBody(encodeBody(payload));
        }
    }

    /**
     * The object this returns, not the one passed in, is the one executed, so an override may wrap
     * or replace the request.
     */
    protected HttpRequest prepareRequest(HttpRequest request) {
        return request;
    }

    protected String encodeBody(String content) {
        return content;
    }

    /**
     * The bytes encrypted with the key as Base64 text, or null when that fails.
     */
    protected String encrypt(byte[] bytes, String key) {
        // Callers must treat null as a failure; a missing key also ends up here, because every
        // exception is caught.
        try {
            return CryptoUtil.encrypt(bytes, key);
        } catch (Exception e) {
            Logger.w(TAG, getLogName() + " encrypt error: " + e);
            return null;
        }
    }

    protected String getKey() {
        return GlobalConfigStore.getInstance().getConfig().getStorageKey();
    }

    /**
     * Seconds.
     */
    protected int getTimeout() {
        return 15;
    }

    protected int getMaxRetries() {
        return 2;
    }

    protected boolean isFatal(ExError err) {
        // By default no error stops the retries; returning true makes send give back that error at
        // once.
        return false;
    }

    protected boolean shouldCache() {
        return true;
    }

    public int getMethod() {
        // attempt copies this into a ResponseData reply, so the callback can tell which request
        // produced it.
        return 0;
    }

    protected void handleResponse(Object response) {
        // Casts without a check, so a subclass whose parser returns anything other than
        // ResponseData must override this.
        callback.onSuccess((ResponseData) response);
    }

    private Object send() {
        ExError error = null;
        // With the default getMaxRetries of 2, the loop runs attempts 0, 1 and 2: at most three
        // tries, each logged with the running failCount.
        for (int attempt = 0; attempt <= getMaxRetries(); attempt++) {
            Object result = attempt();
            if (!(result instanceof ExError)) {
                return result;
            }
            error = (ExError) result;
            failCount++;
            Logger.w(TAG, getLogName() + " attempt " + failCount + " failed: " + error);
            if (isFatal(error)) {
                break;
            }
        }
        // Reached only after every try has failed or a fatal error broke the loop; error is then
        // the last one seen.
        return error;
    }

    private Object attempt() {
        // Checked before each try, so while offline every retry fails at once with
        // NETWORK_UNAVAILABLE.
        if (!NetworkUtil.isNetworkAvailable(SdkManager.getContext())) {
            return new ExError(ExErrorCodes.NETWORK_UNAVAILABLE, "network unavailable");
        }
        try {
            HttpRequest request = new HttpRequest();
            initRequest(request);
            request = prepareRequest(request);
            int status = request.execute();
            // Only status 200 counts; any other status, including other 2xx codes, is a
            // RESPONSE_NOT_OK failure and is retried.
            if (status != HttpURLConnection.HTTP_OK) {
                return new ExError(ExErrorCodes.RESPONSE_NOT_OK, "HTTP status " + status);
            }
            String body = request.getResponseBody();
            if (StringUtils.isEmpty(body)) {
                return new ExError(ExErrorCodes.RESPONSE_NULL_DATA, "empty reply");
            }
            // The inner catch keeps parser failures apart from transport failures, giving
            // DATA_ERROR_3 instead of REQUEST_EXCEPTION.
            try {
                Object response = parseResponse(body);
                if (response instanceof ResponseData) {
                    ((ResponseData) response).setMethod(getMethod());
                }
                return response;
            } catch (Exception e) {
                return new ExError(ExErrorCodes.DATA_ERROR_3, "unreadable reply: " + e);
            }
        } catch (SocketTimeoutException e) {
            return new ExError(ExErrorCodes.TIME_OUT, "time-out: " + e.getMessage());
        } catch (Exception e) {
            return new ExError(ExErrorCodes.REQUEST_EXCEPTION, "request exception: " + e);
        }
    }
}
