/*
 * Keeps the SDK's small persistent records in one SQLite database, at version 1, created with six
 * tables on first open. Every read goes through query, which copies each row into a String array,
 * so callers parse numbers themselves. Writes use the writable database directly. Positions are
 * upserted by update then insert, completion dates replace earlier ones, marks and first positions
 * ignore conflicts, and usage counts start at zero and are then incremented. getInstance shares
 * one instance per process, built on the application context.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import app.download2.ErrorInfo;
import app.media.ContentInfo;
import usage.ApiUsage;
import usage.CrashLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * The SDK's local SQLite store: playback positions, older offline downloads with their keys and
 * specs, completion dates, deletion marks, API usage counts and crash logs.
 */
public final class KeyStore extends SQLiteOpenHelper {
    /**
     * onCreate runs these in order on a new database. media_id is the primary key of the first
     * four tables, so each holds one row per id. api_usage is keyed by the module and function
     * pair, and crash_logs gets increasing ids that fix their order.
     */
    private static final String[] TABLES = {
            "CREATE TABLE positions (media_id TEXT PRIMARY KEY, position TEXT, saved_at INTEGER NOT NULL,"
                    + " session_ended INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE offline_media (media_id TEXT PRIMARY KEY, spec TEXT, annotation_code TEXT,"
                    + " key_set_id TEXT, manifest_path TEXT, license_data TEXT, license_url TEXT, dms_ids TEXT,"
                    + " download_path TEXT, title TEXT, description TEXT, status INTEGER, total_bytes INTEGER,"
                    + " downloaded_bytes INTEGER, start_time INTEGER, update_time INTEGER,"
                    + " pending_removal INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE completions (media_id TEXT PRIMARY KEY, completed_at INTEGER NOT NULL)",
            "CREATE TABLE marked_media (media_id TEXT PRIMARY KEY)",
            "CREATE TABLE api_usage (module TEXT NOT NULL, function TEXT NOT NULL, count INTEGER NOT NULL,"
                    + " PRIMARY KEY (module, function))",
            "CREATE TABLE crash_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, stack_trace TEXT, crash_time TEXT,"
                    + " crash_data TEXT)"
    };
    /**
     * The id is bound as an argument, never placed in the SQL text.
     */
    private static final String BY_ID = "media_id = ?";
    private static KeyStore instance;

    private KeyStore(Context context) {
        super(context, "vdo_keystore.db", null, 1);
    }

    public static synchronized KeyStore getInstance(Context context) {
        // Synchronized, so two threads never build two helpers on the same file.
        if (instance == null) {
            instance = new KeyStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private List<String[]> query(String sql, String... args) {
        List<String[]> rows = new ArrayList<>();
        // Every column is read with getString, so numbers come back as text and NULL as null;
        // try-with-resources closes the cursor even when a read throws.
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** One column of the older download row, null without a row. */
    private String offlineValue(String column, String id) {
        List<String[]> rows = query("SELECT " + column + " FROM offline_media WHERE " + BY_ID, id);
        // Only the first row is read; media_id is the primary key, so there is at most one.
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** " IN (?, ?, ...)" for n values. */
    private static String in(int n) {
        // For example, n = 3 gives " IN (?, ?, ?)".
        String[] marks = new String[n];
        Arrays.fill(marks, "?");
        return " IN (" + String.join(", ", marks) + ")";
    }

    // playback positions

    public void savePosition(String id, String positionMs) {
        ContentValues values = new ContentValues();
        values.put("position", positionMs);
        values.put("saved_at", System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        // update returns the number of changed rows. Zero means no row exists for the id, so the
        // same values plus the id are inserted, and session_ended takes its default of 0.
        if (db.update("positions", values, BY_ID, new String[]{id}) == 0) {
            values.put("media_id", id);
            db.insert("positions", null, values);
        }
    }

    /** Stored only on a position row. */
    public void setSessionEnded(String id, boolean ended) {
        ContentValues values = new ContentValues();
        values.put("session_ended", ended ? 1 : 0);
        getWritableDatabase().update("positions", values, BY_ID, new String[]{id});
    }

    /** The saved position (ms as text) and when it was saved; null when none is stored. */
    public Pair<String, Date> getPosition(String id) {
        List<String[]> rows = query("SELECT position, saved_at FROM positions WHERE " + BY_ID, id);
        // saved_at comes back as text and is parsed to epoch ms for the Date; position stays text,
        // as stored.
        return rows.isEmpty() ? null : Pair.create(rows.get(0)[0], new Date(Long.parseLong(rows.get(0)[1])));
    }

    /** Stores a first position; an existing one is kept. */
    public void initPosition(String id, String positionMs) {
        ContentValues values = new ContentValues();
        values.put("media_id", id);
        values.put("position", positionMs);
        values.put("saved_at", System.currentTimeMillis());
        // CONFLICT_IGNORE leaves an existing row untouched, including its saved_at and
        // session_ended.
        getWritableDatabase().insertWithOnConflict("positions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // older offline downloads

    public String getSpec(String id) {
        return offlineValue("spec", id);
    }

    public String getAnnotationCode(String id) {
        return offlineValue("annotation_code", id);
    }

    public String getKeySetId(String id) {
        return offlineValue("key_set_id", id);
    }

    public String getKeyManufacturer(String id) {
        return offlineValue("manifest_path", id);
    }

    /** Base64 licence bytes for the licence release. */
    public String getLicenseData(String id) throws JSONException {
        return offlineValue("license_data", id);
    }

    /** The licence URL the release is sent to. */
    public String getLicenseUrl(String id) {
        return offlineValue("license_url", id);
    }

    public String getDmsIds(String id) {
        return offlineValue("dms_ids", id);
    }

    public String getDownloadPath(String id) {
        return offlineValue("download_path", id);
    }

    public boolean hasLicense(String id) {
        String data = offlineValue("license_data", id);
        // Empty text counts as no licence, the same as a null column or a missing row.
        return data != null && !data.isEmpty();
    }

    /** Ids whose keys were cleared and that wait to be purged. */
    public HashSet<String> getAllIds() {
        HashSet<String> ids = new HashSet<>();
        // Only rows with pending_removal = 1 are returned; clearKeys sets that flag.
        for (String[] row : query("SELECT media_id FROM offline_media WHERE pending_removal = 1")) {
            ids.add(row[0]);
        }
        return ids;
    }

    /** Drops the keys and marks the entry for purging; the licence data stays for its release. */
    public void clearKeys(String id) {
        ContentValues values = new ContentValues();
        // putNull writes SQL NULL, so getKeySetId afterwards returns null, the same as for a
        // missing row.
        values.putNull("key_set_id");
        values.putNull("manifest_path");
        values.put("pending_removal", 1);
        getWritableDatabase().update("offline_media", values, BY_ID, new String[]{id});
    }

    public void deleteEntry(String id) {
        getWritableDatabase().delete("offline_media", BY_ID, new String[]{id});
    }

    /** Older downloads as status records; a null array does not filter. */
    public List<ErrorInfo> getDownloads(String[] mediaIds, int[] statuses) {
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (mediaIds != null) {
            where.add("media_id" + in(mediaIds.length));
            args.addAll(Arrays.asList(mediaIds));
        }
        if (statuses != null) {
            where.add("status" + in(statuses.length));
            for (int status : statuses) {
                // Statuses are added as strings because query binds only text arguments.
                args.add(String.valueOf(status));
            }
        }
        List<ErrorInfo> downloads = new ArrayList<>();
        // For example, ids {a, b} and statuses {3} give WHERE media_id IN (?, ?) AND status IN (?)
        // with the arguments a, b, 3; two null arrays give no WHERE at all.
        for (String[] row : query("SELECT media_id, title, description, status, total_bytes, downloaded_bytes,"
                + " start_time, update_time, download_path FROM offline_media"
                + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where)), args.toArray(new String[0]))) {
            // Column order matches the SELECT; numeric columns that are NULL become 0 through
            // toInt and toLong.
            downloads.add(new ErrorInfo(new ContentInfo(2, row[0], row[1], row[2], 0), null, toInt(row[3]), 0,
                    toLong(row[4]), toLong(row[5]), toLong(row[6]), toLong(row[7]), false, row[8]));
        }
        return downloads;
    }

    private static int toInt(String value) {
        // A NULL column reads as 0; non-numeric text throws NumberFormatException.
        return value != null ? Integer.parseInt(value) : 0;
    }

    private static long toLong(String value) {
        return value != null ? Long.parseLong(value) : 0;
    }

    /** Completion dates of the given downloads that have one; null: all. */
    public Map<String, Date> getCompletionDates(String[] mediaIds) {
        Map<String, Date> dates = new HashMap<>();
        for (String[] row : query("SELECT media_id, completed_at FROM completions"
                + (mediaIds != null ? " WHERE media_id" + in(mediaIds.length) : ""), mediaIds)) {
            dates.put(row[0], new Date(Long.parseLong(row[1])));
        }
        return dates;
    }

    /** Records when a download completed (epoch ms). */
    public void setCompletionDate(String id, long epochMs) {
        ContentValues values = new ContentValues();
        values.put("media_id", id);
        values.put("completed_at", epochMs);
        // CONFLICT_REPLACE overwrites any earlier date for the same id.
        getWritableDatabase().insertWithOnConflict("completions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // media marked for delayed deletion

    public List<String> getMarkedIds() {
        List<String> ids = new ArrayList<>();
        for (String[] row : query("SELECT media_id FROM marked_media")) {
            ids.add(row[0]);
        }
        return ids;
    }

    public void setMarked(String id, boolean marked) {
        if (marked) {
            ContentValues values = new ContentValues();
            values.put("media_id", id);
            // Marking twice keeps a single row; unmarking an id that is not marked deletes
            // nothing.
            getWritableDatabase().insertWithOnConflict("marked_media", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            getWritableDatabase().delete("marked_media", BY_ID, new String[]{id});
        }
    }

    /** The media is still marked for deletion. */
    public boolean hasMedia(String id) {
        return !query("SELECT media_id FROM marked_media WHERE " + BY_ID, id).isEmpty();
    }

    public void removeMedia(String id) {
        // This is the same as unmarking; the offline_media row is not touched.
        setMarked(id, false);
    }

    // API usage

    /** Counts one call of a public SDK function. */
    public void countUsage(String module, String function) {
        SQLiteDatabase db = getWritableDatabase();
        Object[] key = {module, function};
        // The first call for a pair inserts it at 0 and the update then makes it 1; later calls
        // skip the insert and only add 1.
        db.execSQL("INSERT OR IGNORE INTO api_usage (module, function, count) VALUES (?, ?, 0)", key);
        db.execSQL("UPDATE api_usage SET count = count + 1 WHERE module = ? AND function = ?", key);
    }

    public List<ApiUsage> getUsageEntries() {
        List<ApiUsage> entries = new ArrayList<>();
        for (String[] row : query("SELECT module, function, count FROM api_usage")) {
            entries.add(new ApiUsage(row[0], row[1], Integer.parseInt(row[2])));
        }
        return entries;
    }

    public void clearUsage() {
        getWritableDatabase().delete("api_usage", null, null);
    }

    // crash logs

    /** Stores the error with the data being handled; the time is UTC like the upload time. */
    public void recordError(Exception e, String data) {
        // A new formatter is made on each call, so no SimpleDateFormat is shared between threads;
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues values = new ContentValues();
        values.put("stack_trace", Log.getStackTraceString(e));
        values.put("crash_time", format.format(new Date()));
        values.put("crash_data", data);
        getWritableDatabase().insert("crash_logs", null, values);
    }

    public List<CrashLog> getCrashLogs() {
        List<CrashLog> logs = new ArrayList<>();
        // ORDER BY id returns logs in the order they were recorded, since AUTOINCREMENT ids only
        // grow.
        for (String[] row : query("SELECT stack_trace, crash_time, crash_data FROM crash_logs ORDER BY id")) {
            logs.add(new CrashLog(row[0], row[1], row[2]));
        }
        return logs;
    }

    public void clearCrashLogs() {
        // Deletes every row; new ids keep increasing afterwards, because AUTOINCREMENT does not
        // reuse them.
        getWritableDatabase().delete("crash_logs", null, null);
    }
}
