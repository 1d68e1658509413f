/*
 * A single shared empty value, NONE; the private constructor allows no other instance.
 */
package norterex;

final class AuthInfo {
	static final AuthInfo NONE = new AuthInfo();

	private AuthInfo() {
	}
}
