/*
 * Checks that DBManager keeps event records encrypted and split by type, and that PrefsStore
 * round-trips its values. Each test builds records with the record helper and writes them through
 * insertRecords with one key. It then reads them back by type and id cursor, or deletes or marks
 * them. It looks at the raw table through openDatabase, which is always paired with closeDatabase
 * in a finally. The prefs test reads the private static prefs field by reflection to compare what
 * is really stored with what the getters return.
 */
package com.ew.commonlogsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ew.commonlogsdk.bean.EventRecord;
import com.ew.commonlogsdk.bean.ReportConfig;
import com.ew.commonlogsdk.util.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The encrypted event store and the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    /**
     * A 16-character key used both to encrypt on insert and to decrypt on query; reading with any
     * other key drops the records.
     */
    private static final String KEY = "0123456789abcdef";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ReportConfig config = new ReportConfig();
    private DBManager store;

    @Before
    public void setUp() {
        SdkManager.init(app);
        // System.nanoTime makes the appkey differ between tests; the assertions count rows
        // exactly, so they rely on each test starting with empty tables.
        config.setAppkey("store-" + System.nanoTime());
        store = DBManager.getInstance(app, config);
    }

    /**
     * Builds a record with a null id whose params mix a string, a long and a nested map, so the
     * round trip checks that nested values and their number types come back equal; the tests use
     * type 1 for normal records and type 0 for the ones they call jit.
     */
    private static EventRecord record(String action, long time, int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);
        params.put("time", time);
        Map<String, Object> extend = new HashMap<>();
        extend.put("level", 3);
        params.put("ev_extend", extend);
        return new EventRecord(null, time, params, type);
    }

    @Test
    public void recordsReadBackEqualFromTheTableOfTheirTypeAndAreNotPlainText() {
        long now = System.currentTimeMillis();
        EventRecord normal = record("normal", now, 1);
        EventRecord jit = record("jit", now, 0);
        // insertRecords returns one id per record, in the order given.
        List<Long> ids = store.insertRecords(List.of(normal, jit), KEY);
        assertEquals(2, ids.size());

        // Type 1 from cursor 0 yields only the normal record, so each type is read from its own
        // table.
        List<EventRecord> normals = store.queryRecords(KEY, 1, 0);
        assertEquals(1, normals.size());
        assertEquals(normal.getParams(), normals.get(0).getParams());
        assertEquals(1, normals.get(0).getType());
        List<EventRecord> jits = store.queryRecordsWithLimit(KEY, 0, 0, 10);
        assertEquals(jit.getParams(), jits.get(0).getParams());
        assertEquals(0, jits.get(0).getType());

        // The primary table's content column must not contain the action text, which shows the
        // params are not stored as plain text.
        SQLiteDatabase db = store.openDatabase();
        try (Cursor cursor = db.rawQuery("SELECT content FROM " + config.getPrimaryTable(), null)) {
            assertTrue(cursor.moveToFirst());
            assertFalse(cursor.getString(0).contains("normal"));
        } finally {
            store.closeDatabase();
        }
        // a record that can't be decrypted is left out
        assertTrue(store.queryRecords("fedcba9876543210", 1, 0).isEmpty());
    }

    @Test
    public void queriesStartAboveTheCursorInTimeOrderUpToTheirLimit() {
        long now = System.currentTimeMillis();
        List<EventRecord> records = new ArrayList<>();
        // Inserts e12 first at now-12 down to e1 at now-1, so ids and times rise together.
        for (int i = 12; i > 0; i--) {
            records.add(record("e" + i, now - i, 1));
        }
        List<Long> ids = store.insertRecords(records, KEY);

        // Without an explicit limit at most 10 of the 12 come back, oldest first: e12, carrying
        // the first id.
        List<EventRecord> first = store.queryRecords(KEY, 1, 0);
        assertEquals(10, first.size());
        assertEquals("e12", first.get(0).getParams().get("action"));
        assertEquals(ids.get(0), first.get(0).getRecordId());

        // ids.get(9) is e3's id, and only ids above it qualify (e2 and e1), so 2 records return
        // although the limit is 5.
        List<EventRecord> afterCursor = store.queryRecordsWithLimit(KEY, 1, ids.get(9), 5);
        assertEquals(2, afterCursor.size());
        assertEquals("e2", afterCursor.get(0).getParams().get("action"));
    }

    @Test
    public void deletesRemoveJustTheGivenIdsOrTheOlderNormalRecords() {
        long now = System.currentTimeMillis();
        // Three normal records, one of them 1000 ms older, plus an equally old jit record that
        // lands in the other table.
        List<Long> normalIds = store.insertRecords(List.of(
                record("old", now - 1000, 1), record("new", now, 1), record("gone", now, 1)), KEY);
        store.insertRecords(List.of(record("jit-old", now - 1000, 0)), KEY);

        // Deleting by id removes only "gone".
        assertEquals(1, store.deleteRecordsByIds(config.getPrimaryTable(), List.of(normalIds.get(2))));
        // Removes primary-table records older than now-500, which here is only "old"; the old jit
        // record survives because it is in the other table.
        assertEquals(1, store.deleteRecords(config.getPrimaryTable(), now - 500, KEY));

        List<EventRecord> normals = store.queryRecords(KEY, 1, 0);
        assertEquals(1, normals.size());
        assertEquals("new", normals.get(0).getParams().get("action"));
        assertEquals(1, store.queryRecordsWithLimit(KEY, 0, 0, 10).size());
        // An empty id list deletes nothing and returns 0.
        assertEquals(0, store.deleteRecordsByIds(config.getSecondaryTable(), new ArrayList<>()));
    }

    @Test
    public void statusUpdatesMarkJustTheGivenValidIds() {
        long now = System.currentTimeMillis();
        List<Long> ids = store.insertRecords(List.of(record("a", now, 1), record("b", now, 1)), KEY);
        // 0L and null are skipped, so only the second record is marked and the count is 1.
        assertEquals(1, store.updateStatus(Arrays.asList(ids.get(1), 0L, null), 1));
        assertEquals("0,1", statuses());
        assertEquals(1, store.resetStatus(List.of(ids.get(1))));
        assertEquals("0,0", statuses());
    }

    /**
     * Returns the primary table's status column as one comma-joined string in id order, for
     * example "0,1" when only the second row is marked.
     */
    private String statuses() {
        SQLiteDatabase db = store.openDatabase();
        // The inner ORDER BY fixes the row order before group_concat joins the values.
        try (Cursor cursor = db.rawQuery("SELECT group_concat(status) FROM (SELECT status FROM "
                + config.getPrimaryTable() + " ORDER BY id)", null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        } finally {
            store.closeDatabase();
        }
    }

    @Test
    public void prefsStoreGivesBackEachTypeAndEncodesStrings() throws Exception {
        PrefsStore.putInt("int", 7);
        PrefsStore.putBoolean("bool", true);
        PrefsStore.putLong("long", 1L << 40);
        PrefsStore.putFloat("float", 1.5f);
        assertEquals(7, (int) PrefsStore.getInteger("int"));
        assertTrue(PrefsStore.getBoolean("bool"));
        assertEquals(1L << 40, (long) PrefsStore.getLong("long"));
        assertEquals(1.5f, PrefsStore.getFloat("float"), 0f);
        // A missing key gives back the default passed in.
        assertEquals(5, (int) PrefsStore.getInteger("missing", 5));

        PrefsStore.putEncryptedString("text", "hello");
        // prefs is static, so Field.get takes null; this exposes the stored form behind the
        // getters.
        Field prefs = PrefsStore.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        SharedPreferences raw = (SharedPreferences) prefs.get(null);
        // The raw value is Base64 text rather than the plain string, and getString decodes it
        // back.
        assertEquals("aGVsbG8=", raw.getString("text", null));
        assertEquals("hello", PrefsStore.getString("text"));
        // A value that is not Base64 makes getString return the caller's fallback; an absent key
        // without a fallback gives the empty string.
        raw.edit().putString("broken", "*not base64*").commit();
        assertEquals("fallback", PrefsStore.getString("broken", "fallback"));
        assertEquals("", PrefsStore.getString("absent"));

        // Wrapped in an ArrayList so the object read back is of the class passed to getObject.
        PrefsStore.putObject("object", new ArrayList<>(List.of("a", "b")));
        // putObject stores the object as uppercase hex text.
        assertTrue(raw.getString("object", "").matches("[0-9A-F]+"));
        assertEquals(List.of("a", "b"), PrefsStore.getObject("object", ArrayList.class));
        raw.edit().putString("odd", "ABC").commit();
        // Text that cannot be read back as an object gives null, as an absent key does.
        assertNull(PrefsStore.getObject("odd", ArrayList.class));
        assertNull(PrefsStore.getObject("absent", ArrayList.class));
    }
}
