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
        if (binding == null) {
            argumentNullError(0);
        }

        if (side == null) {
            argumentNullError(1);
        }

        Preconditions.checkArgument(readIndex >= 0);

        ((List) (side.isPrimary() ? primary : secondary).computeIfAbsent(readIndex, k -> new ArrayList())).add(binding);
    }

    public Bindings build(@NotNull Supplier labelSupplier) {
        if (labelSupplier == null) {
            argumentNullError(2);
        }

        return new Bindings(primary, secondary, labelSupplier);
    }

    // Helper =================================================================

    private static void argumentNullError(int arg) {
        Object[] data = new Object[1];
        switch (arg) {
            case 0:
            default:
                data[0] = "1";
                break;
            case 1:
                data[0] = "2";
                break;
            case 2:
                data[0] = "0";
        }

        String fmtMessage = String.format("Argument %s for @NotNull parameter must not be null", data);
        throw new IllegalArgumentException(fmtMessage);
    }
}
