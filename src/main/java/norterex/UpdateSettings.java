/*
 * Holds the update-check preferences in a SettingsNode: the constructor loads mode, last check
 * time and build, upgrade and preview flags, channel ids and selection version, and each setter
 * writes its value back. recordCheck and wasCheckedRecently share the last check time and build
 * under the object's lock; UpdateCheck calls recordCheck after each fetched tree and reads the
 * mode, previous check time and active channels.
 */
package norterex;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UpdateSettings {
  /**
   * Initial value for previewAlwaysCheck when the stored preference is absent.
   */
  private static boolean defaultPreview = false;

  private final SettingsNode prefs;
  private final StringListStore channelIds;

  private UpdateMode mode = UpdateMode.DEFAULT;
  @Nullable private Integer checkedBuild;
  @Nullable private Date prevCheckTime;
  @NotNull private final ChannelSet channels;
  private boolean upgradeInstallation;
  private boolean previewAlwaysCheck = defaultPreview;
  private int channelSelectionVersion;

  public UpdateSettings(@NotNull SettingsNode prefs, @NotNull ChannelSet channels) {
    this.prefs = prefs;
    mode = PrefUtil.getEnum("mode", mode, UpdateMode.class, prefs);
    this.channels = channels;
    prefs.require("enabled");
    prevCheckTime = PrefUtil.getDate("prevCheckTime", prefs);
    checkedBuild = PrefUtil.getInteger("checkedBuild", prefs);
    upgradeInstallation = prefs.getBoolean("upgradeInstallation", false);
    previewAlwaysCheck = prefs.getBoolean("previewAlwaysCheckForLatestBuild", previewAlwaysCheck);
    channelIds = prefs.getStringList("channels");
    channelSelectionVersion = prefs.getInt("channelSelectionVersion", 0);
  }

  @NotNull
  public UpdateMode getMode() {
    if (mode == null) {
      mode = UpdateMode.DEFAULT;
    }
    return mode;
  }

  public void setMode(@NotNull UpdateMode mode) {
    this.mode = mode;
    if (prefs != null) {
      PrefUtil.set("mode", mode, prefs);
    }
  }

  /**
   * Recent means the same build was checked within 4 hours for a preview build or 23 hours
   * otherwise; a non-preview check at 10:00 stays recent until 09:00 the next day. A changed build
   * or no stored check counts as not recent.
   */
  public synchronized boolean wasCheckedRecently(@NotNull BuildInfo buildInfo) {
    if (prevCheckTime != null && checkedBuild != null) {
      if (Objects.equals(checkedBuild, buildInfo.getBuild())) {
        int updateIntervalHours = buildInfo.isPreview() ? 4 : 23;
        return prevCheckTime.getTime() + updateIntervalHours * 3600000L > System.currentTimeMillis();
      }
    }
    
    
    return false;
  }

  @Nullable
  public Date getPrevCheckTime() {
    return prevCheckTime;
  }

  public synchronized void recordCheck(@NotNull BuildInfo buildInfo) {
    prevCheckTime = new Date();
    checkedBuild = buildInfo.getBuild();
    if (prefs != null) {
      // Time and build are stored together in one update call, matching the fields set just above.
      prefs.update(() -> {
        PrefUtil.set("prevCheckTime", prevCheckTime, prefs);
        PrefUtil.set("checkedBuild", checkedBuild, prefs);
        return null;
      });
    }
  }

  public boolean isUpgradeInstallation() {
    return upgradeInstallation;
  }

  public void setUpgradeInstallation(boolean upgradeInstallation) {
    this.upgradeInstallation = upgradeInstallation;
    if (prefs != null) {
      prefs.putBoolean("upgradeInstallation", upgradeInstallation);
    }
  }

  public boolean isPreviewAlwaysCheck() {
    return previewAlwaysCheck;
  }

  public void setPreviewAlwaysCheck(boolean previewAlwaysCheck) {
    this.previewAlwaysCheck = previewAlwaysCheck;
    if (prefs != null) {
      prefs.putBoolean("previewAlwaysCheckForLatestBuild", previewAlwaysCheck);
    }
  }

  public ChannelSet getActiveChannels() {
    // The stored ids are reread on every call; ids not among the configured channels are ignored,
    // and the result keeps the configured order.
    HashSet<String> selectedChannelIds = new HashSet<>(PrefUtil.readList(channelIds));
    List<? extends Channel> activeChannels = channels.getChannels().stream().filter(ch -> selectedChannelIds.contains(ch.getId())).toList();
    return new ChannelSet(activeChannels);
  }

  public void setActiveChannels(ChannelSet channels) {
    // Only ids are stored, sorted, so the order of the given set does not matter.
    PrefUtil.writeList(channels.getChannels().stream().map(ch -> ch.getId()).sorted().toList(), channelIds);
  }

  public int getChannelSelectionVersion() {
    return channelSelectionVersion;
  }

  public void setChannelSelectionVersion(int channelSelectionVersion) {
    this.channelSelectionVersion = channelSelectionVersion;
    if (prefs != null) {
      prefs.putInt("channelSelectionVersion", channelSelectionVersion);
    }
  }

}
