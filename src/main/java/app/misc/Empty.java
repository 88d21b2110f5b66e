/*
 * Provides a static method whose body does nothing when it is called.
 */
package app.misc;

public final class Empty {

    public static final void noOp() {
        // intentionally empty
    }
}
