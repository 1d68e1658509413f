package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

final class DiffCommandHandler {
	private final DiffStyle style;
	private final UiContext uiContext;

	private DiffCommandHandler(@NotNull DiffStyle style, @NotNull UiContext uiContext) {
		this.style = style;
		this.uiContext = uiContext;
	}

	static void applyStyle(@NotNull DiffStyle style, @NotNull Integer contextLines, @NotNull UiContext uiContext) {
		style.setContextLines(contextLines);
	}

	@NotNull
	static DiffCommandHandler create(@NotNull RepoCommandProvider provider, @NotNull CommandContext context, @NotNull ActionHub actionHub) {
		return new DiffCommandHandler(provider.getDiffStyle(), context.getUiContext());
	}

	void showDiff(@NotNull List items, @NotNull DialogContext context, @NotNull DiffTarget target) {
		final StringBuilder text = new StringBuilder();
		for (Object item : items) {
			text.append(show(context, ((RevisionItem)item).commitId(), List.of()));
		}
		open(items.size() == 1 ? ((RevisionItem)items.getFirst()).summary() : items.size() + " commits", text.toString());
	}

	void showFileDiff(@NotNull RevisionItem commit, @NotNull List paths, @NotNull DialogContext context, @NotNull DiffTarget target) {
		open(commit.summary(), show(context, commit.commitId(), paths));
	}

	@NotNull
	String show(@NotNull DialogContext context, @NotNull String commitId, @NotNull List<?> paths) {
		final List<String> args = new ArrayList<>(List.of("show", "--format=fuller", "-U" + style.getContextLines(), commitId, "--"));
		paths.forEach(path -> args.add(path.toString()));
		try {
			return Git.run(context.getInfo().getRepository().root(), args.toArray(String[]::new));
		}
		catch (IOException ex) {
			return ex.getMessage();
		}
	}

	private void open(@NotNull String title, @NotNull String text) {
		final Shell shell = new Shell(uiContext.getShell(), SWT.SHELL_TRIM);
		shell.setText(title);
		shell.setLayout(new FillLayout());
		final StyledText view = new StyledText(shell, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		view.setFont(shell.getDisplay().getSystemFont());
		view.setText(text);
		shell.setSize(800, 600);
		shell.open();
	}
}
