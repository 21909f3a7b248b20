/*
 * Receives a single result with no separate error path; BaseRequest passes errors through it as
 * ExError values.
 */
package com.ew.commonlogsdk.open;

public interface SimpleCallback<T> {

    void callback(T result);
}
