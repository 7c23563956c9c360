/*
 * Wraps an attestation answer body, which AppLog.buildToken puts into the licence token as "sn".
 */
package app.secure;

/**
 * The result of an attestation (SN) step; its body goes into the licence token.
 */
public class SnResponse {
    private final String body;

    public SnResponse(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
