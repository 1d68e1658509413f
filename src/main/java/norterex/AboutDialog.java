/*
 * Supplies the about dialog's content to InfoDialog: an icon, a one-line license summary, credits,
 * build info and a table of licensee or evaluation details. Each piece is read fresh from the
 * LicenseInfo given at construction on every call. The optional NoticeProvider adds a notice only
 * when no licensee is set.
 */
package norterex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AboutDialog extends InfoDialog {
    // Fields =================================================================

    @NotNull
    private final LicenseInfo licenseInfo;
    /**
     * Optional; when null, populate passes a null notice.
     */
    @Nullable
    private final NoticeProvider notices;

    // Setup ==================================================================

    public AboutDialog(@NotNull LicenseInfo licenseInfo, @Nullable NoticeProvider notices, @Nullable Runnable updateHandler,
                       @NotNull SettingsNode settings, @NotNull Context context) {
        // The "dgAbout" key and the shared DATE_FORMAT go to InfoDialog along with the optional
        // update handler.
        super("dgAbout", updateHandler, settings, DATE_FORMAT, context);

        this.licenseInfo = licenseInfo;
        this.notices = notices;

        setLayout(DialogLayout.get());
    }

    // InfoDialog =============================================================

    @Override
    protected Image getIcon() {
        return Icons.getAboutIcon();
    }

    /**
     * Evaluation is tested before licensee, so when both exist the summary reads as an evaluation,
     * while populate tests them in the opposite order and shows Name and Email.
     */
    @Override
    protected List getLicenseText(DateFormat dateFormat) {
        Licensee licensee = licenseInfo.getLicensee();
        Evaluation evaluation = licenseInfo.getEvaluation();

        StringBuilder str = new StringBuilder();
        str.append("License: ");

        if (evaluation != null) {
            str.append("Evaluation until ");
            str.append(dateFormat.format(evaluation.getDate()));
        } else if (licensee != null) {
            str.append("Single user");
        } else {
            str.append("Unlicensed");
        }

        return List.of(str.toString());
    }

    @Override
    protected List<String> getCredits() {
        List<String> list = new ArrayList<>();
        list.add("Powered by:");
        list.add("   JGit, \u00a9 by eclipse.org");
        list.add("   SWT, \u00a9 by eclipse.org");

        String dateStr = new SimpleDateFormat("yyyy").format(Build.get().getDate());
        list.add("(c) 2016-" + dateStr + " by Example Vendor Inc.");

        return list;
    }

    @Override
    protected int[] getLayoutSizes() {
        return new int[] {16, 1, 15};
    }

    @Override
    protected BuildInfo getBuildInfo() {
        return Build.get();
    }

    /**
     * Fills a property table with Name and Email when a licensee exists, and otherwise with a
     * single Type row for the evaluation or unlicensed state.
     */
    @Override
    protected void populate(DateFormat dateFormat, Composite parent) {
        PropertyTable infoTable = PropertyTable.create();
        Licensee licensee = licenseInfo.getLicensee();
        Evaluation evaluation = licenseInfo.getEvaluation();
        if (licensee != null) {
            infoTable.add("Name", licensee.getName());
            infoTable.add("Email", licensee.getEmail());
        } else if (evaluation != null) {
            // Formats with InfoDialog.DATE_FORMAT here rather than with the dateFormat parameter.
            infoTable.add("Type", "Unlicensed Evaluation until " + InfoDialog.DATE_FORMAT.format(evaluation.getDate()));
        } else {
            infoTable.add("Type", "Unlicensed");
        }
        // A notice is requested only when there is no licensee and a provider was given; otherwise
        // null goes to InfoTables.fill.
        String notice = licensee == null && notices != null ? notices.getNotice(getInfo()) : null;
        InfoTables.fill(infoTable, notice, parent);
    }
}
