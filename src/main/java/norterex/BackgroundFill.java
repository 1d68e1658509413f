/*
 * A record that holds two flags, logo and stamps, and adds no behaviour.
 */
package norterex;

record BackgroundFill(boolean logo, boolean stamps) {
}
