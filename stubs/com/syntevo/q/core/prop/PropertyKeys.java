// Stand-in for the maker's property library (com.syntevo.q.core.prop), which cannot be had:
// finds a property's annotation and reads its value by key or alternate key from the Java system properties.
package com.syntevo.q.core.prop;

import java.lang.annotation.Annotation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PropertyKeys {
	private PropertyKeys() {
	}

	static <A extends Annotation> @NotNull A find(@NotNull Class<?> type, @NotNull Class<A> annotationType) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			final A declared = c.getAnnotation(annotationType);
			if (declared != null) {
				return declared;
			}
			final A onSuperclass = c.getAnnotatedSuperclass() == null ? null : c.getAnnotatedSuperclass().getAnnotation(annotationType);
			if (onSuperclass != null) {
				return onSuperclass;
			}
		}
		throw new IllegalStateException(type.getName() + " has no @" + annotationType.getSimpleName());
	}

	static @Nullable String read(@NotNull String key, @NotNull String alternates) {
		final String value = System.getProperty(key);
		if (value != null || alternates.isEmpty()) {
			return value;
		}
		for (String alternate : alternates.split(",")) {
			final String alternateValue = System.getProperty(alternate.trim());
			if (alternateValue != null) {
				return alternateValue;
			}
		}
		return null;
	}
}
