/*
 * Finds elements among a parent's direct children by tag name, in document order. selectOne takes
 * the first match and, when the element is required, throws if there is none.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class XmlQuery {
	private XmlQuery() {
	}

	static @NotNull List<XmlElement> selectAll(@NotNull XmlElement parent, @NotNull String name) {
		final List<XmlElement> result = new ArrayList<>();
		// Only direct children are visited, not deeper descendants; text and comment nodes are
		// skipped.
		for (Node child = parent.element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element element && element.getTagName().equals(name)) {
				result.add(new XmlElement(element));
			}
		}
		return result;
	}

	static @Nullable XmlElement selectOne(@NotNull XmlElement parent, @NotNull String name, boolean required) throws XmlParseException {
		final List<XmlElement> all = selectAll(parent, name);
		if (all.isEmpty() && required) {
			throw new XmlParseException("Missing <" + name + "> in <" + parent.getName() + ">", null);
		}
		return all.isEmpty() ? null : all.getFirst();
	}
}
