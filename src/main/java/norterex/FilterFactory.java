package norterex;

import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Text filter applied to a side before it is compared (null: none).
interface FilterFactory {
	@Nullable
	UnaryOperator<String> createFilter(@NotNull FileSource source, @Nullable TextOptions options);
}
