/*
 * Lists the two stream formats createPlayer chooses between, each with its protocol string.
 */
package app.hls.player;

enum StreamType {
    DASH("dash"),
    HLSE("hlse");

    private final String protocol;

    StreamType(String protocol) {
        this.protocol = protocol;
    }

    String getProtocol() {
        return protocol;
    }
}
