/*
 * Read interface over a line diff: it translates line numbers between sides, reports the side of a
 * line, indexes tokens and exposes change spans, where findRange may return null.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LineDiffModel
  extends LineModel
{
  int leftLineOf( int line );
  int rightLineOf( int line );

  @NotNull
  SideKind lineAt( int lineNumber );

  int indexOf( Token token );

  @NotNull
  List getChanges();

  @Nullable
  ChangeSpan findRange( int position );
}
