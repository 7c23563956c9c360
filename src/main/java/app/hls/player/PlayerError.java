package app.hls.player;

/**
 * Immutable result of error mapping: a code, its message and diagnostic details.
 */
public final class PlayerError {

	/** Error code. */
	public final int code;

	/** Error message. */
	public final String message;

	/** Details about the error. */
	public final ErrorInfo details;

	public PlayerError(int code, String message, ErrorInfo info) {
		this.code = code;
		this.message = message;
		this.details = info;
	}
}
