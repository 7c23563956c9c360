/*
 * Turns reason and message into the JSON object that ReportRequest nests under "meta"; a null
 * value leaves its key out, because org.json's put removes it.
 */
package report;

import org.json.JSONException;
import org.json.JSONObject;

/** The reason picked for a feedback report (its displayed text) and the user's message. */
public final class ReportMeta {
    private final String reason;
    private final String message;

    public ReportMeta(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("reason", reason).put("message", message);
    }
}
