/*
 * Two fixed int constants holding layout resource IDs as compile-time values.
 */
package app.resources;

public final class LayoutIds {

    public static final int adLayout = 2131427382;

    public static final int dialogLayout = 2131427383;
}
