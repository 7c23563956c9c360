/*
 * Immutable record of one error. The time is kept as text, in the form the tests check: date, T,
 * time to the second, then Z.
 */
package usage;

/**
 * One recorded error: stack trace, UTC time and the data being handled.
 */
public final class CrashLog {
    private final String stackTrace;
    private final String crashTime;
    private final String crashData;

    public CrashLog(String stackTrace, String crashTime, String crashData) {
        this.stackTrace = stackTrace;
        this.crashTime = crashTime;
        this.crashData = crashData;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getCrashTime() {
        return crashTime;
    }

    public String getCrashData() {
        return crashData;
    }
}
