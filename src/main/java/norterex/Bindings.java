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
        return Objects.equals(lhs.values, rhs.values) &&
               Objects.equals(lhs.attributes, rhs.attributes);
    }

    // Setup ==================================================================

    Bindings(Map values, Map attributes, @NotNull Supplier labelSupplier) {
        if (labelSupplier == null) {
            argumentNullError(0);
        }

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

    public boolean isEmpty() {
        return values.isEmpty() && attributes.isEmpty();
    }

    @NotNull
    public Supplier getLabelSupplier() {
        Supplier supplier = labelSupplier;
        if (supplier == null) {
            argumentNullError(1);
        }
        return supplier;
    }

    // Helper =================================================================

    private static void argumentNullError(int arg) {
        String text;
        switch (arg) {
            case 0:
            default:
                text = "Argument %s for @NotNull parameter must not be null";
                break;
            case 1:
                text = "@NotNull method must not return null";
        }

        Object[] data;
        switch (arg) {
            case 0:
            default:
                data = new Object[1];
                break;
            case 1:
                data = new Object[0];
        }

        switch (arg) {
            case 0:
            default:
                data[0] = "2";
                break;
            case 1:
                break;
        }

        String fmtMessage = String.format(text, data);
        RuntimeException t;
        switch (arg) {
            case 0:
            default:
                t = new IllegalArgumentException(fmtMessage);
                break;
            case 1:
                t = new IllegalStateException(fmtMessage);
        }

        throw t;
    }
}
