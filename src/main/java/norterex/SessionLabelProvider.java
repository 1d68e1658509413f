/*
 * Produces one line of text per session table row. Placeholder rows show their label with the
 * backend's display name. Every other row is cast to SessionRecord and lists title, unread flag,
 * backend name, start date, branch, model, session id and normalized prompt, separated by commas.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

class SessionLabelProvider extends TableLabelProvider<SessionItem> {

    SessionLabelProvider(AgentSessionsPanel panel,
                         String title,
                         TableView table,
                         ServiceHub hub,
                         DateFormatProvider dateFormats) {
        super(title, table);

        this.hub = hub;
        formats = dateFormats;
    }

    @Override
    protected @NotNull String getDisplayText(@NotNull SessionItem item) {
        if(item instanceof final PlaceholderItem placeholder) {
            final var agentName = hub.getRuntime().getAgents().getDisplayName(placeholder.backend());
            return placeholder.getLabel(agentName);
        } else {
            final var record = (SessionRecord)item;
            final var text = new StringBuilder();

            text.append(record.getTitle().text());

            if(record.isUnread()) {
                text.append(", unread");
            }

            text.append(", backend ");
            text.append(hub.getRuntime().getAgents().getDisplayName(record.getBackend()));

            // A start time of zero or less leaves the date out.
            if(record.getStartTime() > 0L) {
                text.append(", ");
                text.append(formats.getDateFormat().format(new Date(record.getStartTime())));
            }

            text.append(", branch ");
            text.append(record.getBranch().getName());

            // Model and session id appear only when non-null and not blank, so a read record with
            // no start time, model or session id yields four parts: title, backend, branch and
            // prompt.
            if(record.getModel() != null && !record.getModel().isBlank()) {
                text.append(", model ");
                text.append(record.getModel());
            }

            if(record.getSessionId() != null && !record.getSessionId().isBlank()) {
                text.append(", session ");
                text.append(record.getSessionId());
            }

            text.append(", prompt ");
            text.append(SessionCellRenderer.normalizePrompt(record.getPrompt()));
            return text.toString();
        }
    }

    final ServiceHub hub;
    final DateFormatProvider formats;

}
