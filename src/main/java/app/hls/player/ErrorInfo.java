/*
 * Holds diagnostic details of one player failure: the failure type, the HTTP status, the URL and
 * free text. The fields are fixed at construction, and only the status can be read directly;
 * toString puts all four into one line for logs.
 */
package app.hls.player;

/**
 * Diagnostic details of a PlayerError: failure type, HTTP status (-1 when none), URL and details.
 */
public final class ErrorInfo {
    /**
     * -1 when the failure had no HTTP response.
     */
    public final int statusCode;
    private final String type;
    private final String url;
    private final String details;

    public ErrorInfo(String type, int statusCode, String url, String details) {
        this.type = type;
        this.statusCode = statusCode;
        this.url = url;
        this.details = details;
    }

    @Override
    public String toString() {
        return "ErrorInfo{type=" + type + ", status=" + statusCode + ", url=" + url + ", details=" + details + "}";
    }
}
