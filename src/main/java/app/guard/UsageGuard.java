/*
 * Records one use of a public SDK method each time check() is called from it. It finds the calling
 * method from the current stack trace and increments that (class simple name, method name) pair in
 * the KeyStore. A database error is only logged, so counting can never make the SDK call fail.
 */
package app.guard;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import app.download.KeyStore;
import app.util.AppLog;

/**
 * Counts the public SDK calls: each check() records one use of the method that called it, as a
 * usage row (class simple name, method name) in the KeyStore.
 */
public final class UsageGuard {
    private static final String TAG = "UsageGuard";
    private final Context context;

    private UsageGuard(Context context) {
        // Keeps the application context when there is one, so the guard does not hold on to an
        // Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static UsageGuard of(Context context) {
        return new UsageGuard(context);
    }

    public void check() {
        // [0] check, [1] the SDK method that called it
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        String className = caller.getClassName();
        // Keeps only the text after the last dot, e.g. "app.download2.Foo" becomes "Foo"; a nested
        // class keeps its "$" part.
        String module = className.substring(className.lastIndexOf('.') + 1);
        try {
            KeyStore.getInstance(context).countUsage(module, caller.getMethodName());
        } catch (SQLiteException e) {
            AppLog.error(TAG, e.toString());
        }
    }
}
