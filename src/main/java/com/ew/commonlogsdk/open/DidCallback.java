/*
 * Receives the device id once the reporter has it.
 */
package com.ew.commonlogsdk.open;

public interface DidCallback {

    void success(String did);
}
