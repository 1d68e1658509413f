/*
 * Stage of an item entry: still updating, or completed.
 */
package norterex;

public enum LifecycleStage {
	UPDATED,
	COMPLETED
}
