// Stand-in for the credential store (passwords and tokens for remotes and hosting services): none is stored.
package norterex;

final class CredentialStore {
}
