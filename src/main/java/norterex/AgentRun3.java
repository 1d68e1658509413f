package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

record AgentRun3(@NotNull List<DisplayRow> rows, int limit) {
	@NotNull
	List<DisplayRow> getRows() {
		return rows;
	}
}
