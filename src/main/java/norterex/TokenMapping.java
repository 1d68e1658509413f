package norterex;

import java.util.Map;

// Global token ids mapped densely to 0..size-1.
final class TokenMapping {
  private final Map<Integer, Integer> ids;

  TokenMapping(Map<Integer, Integer> ids) {
    this.ids = ids;
  }

  int map(int globalId) {
    return ids.get(globalId);
  }

  int size() {
    return ids.size();
  }
}
