/*
 * Formats an author either as the name alone or as "name <email>".
 */
package norterex;

import org.jetbrains.annotations.NotNull;

enum AuthorFormat {
	name, nameAndEmail;

	@NotNull
	String format(@NotNull String name, @NotNull String email) {
		return this == nameAndEmail ? name + " <" + email + ">" : name;
	}
}
