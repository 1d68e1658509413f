/*
 * Unchecked exception carrying a message and, optionally, a cause.
 */
package norterex;

class StateHashException extends RuntimeException {
	StateHashException(String message) {
		super(message);
	}

	StateHashException(String message, Throwable cause) {
		super(message, cause);
	}
}
