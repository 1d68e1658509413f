/*
 * An enum of rendering options with the single constant standard.
 */
package norterex;

enum RenderOptions {
	standard
}
