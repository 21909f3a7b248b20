/*
 * Runs SDK requests against a local HttpServer and checks what reaches onSuccess or onError. The
 * handler runs on the server's threads. It counts every hit and records the method, URI, m header
 * and body in seen, so the test can check the outgoing request as well as the result. send sets
 * the callback, then the domain, and waits until a result has arrived. errorCode also clears hits
 * first, so retry counts cover one request only. setUp saves a config with an appkey and sign key
 * to GlobalConfigStore before any request is built.
 */
package com.ew.commonlogsdk.core;

import static com.ew.commonlogsdk.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ew.commonlogsdk.bean.ReportConfig;
import com.ew.commonlogsdk.bean.ResponseData;
import com.ew.commonlogsdk.open.Callback;
import com.ew.commonlogsdk.open.ExError;
import com.ew.commonlogsdk.util.config.GlobalConfigStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The requests against a server whose status and reply each test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private HttpServer server;
    private String url;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * volatile because the test thread sets status and reply while server threads read them, and
     * the handler writes seen for the test thread to read.
     */
    private volatile int status = 200;
    private volatile String reply = "";
    private volatile String seen = "";

    @Before
    public void startServer() throws Exception {
        SdkManager.init(RuntimeEnvironment.getApplication());
        ReportConfig config = new ReportConfig();
        config.setAppkey("requests");
        config.setSignKey("0123456789abcdef");
        GlobalConfigStore.getInstance().saveConfig(config);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " m="
                    + exchange.getRequestHeaders().getFirst("m") + " " + body;
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer there is no body at all; 0 would mean a chunked body of any
            // length instead.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The server listens on loopback at a port the system chose.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Returns ResponseData if onSuccess fired or ExError if onError did, and callers cast to the
     * one they expect; the one-slot array lets the anonymous callback hand its result out.
     */
    private static Object send(BaseRequest request, String domain) {
        Object[] result = new Object[1];
        request.setCallback(new Callback<ResponseData>() {
            @Override
            public void onSuccess(ResponseData data) {
                result[0] = data;
            }

            @Override
            public void onError(ExError exError) {
                result[0] = exError;
            }
        });
        request.setDomain(domain);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private int errorCode(BaseRequest request) {
        // Cleared so the hit count afterwards belongs to this request alone.
        hits.set(0);
        return ((ExError) send(request, url)).getCode();
    }

    @Test
    public void repliesBecomeResponseDataAndRequestsCarryTheirParts() {
        // A server time one minute ahead: getServerTime should be about 60000 ms past the local
        // clock, within 2000 ms.
        reply = "{\"timestamp\":" + (System.currentTimeMillis() + 60000) + "}";
        TimeSyncRequest init = new TimeSyncRequest();
        init.addParams(Map.of("init", "1"));
        ResponseData time = (ResponseData) send(init, url);
        assertEquals(60000, time.getServerTime() - System.currentTimeMillis(), 2000);
        assertEquals(0, time.getMethod());
        // A GET with its params in the query, header m=0 and an empty body, hence the trailing
        // space.
        assertEquals("GET /?init=1 m=0 ", seen);

        reply = "{\"data\":\"10.0.0.7\"}";
        DomainRequest domain = new DomainRequest();
        domain.addParam("v4ClientVersion", "1");
        assertEquals("10.0.0.7", ((ResponseData) send(domain, url + "/")).getData());

        ConfigRequest config = new ConfigRequest();
        config.setPayload("{\"platform\":\"app\"}");
        // ConfigRequest posts to /conf without an m header, and its payload never reaches the body
        // as plain text.
        assertEquals(3, ((ResponseData) send(config, url)).getMethod());
        assertTrue(seen, seen.startsWith("POST /conf m=null "));
        assertFalse(seen, seen.contains("platform"));
    }

    @Test
    public void failuresReachOnErrorWithTheirCodeAfterTheRetriesThatAreNotFatal() throws Exception {
        status = 500;
        // A 500 fails ConfigRequest after a single try, while AppInfoRequest tries 3 times before
        // failing.
        assertEquals(ExErrorCodes.RESPONSE_NOT_OK, errorCode(new ConfigRequest()));
        assertEquals(1, hits.get());
        assertEquals(ExErrorCodes.RESPONSE_NOT_OK, errorCode(new AppInfoRequest()));
        assertEquals(3, hits.get());

        status = 200;
        // An empty 200 reply gives RESPONSE_NULL_DATA; a reply of {} gives DATA_ERROR_3 for
        // AppInfoRequest, again after 3 tries.
        assertEquals(ExErrorCodes.RESPONSE_NULL_DATA, errorCode(new DomainRequest()));
        reply = "{}";
        assertEquals(ExErrorCodes.DATA_ERROR_3, errorCode(new AppInfoRequest()));
        assertEquals(3, hits.get());

        String closed;
        // The port is reserved and then freed when the socket closes, so nothing listens there and
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }
        assertEquals(ExErrorCodes.REQUEST_EXCEPTION, ((ExError) send(new DomainRequest(), closed)).getCode());

        try (ServerSocket silent = new ServerSocket(0)) {
            // Connections wait in the backlog and no reply comes: one 10 s attempt, past
            // LogTaskManager's 8 s task limit.
            String host = "http://127.0.0.1:" + silent.getLocalPort();
            assertEquals(ExErrorCodes.TIME_OUT, ((ExError) send(new DomainRequest(), host)).getCode());
        }

        // With the active network disconnected the request fails before contacting the server, so
        // hits stays 0.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        assertEquals(ExErrorCodes.NETWORK_UNAVAILABLE, errorCode(new TimeSyncRequest()));
        assertEquals(0, hits.get());
    }
}
