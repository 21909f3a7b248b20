/*
 * Exercises static utility classes that need no SDK setup, calling them directly under
 * Robolectric. The tests pin their edge cases: empty, null or malformed input and values that
 * depend on the emulated device. Where a test changes shared state (System.out, the static
 * network-check flag), it puts it back in a finally block so later tests see the defaults.
 */
package com.ew.commonlogsdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

/**
 * The public utilities that work on their own.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void stringUtilsEdgeCases() throws Exception {
        // With no arguments isAllEmpty is true; a single non-empty argument makes it false.
        assertTrue(StringUtils.isAllEmpty());
        assertTrue(StringUtils.isAllEmpty("", null));
        assertFalse(StringUtils.isAllEmpty("", "a"));
        assertTrue(StringUtils.isEmptyObject(new JSONArray()));
        assertTrue(StringUtils.isEmptyObject(new JSONObject()));
        assertFalse(StringUtils.isEmptyObject(0));
        assertTrue(StringUtils.isBlank(" \t\n"));
        assertFalse(StringUtils.isBlank(" a "));
        // equals compares contents across CharSequence types, and null against text is false.
        assertTrue(StringUtils.equals("ab", new StringBuilder("ab")));
        assertFalse(StringUtils.equals(null, "ab"));
        assertTrue(StringUtils.equalsAll("a"));
        // A single value, or null against a null array, counts as all equal.
        assertTrue(StringUtils.equalsAll(null, (String[]) null));
        assertFalse(StringUtils.equalsAll("a", "a", "b"));
        assertEquals("abc", StringUtils.removeWhitespace(" a b\n\tc"));
        assertEquals("", StringUtils.removeWhitespace(null));
        // Each byte becomes two uppercase hex digits: -1 gives FF and 10 is padded to 0A.
        assertEquals("FF0A", StringUtils.toHex(new byte[]{-1, 10}));
        assertEquals("", StringUtils.randomAlphanumeric(0));
        assertTrue(StringUtils.randomAlphanumeric(40).matches("[0-9a-zA-Z]{40}"));
        assertTrue(StringUtils.randomDigits(8).matches("[0-9]{8}"));

        // Empty input gives null rather than an empty gzip stream; real input decompresses back to
        // the same text.
        assertNull(StringUtils.gzip(new byte[0]));
        byte[] zipped = StringUtils.gzip("payload".getBytes());
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            assertEquals("payload", new String(in.readAllBytes()));
        }
    }

    @Test
    public void md5GivesPaddedLowercaseHexItsUppercaseAndItsMiddle() {
        // Standard MD5 digests in lowercase hex, padded to 32 characters.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.md5(""));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Md5Util.md5("a"));
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", Md5Util.md5Upper(""));
        // md5Short drops the first 8 and last 8 characters of the full hash:
        // d41d8cd98f00b204e9800998ecf8427e becomes 8f00b204e9800998.
        assertEquals("8f00b204e9800998", Md5Util.md5Short(""));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main prints to System.out, so the stream is swapped for a buffer and restored in finally
        // even if main throws.
        System.setOut(new PrintStream(printed));
        try {
            Md5Util.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().trim().matches("[0-9a-f]{32}"));
    }

    @Test
    public void ninePatchParsesItsChunkAndRefusesOddDivisions() {
        // Builds a chunk in the Android 9-patch layout: four count bytes (flag 1, two x divs, two
        // y divs, one colour), two offset ints, padding left/right/top/bottom 1 to 4, a colours
        // offset, then the divs 5,6 and 7,8 and the colour 9.
        ByteBuffer chunk = ByteBuffer.allocate(4 + 4 * 12).order(ByteOrder.nativeOrder());
        chunk.put((byte) 1).put((byte) 2).put((byte) 2).put((byte) 1);
        chunk.putInt(0).putInt(0).putInt(1).putInt(2).putInt(3).putInt(4).putInt(0);
        chunk.putInt(5).putInt(6).putInt(7).putInt(8).putInt(9);
        NinePatch patch = NinePatch.parse(chunk.array());
        assertEquals(1, patch.padding.left);
        assertEquals(4, patch.padding.bottom);
        assertArrayEquals(new int[]{5, 6}, patch.xDivs);
        assertArrayEquals(new int[]{7, 8}, patch.yDivs);
        assertArrayEquals(new int[]{9}, patch.colors);

        // A first byte of 0 makes parse return null.
        assertNull(NinePatch.parse(new byte[]{0}));
        // A chunk declaring three x divisions makes parse throw.
        assertThrows(RuntimeException.class, () -> NinePatch.parse(new byte[]{1, 3, 2, 0}));
    }

    @Test
    public void systemPropsAndSdkVersionReadTheDevice() {
        // Passes only when Robolectric emulates API level 35; an unknown property falls back to
        // the default and is reported as absent.
        assertEquals("35", SystemProps.get("ro.build.version.sdk", "none"));
        assertEquals("none", SystemProps.get("no.such.property", "none"));
        assertFalse(SystemProps.containsKey("no.such.property"));

        // A null context gives target SDK 0, so the Marshmallow check is false.
        assertEquals(0, SdkVersion.getTargetSdkVersion(null));
        assertFalse(SdkVersion.isTargetAtLeastMarshmallow(null));
        assertTrue(SdkVersion.isTargetAtLeastMarshmallow(app));
        assertTrue(SdkVersion.hasRuntimePermissions());
        assertTrue(SdkVersion.isApiLevelR());
    }

    @Test
    public void memoryMonitorMeasuresTheHeapAgainstItsMaximum() throws InterruptedException {
        MemoryMonitor.MemoryStats stats = MemoryMonitor.getMemoryStats();
        // Used memory is total minus free, and usagePercent is used over max times 100.
        assertEquals(stats.totalMb - stats.freeMb, stats.usedMb, 0.01);
        assertEquals(stats.usedMb / stats.maxMb * 100, stats.usagePercent, 0.5);
        assertTrue(stats.toString().startsWith("Memory[Used: "));
        assertTrue(MemoryMonitor.getDetailedMemory(app).toString().contains("PSS: "));
        // Memory pressure means usage above 85 percent.
        assertEquals(stats.usagePercent > 85, MemoryMonitor.isMemoryPressure());
        MemoryMonitor.cleanupMemory(app);

        // Monitoring runs on a daemon thread named MemoryMonitor, so it cannot keep the JVM alive.
        MemoryMonitor.startMonitoring(app);
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("MemoryMonitor") && thread.isDaemon()));
    }

    @Test
    public void networkUtilTellsReachableHostsAndHonoursTheCheckFlag() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        try {
            // A listening server counts as reachable within the 2000 ms limit.
            assertTrue(NetworkUtil.isReachable("http://127.0.0.1:" + server.getAddress().getPort(), 2000));
        } finally {
            server.stop(0);
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            // Closed before the check so the port is free and nothing answers.
            socket.close();
            assertFalse(NetworkUtil.isReachable("http://127.0.0.1:" + socket.getLocalPort(), 2000));
        }

        assertTrue(NetworkUtil.isNetworkAvailable(app));
        // With no active network, isNetworkAvailable is false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.isNetworkAvailable(app));

        // With the check off, isNetworkAvailable is true even for a null context; the static flag
        // is restored so other tests keep checking.
        ConfigFlags.networkCheckEnabled = false;
        try {
            assertTrue(NetworkUtil.isNetworkAvailable(null));
        } finally {
            ConfigFlags.networkCheckEnabled = true;
        }
    }
}
