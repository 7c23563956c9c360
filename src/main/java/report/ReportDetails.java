/*
 * Turns the OTP and playback info of a report into the JSON object that ReportRequest nests under
 * "details"; org.json drops a key whose value is null.
 */
package report;

import org.json.JSONException;
import org.json.JSONObject;

/** The request a feedback report is about. */
public final class ReportDetails {
    private final String otp;
    private final String playbackInfo;

    public ReportDetails(String otp, String playbackInfo) {
        this.otp = otp;
        this.playbackInfo = playbackInfo;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("otp", otp).put("playbackInfo", playbackInfo);
    }
}
