/*
 * Six colour roles: three kinds of match and three kinds of change.
 */
package norterex;

enum ColorRole {
	MatchSimilarity, MatchInPlace, MatchCreation, ChangeModified, ChangeAdded, ChangeRemoved
}
