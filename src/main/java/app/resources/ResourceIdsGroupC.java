/*
 * Holds four integer resource identifiers as compile-time constants referenced by name.
 */
package app.resources;

public final class ResourceIdsGroupC {

    public static final int ITEM_A = 0x7f09009f;

    public static final int ITEM_B = 0x7f0901ca;

    public static final int ITEM_C = 0x7f0901f5;

    public static final int ITEM_D = 0x7f090243;
}
