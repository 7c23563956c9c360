/*
 * Immutable error value whose toString prints all three fields, with a status of -1 when no HTTP
 * status was involved.
 */
package model;

/**
 * Public error handed to the host: code, message and the HTTP status behind it (-1 when none).
 */
public final class SpecError {
    public final int errorCode;
    public final String errorMsg;
    public final int statusCode;

    public SpecError(int errorCode, String errorMsg, int statusCode) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "SpecError{" + errorCode + ", " + errorMsg + ", status " + statusCode + "}";
    }
}
