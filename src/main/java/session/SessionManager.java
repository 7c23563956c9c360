/*
 * Creates one random UUID when the class loads and returns that same id for the life of the
 * process; a new process gets a new id.
 */
package session;

import java.util.UUID;

/** The SDK session of this process: one random id, sent with every crash log. */
public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    private final String sessionId = UUID.randomUUID().toString();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public String getSessionId() {
        return sessionId;
    }
}
