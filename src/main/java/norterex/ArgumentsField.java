/*
 * A two-column composite holding a text field and a button. Each button press creates a new popup
 * menu, lets the suggestion provider fill it through a SuggestionContext, and shows it. setEnabled
 * switches the field and the button together, and the text accessors delegate to the field.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

/** An arguments input with a button that offers variables to insert. */
final class ArgumentsField implements EnablementTarget {
	@NotNull
	private final Composite box;
	@NotNull
	private final TextField field;
	@NotNull
	private final Button variables;
	/**
	 * The default provider adds nothing, so the button shows an empty menu until
	 * setSuggestionProvider is called.
	 */
	private Consumer<SuggestionContext> suggestionProvider = context -> {
	};

	ArgumentsField(@NotNull String label, @NotNull String variablesLabel, @NotNull Composite parent) {
		box = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		box.setLayout(layout);
		field = new TextField(label, parent, box);
		field.getInput().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		variables = new Button(box, SWT.PUSH);
		variables.setText(variablesLabel);
		variables.addListener(SWT.Selection, event -> {
			Menu menu = new Menu(variables);
			suggestionProvider.accept(new SuggestionContext(menu));
			menu.setVisible(true);
		});
	}

	@NotNull
	TextField getField() {
		return field;
	}

	@NotNull
	Composite getControl() {
		return box;
	}

	void setSuggestionProvider(@NotNull Consumer<SuggestionContext> provider) {
		suggestionProvider = provider;
	}

	void setText(@NotNull String text) {
		field.setText(text);
	}

	@NotNull
	String getText() {
		return field.getText();
	}

	void insert(@NotNull String text) {
		field.getInput().insert(text);
	}

	@Override
	public void setEnabled(boolean enabled) {
		field.setEnabled(enabled);
		variables.setEnabled(enabled);
	}

	/**
	 * Applies the given button style to the variables button only.
	 */
	void attach(@NotNull ButtonStyle style) {
		style.apply(variables);
	}
}
