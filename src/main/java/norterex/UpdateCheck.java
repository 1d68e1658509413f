/*
 * Fetches an XML product tree from an update URL, picks the product entries that fit the running
 * build and its match keys, and reduces them to at most one newer version, one new major and a
 * list of infos for the abstract deliver. The URL and match-key set are fixed in the constructor;
 * run does the network work, records the check in the settings and filters each candidate through
 * a salted-hash density test. Malformed entries are logged and dropped one by one, while an I/O
 * failure is delivered as an error.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and interprets update metadata and hands the result to {@link #deliver}.
 */
abstract class UpdateCheck implements Runnable {
  private static final Logger log = LoggerFactory.getLogger("q.application.update");
  /**
   * When set, every density test passes, so all versions, majors and infos found are reported.
   */
  private static final boolean forceUpdateDensity = PropertyFlags.getBoolean("debug.updateCheck.forceUpdateDensity", false);
  /**
   * When set, "-debug" is appended to the build id used to pick products.
   */
  private static final boolean debugProductRoot = PropertyFlags.getBoolean("debug.updateCheck.debugProductRoot", false);
  /**
   * One shared formatter, wrapped by DateFormats.threadSafe, parses every date element as
   * yyyy-MM-dd.
   */
  private static final DateFormat dateFormat = DateFormats.threadSafe(new SimpleDateFormat("yyyy-MM-dd"));

  private final boolean manual;
  private final URL url;
  private final Set<String> matchKeys;
  private final UpdateConfig config;
  private final AuthInfo auth;
  private final Connector connector;
  private final Context context;

  /**
   * Create a update runner.
   *
   * @param manual     whether this is a manual update-check (or automatic)
   * @param auth       passed to the connector when opening the update url
   * @param connector  the strategy how to connect to the resource
   * @param queryParts any additional query parameters for the request
   * @param listener   receives the result of the check
   * @param config     the configuration specific for this application
   * @param context    optional; if given, the connector opens the url with it
   */
  public static UpdateCheck create(boolean manual,
                                   AuthInfo auth,
                                   @NotNull Connector connector,
                                   Map<String, String> queryParts,
                                   @NotNull UpdateListener listener,
                                   @NotNull UpdateConfig config,
                                   @Nullable Context context) {
    // Every check built here is a UiUpdateCheck, so results reach the listener through its
    // deliver.
    return new UiUpdateCheck(manual, auth, connector, queryParts, config, context, listener);
  }

  protected UpdateCheck(boolean manual,
                        @NotNull AuthInfo auth,
                        @NotNull Connector connector,
                        Map<String, String> queryParts,
                        @NotNull UpdateConfig config,
                        @Nullable Context context) {
    this.manual = manual;
    // The URL is built once here, so its elapsed-hours parameter reflects construction time, not
    // the time run is called.
    url = buildUrl(config.getBaseUrl(), config.getSettings(), manual, config.getParamName(), queryParts);
    matchKeys = new HashSet<>();
    matchKeys.add(config.getBaseKey());
    matchKeys.addAll(config.getExtraKeys());
    // The set holds the base key, every extra key and "mode-" plus the mode name; with base key K,
    // no extras and a mode named M it is {K, mode-M}.
    matchKeys.add("mode-" + config.getSettings().getMode().getName());
    this.config = config;
    this.auth = auth;
    this.connector = connector;
    this.context = context;
  }

  /**
   * Receives the outcome of run: results with a null exception, or only the exception; run does
   * not call it when cancelled.
   */
  protected abstract void deliver(URL url, @Nullable VersionInfo versionInfo,
                         @Nullable MajorInfo majorInfo, @Nullable List<InfoEntry> infos,
                         @Nullable IOException e);

  @Override
  public void run() {
    try {
      ConnectionRunner.execute(url, url -> {
        // Reading the tree comes first, so a connection or parse failure jumps to the IOException
        // handler before the check is recorded.
        ProductTree tree = readProductTree(url, config.getProductId(), auth, connector, context);

        BuildInfo buildInfo = config.getBuildInfo();
        // The check is recorded as soon as a tree was read, even when no product or update is then
        // found.
        config.getSettings().recordCheck(buildInfo);

        String currentId = buildInfo.getId() + (debugProductRoot ? "-debug" : "");
        List<XmlElement> products = findMatchingProducts(tree.getRoot(), currentId, matchKeys);
        // No matching product yields a delivery with all results null, which UiUpdateCheck reports
        // as onDone alone.
        if (products.isEmpty()) {
          log.info("No product information for '" + currentId + "' found.");
          deliver(url, null, null, null, null);
          return;
        }
        List<InfoEntry> aggInfo = new ArrayList<>();
        VersionInfo aggVersion = null;
        MajorInfo aggMajor = null;
        for (XmlElement product : products) {
          List<VersionInfo> versions = new ArrayList<>(readVersions(product));
          MajorInfo major = pickMajor(product);
          List<InfoEntry> infos = readInfos(product, config.getSettings().getActiveChannels());

          int currentBuild = buildInfo.getBuild();
          // Across all products the highest build above the current one wins, but only among
          // versions passing the density test; with current build 100 and versions 105 (density
          // fails) and 103 (passes), 103 is chosen.
          for (VersionInfo version : versions) {
            if (version != null &&
                    version.getBuild() > currentBuild &&
                    (aggVersion == null || version.getBuild() > aggVersion.getBuild()) &&
                    isDensitySatisfied(version.getDensity())) {
              log.info("Newer version " + version.getName() + " found.");
              aggVersion = version;
            }
          }
          // Only the first product offering a major that differs from the running major and passes
          // density sets it; later majors are ignored.
          if (major != null &&
                  aggMajor == null &&
                  !major.getVersion().equals(buildInfo.getMajor()) &&
                  isDensitySatisfied(major.getDensity())) {
            log.info("New rootMajor version " + major.getVersion() + " found.");
            aggMajor = major;
          }
          // Infos from every matching product are appended in order, without removing duplicates.
          for (InfoEntry info : infos) {
            String id = info.getId();
            if (!isDensitySatisfied(info.getDensity())) {
              log.debug("Update density not satisfied for info '" + id + "'");
              continue;
            }
            log.info("Info " + id + " found.");
            aggInfo.add(info);
          }
        }
        deliver(url, aggVersion, aggMajor, aggInfo, null);
      });
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      deliver(url, null, null, null, e);
    } catch (CancelledException c) {
      log.info("Update-check cancelled.");
    }
  }

  /**
   * Null density means no restriction, and a missing application salt also passes. For the hash
   * test, bucket 37 passes at 40 percent but fails at 30; 100 percent admits every bucket and 0
   * admits none.
   */
  private boolean isDensitySatisfied(@Nullable UpdateDensity density) {
    if (density == null || forceUpdateDensity) {
      return true;
    }
    // early shortcut
    if (density.isManual() && manual) {
      return true;
    }
    // the salted hash selects a bucket 0..99 which must lie below the density percentage
    String prefix = config.getDensitySalt();
    if (prefix == null) {
      return true;
    }
    int densityValue = density.getPercent();
    String suffix = density.getSalt();
    try {
      BigInteger hash = HashUtil.hash(List.of(prefix, suffix)).getValue();
      BigInteger bucket = hash.mod(BigInteger.valueOf(100));
      return bucket.compareTo(BigInteger.valueOf(densityValue)) < 0;
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      return true;
    }
  }

  /**
   * Without a context the connector's plain open result is wrapped by StreamUtil; with one, the
   * product id and context go to the other open overload.
   */
  private static InputStream openStream(URL url, String productId, AuthInfo auth, Connector connector,
                                        @Nullable Context context)
          throws IOException, CancelledException {
    log.debug("Connecting to " + url);
    if (context == null) {
      return StreamUtil.wrap(connector.open(url, auth, true));
    } else {
      return connector.open(productId, url, auth, context, true);
    }
  }

  private static ProductTree readProductTree(URL url,
                                             String productId,
                                             AuthInfo auth,
                                             @NotNull Connector connector,
                                             @Nullable Context context)
          throws IOException, CancelledException {
    // XML parse errors become an IOException naming only protocol and host, so run reports them
    // like connection failures.
    try (InputStream in = openStream(url, productId, auth, connector, context)) {
      return new XmlReader(in).read();
    } catch (XmlParseException e) {
      throw new IOException(
              "Problem while reading from " + url.getProtocol() + "://" + url.getHost(), e);
    }
  }

  /**
   * Keeps products whose id equals productId exactly; one with no match attribute is always kept.
   * Otherwise the comma-separated, trimmed keys must all be in matchKeys, or with match-type "or"
   * at least one; e.g. match "K, beta" fails against {K, mode-M} by default but passes with "or".
   */
  @NotNull
  private static List<XmlElement> findMatchingProducts(XmlElement root, String productId, Set<String> matchKeys) {
    List<XmlElement> products = XmlQuery.selectAll(root, "product");
    List<XmlElement> result = new ArrayList<>();
    for (XmlElement product : products) {
      String id = product.getAttribute("id");
      if (id == null || !Objects.equals(productId, id)) {
        // not for this product -> ignore
        continue;
      }
      String matchStr = product.getAttribute("match");
      if (matchStr == null) {
        // no match-spec => unconditional entry
        result.add(product);
        continue;
      }
      Set<String> match = new HashSet<>();
      List<String> split = StringUtil.split(matchStr, ",", false);
      for (String s : split) {
        match.add(s.trim());
      }
      boolean matchesAny = Objects.equals("or", product.getAttribute("match-type"));
      if ((matchesAny && CollectionUtil.containsAny(match, matchKeys)) ||
              (!matchesAny && matchKeys.containsAll(match))) {
        result.add(product);
        // match-done stops the scan after this matched entry; products with no match attribute
        // never stop it.
        if ("true".equals(product.getAttribute("match-done"))) {
          // finish...
          break;
        }
      }
    }
    return result;
  }

  private static List<VersionInfo> readVersions(XmlElement root) {
    List<VersionInfo> versions = new ArrayList<>();
    for (XmlElement tree : XmlQuery.selectAll(root, "version")) {
      VersionInfo versionInfo = readVersion(tree);
      if (versionInfo == null) {
        continue;
      }
      versions.add(versionInfo);
    }
    return versions;
  }

  /**
   * Unparseable majors are dropped first; if two or more valid ones remain, a warning is logged
   * and none is picked, so the product contributes no major.
   */
  @Nullable
  private static MajorInfo pickMajor(XmlElement root) {
    List<MajorInfo> majors = new ArrayList<>();
    List<XmlElement> elements = XmlQuery.selectAll(root, "major");
    for (XmlElement element : elements) {
      MajorInfo majorInfo = readMajorVersion(element);
      if (majorInfo == null) {
        continue;
      }
      majors.add(majorInfo);
    }
    if (majors.size() >= 2) {
      log.warn("Multiple majors found.");
      return null;
    }
    return majors.isEmpty() ? null : majors.getFirst();
  }

  /**
   * All info entries come before all post entries, both read by readInfo; unparseable ones and
   * those from inactive channels are omitted.
   */
  @NotNull
  private static List<InfoEntry> readInfos(XmlElement root, ChannelSet channels) {
    List<InfoEntry> infos = new ArrayList<>();
    for (XmlElement tree : XmlQuery.selectAll(root, "info")) {
      InfoEntry info = readInfo(tree, channels);
      if (info == null) {
        continue;
      }
      infos.add(info);
    }
    for (XmlElement tree : XmlQuery.selectAll(root, "post")) {
      InfoEntry post = readInfo(tree, channels);
      if (post == null) {
        continue;
      }
      infos.add(post);
    }
    return infos;
  }

  /**
   * Build and name are required; location, changelog, message, note and date may be absent. Any
   * parse failure logs a warning and drops this version.
   */
  @Nullable
  private static VersionInfo readVersion(XmlElement tree) {
    Preconditions.check(tree.getName().equals("version"));
    try {
      int build = getChildInt(tree, "build");
      String name = getChildText(tree, "name");
      URL location = getChildUrl(tree, "location");
      URL changelog = getChildUrl(tree, "changelog");
      String message = getOptionalChildText(tree, "message");
      String note = getOptionalChildText(tree, "note");
      Date startOfUpdate = parseOptionalDate(tree, "date");
      // The date is passed on as the density's start, as it is for infos and majors.
      UpdateDensity density = readUpdateDensity(tree, startOfUpdate);
      return new VersionInfo(build, name, location, changelog, message, note, density);
    } catch (XmlParseException | NumberFormatException | MalformedURLException | ParseException e) {
      log.warn(e.getMessage(), e);
      return null;
    }
  }

  /**
   * An entry without update-url gets no density and so always passes; otherwise the percentage
   * defaults to 100, manual to true, and a missing salt becomes empty.
   */
  @Nullable
  private static UpdateDensity readUpdateDensity(XmlElement tree, @Nullable Date startOfUpdate) throws MalformedURLException, XmlParseException {
    URL updateDensityUrl = getChildUrl(tree, "update-url");
    if (updateDensityUrl == null) {
      return null;
    }
    int updateDensity = getChildIntOr(tree, "update-density", 100);
    // Boolean.parseBoolean makes any text other than true, in any case, count as false.
    boolean isManual = getChildBooleanOr(tree, "update-density-manual", true);
    String densitySalt = StringUtil.nullToEmpty(getOptionalChildText(tree, "update-density-salt"));
    return new UpdateDensity(updateDensityUrl, startOfUpdate, updateDensity, isManual, densitySalt);
  }

  @Nullable
  private static InfoEntry readInfo(XmlElement tree, ChannelSet channels) {
    Preconditions.check(tree.getName().equals("info") || tree.getName().equals("post"));
    try {
      // Id, message and note are required; channel, date and location are optional.
      String infoId = getChildText(tree, "id");
      String channel = getOptionalChildText(tree, "channel");
      Date startOfUpdate = parseOptionalDate(tree, "date");
      URL infoUrl = getChildUrl(tree, "location");
      String message = getChildText(tree, "message");
      String note = readNote(tree);
      UpdateDensity density = readUpdateDensity(tree, startOfUpdate);
      Channel ch = null;
      // An info without channel is kept with a null channel; one naming a channel absent from the
      // active set is dropped.
      if (channel != null) {
        ch = channels.findById(channel);
        if (ch == null) {
          // skipping info from channel that is not configured
          return null;
        }
      }
      return new InfoEntry(infoId, ch, infoUrl, message, note, density);
    } catch (XmlParseException | NumberFormatException | ParseException | MalformedURLException e) {
      log.debug(e.getMessage(), e);
      return null;
    }
  }

  private static String readNote(XmlElement tree) throws XmlParseException {
    XmlElement note = Preconditions.checkNotNull(XmlQuery.selectOne(tree, "note", true));
    String text = Preconditions.checkNotNull(note.getText());
    StringBuilder sb = new StringBuilder();
    // Lines are rejoined with \n and no trailing newline, each tab followed by a space: "a\tb"
    // becomes "a\t b".
    List<String> lines = StringUtil.splitLines(text, false);
    for (String l: lines) {
      if (sb.length() > 0) {
        sb.append("\n");
      }
      sb.append(StringUtil.replace(l, "\t", "\t "));
    }
    return sb.toString();
  }

  @Nullable
  private static MajorInfo readMajorVersion(XmlElement tree) {
    Preconditions.check(tree.getName().equals("major"));
    try {
      // A major requires version, date, message and note; only location may be missing.
      String majorVersion = getChildText(tree, "version");
      Date startOfUpdate = parseDate(tree, "date");
      URL majorUrl = getChildUrl(tree, "location");
      String message = getChildText(tree, "message");
      String note = getChildText(tree, "note");
      UpdateDensity density = readUpdateDensity(tree, startOfUpdate);
      return new MajorInfo(majorVersion, startOfUpdate, majorUrl, message, note, density);
    } catch (XmlParseException | NumberFormatException | ParseException | MalformedURLException e) {
      log.debug(e.getMessage(), e);
      return null;
    }
  }

  @NotNull
  private static String getChildText(XmlElement tree, String name) throws XmlParseException {
    return XmlQuery.selectOne(tree, name, true).getText();
  }

  @Nullable
  private static String getOptionalChildText(XmlElement tree, String name) throws XmlParseException {
    XmlElement element = XmlQuery.selectOne(tree, name, false);
    return element != null ? element.getText() : null;
  }

  @Nullable
  private static URL getChildUrl(XmlElement tree, String name) throws MalformedURLException, XmlParseException {
    XmlElement element = XmlQuery.selectOne(tree, name, false);
    // An absent child gives null, but present text that is not a valid URL throws and drops the
    // enclosing entry.
    return element != null ? toUrl(Preconditions.checkNotNull(element.getText())) : null;
  }

  @NotNull
  private static Date parseDate(XmlElement tree, String name) throws ParseException, XmlParseException {
    return dateFormat.parse(XmlQuery.selectOne(tree, name, true).getText());
  }

  @Nullable
  private static Date parseOptionalDate(XmlElement tree, String name) throws ParseException, XmlParseException {
    XmlElement element = XmlQuery.selectOne(tree, name, false);
    // Absent gives null; present text not in yyyy-MM-dd form throws ParseException, dropping the
    // enclosing entry.
    return element != null ? dateFormat.parse(element.getText()) : null;
  }

  private static int getChildInt(XmlElement tree, String name) throws XmlParseException {
    XmlElement element = XmlQuery.selectOne(tree, name, true);
    return element != null ? Integer.parseInt(Preconditions.checkNotNull(element.getText())) : 0;
  }

  private static int getChildIntOr(XmlElement tree, String name, int defaultValue) throws XmlParseException {
    XmlElement element = XmlQuery.selectOne(tree, name, false);
    // A non-numeric value throws NumberFormatException, which the entry readers catch.
    return element != null ? Integer.parseInt(Preconditions.checkNotNull(element.getText())) : defaultValue;
  }

  private static boolean getChildBooleanOr(XmlElement tree, String name, boolean defaultValue) throws XmlParseException {
    XmlElement element = XmlQuery.selectOne(tree, name, false);
    return element != null ? Boolean.parseBoolean(element.getText()) : defaultValue;
  }

  private static URL toUrl(String loc) throws MalformedURLException {
    return new URL(loc);
  }
  
  private static URL buildUrl(URL baseUrl, UpdateSettings settings, boolean manual, String paramName, Map<String, String> queryParts) {
    // File URLs are used unchanged, without any query parameters.
    if (Objects.equals("file", baseUrl.getProtocol())) {
      return baseUrl;
    }
    StringBuilder sb = new StringBuilder();
    sb.append(baseUrl.toString());
    if (baseUrl.toString().contains("?")) {
      sb.append("&");
    } else {
      sb.append("?");
    }
    // Extra parameters go in sorted key order, each followed by &, before the check-type
    // parameter.
    for (String key : CollectionUtil.sortedCopy(queryParts.keySet())) {
      sb.append(key).append("=").append(queryParts.get(key)).append("&");
    }
    sb.append(paramName).append("=");
    if (BuildFlags.selfCheck) {
      sb.append("self");
    } else {
      if (manual) {
        sb.append("manual");
      } else {
        sb.append(settings.getMode());
      }
    }
    // With queryParts {b=2, a=1}, paramName "check", a manual check and a previous check 5.9 hours
    // ago, the query becomes ?a=1&b=2&check=manual&lastcheck=5; with no previous check it ends
    // lastcheck=null.
    sb.append("&last").append(paramName).append("=");
    Date prevCheckTime = settings.getPrevCheckTime();
    if (prevCheckTime == null) {
      sb.append("null");
    } else {
      // Integer division truncates, so 7,199,999 ms gives 1 hour.
      long elapsedHours = (System.currentTimeMillis() - prevCheckTime.getTime()) / 3600000L;
      sb.append(elapsedHours);
    }
    // The whole string, base included, is lowercased and spaces become hyphens before
    // UrlUtil.encode.
    String urlStr = UrlUtil.encode(sb.toString().toLowerCase().replace(' ', '-'), true);
    try {
      return toUrl(urlStr);
    } catch (MalformedURLException e) {
      // A malformed result is rethrown unchecked, failing the constructor.
      throw new UncheckedException(e);
    }
  }

}
