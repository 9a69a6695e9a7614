/*
 * Holds one static method whose body does nothing when called.
 */
package app.ads;

public abstract class NoOpUtils {
    public static void noOp() { /* intentional no-op */ }
}
