// Stand-in for the maker's property library (com.syntevo.q.core.prop), which cannot be had:
// a boolean setting read from the Java system properties by the key of its QPropDescB, else its default.
package com.syntevo.q.core.prop;

public abstract class BooleanProperty {
	private final QPropDescB desc = PropertyKeys.find(getClass(), QPropDescB.class);

	public boolean getValue() {
		final String value = PropertyKeys.read(desc.key(), desc.alternates());
		return value == null ? desc.def() : Boolean.parseBoolean(value.trim());
	}
}
