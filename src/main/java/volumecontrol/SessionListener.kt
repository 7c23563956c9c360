/*
 * Gives every SessionManagerListener callback an empty default body, so a Kotlin implementation
 * overrides only the callbacks it needs. The type parameter fixes which session kind the callbacks
 * receive.
 */
package volumecontrol

import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManagerListener

/**
 * A SessionManagerListener whose nine callbacks do nothing unless overridden.
 */
interface SessionListener<T : Session> : SessionManagerListener<T> {
    override fun onSessionStarting(session: T) {}

    override fun onSessionStarted(session: T, sessionId: String) {}

    override fun onSessionStartFailed(session: T, error: Int) {}

    override fun onSessionEnding(session: T) {}

    override fun onSessionEnded(session: T, error: Int) {}

    override fun onSessionResuming(session: T, sessionId: String) {}

    override fun onSessionResumed(session: T, wasSuspended: Boolean) {}

    override fun onSessionResumeFailed(session: T, error: Int) {}

    override fun onSessionSuspended(session: T, reason: Int) {}
}
