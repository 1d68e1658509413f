/*
 * Both entry points parse ${...} through variableEnd, so they fail on the same malformed
 * variables. splitArguments scans character by character, tracking whether it is inside an
 * argument and which quote, if any, is open. It throws ParseException for an unclosed quote or a
 * variable without a value. extractVariables only collects variable names, in order, without
 * looking at quotes or values.
 */
package norterex;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Argument templates: arguments split at white space, grouped by single or double quotes, with variables
 * written as <code>${name}</code> replaced by their values inside the argument they stand in.
 */
public final class ArgumentExpander {
	private ArgumentExpander() {
	}

	@NotNull
	public static String placeholder(@NotNull String name) {
		return "${" + name + "}";
	}

	@NotNull
	public static List<String> splitArguments(@NotNull String template, @NotNull Function<String, ?> values,
	                                          @Nullable Object unused) throws ParseException {
		List<String> arguments = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean inArgument = false;
		char quote = 0;
		int i = 0;
		while (i < template.length()) {
			char ch = template.charAt(i);
			// Outside quotes, white space ends the current argument, and runs of white space never
			// produce empty arguments.
			if (quote == 0 && Character.isWhitespace(ch)) {
				if (inArgument) {
					arguments.add(current.toString());
					current.setLength(0);
					inArgument = false;
				}
				i++;
				continue;
			}
			// Any other character starts an argument, a quote included, so a bare "" yields one
			// empty argument.
			inArgument = true;
			if (quote == 0 && (ch == '"' || ch == '\'')) {
				quote = ch;
				i++;
			} else if (ch == quote) {
				quote = 0;
				i++;
			} else if (template.startsWith("${", i)) {
				int end = variableEnd(template, i);
				String name = template.substring(i + 2, end);
				Object value = values.apply(name);
				if (value == null) {
					throw new ParseException("Variable " + placeholder(name) + " has no value.", i);
				}
				current.append(value);
				// Continues just after the closing brace.
				i = end + 1;
			} else {
				current.append(ch);
				i++;
			}
		}
		if (quote != 0) {
			throw new ParseException("Missing closing quote " + quote + ".", template.length());
		}
		if (inArgument) {
			arguments.add(current.toString());
		}
		return arguments;
	}

	@NotNull
	public static List<String> extractVariables(@NotNull String template) throws ParseException {
		List<String> names = new ArrayList<>();
		int i = template.indexOf("${");
		while (i >= 0) {
			int end = variableEnd(template, i);
			names.add(template.substring(i + 2, end));
			// Searching resumes after the brace. Nested ${ is not recognized: "${a${b}" yields the
			// name "a${b".
			i = template.indexOf("${", end + 1);
		}
		return names;
	}

	/**
	 * Returns the index of the first } after the ${. The error offset, when thrown, points at the
	 * ${.
	 */
	private static int variableEnd(@NotNull String template, int start) throws ParseException {
		int end = template.indexOf('}', start + 2);
		if (end < 0) {
			throw new ParseException("Missing } after ${.", start);
		}
		if (end == start + 2) {
			throw new ParseException("Empty variable name.", start);
		}
		return end;
	}
}
