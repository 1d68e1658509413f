/*
 * Lists two targets, NEW_CONVERSATION and SESSION, with no behaviour attached.
 */
package norterex;

public enum CreateTarget {
	NEW_CONVERSATION,
	SESSION
}
