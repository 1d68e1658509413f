package norterex;

// The repository a source belongs to.
interface RepoConfig {
}
