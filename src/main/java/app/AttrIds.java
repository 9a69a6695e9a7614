/*
 * Names two hex literals and three R.anim entries (chapterFadeIn, enter, exit) as public static
 * non-final ints.
 */
package app;

public abstract class AttrIds {
  public static int attra = 0x7f010018;

  public static int attrb = 0x7f01001e;

  public static int chapterFadeIn = contemporary.english.bible.R.anim.chapter_fade_in;

  public static int enter = contemporary.english.bible.R.anim.enter;

  public static int exit = contemporary.english.bible.R.anim.exit;
}
