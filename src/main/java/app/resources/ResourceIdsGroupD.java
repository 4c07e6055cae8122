/*
 * Holds two integer resource identifiers as named compile-time constants.
 */
package app.resources;

public final class ResourceIdsGroupD {

    public static final int ITEM_A = 0x7f0c009b;

    public static final int ITEM_B = 0x7f0c009c;
}
