/*
 * Models a relative path as an immutable list of non-empty components, built by splitting on
 * slashes. Equality, hashing and the text form all derive from that list. A key can be extended by
 * a child path or mapped onto a file-system base.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A relative, slash-separated path below some root. */
public final class ContentKey {

    static final ContentKey ROOT = new ContentKey(List.of());
    static final ContentKey COMMIT = of("commit");

    private final @NotNull List<String> components;

    private ContentKey(@NotNull List<String> components) {
        this.components = List.copyOf(components);
    }

    /**
     * Empty pieces are dropped, so "a//b/" gives [a, b], and "" or "/" gives ROOT.
     */
    static @NotNull ContentKey of(@NotNull String path) {
        final List<String> components = new ArrayList<>();
        for (String component : path.split("/")) {
            if (!component.isEmpty()) {
                components.add(component);
            }
        }
        return components.isEmpty() ? ROOT : new ContentKey(components);
    }

    static @NotNull ContentKey parse(@NotNull String path) {
        return of(path);
    }

    /**
     * Resolves each component in turn onto base, so ROOT returns base unchanged.
     */
    static @NotNull Path resolve(@NotNull Path base, @NotNull ContentKey key) {
        Path result = base;
        for (String component : key.components) {
            result = result.resolve(component);
        }
        return result;
    }

    /**
     * The child is parsed the same way as in of, so resolve("") yields a key equal to this one.
     */
    @NotNull ContentKey resolve(@NotNull String child) {
        final List<String> components = new ArrayList<>(this.components);
        components.addAll(of(child).components);
        return new ContentKey(components);
    }

    @NotNull Iterable<String> getComponents() {
        return components;
    }

    @NotNull String getPath() {
        return String.join("/", components);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ContentKey other && components.equals(other.components);
    }

    @Override
    public int hashCode() {
        return components.hashCode();
    }

    @Override
    public String toString() {
        // Shows <root> because the empty path would otherwise print as nothing.
        return components.isEmpty() ? "<root>" : getPath();
    }
}
