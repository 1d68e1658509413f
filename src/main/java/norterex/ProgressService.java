/*
 * Class with no state or behaviour of its own.
 */
package norterex;

final class ProgressService {
}
