/*
 * Supplies the colors for a diff row table. Subclasses sort each row item into color roles through
 * the abstract kind and segment hooks. The static getColor then turns a role plus weak and strong
 * flags into a color from the ColorSet. Items are fetched from the RowSource by line index, and a
 * missing item yields no color or no segments. Neutral, default and alternate colors come straight
 * from the ColorSet, while foreground and separator colors are resolved from the theme against the
 * composite.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DiffColorProvider implements LineColorSource {
    /**
     * Used only to resolve theme colors for the foreground and separator getters.
     */
    private final Composite composite;
    private final ColorSet colors;

    protected abstract ColorRole getPrimaryKind(final Object source);

    protected abstract ColorRole getSecondaryKind(final Object source);

    protected abstract ColorRole getTertiaryKind(final Object source);

    protected abstract boolean isAddedKind(final Object kind);

    protected abstract boolean isRemovedKind(final Object kind);

    protected abstract boolean isModifiedKind(final Object kind);

    /**
     * A null result means the item has no segments; getLineColor then asks for a non-weak color
     * and getColorSegments returns an empty list.
     */
    @Nullable
    protected abstract List getSegments(final Object source);

    @Nullable
    public static Color getColor(@Nullable final ColorRole colorRole, @NotNull final ColorSet colors, final boolean weak, final boolean strong) {
        if (colorRole == ColorRole.MatchSimilarity) {
            return colors.similar(weak, strong);
        }
        if (colorRole == ColorRole.MatchInPlace) {
            return colors.inPlace(weak, strong);
        }
        if (colorRole == ColorRole.MatchCreation) {
            return colors.creation(weak, strong);
        }
        if (colorRole == ColorRole.ChangeModified) {
            return colors.modified(weak, strong);
        }
        if (colorRole == ColorRole.ChangeAdded) {
            return colors.added(weak, strong);
        }
        if (colorRole == ColorRole.ChangeRemoved) {
            return colors.removed(weak, strong);
        }
        return null;
    }

    protected DiffColorProvider(final Composite composite, final ColorSet colors) {
        super();
        this.composite = composite;
        this.colors = colors;
    }

    /**
     * Always returns null, so cells get no background from this provider.
     */
    @Override
    @Nullable
    public final Color getCellBackground(final int lineIndex, final RowSource rowSource) {
        return null;
    }

    @Override
    @Nullable
    public Color getLineColor(final int lineIndex, final RowSource rowSource, final boolean gutterVisible, final boolean generateColors, final boolean unused) {
        final Object source = rowSource.getItem(lineIndex);
        if (source == null) {
            return null;
        }
        // The weak flag is true whenever the item has a segment list, even an empty one, and the
        // primary role alone picks the hue.
        return getColor(this.getPrimaryKind(source), this.colors, this.getSegments(source) != null, false);
    }

    @NotNull
    @Override
    public Color getDefaultColor() {
        return this.colors.getDefault();
    }

    @Override
    @Nullable
    public final Color getLeftColor(final int lineIndex, final RowSource source, final boolean selected) {
        final Object kind = source.getItem(lineIndex);
        if (kind == null) {
            return null;
        }
        // Added items get the neutral color on both sides, before any role lookup.
        if (this.isAddedKind(kind)) {
            return this.colors.getNeutral();
        }
        // The secondary role wins, and the primary role is used as a fallback only for removed
        // items, so other items without a secondary role get null from getColor.
        ColorRole role = this.getSecondaryKind(kind);
        if (role == null && this.isRemovedKind(kind)) {
            role = this.getPrimaryKind(kind);
        }
        return getColor(role, this.colors, false, true);
    }

    @Override
    @Nullable
    public final Color getRightColor(final int lineIndex, final RowSource source, final boolean selected) {
        final Object kind = source.getItem(lineIndex);
        if (kind == null) {
            return null;
        }
        if (this.isAddedKind(kind)) {
            return this.colors.getNeutral();
        }
        // Mirrors getLeftColor with the tertiary role, falling back to the primary role only for
        // modified items.
        ColorRole role = this.getTertiaryKind(kind);
        if (role == null && this.isModifiedKind(kind)) {
            role = this.getPrimaryKind(kind);
        }
        return getColor(role, this.colors, false, true);
    }

    @NotNull
    @Override
    public final Color getForegroundDark() {
        return ThemeKey.resolveColor(new ThemeKey("table.auxiliary.foregroundDark"), this.composite);
    }

    @NotNull
    @Override
    public final Color getForegroundDarkAlt() {
        return ThemeKey.resolveColor(new ThemeKey("table.auxiliary.foregroundDark"), this.composite);
    }

    @NotNull
    @Override
    public final Color getBackgroundColor() {
        return this.colors.getDefault();
    }

    @NotNull
    @Override
    public final Color getSeparatorColor() {
        return ThemeKey.resolveColor(new ThemeKey("table.auxiliary.foregroundDark"), this.composite);
    }

    @Override
    public final Color getBorderColor(final boolean darkMode) {
        // Dark mode borders use the default color, light mode borders the alternate one.
        return darkMode ? this.colors.getDefault() : this.colors.getAlternate();
    }

    @Override
    public List getColorSegments(final int lineIndex, final RowSource rowSource) {
        final Object source = rowSource.getItem(lineIndex);
        if (source == null) {
            return Collections.emptyList();
        }
        final List segments = this.getSegments(source);
        if (segments == null) {
            return Collections.emptyList();
        }
        final List colorSegments = new ArrayList<>(segments.size());
        for (final Segment segment : (List<Segment>) segments) {
            // The role depends only on the item, not the segment, so either every segment is kept
            // or, when the role is null, the list stays empty.
            final ColorRole role = this.getPrimaryKind(source);
            if (role == null) {
                continue;
            }
            // Strong is chosen for empty or inverted segments: a segment from 7 to 7 gets the
            // strong variant, one from 7 to 12 the normal one.
            final Color color = getColor(role, this.colors, false, segment.getStart() >= segment.getEnd());
            // The same color fills both color slots of the segment.
            colorSegments.add(new ColorSegment(segment.getStart(), segment.getEnd(), color, color, false));
        }
        return colorSegments;
    }

    @Override
    public final void noop() {
    }

    @Override
    public final boolean hasUnderline() {
        return false;
    }

    @Nullable
    @Override
    public String getTooltip(final TableStyledText styledText, final int lineIndex, final boolean selected) {
        return null;
    }
}
