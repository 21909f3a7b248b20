/*
 * Runs whole reporters under Robolectric against one local CollectionServer for the class. Helpers
 * create or init reporters, find what the server received, and read the records each reporter's
 * DBManager keeps by type, while waitFor drives the main looper until a condition holds. Reporters
 * outlive each test, so every test registers its appkey's secret on the server and looks only for
 * its own appkey's events. Type 0 records go out at once, and type 1 records wait for a later send
 * such as the heartbeat, onResume or a regained network, as the routing and resume tests check.
 */
package com.ew.commonlogsdk.core;

import static com.ew.commonlogsdk.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ew.commonlogsdk.MainLooper;
import com.ew.commonlogsdk.bean.EventRecord;
import com.ew.commonlogsdk.bean.NetworkChangeBroadcastReceiver;
import com.ew.commonlogsdk.bean.ReportConfig;
import com.ew.commonlogsdk.open.EEventExtend;
import com.ew.commonlogsdk.open.EEventInitConfig;
import com.ew.commonlogsdk.open.EEventInstanceConfig;
import com.ew.commonlogsdk.open.EEventLoginConfig;
import com.ew.commonlogsdk.util.DeviceUtils;
import com.ew.commonlogsdk.util.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import collector.CollectionServer;

/**
 * The reporter's jobs against the stub collection server on 127.0.0.1, whose whitelist names
 * "pay". Each test uses its own appkey, as reporters live as long as the process.
 */
@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {

    /**
     * Every reporter uses this secret unless a test passes its own. reporter() gives it to the
     * server, and stored() derives the store key from it through signKey.
     */
    private static final String APPSEC = "test-secret";
    private static CollectionServer server;
    private static String host;

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws IOException {
        // The appsecs map starts empty, and reporter() adds each appkey's secret before the
        // reporter is created.
        server = new CollectionServer(new HashMap<>(), List.of("pay"), 200, 20);
        // Port 0 lets the system pick a free port, and start returns the port it chose.
        host = "http://127.0.0.1:" + server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private EventReporter reporter(String appkey, String appsec, String hostUrl) {
        // putIfAbsent keeps a secret already registered for the appkey. The refused test
        // overwrites it afterwards with put.
        server.appsecs.putIfAbsent(appkey, appsec);
        EEventInstanceConfig config = new EEventInstanceConfig();
        config.setAppkey(appkey);
        config.setAppsec(appsec);
        config.setHost(hostUrl);
        // getOrCreate keeps one reporter per appkey for the whole process, so the appkey alone
        // identifies it across calls and tests.
        return EventReporter.getOrCreate(app, config);
    }

    private EventReporter reporter(String appkey) {
        return reporter(appkey, APPSEC, host);
    }

    /** Inits the reporter and waits until a just-in-time event of it has reached the server. */
    private EventReporter ready(String appkey) {
        EventReporter reporter = reporter(appkey);
        EEventInitConfig initConfig = new EEventInitConfig();
        initConfig.setMainChannel("main-" + appkey);
        reporter.init(initConfig);
        // The third argument 0 routes ping to type 0, and onDestroy flushes the queue instead of
        // waiting for the batch processor. The ping can therefore arrive well before any
        // heartbeat, once init has finished.
        reporter.customEvent("ping", null, 0);
        reporter.onDestroy();
        awaitEvent(appkey, "ping");
        return reporter;
    }

    /**
     * Scans everything the server has received, under the lock of the events list itself. It
     * returns the first event whose who is the appkey and whose action or what is the name, or
     * null if there is none.
     */
    private static JSONObject received(String appkey, String name) {
        synchronized (server.events) {
            for (String text : server.events) {
                JSONObject event;
                try {
                    event = new JSONObject(text);
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
                if (appkey.equals(event.optString("who"))
                        && (name.equals(event.optString("action")) || name.equals(event.optString("what")))) {
                    return event;
                }
            }
        }
        return null;
    }

    private static JSONObject awaitEvent(String appkey, String name) {
        return awaitEvent(appkey, name, 20000);
    }

    /** A timeout below the normal heartbeat's 10 s shows that something other than it sent the event. */
    private static JSONObject awaitEvent(String appkey, String name, long timeoutMs) {
        waitFor(() -> received(appkey, name) != null, timeoutMs);
        return received(appkey, name);
    }

    /**
     * Reads the records kept for the appkey through its DBManager, passing the key that signKey
     * derives from the secret. Type 0 holds just-in-time records and type 1 normal ones.
     */
    private List<EventRecord> stored(String appkey, String appsec, int type) {
        ReportConfig config = new ReportConfig();
        config.setAppkey(appkey);
        return DBManager.getInstance(app, config)
                .queryRecordsWithLimit(CollectionServer.signKey(appsec), type, 0, 2000);
    }

    private List<EventRecord> stored(String appkey, int type) {
        return stored(appkey, APPSEC, type);
    }

    private static EEventLoginConfig login(String userId) {
        EEventLoginConfig login = new EEventLoginConfig();
        login.setUserId(userId);
        login.setRegister(1);
        return login;
    }

    /**
     * Reads name=number from describeStats, so batches=1 gives 1, and fails the test if the name
     * is missing.
     */
    private static int statsValue(EventReporter reporter, String name) {
        Matcher matcher = Pattern.compile(name + "=(\\d+)").matcher(reporter.describeStats());
        assertTrue(matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    public void getOrCreateKeepsOneReporterPerAppkeyAndStartsItsBatchProcessor() {
        EventReporter reporter = reporter("create");
        assertSame(reporter, reporter("create"));
        assertNotSame(reporter, reporter("create-other"));

        // A customEvent without a type and off the whitelist becomes one normal record of type 1.
        reporter.customEvent("one", null);
        waitFor(() -> stored("create", 1).size() == 1);
        // the batch is counted just after its insert returns
        waitFor(() -> statsValue(reporter, "batches") == 1);
    }

    @Test
    public void initTakesServerTimeConfigAndAddressesAndASecondInitIsIgnored() throws Exception {
        long before = System.currentTimeMillis();
        EventReporter reporter = ready("init");

        // The reporter was created after before was taken, so a last time at or after it shows
        // that init's request updated it.
        assertTrue(DeviceIdManager.getInstance().getLastTime() >= before);
        // -1 is only the default for a missing value, so reading 0 shows that init wrote
        // LastMethod.
        assertEquals(0, (int) PrefsStore.getInteger("LastMethod", -1));
        assertTrue(reporter.getWhitelist().contains("pay"));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof NetworkChangeBroadcastReceiver));

        EEventInitConfig other = new EEventInitConfig();
        other.setMainChannel("other");
        // This second init is ignored: the pay event below still carries main-init rather than
        // other.
        reporter.init(other);
        reporter.customEvent("pay", new EEventExtend().put("sku", "gold"));
        JSONObject event = awaitEvent("init", "pay");
        assertEquals("main-init", event.getString("main_channel"));
        JSONObject envinfo = event.getJSONObject("context").getJSONObject("envinfo");
        assertEquals("127.0.0.1", envinfo.getString("client_ipv4"));
        assertEquals(reporter.getDid(), envinfo.getString("did"));
        assertEquals(DeviceUtils.getOAID(), envinfo.getString("oaid"));
        assertNotEquals("", envinfo.getString("oaid"));
        assertNotEquals("", envinfo.getString("gaid"));
    }

    @Test
    public void initCanBeCalledAgainAfterItsRequestFailedAndSetHostMovesTheRequests() throws IOException {
        String closed;
        // Closing the socket right away leaves a local port with nothing listening, so every
        // request of the first init fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }
        EventReporter reporter = reporter("retry", APPSEC, closed);
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        reporter.init(new EEventInitConfig());
        // doInit has sent its requests to the closed port once it registered the receiver
        waitFor(() -> shadowOf(app).getRegisteredReceivers().size() > receivers);
        // A further second of looper time lets the failed init's results be handed over before the
        // retry.
        MainLooper.run(1000);

        // setHost moves later requests to the live server, and the second init is accepted because
        // the first one failed.
        reporter.setHost(host);
        reporter.init(new EEventInitConfig());
        reporter.customEvent("again", null, 0);
        reporter.onDestroy();
        awaitEvent("retry", "again");
    }

    @Test
    public void customEventOfAWhitelistedIdReachesTheServerAndIsDeleted() throws Exception {
        EventReporter reporter = ready("custom");
        // pay is on the server's whitelist, so even without a type it goes out at once, and its
        // type 0 record is deleted afterwards.
        reporter.customEvent("pay", new EEventExtend().put("sku", "gold"));

        assertEquals("gold", awaitEvent("custom", "pay").getJSONObject("ev_extend").getString("sku"));
        waitFor(() -> stored("custom", 0).isEmpty());
    }

    @Test
    public void launchAndLoginRecordsGoOutWhenTheAppResumes() throws Exception {
        EventReporter reporter = ready("resume");
        // Launch and login are held back as two normal records of type 1 until onResume sends
        // them.
        reporter.onAppLaunch();
        reporter.loginEvent(login("user-1"));
        reporter.onDestroy();
        waitFor(() -> stored("resume", 1).size() == 2);

        reporter.onResume();
        // The 5 s limit is below the 10 s heartbeat, so login must have been sent by onResume.
        assertEquals("user-1", awaitEvent("resume", "login", 5000).getString("uid"));
        assertEquals("", awaitEvent("resume", "startup").getString("uid"));
        waitFor(() -> stored("resume", 1).isEmpty());
    }

    @Test
    public void onDestroyFlushesQueuedEventsWithoutWaitingForTheBatchProcessor() {
        EventReporter reporter = reporter("destroy");
        // Three events with no type must become three type 1 records within 3 s, which only the
        // flush by onDestroy can bring about.
        for (int i = 0; i < 3; i++) {
            reporter.customEvent("queued", null);
        }
        reporter.onDestroy();
        waitFor(() -> stored("destroy", 1).size() == 3, 3000);
    }

    @Test
    public void didIsMadeOnceAndKept() {
        EventReporter reporter = reporter("did");
        String did = reporter.getDid();
        // One did serves every reporter in the process, unlike the trace id, which is made per
        // reporter.
        assertEquals(36, did.length());
        assertEquals(did, reporter.getDid());
        assertEquals(did, reporter("did-other").getDid());
        assertEquals(did, PrefsStore.getString("EEvent_DID"));

        String[] fromCallback = new String[1];
        // The callback form is awaited, since its answer may come on a later turn of the looper.
        reporter.getDid(value -> fromCallback[0] = value);
        waitFor(() -> fromCallback[0] != null);
        assertEquals(did, fromCallback[0]);
    }

    @Test
    public void traceIdIsMadeOncePerReporter() {
        EventReporter reporter = reporter("trace");
        String traceId = reporter.getTraceId();
        assertEquals(traceId, reporter.getTraceId());
        assertNotEquals(traceId, reporter("trace-other").getTraceId());
    }

    @Test
    public void regainedNetworkSendsPendingNormalRecordsAtOnce() {
        EventReporter reporter = ready("network");
        reporter.customEvent("offline", null);
        reporter.onDestroy();
        waitFor(() -> stored("network", 1).size() == 1);

        // The connectivity broadcast reaches the receiver that init registered, which must send
        // the pending normal record within 5 s, before a heartbeat would.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitEvent("network", "offline", 5000);
    }

    @Test
    public void initWithoutAnOaidRemovesRecordsOlderThan14Days() {
        EventReporter reporter = reporter("clean");
        long now = System.currentTimeMillis();
        long day = TimeUnit.DAYS.toMillis(1);
        ReportConfig config = new ReportConfig();
        config.setAppkey("clean");
        // One record is 15 days old and one 13 days old, so only the older falls past the 14-day
        // cut. Both are stored with APPSEC's sign key, as the reporter's own records are.
        DBManager.getInstance(app, config).insertRecords(List.of(
                new EventRecord(null, now - 15 * day, new HashMap<>(), 1),
                new EventRecord(null, now - 13 * day, new HashMap<>(), 1)), CollectionServer.signKey(APPSEC));

        // Empty oaid and gaid give the no-oaid state in which init removes the old records.
        reporter.setOaid("", "");
        assertEquals("", DeviceUtils.getOAID());
        reporter.init(new EEventInitConfig());
        waitFor(() -> stored("clean", 1).size() == 1);
        assertEquals(now - 13 * day, stored("clean", 1).get(0).getTimestamp());
    }

    @Test
    public void eventsAreRoutedByWhitelistAndType() {
        EventReporter reporter = reporter("route");
        // With vip and login whitelisted, the vip event, the type 0 asked event and the login go
        // to type 0, and only normal goes to type 1.
        reporter.setWhitelist(new ArrayList<>(List.of("vip")));
        reporter.addWhitelistEntry("login");
        reporter.customEvent("vip", null);
        reporter.customEvent("asked", null, 0);
        reporter.customEvent("normal", null);
        reporter.loginEvent(login("user-2"));
        reporter.onDestroy();

        waitFor(() -> stored("route", 0).size() == 3);
        assertEquals("normal", stored("route", 1).get(0).getParams().get("action"));
    }

    @Test
    public void aFullBatchIsStoredAtOnceAndTheQueueRefusesEventsPast1000() {
        EventReporter reporter = reporter("limits");
        for (int i = 0; i < 20; i++) {
            reporter.customEvent("batch", null);
        }
        waitFor(() -> stored("limits", 1).size() == 20, 3000);

        ReportConfig config = new ReportConfig();
        config.setAppkey("limits");
        // holding the store keeps the batch processor from draining while the queue fills
        synchronized (DBManager.getInstance(app, config)) {
            for (int i = 0; i < 1100; i++) {
                reporter.customEvent("flood", null);
            }
        }
        // Subtracting the first 20 leaves the flood's accepted count. The queue takes 1000, and up
        // to one batch of 20 may already have been taken before the lock was held, hence the range
        // from 1000 to 1020.
        int accepted = statsValue(reporter, "events") - 20;
        assertTrue("accepted " + accepted, accepted >= 1000 && accepted <= 1020);
    }

    @Test
    public void aRefusedUploadKeepsItsRecordsForALaterHeartbeat() {
        // The reporter signs with wrong-secret while the server, after the put below, expects
        // right-secret, so every upload is refused.
        EventReporter reporter = reporter("refused", "wrong-secret", host);
        server.appsecs.put("refused", "right-secret");
        reporter.init(new EEventInitConfig());
        reporter.customEvent("kept", null, 0);
        reporter.onDestroy();

        waitFor(() -> statsValue(reporter, "fail") > 0);
        // The refused record stays in type 0, readable with the reporter's own key, and the server
        // has not kept it.
        assertEquals(1, stored("refused", "wrong-secret", 0).size());
        assertNull(received("refused", "kept"));

        // Once the server accepts the reporter's secret, a later heartbeat sends the kept record
        // without any new call from the test.
        server.appsecs.put("refused", "wrong-secret");
        awaitEvent("refused", "kept");
        waitFor(() -> stored("refused", "wrong-secret", 0).isEmpty());
    }
}
