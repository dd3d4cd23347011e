package app.util;

/**
 * Tag used to log.
 */
public class KeyPrefix {
    /**
     * Prepended to log tags; for example, the account tag becomes "health.account".
     */
    public static String PREFIX = "health.";
}
