/*
 * Names a single hex literal, dimena, as a public static non-final int.
 */
package app;

public abstract class DimenIds {
  public static int dimena = 0x7f150006;
}
