/*
 * Names 19 hex literals, stringa to strings in rising value order, together with R.string and
 * R.color entries, as public static non-final ints. The final block copies four literals under
 * descriptive names once at class initialization. Java forbids forward references by simple name
 * there, so each alias must stay below its source. Twelve names, such as addFavorite and shareVia,
 * also appear in StringResIds reading the same R.string entries, so either class gives the same
 * value.
 */
package app;

public abstract class StringIds {
  public static int stringa = 0x7f060031;

  public static int stringb = 0x7f060036;

  /**
   * stringc is copied into disabled in the final block, a name ColorIds gives to R.color.disabled.
   */
  public static int stringc = 0x7f06007e;

  public static int stringd = 0x7f060390;

  public static int stringe = 0x7f0603c8;

  /**
   * stringf is copied into listSelector, a name ColorIds gives to R.color.listSelector; which
   * value a caller gets depends on the class it names.
   */
  public static int stringf = 0x7f0603c9;

  /**
   * stringg backs searchHighlightText, a value separate from highlightText below, which reads
   * R.color.highlightText as ColorIds.highlightText does.
   */
  public static int stringg = 0x7f0603ca;

  public static int stringh = 0x7f0603d3;

  public static int stringi = 0x7f0603d4;

  public static int stringj = 0x7f0603d5;

  public static int stringk = 0x7f0603d6;

  public static int stringl = 0x7f0603e0;

  public static int stringm = 0x7f0603ea;

  public static int stringn = 0x7f060403;

  public static int stringo = 0x7f060404;

  /**
   * stringp backs searchHighlightBackground, separate from highlightBackground below, which reads
   * an R.color entry.
   */
  public static int stringp = 0x7f060405;

  public static int stringq = 0x7f060406;

  public static int stringr = 0x7f060408;

  public static int strings = 0x7f060409;

  public static int addedToFavorites = contemporary.english.bible.R.string.addedToFavorites;

  public static int addFavorite = contemporary.english.bible.R.string.addFavorite;

  public static int addNote = contemporary.english.bible.R.string.addNote;

  public static int adInterval = contemporary.english.bible.R.string.adInterval;

  /**
   * This field and others like it read R.color entries, not R.string ones, so they must be
   * resolved through colour lookups rather than getString.
   */
  public static int backgroundColor = contemporary.english.bible.R.color.backgroundColor;

  public static int banner_background = contemporary.english.bible.R.color.banner_background;

  public static int button_enabled = contemporary.english.bible.R.color.button_enabled;

  public static int clipLabel = contemporary.english.bible.R.string.clipLabel;

  public static int commentsFlag = contemporary.english.bible.R.string.commentsFlag;

  public static int copied = contemporary.english.bible.R.string.copied;

  public static int copyLabel = contemporary.english.bible.R.string.copyLabel;

  public static int customTabColor = contemporary.english.bible.R.color.customTabColor;

  public static int defaultAudioLang = contemporary.english.bible.R.string.defaultAudioLang;

  public static int defaultBackground = contemporary.english.bible.R.color.defaultBackground;

  public static int defaultFeatureColor = contemporary.english.bible.R.color.defaultFeatureColor;

  public static int defaultRealm = contemporary.english.bible.R.string.defaultRealm;

  public static int disabledText = contemporary.english.bible.R.color.disabledText;

  public static int editNote = contemporary.english.bible.R.string.editNote;

  public static int enabledText = contemporary.english.bible.R.color.enabledText;

  /**
   * featureColor1 to featureColor11 are eleven entries declared in text order (1, 10, 11, 2 …).
   */
  public static int featureColor1 = contemporary.english.bible.R.color.featureColor1;

  public static int featureColor10 = contemporary.english.bible.R.color.featureColor10;

  public static int featureColor11 = contemporary.english.bible.R.color.featureColor11;

  public static int featureColor2 = contemporary.english.bible.R.color.featureColor2;

  public static int featureColor3 = contemporary.english.bible.R.color.featureColor3;

  public static int featureColor4 = contemporary.english.bible.R.color.featureColor4;

  public static int featureColor5 = contemporary.english.bible.R.color.featureColor5;

  public static int featureColor6 = contemporary.english.bible.R.color.featureColor6;

  public static int featureColor7 = contemporary.english.bible.R.color.featureColor7;

  public static int featureColor8 = contemporary.english.bible.R.color.featureColor8;

  public static int featureColor9 = contemporary.english.bible.R.color.featureColor9;

  public static int hideComments = contemporary.english.bible.R.string.hideComments;

  public static int hideNotes = contemporary.english.bible.R.string.hideNotes;

  public static int hideNumbers = contemporary.english.bible.R.string.hideNumbers;

  public static int hideParallel = contemporary.english.bible.R.string.hideParallel;

  /**
   * highlight here reads R.color.highlight, while IdIds.highlight reads R.id.menu_highlights; the
   * same name means different resources in the two classes.
   */
  public static int highlight = contemporary.english.bible.R.color.highlight;

  public static int highlightBackground = contemporary.english.bible.R.color.highlightBackground;

  public static int highlightColor = contemporary.english.bible.R.color.highlightColor;

  public static int highlightText = contemporary.english.bible.R.color.highlightText;

  public static int iconColor = contemporary.english.bible.R.color.iconColor;

  public static int labelsFlag = contemporary.english.bible.R.string.labelsFlag;

  public static int listenChapter = contemporary.english.bible.R.string.listenChapter;

  public static int listenVerse = contemporary.english.bible.R.string.listenVerse;

  public static int loadingVoice = contemporary.english.bible.R.string.loadingVoice;

  public static int markVerse = contemporary.english.bible.R.string.markVerse;

  public static int moreOptions = contemporary.english.bible.R.string.moreOptions;

  public static int newIntentNotice = contemporary.english.bible.R.string.newIntentNotice;

  public static int newIntentNoticeAlt = contemporary.english.bible.R.string.newIntentNoticeAlt;

  public static int noteHint = contemporary.english.bible.R.string.noteHint;

  public static int notesFlag = contemporary.english.bible.R.string.notesFlag;

  public static int noUserNotes = contemporary.english.bible.R.string.noUserNotes;

  public static int parallelVersion = contemporary.english.bible.R.string.parallelVersion;

  public static int removedFromFavorites = contemporary.english.bible.R.string.removedFromFavorites;

  public static int removeFavorite = contemporary.english.bible.R.string.removeFavorite;

  public static int searchIn = contemporary.english.bible.R.string.searchIn;

  public static int selectedTextColor = contemporary.english.bible.R.color.selectedTextColor;

  public static int shareLabel = contemporary.english.bible.R.string.shareLabel;

  public static int shareSubject = contemporary.english.bible.R.string.shareSubject;

  public static int shareVia = contemporary.english.bible.R.string.shareVia;

  public static int showComments = contemporary.english.bible.R.string.showComments;

  public static int showNotes = contemporary.english.bible.R.string.showNotes;

  public static int showNumbers = contemporary.english.bible.R.string.showNumbers;

  public static int showParallel = contemporary.english.bible.R.string.showParallel;

  public static int snackbarActionBackground = contemporary.english.bible.R.color.snackbarActionBackground;

  public static int snackbarActionText = contemporary.english.bible.R.color.snackbarActionText;

  public static int snackbarActionTextAlt = contemporary.english.bible.R.color.snackbarActionTextAlt;

  public static int snackbarMessageText = contemporary.english.bible.R.color.snackbarMessageText;

  public static int stopListening = contemporary.english.bible.R.string.stopListening;

  public static int text_disabled = contemporary.english.bible.R.color.text_disabled;

  public static int text_normal = contemporary.english.bible.R.color.text_normal;

  public static int textColor = contemporary.english.bible.R.color.textColor;

  public static int unmarkVerse = contemporary.english.bible.R.string.unmarkVerse;

  public static int verseMarked = contemporary.english.bible.R.string.verseMarked;

  public static int versesMode = contemporary.english.bible.R.string.versesMode;

  public static int versesModeAlt = contemporary.english.bible.R.string.versesModeAlt;

  public static int verseUnmarked = contemporary.english.bible.R.string.verseUnmarked;

  public static int volumeMuted = contemporary.english.bible.R.string.volumeMuted;
  // Colours pinned in res/values/public.xml that SearchActivity reads.
  public static int disabled = stringc;

  /**
   * Declared after stringf, as the forward-reference rule requires.
   */
  public static int listSelector = stringf;

  public static int searchHighlightText = stringg;

  /**
   * Copied from stringp when the class initializes; reassigning stringp afterwards leaves this
   * value unchanged.
   */
  public static int searchHighlightBackground = stringp;


  /**
   * chaptersLabel and textSizeLabel read R.string entries directly, so unlike the aliases above
   * them they do not depend on declaration order.
   */
  public static int chaptersLabel = contemporary.english.bible.R.string.chaptersLabel;

  public static int textSizeLabel = contemporary.english.bible.R.string.textSizeLabel;
}
