/*
 * A record that pairs a fence marker character with a length.
 */
package norterex;

record CodeFence(char marker, int length) {
}
