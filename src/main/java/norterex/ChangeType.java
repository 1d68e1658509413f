/*
 * Kinds of change; toString returns a label equal to each constant's name.
 */
package norterex;

public enum ChangeType
{
  added("added"), removed("removed"), modified("modified"), unchanged("unchanged");

  private final String label;

  private ChangeType(String label) {
    this.label = label;
  }

  @Override
  public String toString()
  {
    return label;
  }
}
