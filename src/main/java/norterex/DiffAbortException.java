package norterex;

final class DiffAbortException
  extends CancelledException2
{
}
