/*
 * Two symbol sequences, A and B, with their lengths, symbols by offset and an equality test.
 */
package norterex;

interface SymbolSequences {
  int getSymbolCount();

  int symbolOfA(int offset);

  int symbolOfB(int offset);

  int lengthA();

  int lengthB();

  boolean symbolsEqual(int offsetA, int offsetB);
}
