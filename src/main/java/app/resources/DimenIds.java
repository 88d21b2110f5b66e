/*
 * Two fixed int constants holding dimension resource IDs as compile-time values.
 */
package app.resources;

public final class DimenIds {

    public static final int spacingSmall = 2131165283;

    public static final int spacingLarge = 2131165297;
}
