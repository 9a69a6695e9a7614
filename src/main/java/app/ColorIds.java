/*
 * Names one hex literal and a set of R.color entries as public static non-final ints. It also has
 * two fields, dialog_theme and dialogStyle, that read the same R.style.DialogTheme entry and so
 * hold one value.
 */
package app;

public abstract class ColorIds {
  public static int colora = 0x7f13057a;

  public static int accent = contemporary.english.bible.R.color.accent;

  public static int background = contemporary.english.bible.R.color.background;

  public static int dialog_theme = contemporary.english.bible.R.style.DialogTheme;

  public static int dialogStyle = contemporary.english.bible.R.style.DialogTheme;

  /**
   * disabled and listSelector here read R.color entries, while StringIds has fields of the same
   * names that copy its own literals; which value a caller gets depends on the class it names.
   */
  public static int disabled = contemporary.english.bible.R.color.disabled;

  public static int highlightText = contemporary.english.bible.R.color.highlightText;

  public static int listSelector = contemporary.english.bible.R.color.listSelector;

  public static int muted = contemporary.english.bible.R.color.muted;

  public static int overlayBackground = contemporary.english.bible.R.color.overlayBackground;

  public static int searchText = contemporary.english.bible.R.color.searchText;

  public static int textPrimary = contemporary.english.bible.R.color.textPrimary;
}
