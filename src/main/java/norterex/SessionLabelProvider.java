package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

class SessionLabelProvider extends TableLabelProvider<SessionItem> {

    SessionLabelProvider(AgentSessionsPanel pnl,
                         String title,
                         TableView table,
                         ServiceHub hub,
                         DateFormats2 fmt) {
        super(title, table);

        services = hub;
        formats = fmt;
    }

    @Override
    protected @NotNull String getDisplayText(@NotNull SessionItem item) {
        if(item instanceof final PlaceholderItem ph) {
            final var convName = services.getRuntime().getAgents().getDisplayName(ph.getBackend());
            return ph.getLabel(convName);
        } else {
            final var model = (SessionRecord)item;
            final var tt = new StringBuilder();

            tt.append(model.getTitle().text());

            if(model.isUnread()) {
                tt.append(", unread");
            }

            tt.append(", backend ");
            tt.append(services.getRuntime().getAgents().getDisplayName(model.getBackend()));

            if(model.getStartTime() > 0L) {
                tt.append(", ");
                tt.append(formats.getDateFormat().format(new Date(model.getStartTime())));
            }

            tt.append(", branch ");
            tt.append(model.getBranch().getName());

            if(model.getModel() != null && !model.getModel().isBlank()) {
                tt.append(", model ");
                tt.append(model.getModel());
            }

            if(model.getSessionId() != null && !model.getSessionId().isBlank()) {
                tt.append(", session ");
                tt.append(model.getSessionId());
            }

            tt.append(", prompt ");
            tt.append(AgentOutputRenderer.normalizePrompt(model.getPrompt()));
            return tt.toString();
        }
    }

    final ServiceHub services;
    final DateFormats2 formats;

}
