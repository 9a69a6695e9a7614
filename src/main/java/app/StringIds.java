package app;

/**
 * Not compile-time constants: they cannot label switch cases, and any reassignment is seen by
 * every reader. Values rise in declaration order.
 */
public abstract class StringIds {
  public static int stringa = 0x7f060031;

  public static int stringb = 0x7f060036;

  public static int stringc = 0x7f06007e;

  public static int stringd = 0x7f060390;

  public static int stringe = 0x7f0603c8;

  public static int stringf = 0x7f0603c9;

  public static int stringg = 0x7f0603ca;

  public static int stringh = 0x7f0603d3;

  public static int stringi = 0x7f0603d4;

  public static int stringj = 0x7f0603d5;

  public static int stringk = 0x7f0603d6;

  public static int stringl = 0x7f0603e0;

  public static int stringm = 0x7f0603ea;

  public static int stringn = 0x7f060403;

  public static int stringo = 0x7f060404;

  public static int stringp = 0x7f060405;

  public static int stringq = 0x7f060406;

  public static int stringr = 0x7f060408;

  public static int strings = 0x7f060409;
}
