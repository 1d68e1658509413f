/*
 * Memberless subtype of DiffCancelledException, which SimilarityScorer catches ahead of its parent
 * to report no match.
 */
package norterex;

final class DiffAbortException
  extends DiffCancelledException
{
}
