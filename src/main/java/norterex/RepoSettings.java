/*
 * An empty settings class; RepoTab passes a new instance to the controller.
 */
package norterex;

final class RepoSettings {
}
