/*
 * Gives each distinct token text a sequential id from 0, and builds a dense renumbering of a
 * chosen set of those ids.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

// Interns token texts to ids shared by both sides of a comparison.
final class TokenDictionary {
  private final Map<String, Integer> ids = new HashMap<>();

  int getId(@NotNull String token, int start, int end) {
    // A new text gets the current map size as its id, so ids run 0, 1, 2 in first-seen order.
    return ids.computeIfAbsent(token, k -> ids.size());
  }

  @NotNull
  TokenMapping createMapping(@NotNull Set<Integer> globalIds) {
    final Map<Integer, Integer> mapping = new HashMap<>();
    for (Integer id : globalIds) {
      // Each id gets the next dense number in the set's iteration order.
      mapping.putIfAbsent(id, mapping.size());
    }
    return new TokenMapping(mapping);
  }
}
