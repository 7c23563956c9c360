/*
 * Assembles a report body from the top-level playbackInfo plus the nested details and meta
 * objects, built anew on each toString call.
 */
package report;

import org.json.JSONException;
import org.json.JSONObject;

/** A feedback report; toString() is its JSON body. */
public final class ReportRequest {
    private final String playbackInfo;
    private final ReportDetails details;
    private final ReportMeta meta;

    public ReportRequest(String playbackInfo, ReportDetails details, ReportMeta meta) {
        this.playbackInfo = playbackInfo;
        this.details = details;
        this.meta = meta;
    }

    @Override
    public String toString() {
        try {
            // Details and meta must be non-null. A JSONException is rethrown unchecked because
            // toString cannot declare it.
            return new JSONObject().put("playbackInfo", playbackInfo).put("details", details.toJson())
                    .put("meta", meta.toJson()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
