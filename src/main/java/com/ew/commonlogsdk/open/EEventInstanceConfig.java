/*
 * Holds the three values that identify and authorize one reporter: its appkey, its appsec and the
 * collection host. The example reads all three from system properties, so any of them may be null.
 */
package com.ew.commonlogsdk.open;

public class EEventInstanceConfig {

    private String appkey;
    private String appsec;
    private String host;

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getAppsec() {
        return appsec;
    }

    public void setAppsec(String appsec) {
        this.appsec = appsec;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
