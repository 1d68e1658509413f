/*
 * A callback that checks at numbered steps and may throw CancelCheckException; NONE never throws.
 */
package norterex;

@FunctionalInterface
interface CancelChecker {
	CancelChecker NONE = step -> {
	};

	void check(int step) throws CancelCheckException;
}
