// Stand-in for the network service (fetching from remotes over the network, hosting APIs): none is configured here, so a check finds nothing.
package norterex;

import org.jetbrains.annotations.NotNull;

public final class NetworkService {
	boolean checkRemotes(@NotNull RepoLocation location, @NotNull CredentialStore credentials, @NotNull ProxySettings proxy, @NotNull HostingAccounts accounts) {
		return false;
	}
}
