/*
 * Drives a spinner animation on a control's display timer. start schedules the first tick after
 * startDelay, and each tick advances through eight frames and passes the frame's image to the
 * consumer. It then schedules itself again after 100 ms until setActive(false) is called or the
 * control is disposed. Frames are drawn lazily, cached, and disposed together with the control.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ImageAnimator {
	private static final int FRAMES = 8;
	private static final int INTERVAL_MS = 100;
	private final @NotNull Control control;
	private final long startDelay;
	private final @NotNull Consumer<@Nullable ImageUpdate> consumer;
	private final Image[] frames = new Image[FRAMES];
	private boolean active;
	private boolean running;
	private int frame;

	ImageAnimator(@NotNull Control control, long startDelay, @NotNull Consumer<@Nullable ImageUpdate> consumer) {
		this.control = control;
		this.startDelay = startDelay;
		this.consumer = consumer;
		// The cached frames belong to this animator, so they are released exactly when the control
		// goes away.
		control.addListener(SWT.Dispose, e -> {
			for (Image image : frames) {
				if (image != null) {
					image.dispose();
				}
			}
		});
	}

	void setActive(boolean active) {
		this.active = active;
	}

	void start() {
		// The running flag keeps a second start call from launching a parallel timer chain. After
		// setActive(true), start must be called again to resume.
		if (running || !active || control.isDisposed()) {
			return;
		}
		running = true;
		control.getDisplay().timerExec((int) startDelay, this::tick);
	}

	private void tick() {
		// Ending here clears running, so a later start can begin a new chain.
		if (!active || control.isDisposed()) {
			running = false;
			return;
		}
		// The counter advances before it is drawn, so the first frame shown is 1, and after 7 it
		// wraps to 0.
		frame = (frame + 1) % FRAMES;
		consumer.accept(new AnimationFrame(frameImage(frame)));
		control.getDisplay().timerExec(INTERVAL_MS, this::tick);
	}

	@NotNull
	private Image frameImage(int index) {
		if (frames[index] == null) {
			final Image image = new Image(control.getDisplay(), 16, 16);
			final GC gc = new GC(image);
			try {
				gc.setBackground(control.getBackground());
				gc.fillRectangle(0, 0, 16, 16);
				gc.setBackground(control.getForeground());
				// Draws a 90-degree wedge whose start angle steps 45 degrees per frame. Frame 0
				// starts at 90 degrees (the top), frame 1 at 45 and frame 3 at -45. SWT measures
				// angles counter-clockwise, so the wedge moves clockwise.
				gc.fillArc(2, 2, 12, 12, 90 - index * 360 / FRAMES, 90);
			}
			finally {
				gc.dispose();
			}
			frames[index] = image;
		}
		return frames[index];
	}
}
