/*
 * Reports which licence limit was hit, both as a numeric type and as a ready-made message built by
 * createMessageForType. The message can name an application and, with the four-argument
 * constructor, the loaded count.
 */
package com.soldetix.muse.proxy.util.serial;

/**
 * Raised when a limit of the License Key is reached. The type says which: 0 applications,
 * 1 sources, 2 sources groups, 3 authentication groups, 4 client sessions.
 */
public class MuseProxySerialLimitReachedException extends Exception {

    private static final String[] LIMITS = {"applications", "sources", "sources groups", "authentication groups", "client sessions"};

    private final int type;

    public MuseProxySerialLimitReachedException(int type, String maximum) {
        super(createMessageForType(type, null, maximum));
        this.type = type;
    }

    public MuseProxySerialLimitReachedException(int type, String identifier, String maximum) {
        super(createMessageForType(type, identifier, maximum));
        this.type = type;
    }

    public MuseProxySerialLimitReachedException(int type, String identifier, String maximum, String loaded) {
        super(createMessageForType(type, identifier, maximum) + " Loaded: " + loaded + ".");
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * The message for a limit of the given type, naming the application when one is given.
     */
    public static String createMessageForType(int type, String identifier, String maximum) {
        // A type outside 0 to 4 is worded as "items" instead of failing.
        String limit = (type >= 0 && type < LIMITS.length) ? LIMITS[type] : "items";
        // Null and empty identifiers both leave out the application. Type 0 says the application
        // was not loaded, and the other types say the limit applies to it. Example: type 1, "lib",
        // "5" gives "...at most 5 sources for the application "lib"."
        String target = (identifier == null || identifier.length() == 0) ? "" : (type == 0 ? " (application \"" + identifier + "\" was not loaded)" : " for the application \"" + identifier + "\"");
        return "The License Key allows at most " + maximum + " " + limit + target + ".";
    }
}
