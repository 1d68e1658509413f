package norterex;

import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

public final class NorteRex {
	public static void main(String[] args) {
		final Display display = new Display();
		final TabHost host = open(display, args);
		while (!host.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	static @NotNull TabHost open(@NotNull Display display, String @NotNull [] args) {
		final Path repository = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
		final TabHost host = new TabHost(display, repository);
		host.shell.open();
		return host;
	}
}
