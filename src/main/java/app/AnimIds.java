/*
 * Gives named int handles that other code reads by field name: 43 fields hold hex literals, the
 * rest read entries of the generated contemporary.english.bible.R.layout table, and
 * activity_search repeats one literal under a second name. Every field is public static int
 * without final, so none is a compile-time constant. None can serve as a switch case label, and
 * any can be reassigned at run time. Values are set once when the class initializes, in
 * declaration order, so a field that copies another must stay below it.
 */
package app;

public abstract class AnimIds {
  /**
   * By value, animA through animQ continue the lowercase series. The 43 literals run anima, animb
   * … animz, then animA … animQ, so animz (0x7f0c00ad) sits directly below animA (0x7f0c00ae).
   */
  public static int animA = 0x7f0c00ae;

  public static int animB = 0x7f0c00af;

  public static int animC = 0x7f0c00b2;

  public static int animD = 0x7f0c00c3;

  public static int animE = 0x7f0c00c4;

  public static int animF = 0x7f0c00c6;

  public static int animG = 0x7f0c00c7;

  public static int animH = 0x7f0c00c8;

  public static int animI = 0x7f0c00c9;

  public static int animJ = 0x7f0c00ce;

  public static int animK = 0x7f0c00cf;

  public static int animL = 0x7f0c00d1;

  public static int animM = 0x7f0c00d2;

  public static int animN = 0x7f0c00d3;

  public static int animO = 0x7f0c00d4;

  public static int animP = 0x7f0c00d5;

  public static int animQ = 0x7f0c00d6;

  /**
   * The lowercase series holds the lower values of the two and rises with each letter, from
   * 0x7f0c001c for anima up to 0x7f0c00ad for animz. A value added between two of them therefore
   * has a defined place in the sequence.
   */
  public static int anima = 0x7f0c001c;

  public static int animb = 0x7f0c001e;

  public static int animc = 0x7f0c001f;

  public static int animd = 0x7f0c0020;

  public static int anime = 0x7f0c0021;

  public static int animf = 0x7f0c0022;

  public static int animg = 0x7f0c0023;

  public static int animh = 0x7f0c0024;

  public static int animi = 0x7f0c0027;

  public static int animj = 0x7f0c0028;

  public static int animk = 0x7f0c0029;

  public static int animl = 0x7f0c002a;

  public static int animm = 0x7f0c0030;

  public static int animn = 0x7f0c0032;

  /**
   * animo's literal is also exposed as activity_search further down. The copy is taken once at
   * class initialization, so reassigning animo later leaves activity_search unchanged.
   */
  public static int animo = 0x7f0c0043;

  public static int animp = 0x7f0c0044;

  public static int animq = 0x7f0c0045;

  public static int animr = 0x7f0c0048;

  public static int anims = 0x7f0c0049;

  public static int animt = 0x7f0c004b;

  public static int animu = 0x7f0c004f;

  public static int animv = 0x7f0c0050;

  public static int animw = 0x7f0c0052;

  public static int animx = 0x7f0c0057;

  public static int animy = 0x7f0c005f;

  public static int animz = 0x7f0c00ad;

  /**
   * From here each field reads an R.layout entry instead of a literal, so its value follows what
   * the resource build generates for that name, not anything written in this class.
   */
  public static int activityFavorites = contemporary.english.bible.R.layout.activity_favorites;

  public static int amazemeMode = contemporary.english.bible.R.layout.amazeme_mode;

  public static int chapterActivity = contemporary.english.bible.R.layout.chapter_activity;

  public static int chapterFooter = contemporary.english.bible.R.layout.chapter_footer;

  public static int colorSheet = contemporary.english.bible.R.layout.color_sheet;

  public static int confirmDialog = contemporary.english.bible.R.layout.confirm_dialog;

  public static int detailItem = contemporary.english.bible.R.layout.detail_item;

  /**
   * These names keep the snake_case spelling of their layout files while most neighbours use
   * camelCase; both kinds read the R.layout entry of the matching file name.
   */
  public static int dialog_book_picker = contemporary.english.bible.R.layout.dialog_book_picker;

  public static int dialog_chapter_picker = contemporary.english.bible.R.layout.dialog_chapter_picker;

  public static int dialog_download = contemporary.english.bible.R.layout.dialog_download;

  public static int dialog_font_size = contemporary.english.bible.R.layout.dialog_font_size;

  public static int dialog_rate = contemporary.english.bible.R.layout.dialog_rate;

  public static int dialog_verse_action = contemporary.english.bible.R.layout.dialog_verse_action;

  public static int downloadDialog = contemporary.english.bible.R.layout.download_dialog;

  public static int extractDialog = contemporary.english.bible.R.layout.extract_dialog;

  public static int highlightedLayout = contemporary.english.bible.R.layout.highlighted_layout;

  public static int highlightItem = contemporary.english.bible.R.layout.highlight_item;

  public static int iconTextItem = contemporary.english.bible.R.layout.icon_text_item;

  public static int itemRow = contemporary.english.bible.R.layout.item_row;

  public static int language_row = contemporary.english.bible.R.layout.language_row;

  /**
   * languageItem reads the same R.layout.language_row entry as language_row above, so after
   * initialization the two hold one value.
   */
  public static int languageItem = contemporary.english.bible.R.layout.language_row;

  public static int markSheet = contemporary.english.bible.R.layout.mark_sheet;

  public static int modeOne = contemporary.english.bible.R.layout.mode_one;

  public static int modeTwo = contemporary.english.bible.R.layout.mode_two;

  public static int notesActivity = contemporary.english.bible.R.layout.notes_activity;

  public static int textItem = contemporary.english.bible.R.layout.text_item;

  /**
   * The tier fields are declared in alphabetical order of their names (Five, Four, One, Six,
   * Three, Two), not in numeric order.
   */
  public static int tierFive = contemporary.english.bible.R.layout.tier_five;

  public static int tierFour = contemporary.english.bible.R.layout.tier_four;

  public static int tierOne = contemporary.english.bible.R.layout.tier_one;

  public static int tierSix = contemporary.english.bible.R.layout.tier_six;

  public static int tierThree = contemporary.english.bible.R.layout.tier_three;

  public static int tierTwo = contemporary.english.bible.R.layout.tier_two;

  public static int toolbarOptions = contemporary.english.bible.R.layout.toolbar_options;

  public static int verseBottomSheet = contemporary.english.bible.R.layout.verse_bottom_sheet;
  // The search screen's layout, pinned in res/values/public.xml, that SearchActivity reads.
  public static int activity_search = animo;

}
