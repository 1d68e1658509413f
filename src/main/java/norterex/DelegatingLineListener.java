/*
 * Forwards each added or removed line index unchanged to the wrapped listener; a subclass can
 * override either callback to intercept it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

// Hands each line notification on to another listener.
class DelegatingLineListener implements LineListener {
	private final LineListener delegate;

	DelegatingLineListener(@NotNull LineListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onAdded(int line) {
		delegate.onAdded(line);
	}

	@Override
	public void onRemoved(int line) {
		delegate.onRemoved(line);
	}
}
