/*
 * Thin wrapper over a DOM element. An absent attribute gives null instead of DOM's empty string,
 * and text content is trimmed.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

final class XmlElement {
	final Element element;

	XmlElement(@NotNull Element element) {
		this.element = element;
	}

	@Nullable String getAttribute(@NotNull String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	@Nullable String getText() {
		final String text = element.getTextContent();
		return text == null ? null : text.trim();
	}

	@NotNull String getName() {
		return element.getTagName();
	}
}
