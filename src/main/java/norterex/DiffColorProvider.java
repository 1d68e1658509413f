package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DiffColorProvider implements LineColorSource {
    private final Composite composite;
    private final ColorSet borderColors;

    protected abstract ColorRole getPrimaryKind(final Object source);

    protected abstract ColorRole getSecondaryKind(final Object source);

    protected abstract ColorRole getTertiaryKind(final Object source);

    protected abstract boolean isAddedKind(final Object kind);

    protected abstract boolean isRemovedKind(final Object kind);

    protected abstract boolean isModifiedKind(final Object kind);

    @Nullable
    protected abstract List getSegments(final Object source);

    @Nullable
    public static Color getColor(@Nullable final ColorRole colorRole, @NotNull final ColorSet borderColors, final boolean unused, final boolean selected) {
        if (colorRole == ColorRole.MatchSimilarity) {
            return borderColors.similar(unused, selected);
        }
        if (colorRole == ColorRole.MatchInPlace) {
            return borderColors.inPlace(unused, selected);
        }
        if (colorRole == ColorRole.MatchCreation) {
            return borderColors.creation(unused, selected);
        }
        if (colorRole == ColorRole.ChangeModified) {
            return borderColors.modified(unused, selected);
        }
        if (colorRole == ColorRole.ChangeAdded) {
            return borderColors.added(unused, selected);
        }
        if (colorRole == ColorRole.ChangeRemoved) {
            return borderColors.removed(unused, selected);
        }
        return null;
    }

    protected DiffColorProvider(final Composite composite, final ColorSet borderColors) {
        super();
        this.composite = composite;
        this.borderColors = borderColors;
    }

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
        return getColor(this.getPrimaryKind(source), this.borderColors, this.getSegments(source) != null, false);
    }

    @NotNull
    @Override
    public Color getDefaultColor() {
        final Color defaultColor = this.borderColors.getDefault();
        return defaultColor;
    }

    @Override
    @Nullable
    public final Color getLeftColor(final int lineIndex, final RowSource source, final boolean selected) {
        final Object kind = source.getItem(lineIndex);
        if (kind == null) {
            return null;
        }
        if (this.isAddedKind(kind)) {
            return this.borderColors.getNeutral();
        }
        ColorRole role = this.getSecondaryKind(kind);
        if (role == null && this.isRemovedKind(kind)) {
            role = this.getPrimaryKind(kind);
        }
        return getColor(role, this.borderColors, false, true);
    }

    @Override
    @Nullable
    public final Color getRightColor(final int lineIndex, final RowSource source, final boolean selected) {
        final Object kind = source.getItem(lineIndex);
        if (kind == null) {
            return null;
        }
        if (this.isAddedKind(kind)) {
            return this.borderColors.getNeutral();
        }
        ColorRole role = this.getTertiaryKind(kind);
        if (role == null && this.isModifiedKind(kind)) {
            role = this.getPrimaryKind(kind);
        }
        return getColor(role, this.borderColors, false, true);
    }

    @NotNull
    @Override
    public final Color getForegroundDark() {
        final Color theme = ThemeKey.resolveColor(new ThemeKey("table.auxiliary.foregroundDark"), this.composite);
        return theme;
    }

    @NotNull
    @Override
    public final Color getForegroundDarkAlt() {
        final Color theme = ThemeKey.resolveColor(new ThemeKey("table.auxiliary.foregroundDark"), this.composite);
        return theme;
    }

    @NotNull
    @Override
    public final Color getBackgroundColor() {
        final Color defaultColor = this.borderColors.getDefault();
        return defaultColor;
    }

    @NotNull
    @Override
    public final Color getSeparatorColor() {
        final Color theme = ThemeKey.resolveColor(new ThemeKey("table.auxiliary.foregroundDark"), this.composite);
        return theme;
    }

    @Override
    public final Color getBorderColor(final boolean darkMode) {
        return darkMode ? this.borderColors.getDefault() : this.borderColors.getAlternate();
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
            final ColorRole role = this.getPrimaryKind(source);
            if (role == null) {
                continue;
            }
            final Color color = getColor(role, this.borderColors, false, segment.getStart() >= segment.getEnd());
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
    public String getTooltip(final TableStyledText tableContext, final int lineIndex, final boolean selected) {
        return null;
    }
}
