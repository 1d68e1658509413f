package norterex;

import org.jetbrains.annotations.Nullable;

record RunUsage(@Nullable UsageTotals tokens, @Nullable Double cost) {
}
