/*
 * Offers one static method with an empty body.
 */
package app.ads2;

public abstract class NoOps {

    public static void noop() {}
}
