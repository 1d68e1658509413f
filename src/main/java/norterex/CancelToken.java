/*
 * A polled cancellation flag; NONE always reports that it is not cancelled.
 */
package norterex;

@FunctionalInterface
public interface CancelToken {
	CancelToken NONE = () -> false;

	boolean isCancelled();
}
