/*
 * Carries an error code, a sub-code and a message; the superclass message joins them, for example
 * "[1050, -1, IOException: x]".
 */
package app.download;

public class DownloadException extends Exception {
    public final int errorCode;
    public final int subCode;
    public final String message;

    public DownloadException(int errorCode, int subCode, String message, Throwable cause) {
        super("[" + errorCode + ", " + subCode + ", " + message + "]", cause);
        this.errorCode = errorCode;
        this.subCode = subCode;
        this.message = message;
    }
}
