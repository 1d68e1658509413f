// Stand-in for the maker's property library (com.syntevo.q.core.prop), which cannot be had:
// declares an integer setting on a property class or on its extends clause.
package com.syntevo.q.core.prop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface QPropDescI {
	String key();

	int def();

	int min() default Integer.MIN_VALUE;

	int max() default Integer.MAX_VALUE;

	boolean needsRestart() default false;

	String desc();
}
