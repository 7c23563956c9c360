/*
 * Captures the main looper from a context once. Each check throws IllegalStateException when the
 * calling thread's looper is a different one, or when the thread has no looper at all.
 */
package threading;

import android.content.Context;
import android.os.Looper;

/**
 * Enforces that the player is used from the main thread.
 */
public final class ThreadGuard {
    private final Looper mainLooper;

    private ThreadGuard(Looper mainLooper) {
        this.mainLooper = mainLooper;
    }

    public static ThreadGuard create(Context context) {
        return new ThreadGuard(context.getMainLooper());
    }

    public void check() {
        if (Looper.myLooper() != mainLooper) {
            throw new IllegalStateException("Player accessed on a thread other than the main thread");
        }
    }
}
