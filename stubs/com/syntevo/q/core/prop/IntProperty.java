// Stand-in for the maker's property library (com.syntevo.q.core.prop), which cannot be had:
// an integer setting read from the Java system properties by the key of its QPropDescI, else its default,
// kept within the annotation's min and max.
package com.syntevo.q.core.prop;

public abstract class IntProperty {
	private final QPropDescI desc = PropertyKeys.find(getClass(), QPropDescI.class);

	public int getValue() {
		final String value = PropertyKeys.read(desc.key(), "");
		int result = desc.def();
		if (value != null) {
			try {
				result = Integer.parseInt(value.trim());
			}
			catch (NumberFormatException ignored) {
			}
		}
		return Math.max(desc.min(), Math.min(desc.max(), result));
	}
}
