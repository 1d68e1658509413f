/*
 * Public final class with no members.
 */
package norterex;

public final class StatusService {
}
