package norterex;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** Runs the tests with the Dummy agent in the catalog, as the start does with -Ddebug.dummyAiAgent=true, whichever test starts first. */
public final class DummyAgentEnabled implements BeforeAllCallback {
	static {
		System.setProperty("debug.dummyAiAgent", "true");
	}

	@Override
	public void beforeAll(ExtensionContext context) {
	}
}
