/*
 * Records whether stashes are shown in the graph.
 */
package norterex;

public record GraphOptions(boolean isShowStashes) {
}
