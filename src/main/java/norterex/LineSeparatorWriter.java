/*
 * Holds one separator string, fixed at construction, in a package-visible field.
 */
package norterex;

final class LineSeparatorWriter {
	final String separator;

	LineSeparatorWriter(String separator) {
		this.separator = separator;
	}
}
