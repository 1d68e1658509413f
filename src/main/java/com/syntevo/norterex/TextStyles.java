/*
 * Text style constants; the only style defined is a secondary one.
 */
package com.syntevo.norterex;

public enum TextStyles {
	SECONDARY
}
