/*
 * Output listener passed to the cleanup process; it ignores the cleanup instance it receives.
 */
package norterex;

class CleanupProcessListener implements OutputListener {

    CleanupProcessListener(AgentConversationCleanup cleanup) {
    }
}
