/*
 * Holds the values an app passes to init: channels, global data, environment info, version and app
 * identifiers. Every field starts as null, and the setters store what they are given with no
 * checks. ReportConfig has a field of the same name for each of them, except that it holds
 * environment info as plain maps.
 */
package com.ew.commonlogsdk.open;

public class EEventInitConfig {

    private String mainChannel;
    private String secondChannel;
    private String globalDataParam;
    private String extendChannel;
    /**
     * An EEventExtend rather than a map, so callers can chain put calls, as the example does with
     * screen.
     */
    private EEventExtend envinfoParam;
    private EEventExtend envinfoMoreParam;
    /**
     * The version string exactly as the caller gives it; AppUtils reads the package's own version
     * separately.
     */
    private String version;
    private String devicecode;
    private String appid;
    private String biz;

    public String getMainChannel() {
        return mainChannel;
    }

    public void setMainChannel(String mainChannel) {
        this.mainChannel = mainChannel;
    }

    public String getSecondChannel() {
        return secondChannel;
    }

    public void setSecondChannel(String secondChannel) {
        this.secondChannel = secondChannel;
    }

    public String getGlobalDataParam() {
        return globalDataParam;
    }

    public void setGlobalDataParam(String globalDataParam) {
        this.globalDataParam = globalDataParam;
    }

    public String getExtendChannel() {
        return extendChannel;
    }

    public void setExtendChannel(String extendChannel) {
        this.extendChannel = extendChannel;
    }

    public EEventExtend getEnvinfoParam() {
        return envinfoParam;
    }

    public void setEnvinfoParam(EEventExtend envinfoParam) {
        this.envinfoParam = envinfoParam;
    }

    public EEventExtend getEnvinfoMoreParam() {
        return envinfoMoreParam;
    }

    public void setEnvinfoMoreParam(EEventExtend envinfoMoreParam) {
        this.envinfoMoreParam = envinfoMoreParam;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDevicecode() {
        return devicecode;
    }

    public void setDevicecode(String devicecode) {
        this.devicecode = devicecode;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getBiz() {
        return biz;
    }

    public void setBiz(String biz) {
        this.biz = biz;
    }
}
