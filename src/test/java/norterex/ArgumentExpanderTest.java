/*
 * Checks that ArgumentExpander splits a command template into arguments the way a shell would. It
 * honours single and double quotes, collapses repeated spaces and substitutes ${name} variables
 * from a lookup. It must report an unknown variable, an unclosed quote or an unclosed placeholder
 * as a ParseException.
 */
package norterex;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ArgumentExpanderTest {
	@Test
	void splitsQuotesAndReplacesVariablesInsideArguments() throws ParseException {
		Map<String, String> values = Map.of("model", "m 1", "repositoryRootPath", "C:\\repo");
		// The double space before --dir yields no empty argument, but '' does. The value "m 1"
		// stays inside one argument even though it contains a space.
		assertEquals(List.of("-c", "model=m 1", "--dir", "C:\\repo/x", "it's", "", "a\"b"),
				ArgumentExpander.splitArguments("-c model=${model}  --dir ${repositoryRootPath}/x \"it's\" '' 'a\"b'", values::get, null));
		assertEquals(List.of("model", "repositoryRootPath"), ArgumentExpander.extractVariables("${model} x${repositoryRootPath}"));
	}

	@Test
	void rejectsBadTemplates() {
		// Map.of() has no sessionId, so the lookup returns null and splitting must fail.
		assertThrows(ParseException.class, () -> ArgumentExpander.splitArguments("--id ${sessionId}", Map.of()::get, null));
		assertThrows(ParseException.class, () -> ArgumentExpander.splitArguments("'open", Map.of()::get, null));
		assertThrows(ParseException.class, () -> ArgumentExpander.extractVariables("${model"));
	}
}
