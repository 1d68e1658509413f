/*
 * Concrete update check that turns a finished check into listener calls, queued as one task
 * through EdtRunner.runOnUi. A failure yields only onError with a readable message; otherwise at
 * most one of onVersion or onMajor, then each info, then onDone.
 */
package norterex;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.jetbrains.annotations.Nullable;

class UiUpdateCheck extends UpdateCheck {
  final UpdateListener listener;

    UiUpdateCheck(boolean manual, AuthInfo auth, Connector connector, Map<String, String> queryParts, UpdateConfig config, Context context, UpdateListener listener) {
        super(manual, auth, connector, queryParts, config, context);
      this.listener = listener;
    }

  @Override
  protected void deliver(URL url, @Nullable VersionInfo versionInfo, @Nullable MajorInfo majorInfo, @Nullable List<InfoEntry> infos,
                         @Nullable IOException e) {
    EdtRunner.runOnUi(() -> {
      if (e != null) {
        final StringBuilder text = new StringBuilder();
        // The exception message serves as the host name here; other failures name the protocol and
        // host of the update URL, and SSL failures add their own message after a blank line.
        if (e instanceof UnknownHostException) {
          text.append("Unknown host '");
          text.append(e.getMessage());
          text.append("'.");
        } else {
          text.append("Failed to connect to '");
          text.append(url.getProtocol());
          text.append("://");
          text.append(url.getHost());
          text.append("'.");

          if (e instanceof SSLException) {
            text.append("\n\n").append(e.getMessage());
          }
        }
        listener.onError(text.toString(), e);
        return;
      }
      // A version wins over a major: when both are present, the major is not reported.
      if (versionInfo != null) {
        listener.onVersion(versionInfo);
      } else if (majorInfo != null) {
        listener.onMajor(majorInfo);
      }
      if (infos != null) {
        for (InfoEntry info : infos) {
          listener.onInfo(info);
        }
      }
      listener.onDone();
    });
  }

}
