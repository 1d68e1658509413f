/*
 * Holds the key string for the graph's stash color. The private constructor keeps the class from
 * being instantiated.
 */
package com.syntevo.norterex;

public final class ColorKeys {
	public static final String graphStash = "graph.stash";

	private ColorKeys() {
	}
}
