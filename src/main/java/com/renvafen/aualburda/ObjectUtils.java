package com.renvafen.aualburda;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null, or when a equals b.
     */
    public static boolean equal(Object a, Object b) {
        // a == b covers both null and the same instance. Otherwise a's own equals decides.
        return (a == b) || ((a != null) && a.equals(b));
    }
}
