/*
 * A sealed interface: only the five listed event types may implement it directly.
 */
package norterex;

public sealed interface SessionEvent
        permits StreamEvent,
        MessageEvent,
        ToolCallEvent,
        ActivityEvent,
        PlainEvent {
}
