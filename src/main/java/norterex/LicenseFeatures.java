/*
 * Immutable flag, fixed at construction, telling whether the agent feature is available.
 */
package norterex;

final class LicenseFeatures {
	private final boolean agentAvailable;

	LicenseFeatures(boolean agentAvailable) {
		this.agentAvailable = agentAvailable;
	}

	boolean isAgentAvailable() {
		return agentAvailable;
	}
}
