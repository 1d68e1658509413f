/*
 * One repository's cached diff results, indexed three ways, plus the graph state last processed.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

class DiffCacheBucket {
  final Map<CommitId, DiffResult> byCommit = new HashMap<>();
  final Map<DiffHash, DiffResult> byHash = new HashMap<>();
  final Map<String, DiffResult> byDiffHash = new HashMap<>();
  GraphState graphState = GraphState.EMPTY;
}
