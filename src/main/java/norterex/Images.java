package norterex;

/**
 * Public final class with no members.
 */
public final class Images {
}
