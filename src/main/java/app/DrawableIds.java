/*
 * Names 43 hex literals and a set of R.drawable entries as public static non-final ints. None of
 * them can serve as a switch case label, and any can be reassigned at run time. Sorted by value,
 * the literals run drawablea to drawablez and then drawableA to drawableQ, although the uppercase
 * series is declared first. The R.drawable fields follow whatever the resource build generates for
 * their names.
 */
package app;

public abstract class DrawableIds {
  /**
   * drawableA (0x7f080112) is the next value above drawablez (0x7f080111), continuing the
   * lowercase series.
   */
  public static int drawableA = 0x7f080112;

  public static int drawableB = 0x7f080116;

  public static int drawableC = 0x7f080117;

  public static int drawableD = 0x7f080145;

  public static int drawableE = 0x7f08016d;

  public static int drawableF = 0x7f080186;

  public static int drawableG = 0x7f08018c;

  public static int drawableH = 0x7f08018d;

  public static int drawableI = 0x7f08018f;

  public static int drawableJ = 0x7f080190;

  public static int drawableK = 0x7f080193;

  public static int drawableL = 0x7f080198;

  public static int drawableM = 0x7f080199;

  public static int drawableN = 0x7f08019b;

  public static int drawableO = 0x7f080201;

  public static int drawableP = 0x7f080203;

  public static int drawableQ = 0x7f080207;

  /**
   * The lowercase series starts the value order at 0x7f08007d and rises with each letter.
   */
  public static int drawablea = 0x7f08007d;

  public static int drawableb = 0x7f08007f;

  public static int drawablec = 0x7f08008a;

  public static int drawabled = 0x7f08008b;

  public static int drawablee = 0x7f08008d;

  public static int drawablef = 0x7f08008f;

  public static int drawableg = 0x7f0800c1;

  public static int drawableh = 0x7f0800ce;

  public static int drawablei = 0x7f0800cf;

  public static int drawablej = 0x7f0800d8;

  public static int drawablek = 0x7f0800d9;

  public static int drawablel = 0x7f0800da;

  public static int drawablem = 0x7f0800de;

  public static int drawablen = 0x7f0800e3;

  public static int drawableo = 0x7f0800e4;

  public static int drawablep = 0x7f0800e7;

  public static int drawableq = 0x7f0800e8;

  public static int drawabler = 0x7f0800ee;

  public static int drawables = 0x7f0800ef;

  public static int drawablet = 0x7f0800fd;

  public static int drawableu = 0x7f08010a;

  public static int drawablev = 0x7f08010c;

  public static int drawablew = 0x7f08010d;

  public static int drawablex = 0x7f08010e;

  public static int drawabley = 0x7f08010f;

  public static int drawablez = 0x7f080111;

  /**
   * From here the fields read R.drawable entries. background and icon share their names with
   * ColorIds.background and IdIds.icon, which read R.color and R.id entries, so the class name
   * decides which value is meant.
   */
  public static int background = contemporary.english.bible.R.drawable.background;

  public static int bg_normal = contemporary.english.bible.R.drawable.bg_normal;

  public static int bg_selected = contemporary.english.bible.R.drawable.bg_selected;

  public static int default_image = contemporary.english.bible.R.drawable.default_image;

  /**
   * The icons come in off/on pairs for comments, notes, numbers and parallel, plus icMode and
   * icModeAlt. Each field reads its own entry, so showing the other state means picking the other
   * field of the pair.
   */
  public static int icCommentsOff = contemporary.english.bible.R.drawable.ic_comments_off;

  public static int icCommentsOn = contemporary.english.bible.R.drawable.ic_comments_on;

  public static int icCopy = contemporary.english.bible.R.drawable.ic_copy;

  public static int icMode = contemporary.english.bible.R.drawable.ic_mode;

  public static int icModeAlt = contemporary.english.bible.R.drawable.ic_mode_alt;

  public static int icNotesOff = contemporary.english.bible.R.drawable.ic_notes_off;

  public static int icNotesOn = contemporary.english.bible.R.drawable.ic_notes_on;

  public static int icNumbersOff = contemporary.english.bible.R.drawable.ic_numbers_off;

  public static int icNumbersOn = contemporary.english.bible.R.drawable.ic_numbers_on;

  public static int icon = contemporary.english.bible.R.drawable.icon;

  public static int icParallelOff = contemporary.english.bible.R.drawable.ic_parallel_off;

  public static int icParallelOn = contemporary.english.bible.R.drawable.ic_parallel_on;

  public static int icShare = contemporary.english.bible.R.drawable.ic_share;

  public static int selectedBackground = contemporary.english.bible.R.drawable.selected_background;

  public static int selectedIcon = contemporary.english.bible.R.drawable.selected_icon;

  public static int snackbarBackground = contemporary.english.bible.R.drawable.snackbar_background;
}
