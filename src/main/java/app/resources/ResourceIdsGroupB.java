/*
 * Holds four integer resource identifiers as compile-time constants referenced by name.
 */
package app.resources;

public final class ResourceIdsGroupB {

    public static final int ITEM_A = 0x7f050021;

    public static final int ITEM_B = 0x7f05007e;

    public static final int ITEM_C = 0x7f050080;

    public static final int ITEM_D = 0x7f050081;
}
