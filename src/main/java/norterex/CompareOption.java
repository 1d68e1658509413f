/*
 * Comparison option enum whose only constant is DEFAULT.
 */
package norterex;

enum CompareOption {
	DEFAULT
}
