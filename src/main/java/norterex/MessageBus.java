/*
 * Declares no fields or methods, so instances carry no state.
 */
package norterex;

public final class MessageBus {
}
