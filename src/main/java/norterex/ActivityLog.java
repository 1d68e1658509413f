/*
 * An empty final class; the application context holds one instance and returns it from
 * getEventLog.
 */
package norterex;

public final class ActivityLog {
}
