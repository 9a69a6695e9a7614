/*
 * Names one hex literal, boola, and the R.mipmap.app_icon entry as public static non-final ints.
 */
package app;

public abstract class BoolIds {
  public static int boola = 0x7f0f0000;

  public static int appIcon = contemporary.english.bible.R.mipmap.app_icon;
}
