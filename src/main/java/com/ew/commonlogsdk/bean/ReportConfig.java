/*
 * Holds everything one reporter needs in a single mutable object: the app's keys and host, the
 * init values, and values the server returns, such as the sign key, report interval and queue
 * size. Setters store what they are given, with no checks and no synchronization. Three values are
 * read under other names, and the table names and database version are fixed constants rather than
 * settings.
 */
package com.ew.commonlogsdk.bean;

import java.util.Map;

/**
 * One reporter's settings: what its instance config and init gave, and what the server sends
 * back. Some values are read under a second name, as the comments on those getters say.
 */
public class ReportConfig {

    /**
     * Fixed names, not settings: type 1 records go to the first table and type 0 records to the
     * second, matching LogRecord's types.
     */
    private static final String PRIMARY_TABLE = "normal_records";
    private static final String SECONDARY_TABLE = "jit_records";
    /**
     * The store's schema version; it is a constant, so a change to the table layout has to raise
     * it here.
     */
    private static final int DB_VERSION = 1;

    /**
     * appkey, appsec and host mirror EEventInstanceConfig field for field.
     */
    private String appkey;
    private String appsec;
    private String host;
    private String mainChannel;
    private String secondChannel;
    private String globalDataParam;
    private String extendChannel;
    private Map<String, Object> envinfoParams;
    private Map<String, Object> envinfoMoreParams;
    private String version;
    private String traceId;
    private String devicecode;
    private String appid;
    private String biz;
    private String ipv4;
    private String ipv6;
    /**
     * Until setSignKey is called, getStorageKey returns null. CryptoUtil then fails on the key,
     * and BaseRequest.encrypt catches that and returns null.
     */
    private String signKey;
    /**
     * Stays 0 until setReportIntervalMs is called; it is the only source of getJitHeartbeatMs.
     */
    private int reportIntervalMs;
    /**
     * Stays 0 until setQueueSize is called; it is the only source of getJitLimit.
     */
    private int queueSize;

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

    public void setEnvinfoParams(Map<String, Object> envinfoParams) {
        this.envinfoParams = envinfoParams;
    }

    public Map<String, Object> getEnvinfoMoreParams() {
        return envinfoMoreParams;
    }

    public void setEnvinfoMoreParams(Map<String, Object> envinfoMoreParams) {
        this.envinfoMoreParams = envinfoMoreParams;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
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

    public String getIpv4() {
        return ipv4;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public String getIpv6() {
        return ipv6;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public void setSignKey(String signKey) {
        this.signKey = signKey;
    }

    /**
     * The sign key: records in the store and request bodies are encrypted with it.
     */
    public String getStorageKey() {
        return signKey;
    }

    public void setReportIntervalMs(int reportIntervalMs) {
        this.reportIntervalMs = reportIntervalMs;
    }

    /**
     * The remote reportIntervalMs: how often just-in-time records are checked.
     */
    public int getJitHeartbeatMs() {
        return reportIntervalMs;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    /**
     * The remote queueSize: how many just-in-time records one check reads.
     */
    public int getJitLimit() {
        return queueSize;
    }

    /**
     * The client IP look-ups go to the collection host.
     */
    public String getIpv4Domain() {
        // Both look-ups return the collection host, so setHost moves them too; neither has an
        // address of its own.
        return host;
    }

    public String getIpv6Domain() {
        return host;
    }

    /**
     * The primary table, which holds type 1 records.
     */
    public String getPrimaryTable() {
        return PRIMARY_TABLE;
    }

    /**
     * The secondary table, which holds type 0 records.
     */
    public String getSecondaryTable() {
        return SECONDARY_TABLE;
    }

    public int getDbVersion() {
        return DB_VERSION;
    }
}
