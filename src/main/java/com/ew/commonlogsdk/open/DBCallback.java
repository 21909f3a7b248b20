/*
 * Reports an operation's outcome to the caller as a single int.
 */
package com.ew.commonlogsdk.open;

public interface DBCallback {

    void finish(int outcome);
}
