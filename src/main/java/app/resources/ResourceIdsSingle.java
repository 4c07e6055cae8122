/*
 * Holds a single integer resource identifier as a compile-time constant.
 */
package app.resources;

public final class ResourceIdsSingle {

    public static final int VALUE = 0x7f040002;
}
