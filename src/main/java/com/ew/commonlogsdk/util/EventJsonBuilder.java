/*
 * Assembles the JSON object for one uploaded event. The record's params become the top level, and
 * the fields kept in the ReportConfig are laid over them, so a config field replaces a param of
 * the same name. A context.envinfo object then gathers the device params, the device id, the
 * client addresses and any extra envinfo entries.
 */
package com.ew.commonlogsdk.util;

import android.content.Context;

import com.ew.commonlogsdk.bean.ReportConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Builds one event of the upload payload: the record's params, what init kept in the config, and
 * the device's envinfo.
 */
public final class EventJsonBuilder {

    /**
     * Set once a reporter's init has fetched the device ids.
     */
    public static volatile boolean sdkReady;

    private EventJsonBuilder() {
    }

    public static JSONObject buildEventJson(Context context, ReportConfig config, Map<String, Object> params) {
        JSONObject event = ObjectCodec.toJson(params);
        try {
            // JSONObject.put with a null value removes the key, so a config field that was never
            // set drops that key, even one copied from the params, rather than writing null.
            event.put("who", config.getAppkey());
            event.put("main_channel", config.getMainChannel());
            event.put("second_channel", config.getSecondChannel());
            event.put("global_data_param", config.getGlobalDataParam());
            event.put("extend_channel", config.getExtendChannel());
            event.put("version", config.getVersion());
            event.put("trace_id", config.getTraceId());
            event.put("devicecode", config.getDevicecode());
            event.put("appid", config.getAppid());
            event.put("biz", config.getBiz());

            // Envinfo starts as a copy of DeviceUtils' params. Then did and the two addresses
            // overwrite keys of the same name, and the extra entries come last, so they win over
            // all of them.
            JSONObject envinfo = new JSONObject(DeviceUtils.getDeviceParams());
            envinfo.put("did", DeviceIds.getDeviceId(context));
            envinfo.put("client_ipv4", config.getIpv4());
            envinfo.put("client_ipv6", config.getIpv6());
            if (config.getEnvinfoMoreParams() != null) {
                for (Map.Entry<String, Object> entry : config.getEnvinfoMoreParams().entrySet()) {
                    envinfo.put(entry.getKey(), entry.getValue());
                }
            }
            event.put("context", new JSONObject().put("envinfo", envinfo));
        } catch (JSONException e) {
            // only a null key throws, and the keys above are fixed
        }
        return event;
    }
}
