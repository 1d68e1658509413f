/*
 * A StateHashException subtype that only carries a message.
 */
package norterex;

final class BlocksException extends StateHashException {
	BlocksException(String message) {
		super(message);
	}
}
