/*
 * Adds a hover listener through the graph's control hooks. It sets the table tooltip to the
 * hovered row's commit id, author with email, and subject, or clears the tooltip when no node is
 * under the pointer.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;

final class GraphTooltips {
	private GraphTooltips() {
	}

	static void install(@NotNull CommitGraph graph) {
		graph.controlHooks.add(table -> table.addListener(SWT.MouseHover, e -> {
			final TableItem item = table.getItem(new Point(e.x, e.y));
			final CommitNode node = item != null ? graph.nodeAt(table.indexOf(item)) : null;
			table.setToolTipText(node == null ? null : node.getCommitId().asString() + "\n" + node.author + " <" + node.email + ">\n\n" + node.subject);
		}));
	}
}
