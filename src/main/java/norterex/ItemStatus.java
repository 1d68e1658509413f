/*
 * Progress states of an item, as IgnoredItem's status uses them.
 */
package norterex;

public enum ItemStatus {
	IN_PROGRESS,
	COMPLETED,
	FAILED
}
