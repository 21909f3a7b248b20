/*
 * Stand-in for the collection server, a small working replacement for the service the SDK reports
 * to, so the example and the tests run against something real on this machine. It answers the
 * SDK's four requests: the init request (server time), the client address look-ups, the remote
 * config (whitelist, just-in-time interval and queue size) and the event batches, which it
 * decrypts, un-gzips and checks against md5(md5(payload) + appsec). It prints every event it takes
 * as one JSON line and refuses a wrong sign or an unreadable body with an HTTP error.
 *
 * Run: java stubs/collector/CollectionServer.java <port> <appkey:appsec>... [whitelist=id,id] [interval=ms] [queue=n]
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CollectionServer {

    /** Every event taken, in the order it came. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** appkey to appsec; a caller may change it while the server runs. */
    public final Map<String, String> appsecs = new ConcurrentHashMap<>();

    private final List<String> whitelist;
    private final int interval;
    private final int queueSize;
    private HttpServer server;

    public CollectionServer(Map<String, String> appsecs, List<String> whitelist, int interval, int queueSize) {
        this.appsecs.putAll(appsecs);
        this.whitelist = whitelist;
        this.interval = interval;
        this.queueSize = queueSize;
    }

    /** Listens on 127.0.0.1 and returns the port, which port 0 leaves to the system. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String appkey = exchange.getRequestHeaders().getFirst("appkey");
            String appsec = appkey == null ? null : appsecs.get(appkey);
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (appsec == null) {
                reply(exchange, 403, "unknown appkey");
            } else if (path.endsWith("/app")) {
                takeEvents(exchange, appsec, query.get("sign"), body);
            } else if (path.endsWith("/conf")) {
                String conf = "{\"hpActionConf\":{\"reportIntervalMs\":" + interval + ",\"queueSize\":" + queueSize
                        + ",\"list\":[{\"who\":\"" + appkey + "\",\"actions\":[" + quoted(whitelist) + "]}]}}";
                reply(exchange, 200, "{\"data\":\"" + encrypt(conf, signKey(appsec)) + "\"}");
            } else if (query.containsKey("init")) {
                reply(exchange, 200, "{\"timestamp\":" + System.currentTimeMillis() + "}");
            } else if (query.containsKey("v4ClientVersion") || query.containsKey("v6ClientVersion")) {
                InetAddress address = exchange.getRemoteAddress().getAddress();
                boolean v4 = query.containsKey("v4ClientVersion");
                boolean matches = v4 ? address instanceof Inet4Address : address instanceof Inet6Address;
                reply(exchange, 200, "{\"data\":\"" + (matches ? address.getHostAddress() : "") + "\"}");
            } else {
                reply(exchange, 404, "unknown request");
            }
        } catch (Exception e) {
            reply(exchange, 400, "unreadable request: " + e);
        }
    }

    private void takeEvents(HttpExchange exchange, String appsec, String sign, String body) throws Exception {
        String payload = new String(gunzip(decrypt(body, signKey(appsec))), StandardCharsets.UTF_8);
        if (!md5(md5(payload) + appsec).equals(sign)) {
            reply(exchange, 403, "bad sign");
            return;
        }
        for (String event : splitArray(payload)) {
            events.add(event);
            System.out.println(event);
        }
        reply(exchange, 200, "{\"timestamp\":" + System.currentTimeMillis() + "}");
    }

    /** The SDK's sign key: the appsec padded with zeros to 16, as Base64, cut to 16 characters. */
    public static String signKey(String appsec) {
        if (appsec.length() < 16) {
            appsec = appsec + "0".repeat(16 - appsec.length());
        }
        String key = Base64.getEncoder().encodeToString(appsec.getBytes());
        return key.length() >= 16 ? key.substring(0, 16) : appsec;
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    private static String encrypt(String text, String key) throws Exception {
        return Base64.getEncoder().encodeToString(
                cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] decrypt(String text, String key) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text.trim()));
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    /** Lowercase hex MD5 over the platform charset's bytes, as the SDK signs. */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** The objects of a JSON array, each as its own text. */
    static List<String> splitArray(String json) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (depth++ == 1) {
                    start = i;
                }
            } else if ((c == '}' || c == ']') && --depth == 1) {
                items.add(json.substring(start, i + 1));
            }
        }
        return items;
    }

    private static String quoted(List<String> values) {
        List<String> quoted = new ArrayList<>();
        for (String value : values) {
            quoted.add("\"" + value + "\"");
        }
        return String.join(",", quoted);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> appsecs = new HashMap<>();
        List<String> whitelist = new ArrayList<>();
        int interval = 0;
        int queueSize = 0;
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("whitelist=")) {
                whitelist.addAll(List.of(arg.substring("whitelist=".length()).split(",")));
            } else if (arg.startsWith("interval=")) {
                interval = Integer.parseInt(arg.substring("interval=".length()));
            } else if (arg.startsWith("queue=")) {
                queueSize = Integer.parseInt(arg.substring("queue=".length()));
            } else {
                int colon = arg.indexOf(':');
                appsecs.put(arg.substring(0, colon), arg.substring(colon + 1));
            }
        }
        int port = new CollectionServer(appsecs, whitelist, interval, queueSize).start(Integer.parseInt(args[0]));
        System.out.println("collection server on 127.0.0.1:" + port + ", appkeys " + appsecs.keySet());
    }
}
