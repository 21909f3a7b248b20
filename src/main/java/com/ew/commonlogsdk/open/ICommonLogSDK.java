/*
 * Lists the calls an app makes on one reporter: init, event reporting, the device and trace ids,
 * the host, and lifecycle hooks.
 */
package com.ew.commonlogsdk.open;

/**
 * What an app calls on the reporter of one appkey.
 */
public interface ICommonLogSDK {

    void init(EEventInitConfig initConfig);

    /**
     * Takes no type argument, so the implementation decides which type applies.
     */
    void customEvent(String eventId, EEventExtend eventExtend);

    /**
     * type 0 is reported just in time, type 1 with the normal heartbeat.
     */
    void customEvent(String eventId, EEventExtend eventExtend, int type);

    void loginEvent(EEventLoginConfig config);

    void onAppLaunch();

    String getDid();

    void getDid(DidCallback callback);

    String getTraceId();

    void setHost(String host);

    void onResume();

    void onDestroy();
}
