/*
 * Wraps two int arrays of symbol ids as a SymbolSequences pair: lengths are the array lengths,
 * symbols are read by offset, and equality compares the two ints directly; symbolCount is reported
 * as given, unchecked against the arrays.
 */
package norterex;

class AlignedSequences
  implements SymbolSequences
{
  final int symbolCount;
  final int[] seqA;
  final int[] seqB;


  AlignedSequences( int symbolCount, int[] seqA, int[] seqB )
  {
    this.symbolCount = symbolCount;
    this.seqA = seqA;
    this.seqB = seqB;
  }


  @Override
  public int getSymbolCount()
  {
    return symbolCount;
  }


  @Override
  public int symbolOfA( int offset )
  {
    return seqA[ offset ];
  }


  @Override
  public int symbolOfB( int offset )
  {
    return seqB[ offset ];
  }


  @Override
  public int lengthA()
  {
    return seqA.length;
  }


  @Override
  public int lengthB()
  {
    return seqB.length;
  }


  @Override
  public boolean symbolsEqual( int offsetA, int offsetB )
  {
    return seqA[ offsetA ] == seqB[ offsetB ];
  }
}
