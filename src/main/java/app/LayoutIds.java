/*
 * Names eight hex literals, layouta to layouth in rising value order, and a mix of R.layout and
 * R.array entries as public static non-final ints. language_names, languageFallback and
 * languageNames all read R.array.language_names and hold one value.
 */
package app;

public abstract class LayoutIds {
  public static int layouta = 0x7f030000;

  public static int layoutb = 0x7f030001;

  public static int layoutc = 0x7f030002;

  public static int layoutd = 0x7f030004;

  public static int layoute = 0x7f03000b;

  public static int layoutf = 0x7f03000c;

  public static int layoutg = 0x7f030010;

  public static int layouth = 0x7f030011;

  public static int activity_import = contemporary.english.bible.R.layout.activity_import;

  public static int activity_web = contemporary.english.bible.R.layout.activity_web;

  /**
   * excludedEntries, the three language fields and ttsErrors read R.array entries; the rest of
   * this block reads R.layout entries.
   */
  public static int excludedEntries = contemporary.english.bible.R.array.excludedEntries;

  public static int language_names = contemporary.english.bible.R.array.language_names;

  public static int languageFallback = contemporary.english.bible.R.array.language_names;

  public static int languageNames = contemporary.english.bible.R.array.language_names;

  public static int subscriptionActivity = contemporary.english.bible.R.layout.subscription_activity;

  public static int thanksDialog = contemporary.english.bible.R.layout.thanks_dialog;

  public static int ttsErrors = contemporary.english.bible.R.array.ttsErrors;
}
