/*
 * Holds bindings grouped by read index for two sides as read-only map views, plus a supplier for a
 * label. Instances come from BindingsBuilder or from the shared EMPTY constant.
 */
package norterex;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class Bindings {
    // Fields =================================================================

    public static final Bindings EMPTY = new Bindings(Collections.emptyMap(), Collections.emptyMap(), () -> "");

    private final Map values;
    private final Map attributes;
    @NotNull
    private final Supplier labelSupplier;

    // Equality ===============================================================

    public static boolean isEqual(Bindings lhs, Bindings rhs) {
        // The label supplier is ignored, so bindings with equal maps but different labels count as
        // equal.
        return Objects.equals(lhs.values, rhs.values) &&
               Objects.equals(lhs.attributes, rhs.attributes);
    }

    // Setup ==================================================================

    Bindings(Map values, Map attributes, @NotNull Supplier labelSupplier) {
        // unmodifiableMap wraps rather than copies, so later changes to the passed maps stay
        // visible through these fields.
        this.values = Collections.unmodifiableMap(values);
        this.attributes = Collections.unmodifiableMap(attributes);
        this.labelSupplier = labelSupplier;
    }

    // Public =================================================================

    public Map getValues() {
        return values;
    }

    public Map getAttributes() {
        return attributes;
    }

    /**
     * True only when both sides have no entries.
     */
    public boolean isEmpty() {
        return values.isEmpty() && attributes.isEmpty();
    }

    @NotNull
    public Supplier getLabelSupplier() {
        return labelSupplier;
    }
}
