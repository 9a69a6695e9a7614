package app;

/**
 * Values run consecutively in declaration order, a through e.
 */
public abstract class AnimatorIds {
  public static int animatora = 0x7f0e0000;

  public static int animatorb = 0x7f0e0001;

  public static int animatorc = 0x7f0e0002;

  public static int animatord = 0x7f0e0003;

  public static int animatore = 0x7f0e0004;
}
