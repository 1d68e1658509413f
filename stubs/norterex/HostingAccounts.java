// Stand-in for the hosting-service accounts (pull requests, hosting links): none is configured.
package norterex;

public final class HostingAccounts {
	boolean isEmpty() {
		return true;
	}
}
