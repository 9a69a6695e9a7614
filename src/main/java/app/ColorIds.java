package app;

/**
 * Single non-final static field; any code may reassign it.
 */
public abstract class ColorIds {
  public static int colora = 0x7f13057a;
}
