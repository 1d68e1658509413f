/*
 * Collects bindings into per-index lists for a primary and a secondary side and turns them into a
 * Bindings.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class BindingsBuilder {
    // Fields =================================================================

    private final Map primary = new HashMap();
    private final Map secondary = new HashMap();

    // Construction ===========================================================

    public void add(int readIndex, @NotNull Object binding, @NotNull Side side) {
        // Negative read indices are rejected before either map is touched.
        Preconditions.checkArgument(readIndex >= 0);

        ((List) (side.isPrimary() ? primary : secondary).computeIfAbsent(readIndex, k -> new ArrayList())).add(binding);
    }

    public Bindings build(@NotNull Supplier labelSupplier) {
        // The builder's own maps are passed, so adds after build still show up in the returned
        // Bindings.
        return new Bindings(primary, secondary, labelSupplier);
    }
}
