/*
 * A LineSource under a further name; it adds no members.
 */
package norterex;

interface LineModel extends LineSource {
}
