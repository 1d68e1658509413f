/*
 * A session event that carries no data.
 */
package norterex;

record PlainEvent() implements SessionEvent {
}
