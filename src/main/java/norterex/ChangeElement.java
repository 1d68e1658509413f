package norterex;

import org.jetbrains.annotations.Nullable;

abstract class ChangeElement {
	@Nullable
	private final ChangeModel model;

	ChangeElement(@Nullable ChangeModel model) {
		this.model = model;
	}

	@Nullable
	ChangeModel getSequenceBlock() {
		return model;
	}
}
