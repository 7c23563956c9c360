/*
 * Holds a download spec as an ordered list of key/value string pairs and converts it between JSON,
 * an Android Parcel and a media3 Download record. parse reads the eight fixed string fields plus a
 * nested positions object and feeds them through SpecBuilder. build then appends the positions as
 * one more entry holding a JSON string. toJson writes the same flat shape that parse reads back,
 * and RequestFactory later reads single values with getValue. fromDownload unwraps the spec string
 * stored under "dlspec" in a download request's data bytes.
 */
package app.download;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import app.util.AppLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.google.common.base.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class DlServiceSpec implements Parcelable {
    public final List<SpecEntry> entries;

    public static final class SpecEntry {
        public final String key;
        public final String value;
        SpecEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Every one of the nine keys must be present as a string, otherwise getString throws
     * JSONException. The KEY_POS value is itself JSON text, so it is parsed a second time.
     */
    public static DlServiceSpec parse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        SpecBuilder builder = new SpecBuilder(jsonObject.getString(KEY_MID), jsonObject.getString(KEY_LOC),
                jsonObject.getString(KEY_TYPE), jsonObject.getString(KEY_META), jsonObject.getString(KEY_MANF),
                jsonObject.getString(KEY_LIC), jsonObject.getString(KEY_LTP), jsonObject.getString(KEY_OPTS));
        JSONObject positions = new JSONObject(jsonObject.getString(KEY_POS));
        Iterator<String> iter = positions.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            // Each position key is read as "h_<number>": "h_12" splits into ["h", "12"] and gives
            // height 12.
            int h = Integer.parseInt(key.split("_")[1]);
            builder.putPosition(h, positions.getString(key));
        }
        return builder.build();
    }

    /**
     * Runs three stages: decode the data bytes as UTF-8 JSON, read "dlspec", then parse it. A
     * JSONException or NullPointerException in any stage is logged and leaves the later values
     * null, so the method returns null unless parse succeeds.
     */
    public static DlServiceSpec fromDownload(Download offlineRecord, Context context) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(new String(offlineRecord.request.data, Charsets.UTF_8));
        } catch (JSONException | NullPointerException e) {
            AppLog.error("DlServiceSpec", Log.getStackTraceString(e));
        }
        String dlSpec = null;
        try {
            if (jsonObject != null) dlSpec = jsonObject.getString("dlspec");
        } catch (JSONException | NullPointerException e) {
            AppLog.error("DlServiceSpec", Log.getStackTraceString(e));
        }
        DlServiceSpec dlspec = null;
        try {
            dlspec = DlServiceSpec.parse(dlSpec);
        } catch (JSONException | NullPointerException e) {
            AppLog.error("DlServiceSpec", Log.getStackTraceString(e));
            // Only a parse failure is also reported to KeyStore, together with the raw spec
            // string.
            KeyStore.getInstance(context).recordError(e, dlSpec);
        }
        return dlspec;
    }

    public static class SpecBuilder {
        private final JSONObject json;
        private final ArrayList<SpecEntry> entries;

        public SpecBuilder(String mid, String loc, String type, String meta, String manf, String lic, String ltp, String opts) {
            json = new JSONObject();
            entries = new ArrayList<>();
            entries.add(new SpecEntry(KEY_MID, mid));
            entries.add(new SpecEntry(KEY_LOC, loc));
            entries.add(new SpecEntry(KEY_TYPE, type));
            entries.add(new SpecEntry(KEY_META, meta));
            entries.add(new SpecEntry(KEY_MANF, manf));
            entries.add(new SpecEntry(KEY_LIC, lic));
            entries.add(new SpecEntry(KEY_LTP, ltp));
            entries.add(new SpecEntry(KEY_OPTS, opts));
        }

        /**
         * Negative heights and empty positions are skipped silently. A repeated height replaces
         * the earlier position, because JSONObject.put overwrites.
         */
        public SpecBuilder putPosition(int height, String position) throws JSONException {
            if (height >= 0 && !AppLog.isEmpty(position)) {
                String key = "h_" + String.valueOf(height);
                json.put(key, position);
            }
            return this;
        }

        /**
         * build adds the KEY_POS entry to the builder's own list and hands that same list to the
         * spec. Each further build call therefore appends another position entry to it.
         */
        public DlServiceSpec build() {
            String pos = json.toString();
            entries.add(new SpecEntry(KEY_POS, pos));
            return new DlServiceSpec(entries);
        }
    }

    private DlServiceSpec(List<SpecEntry> entries) {
        this.entries = entries;
    }

    /**
     * Reads a count followed by that many key/value string pairs, in the same order writeToParcel
     * uses.
     */
    private DlServiceSpec(Parcel in) {
        int len = in.readInt();
        entries = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            String k = in.readString();
            String v = in.readString();
            entries.add(new SpecEntry(k, v));
        }
    }

    /**
     * With duplicate keys the later entry wins, since put overwrites.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (SpecEntry entry : entries) {
            json.put(entry.key, entry.value);
        }
        return json.toString();
    }

    /**
     * Linear search that returns the first matching entry's value, or null when the key is absent.
     */
    public String getValue(String key) {
        for (SpecEntry entry : entries) {
            if (entry.key.equals(key)) {
                return entry.value;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(entries.size());
        for (SpecEntry entry : entries) {
            dest.writeString(entry.key);
            dest.writeString(entry.value);
        }
    }

    public static final Creator<DlServiceSpec> CREATOR = new Creator<DlServiceSpec>() {
        @Override
        public DlServiceSpec createFromParcel(Parcel in) {
            return new DlServiceSpec(in);
        }

        @Override
        public DlServiceSpec[] newArray(int size) {
            return new DlServiceSpec[size];
        }
    };

    static final String KEY_MID = "dss.mid";
    static final String KEY_LOC = "dss.loc";
    static final String KEY_TYPE = "dss.type";
    static final String KEY_META = "dss.meta";
    static final String KEY_MANF = "dss.manf";
    static final String KEY_LIC = "dss.lic";
    static final String KEY_LTP = "dss.lictokenparams";
    static final String KEY_OPTS = "dss.dlopts";
    static final String KEY_POS = "dss.pos";
}
