package app;

/**
 * Non-final static ints, so none can serve as a switch case label.
 */
public abstract class LayoutIds {
  public static int layouta = 0x7f030000;

  public static int layoutb = 0x7f030001;

  public static int layoutc = 0x7f030002;

  public static int layoutd = 0x7f030004;

  public static int layoute = 0x7f03000b;

  public static int layoutf = 0x7f03000c;

  public static int layoutg = 0x7f030010;

  public static int layouth = 0x7f030011;
}
