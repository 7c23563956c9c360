/*
 * Builds a DownloadRequest from a DlServiceSpec and the content URL, which becomes both the
 * request's content id and the ContentInfo URL. Plain spec values are copied across. File names,
 * license metadata, track ids and the newest playback position are derived from them.
 */
package app.download;

import android.net.Uri;

import app.hls.LicenseMetadata;
import app.media.ContentInfo;
import app.util.AppLog;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestFactory {
    private final DlServiceSpec spec;
    private final String url;

    public RequestFactory(DlServiceSpec spec, String url) {
        this.spec = spec;
        this.url = url;
    }

    /**
     * Picks the position with the largest height among the "h_<n>" keys: {"h_2": "p/a", "h_7":
     * "p/b"} returns "p/b". An empty or absent position JSON gives null.
     */
    private String findLatestPosition() throws JSONException {
        String json = spec.getValue(DlServiceSpec.KEY_POS);
        String latestValue = null;
        if (!AppLog.isEmpty(json)) {
            JSONObject posJson = new JSONObject(json);
            int maxH = -1;
            String latestKey = null;

            Iterator<String> itr = posJson.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                int h = Integer.parseInt(key.split("_")[1]);
                if (h > maxH) {
                    latestKey = key;
                    maxH = h;
                }
            }
            if (latestKey != null) latestValue = posJson.getString(latestKey);
        }
        return latestValue;
    }

    /**
     * Options must be non-empty JSON holding an integer array "tids", or JSONException is thrown;
     * [4, 9] gives {4, 9}.
     */
    private int[] getTrackIds() throws JSONException {
        String json = spec.getValue(DlServiceSpec.KEY_OPTS);
        if (AppLog.isEmpty(json)) {
            throw new JSONException("empty options");
        }
        JSONObject optsJson = new JSONObject(json);
        JSONArray tids = optsJson.getJSONArray("tids");
        int[] trackIds = new int[tids.length()];
        for (int i = 0; i < tids.length(); i++) {
            trackIds[i] = tids.getInt(i);
        }
        return trackIds;
    }

    public DownloadRequest toRequest() throws JSONException {
        String type = spec.getValue(DlServiceSpec.KEY_TYPE);
        String loc = spec.getValue(DlServiceSpec.KEY_LOC);
        String manifestURL = spec.getValue(DlServiceSpec.KEY_MANF);
        String licURL = spec.getValue(DlServiceSpec.KEY_LIC);
        String ltp = spec.getValue(DlServiceSpec.KEY_LTP);
        String meta = spec.getValue(DlServiceSpec.KEY_META);

        String manfFileName = Uri.parse(manifestURL).getLastPathSegment();
        // The original-file name is the manifest's last path segment plus ".ori", so "main.mpd"
        // becomes "main.mpd.ori".
        String manfFileNameExt = manfFileName + ".ori";
        LicenseMetadata licenseMetadata = new LicenseMetadata(meta);
        String contentId = licenseMetadata.getPrimaryKey();
        String keySetId = licenseMetadata.getSecondaryKey();
        long expiration = licenseMetadata.getDurationMs();
        // ContentInfo is built from the URL plus the primary key, secondary key and duration
        // parsed from the metadata.
        ContentInfo contentInfo = new ContentInfo(3, url, contentId, keySetId, expiration);

        int[] trackIds = getTrackIds();

        String position = findLatestPosition();
        String positionFileName = null;
        // The position file name is the last path segment of the newest position, or null when
        // there is none.
        if (position != null) positionFileName = Uri.parse(position).getLastPathSegment();

        return new DownloadRequest(url, type, meta, manifestURL, licURL, ltp,
                position, loc, positionFileName,
                manfFileName, manfFileNameExt, contentInfo, trackIds);
    }
}
