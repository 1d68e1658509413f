/*
 * Receives one token's text, index and inclusive offsets, and returns false to end the visit.
 */
package norterex;

@FunctionalInterface
interface TokenVisitor {
  boolean token(String token, int tokenIndex, int start, int end);
}
