// Stand-in for the licence server, which cannot be had here: it always answers "no licence".
package norterex;

import org.jetbrains.annotations.NotNull;

final class LicenseServer {
	private LicenseServer() {
	}

	static @NotNull LicenseInfo query() {
		return new LicenseInfo(null, null, new LicenseFeatures(false));
	}
}
