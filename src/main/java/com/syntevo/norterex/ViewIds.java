/*
 * String identifiers for the graph, graph files, refs and stashes views, in a class that cannot be
 * instantiated.
 */
package com.syntevo.norterex;

public final class ViewIds {
	public static final String GRAPH = "graph";
	public static final String GRAPH_FILES = "graphFiles";
	public static final String REFS = "refs";
	public static final String STASHES = "stashes";

	private ViewIds() {
	}
}
