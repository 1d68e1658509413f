/*
 * Holds the root element of an XML tree and returns it unchanged.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ProductTree {
	private final XmlElement root;

	ProductTree(@NotNull XmlElement root) {
		this.root = root;
	}

	@NotNull XmlElement getRoot() {
		return root;
	}
}
