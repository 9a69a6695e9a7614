/*
 * Names string handles for lookups such as getString: 150 hex literals in letter series plus a
 * large block of R.string entries. All are public static non-final ints, so none can be a switch
 * case label. BaseActivity reads one of them, enableLocalizedBibles, in onCreate. The final block
 * copies fourteen literals under descriptive names at class initialization, so each must stay
 * below its source field, and later changes to a source do not reach its copy.
 */
package app;

public abstract class StringResIds {
  /**
   * By value, the series run stringResa…z, stringResA…Z, stringResa0…z0, stringResA0…Z0,
   * stringResa1…z1, then stringResA1…T1, each rising with its letter, though the declarations
   * interleave them by letter. stringResz (0x7f120091) sits just below stringResA (0x7f120095).
   */
  public static int stringResA = 0x7f120095;

  /**
   * stringResA0 (0x7f120198) follows stringResz0 (0x7f120193), and stringResZ0 (0x7f1201dc) sits
   * below stringResa1 (0x7f1201e5).
   */
  public static int stringResA0 = 0x7f120198;

  /**
   * stringResA1 (0x7f1202a2) follows stringResz1 (0x7f1202a0) and starts the highest series.
   */
  public static int stringResA1 = 0x7f1202a2;

  public static int stringResB = 0x7f1200a2;

  public static int stringResB0 = 0x7f1201a1;

  public static int stringResB1 = 0x7f1202a4;

  public static int stringResC = 0x7f1200b2;

  public static int stringResC0 = 0x7f1201a5;

  public static int stringResC1 = 0x7f1202a7;

  public static int stringResD = 0x7f1200b6;

  public static int stringResD0 = 0x7f1201a6;

  public static int stringResD1 = 0x7f1202a8;

  public static int stringResE = 0x7f1200b7;

  public static int stringResE0 = 0x7f1201a7;

  public static int stringResE1 = 0x7f1202ab;

  public static int stringResF = 0x7f1200be;

  public static int stringResF0 = 0x7f1201b0;

  public static int stringResF1 = 0x7f1202ac;

  public static int stringResG = 0x7f1200c7;

  public static int stringResG0 = 0x7f1201b1;

  public static int stringResG1 = 0x7f1202b0;

  public static int stringResH = 0x7f1200c8;

  public static int stringResH0 = 0x7f1201b9;

  public static int stringResH1 = 0x7f1202b2;

  public static int stringResI = 0x7f1200ca;

  public static int stringResI0 = 0x7f1201bd;

  public static int stringResI1 = 0x7f1202b4;

  public static int stringResJ = 0x7f1200ce;

  public static int stringResJ0 = 0x7f1201be;

  public static int stringResJ1 = 0x7f1202ba;

  /**
   * Copied into searchSettingsRealmName in the final block. That value is separate from
   * settingsRealmName and settings_realm_name, which read R.string entries.
   */
  public static int stringResK = 0x7f1200cf;

  public static int stringResK0 = 0x7f1201bf;

  public static int stringResK1 = 0x7f1202bb;

  public static int stringResL = 0x7f1200d0;

  public static int stringResL0 = 0x7f1201c0;

  public static int stringResL1 = 0x7f1202bc;

  public static int stringResM = 0x7f1200d1;

  public static int stringResM0 = 0x7f1201c1;

  public static int stringResM1 = 0x7f1202bd;

  public static int stringResN = 0x7f1200d3;

  public static int stringResN0 = 0x7f1201c2;

  public static int stringResN1 = 0x7f1202c3;

  public static int stringResO = 0x7f1200d4;

  public static int stringResO0 = 0x7f1201c3;

  public static int stringResO1 = 0x7f1202c4;

  public static int stringResP = 0x7f1200d8;

  public static int stringResP0 = 0x7f1201c5;

  public static int stringResP1 = 0x7f1202c5;

  public static int stringResQ = 0x7f1200d9;

  public static int stringResQ0 = 0x7f1201c6;

  public static int stringResQ1 = 0x7f1202c6;

  public static int stringResR = 0x7f1200da;

  public static int stringResR0 = 0x7f1201c9;

  public static int stringResR1 = 0x7f1202c7;

  public static int stringResS = 0x7f1200df;

  public static int stringResS0 = 0x7f1201cb;

  public static int stringResS1 = 0x7f1202c8;

  public static int stringResT = 0x7f1200e0;

  public static int stringResT0 = 0x7f1201ce;

  /**
   * The uppercase 1 series ends here with the highest literal in the class, 0x7f1202ca; there are
   * no U1 to Z1 fields.
   */
  public static int stringResT1 = 0x7f1202ca;

  public static int stringResU = 0x7f1200e1;

  public static int stringResU0 = 0x7f1201d0;

  public static int stringResV = 0x7f1200e2;

  public static int stringResV0 = 0x7f1201d4;

  public static int stringResW = 0x7f1200e5;

  public static int stringResW0 = 0x7f1201d6;

  public static int stringResX = 0x7f1200e9;

  public static int stringResX0 = 0x7f1201d7;

  public static int stringResY = 0x7f1200ec;

  public static int stringResY0 = 0x7f1201da;

  public static int stringResZ = 0x7f1200ef;

  public static int stringResZ0 = 0x7f1201dc;

  /**
   * The lowest literal (0x7f12001c); the final block copies it into resultsLabel.
   */
  public static int stringResa = 0x7f12001c;

  public static int stringResa0 = 0x7f1200f1;

  public static int stringResa1 = 0x7f1201e5;

  public static int stringResb = 0x7f12001e;

  public static int stringResb0 = 0x7f1200f2;

  /**
   * Copied into noResults in the final block.
   */
  public static int stringResb1 = 0x7f1201e6;

  public static int stringResc = 0x7f120021;

  public static int stringResc0 = 0x7f1200f4;

  public static int stringResc1 = 0x7f1201ec;

  public static int stringResd = 0x7f120022;

  /**
   * Holds the value between stringResc0 (0x7f1200f4) and stringRese0 (0x7f1200fa) in the lowercase
   * 0 series, where there is no stringResd0. BaseActivity.onCreate reads its text with getString,
   * parses it, and uses it as the default for "las_biblias". When that preference is unset, only
   * text that parses to 1 lets onCreate go on to the network and expiry checks.
   */
  public static int enableLocalizedBibles = 0x7f1200f8;

  public static int stringResd1 = 0x7f1201ed;

  public static int stringRese = 0x7f120024;

  public static int stringRese0 = 0x7f1200fa;

  public static int stringRese1 = 0x7f1201f1;

  public static int stringResf = 0x7f120026;

  public static int stringResf0 = 0x7f1200fb;

  public static int stringResf1 = 0x7f1201f2;

  public static int stringResg = 0x7f120027;

  public static int stringResg0 = 0x7f1200fc;

  public static int stringResg1 = 0x7f1201f3;

  public static int stringResh = 0x7f120028;

  public static int stringResh0 = 0x7f120100;

  public static int stringResh1 = 0x7f1201f4;

  public static int stringResi = 0x7f120029;

  public static int stringResi0 = 0x7f120102;

  public static int stringResi1 = 0x7f1201f5;

  public static int stringResj = 0x7f12002c;

  public static int stringResj0 = 0x7f120104;

  public static int stringResj1 = 0x7f1201f7;

  public static int stringResk = 0x7f120032;

  public static int stringResk0 = 0x7f120105;

  public static int stringResk1 = 0x7f1201f8;

  public static int stringResl = 0x7f120033;

  public static int stringResl0 = 0x7f120106;

  public static int stringResl1 = 0x7f1201fd;

  public static int stringResm = 0x7f120042;

  public static int stringResm0 = 0x7f120133;

  public static int stringResm1 = 0x7f1201fe;

  public static int stringResn = 0x7f120078;

  public static int stringResn0 = 0x7f120134;

  public static int stringResn1 = 0x7f120287;

  public static int stringReso = 0x7f120079;

  public static int stringReso0 = 0x7f120135;

  public static int stringReso1 = 0x7f12028b;

  /**
   * Copied into searchMinChars in the final block.
   */
  public static int stringResp = 0x7f12007a;

  public static int stringResp0 = 0x7f120136;

  /**
   * Copied into default_translation in the final block, which is separate from the
   * defaultTranslation field reading an R.string entry.
   */
  public static int stringResp1 = 0x7f12028c;

  public static int stringResq = 0x7f12007b;

  public static int stringResq0 = 0x7f120137;

  public static int stringResq1 = 0x7f12028e;

  public static int stringResr = 0x7f12007c;

  public static int stringResr0 = 0x7f120138;

  public static int stringResr1 = 0x7f12028f;

  public static int stringRess = 0x7f12007d;

  public static int stringRess0 = 0x7f12017b;

  public static int stringRess1 = 0x7f120290;

  public static int stringRest = 0x7f12007f;

  public static int stringRest0 = 0x7f120185;

  public static int stringRest1 = 0x7f120296;

  public static int stringResu = 0x7f120080;

  public static int stringResu0 = 0x7f120186;

  public static int stringResu1 = 0x7f120297;

  public static int stringResv = 0x7f120082;

  public static int stringResv0 = 0x7f120188;

  public static int stringResv1 = 0x7f120299;

  public static int stringResw = 0x7f120084;

  public static int stringResw0 = 0x7f12018e;

  public static int stringResw1 = 0x7f12029c;

  public static int stringResx = 0x7f120086;

  public static int stringResx0 = 0x7f120190;

  public static int stringResx1 = 0x7f12029e;

  public static int stringResy = 0x7f12008a;

  public static int stringResy0 = 0x7f120191;

  public static int stringResy1 = 0x7f12029f;

  public static int stringResz = 0x7f120091;

  public static int stringResz0 = 0x7f120193;

  public static int stringResz1 = 0x7f1202a0;

  /**
   * From here each field reads an R.string entry of a matching name; values follow the generated
   * table, not anything written in this class.
   */
  public static int actionDoctrHusband = contemporary.english.bible.R.string.actionDoctrHusband;

  public static int actionEonbkQuestio = contemporary.english.bible.R.string.actionEonbkQuestio;

  public static int actionMasterVexati = contemporary.english.bible.R.string.actionMasterVexati;

  public static int actionPerformWorshi = contemporary.english.bible.R.string.actionPerformWorshi;

  public static int ad_default_call_to_action = contemporary.english.bible.R.string.ad_default_call_to_action;

  /**
   * addedToFavorites and the other names shared with StringIds read the same R.string entries
   * there, so the two classes agree on them.
   */
  public static int addedToFavorites = contemporary.english.bible.R.string.addedToFavorites;

  public static int addFavorite = contemporary.english.bible.R.string.addFavorite;

  public static int adRequestValue = contemporary.english.bible.R.string.adRequestValue;

  public static int alreadySelectedNotice = contemporary.english.bible.R.string.alreadySelectedNotice;

  /**
   * apiBase and apiBaseUrl read two differently named entries; neither copies the other.
   */
  public static int apiBase = contemporary.english.bible.R.string.apiBase;

  public static int apiBaseUrl = contemporary.english.bible.R.string.apiBaseUrl;

  public static int app_name = contemporary.english.bible.R.string.app_name;

  public static int appLabel = contemporary.english.bible.R.string.appLabel;

  public static int appOpenAdUnitId = contemporary.english.bible.R.string.appOpenAdUnitId;

  public static int appOpenUnitId = contemporary.english.bible.R.string.appOpenUnitId;

  public static int appShortcutLabel = contemporary.english.bible.R.string.appShortcutLabel;

  public static int appShortcutLongLabel = contemporary.english.bible.R.string.appShortcutLongLabel;

  public static int banner_ad_unit_id_main = contemporary.english.bible.R.string.banner_ad_unit_id_main;

  public static int banner_ad_unit_id_secondary = contemporary.english.bible.R.string.banner_ad_unit_id_secondary;

  public static int bannerBaseUrl = contemporary.english.bible.R.string.bannerBaseUrl;

  public static int base_url = contemporary.english.bible.R.string.base_url;

  public static int baseTranslation = contemporary.english.bible.R.string.baseTranslation;

  public static int baseUrl = contemporary.english.bible.R.string.baseUrl;

  public static int cancelDownloadTitle = contemporary.english.bible.R.string.cancelDownloadTitle;

  public static int cancelledMessage = contemporary.english.bible.R.string.cancelledMessage;

  public static int clipboardLabel = contemporary.english.bible.R.string.clipboardLabel;

  public static int clipLabel = contemporary.english.bible.R.string.clipLabel;

  public static int colorRemovedMessage = contemporary.english.bible.R.string.colorRemovedMessage;

  public static int colorSavedMessage = contemporary.english.bible.R.string.colorSavedMessage;

  public static int configUrlBase = contemporary.english.bible.R.string.configUrlBase;

  public static int confirmMessage = contemporary.english.bible.R.string.confirmMessage;

  public static int copied = contemporary.english.bible.R.string.copied;

  public static int copiedMessage = contemporary.english.bible.R.string.copiedMessage;

  public static int copiedToClipboard = contemporary.english.bible.R.string.copiedToClipboard;

  public static int copyNote = contemporary.english.bible.R.string.copyNote;

  public static int copyNoteTitle = contemporary.english.bible.R.string.copyNoteTitle;

  public static int copyReference = contemporary.english.bible.R.string.copyReference;

  public static int defaultDailyVerses = contemporary.english.bible.R.string.defaultDailyVerses;

  public static int defaultLanguage = contemporary.english.bible.R.string.defaultLanguage;

  public static int defaultLanguageNotice = contemporary.english.bible.R.string.defaultLanguageNotice;

  public static int defaultRealmName = contemporary.english.bible.R.string.defaultRealmName;

  public static int defaultRemember = contemporary.english.bible.R.string.defaultRemember;

  public static int defaultRememberDays = contemporary.english.bible.R.string.defaultRememberDays;

  public static int defaultSplash = contemporary.english.bible.R.string.defaultSplash;

  public static int defaultStore = contemporary.english.bible.R.string.defaultStore;

  /**
   * default_translation in the final block copies stringResp1 instead of reading this entry, so
   * the two names can hold different values.
   */
  public static int defaultTranslation = contemporary.english.bible.R.string.defaultTranslation;

  public static int defaultVersion = contemporary.english.bible.R.string.defaultVersion;

  public static int defaultVersionCode = contemporary.english.bible.R.string.defaultVersionCode;

  public static int defaultVersions = contemporary.english.bible.R.string.defaultVersions;

  public static int defaultVideo = contemporary.english.bible.R.string.defaultVideo;

  public static int deleteVersionTitle = contemporary.english.bible.R.string.deleteVersionTitle;

  public static int download_hint = contemporary.english.bible.R.string.download_hint;

  public static int download_postponed = contemporary.english.bible.R.string.download_postponed;

  public static int download_started = contemporary.english.bible.R.string.download_started;

  public static int downloadComplete = contemporary.english.bible.R.string.downloadComplete;

  public static int downloadCompleteHint = contemporary.english.bible.R.string.downloadCompleteHint;

  public static int downloading = contemporary.english.bible.R.string.downloading;

  public static int downloadTitle = contemporary.english.bible.R.string.downloadTitle;

  public static int editNote = contemporary.english.bible.R.string.editNote;

  public static int editNoteTitle = contemporary.english.bible.R.string.editNoteTitle;

  public static int emptyListMessage = contemporary.english.bible.R.string.emptyListMessage;

  public static int emptyNote = contemporary.english.bible.R.string.emptyNote;

  public static int error_message = contemporary.english.bible.R.string.error_message;

  public static int errorMessage = contemporary.english.bible.R.string.errorMessage;

  public static int extracting = contemporary.english.bible.R.string.extracting;

  public static int favoriteAdded = contemporary.english.bible.R.string.favoriteAdded;

  public static int favoriteOffMessage = contemporary.english.bible.R.string.favoriteOffMessage;

  public static int favoriteOffTitle = contemporary.english.bible.R.string.favoriteOffTitle;

  public static int favoriteOnMessage = contemporary.english.bible.R.string.favoriteOnMessage;

  public static int favoriteOnTitle = contemporary.english.bible.R.string.favoriteOnTitle;

  public static int favoriteRemoved = contemporary.english.bible.R.string.favoriteRemoved;

  public static int favoritesTitle = contemporary.english.bible.R.string.favoritesTitle;

  public static int feedbackChooserTitle = contemporary.english.bible.R.string.feedbackChooserTitle;

  /**
   * my_email in the final block copies stringResi1, a value separate from this entry.
   */
  public static int feedbackEmail = contemporary.english.bible.R.string.feedbackEmail;

  public static int feedbackSubject = contemporary.english.bible.R.string.feedbackSubject;

  public static int filterQuery = contemporary.english.bible.R.string.filterQuery;

  public static int firstInterConfigKey = contemporary.english.bible.R.string.firstInterConfigKey;

  public static int firstResultMessage = contemporary.english.bible.R.string.firstResultMessage;

  public static int fontSizeLarge = contemporary.english.bible.R.string.fontSizeLarge;

  public static int fontSizeLargest = contemporary.english.bible.R.string.fontSizeLargest;

  public static int fontSizeMedium = contemporary.english.bible.R.string.fontSizeMedium;

  public static int fontSizeSmall = contemporary.english.bible.R.string.fontSizeSmall;

  public static int fontSizeSmallest = contemporary.english.bible.R.string.fontSizeSmallest;

  public static int highlightChanged = contemporary.english.bible.R.string.highlightChanged;

  public static int highlighted = contemporary.english.bible.R.string.highlighted;

  public static int highlightedTitle = contemporary.english.bible.R.string.highlightedTitle;

  public static int import_completed = contemporary.english.bible.R.string.import_completed;

  public static int importingMessage = contemporary.english.bible.R.string.importingMessage;

  public static int intentNotice = contemporary.english.bible.R.string.intentNotice;

  public static int intersConfigKey = contemporary.english.bible.R.string.intersConfigKey;

  public static int interstitialAdUnitId = contemporary.english.bible.R.string.interstitialAdUnitId;

  public static int interstitialMode = contemporary.english.bible.R.string.interstitialMode;

  public static int interstitialPrefix = contemporary.english.bible.R.string.interstitialPrefix;

  public static int labelsEnabled = contemporary.english.bible.R.string.labelsEnabled;

  public static int language_title = contemporary.english.bible.R.string.language_title;

  public static int markColor = contemporary.english.bible.R.string.markColor;

  public static int markRemoved = contemporary.english.bible.R.string.markRemoved;

  public static int marksQuery = contemporary.english.bible.R.string.marksQuery;

  public static int markTitle = contemporary.english.bible.R.string.markTitle;

  public static int markVerse = contemporary.english.bible.R.string.markVerse;

  public static int mode_download = contemporary.english.bible.R.string.mode_download;

  public static int mode_restore = contemporary.english.bible.R.string.mode_restore;

  public static int natConfigKey = contemporary.english.bible.R.string.natConfigKey;

  public static int native_ad_unit_id_main = contemporary.english.bible.R.string.native_ad_unit_id_main;

  public static int native_ad_unit_id_secondary = contemporary.english.bible.R.string.native_ad_unit_id_secondary;

  public static int nativesConfigKey = contemporary.english.bible.R.string.nativesConfigKey;

  public static int no_connection = contemporary.english.bible.R.string.no_connection;

  public static int noFavorites = contemporary.english.bible.R.string.noFavorites;

  public static int noHighlights = contemporary.english.bible.R.string.noHighlights;

  public static int notePlaceholder = contemporary.english.bible.R.string.notePlaceholder;

  public static int notesEnabled = contemporary.english.bible.R.string.notesEnabled;

  public static int notesFlag = contemporary.english.bible.R.string.notesFlag;

  public static int notesTitle = contemporary.english.bible.R.string.notesTitle;

  public static int notificationChapterMessage = contemporary.english.bible.R.string.notificationChapterMessage;

  public static int notificationMessage = contemporary.english.bible.R.string.notificationMessage;

  public static int oldTestamentEnd = contemporary.english.bible.R.string.oldTestamentEnd;

  public static int openingLinkMessage = contemporary.english.bible.R.string.openingLinkMessage;

  public static int otherIntentNotice = contemporary.english.bible.R.string.otherIntentNotice;

  public static int otherInterConfigKey = contemporary.english.bible.R.string.otherInterConfigKey;

  public static int progressExtracting = contemporary.english.bible.R.string.progressExtracting;

  public static int progressPreparing = contemporary.english.bible.R.string.progressPreparing;

  public static int purchaseError = contemporary.english.bible.R.string.purchaseError;

  public static int rate_declined = contemporary.english.bible.R.string.rate_declined;

  /**
   * remove_ad in the final block copies stringResm0 and is tied to neither removeAdsKey nor
   * removeAdsProduct.
   */
  public static int removeAdsKey = contemporary.english.bible.R.string.removeAdsKey;

  public static int removeAdsProduct = contemporary.english.bible.R.string.removeAdsProduct;

  public static int removeColor = contemporary.english.bible.R.string.removeColor;

  public static int removedFromFavorites = contemporary.english.bible.R.string.removedFromFavorites;

  public static int removeFavorite = contemporary.english.bible.R.string.removeFavorite;

  public static int removeFromFavorites = contemporary.english.bible.R.string.removeFromFavorites;

  public static int restart_app_message = contemporary.english.bible.R.string.restart_app_message;

  public static int restore_file_missing = contemporary.english.bible.R.string.restore_file_missing;

  public static int restore_hint = contemporary.english.bible.R.string.restore_hint;

  public static int secondarySearchQuery = contemporary.english.bible.R.string.secondarySearchQuery;

  public static int secondResultMessage = contemporary.english.bible.R.string.secondResultMessage;

  public static int selectedLanguageNotice = contemporary.english.bible.R.string.selectedLanguageNotice;

  /**
   * send_email in the final block copies stringRest0 and is not tied to this sendEmail entry.
   */
  public static int sendEmail = contemporary.english.bible.R.string.sendEmail;

  /**
   * settings_realm_name and settingsRealmName read two differently named entries, and
   * searchSettingsRealmName below is a third value, copied from stringResK.
   */
  public static int settings_realm_name = contemporary.english.bible.R.string.settings_realm_name;

  public static int settingsRealmName = contemporary.english.bible.R.string.settingsRealmName;

  public static int shareChooserTitle = contemporary.english.bible.R.string.shareChooserTitle;

  public static int shareSubject = contemporary.english.bible.R.string.shareSubject;

  public static int shareVia = contemporary.english.bible.R.string.shareVia;

  public static int shortcutEnabledRes = contemporary.english.bible.R.string.shortcutEnabledRes;

  public static int siteUrl = contemporary.english.bible.R.string.siteUrl;

  public static int splashDefault = contemporary.english.bible.R.string.splashDefault;

  public static int status_label = contemporary.english.bible.R.string.status_label;

  public static int subscriptionPrice = contemporary.english.bible.R.string.subscriptionPrice;

  public static int subscriptionSku = contemporary.english.bible.R.string.subscriptionSku;

  public static int subscriptionTitle = contemporary.english.bible.R.string.subscriptionTitle;

  public static int thanks_for_rating = contemporary.english.bible.R.string.thanks_for_rating;

  public static int timeoutMessage = contemporary.english.bible.R.string.timeoutMessage;

  public static int title_text = contemporary.english.bible.R.string.title_text;

  public static int toastMessage = contemporary.english.bible.R.string.toastMessage;

  public static int unmarkTitle = contemporary.english.bible.R.string.unmarkTitle;

  public static int unmarkVerse = contemporary.english.bible.R.string.unmarkVerse;

  public static int versionDeleted = contemporary.english.bible.R.string.versionDeleted;

  public static int zipChecksum = contemporary.english.bible.R.string.zipChecksum;
  // Strings pinned in res/values/public.xml that SearchActivity reads.
  public static int feedback = stringResB0;

  /**
   * searchModePhrase copies stringResG1 and searchModeWord copies stringResw1; IdIds names the
   * matching radio buttons phraseRadio and wordRadio.
   */
  public static int searchModePhrase = stringResG1;

  public static int searchSettingsRealmName = stringResK;

  /**
   * noteDeletedMessage and noteSavedMessage copy stringResQ0 and stringResv; no R.string entry of
   * those names is read in this class.
   */
  public static int noteDeletedMessage = stringResQ0;

  /**
   * Copies stringResa, the lowest literal in the class.
   */
  public static int resultsLabel = stringResa;

  public static int noResults = stringResb1;

  public static int my_email = stringResi1;

  public static int remove_ad = stringResm0;

  public static int searchMinChars = stringResp;

  public static int default_translation = stringResp1;

  public static int send_email = stringRest0;

  public static int noteSavedMessage = stringResv;

  public static int searchModeWord = stringResw1;

  /**
   * Last alias. A new one must go below the literal it copies, since Java rejects forward
   * references by simple name in static field initializers.
   */
  public static int searchTitle = stringResx;

}
