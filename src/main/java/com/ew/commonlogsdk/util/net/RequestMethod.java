/*
 * HTTP methods whose names are passed as they stand to setRequestMethod.
 */
package com.ew.commonlogsdk.util.net;

public enum RequestMethod {
    GET,
    POST
}
