/*
 * Declares a public class with no members.
 */
package com.ew.commonlogsdk.open;

public class EEventSDK {
}
