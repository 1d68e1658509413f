package norterex;

import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

interface TableModel {
	@NotNull
	Control getControl();

	@NotNull
	List<?> rows();
}
