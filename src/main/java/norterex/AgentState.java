/*
 * An empty package-private final class with no members.
 */
package norterex;

final class AgentState {
}
