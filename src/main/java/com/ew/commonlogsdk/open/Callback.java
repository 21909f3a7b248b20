/*
 * Receives either a request's parsed result or the ExError that ended it.
 */
package com.ew.commonlogsdk.open;

public interface Callback<T> {

    void onSuccess(T result);

    void onError(ExError exError);
}
