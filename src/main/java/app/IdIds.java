/*
 * Names handles for views and menu items as fields. There are 162 hex literals: idA…idZ and
 * ida…idz, each with plain, 0 and 1 forms, plus ida2 to idf2. A long block reads
 * contemporary.english.bible.R.id entries, and a final block gives some literals a second,
 * descriptive name. Every field is public static int without final, so none can be a switch case
 * label. Initialization follows declaration order, and the final block copies its literals once at
 * that time.
 */
package app;

public abstract class IdIds {
  /**
   * Declared letter by letter, but ordered by value the series run ida…idz, idA…idZ, ida0…idz0,
   * idA0…idZ0, ida1…idz1, idA1…idZ1, ida2…idf2, each rising with its letter. For example, idz is
   * 0x7f0900f1 and idA, next in value, is 0x7f0900f6.
   */
  public static int idA = 0x7f0900f6;

  /**
   * The uppercase 0 series sits between ida0…idz0 and ida1…idz1 by value. idz0 is 0x7f090192 and
   * idA0 is 0x7f090195; idZ0, 0x7f09025f, is just below ida1 at 0x7f090262.
   */
  public static int idA0 = 0x7f090195;

  /**
   * The uppercase 1 series holds the highest values apart from the 2 suffix. idA1 (0x7f09030e)
   * follows idz1 (0x7f09030d), and idZ1 (0x7f090349) is directly below ida2 (0x7f09034a).
   */
  public static int idA1 = 0x7f09030e;

  public static int idB = 0x7f0900f7;

  public static int idB0 = 0x7f0901b1;

  public static int idB1 = 0x7f090314;

  public static int idC = 0x7f0900f8;

  public static int idC0 = 0x7f0901c6;

  public static int idC1 = 0x7f090319;

  /**
   * idD is copied into hintIcon in the final block. The copy is made once at class initialization,
   * so reassigning idD later does not move hintIcon.
   */
  public static int idD = 0x7f0900fc;

  public static int idD0 = 0x7f0901d3;

  public static int idD1 = 0x7f090326;

  public static int idE = 0x7f0900fe;

  public static int idE0 = 0x7f0901d4;

  public static int idE1 = 0x7f090327;

  public static int idF = 0x7f090107;

  public static int idF0 = 0x7f0901ef;

  public static int idF1 = 0x7f090328;

  public static int idG = 0x7f090108;

  public static int idG0 = 0x7f0901fa;

  public static int idG1 = 0x7f090329;

  public static int idH = 0x7f090111;

  public static int idH0 = 0x7f0901fb;

  public static int idH1 = 0x7f09032a;

  public static int idI = 0x7f090112;

  public static int idI0 = 0x7f090202;

  public static int idI1 = 0x7f09032c;

  public static int idJ = 0x7f090113;

  public static int idJ0 = 0x7f090203;

  public static int idJ1 = 0x7f09032d;

  public static int idK = 0x7f090114;

  public static int idK0 = 0x7f09020c;

  public static int idK1 = 0x7f09032f;

  public static int idL = 0x7f090126;

  public static int idL0 = 0x7f09020e;

  public static int idL1 = 0x7f090330;

  public static int idM = 0x7f090128;

  public static int idM0 = 0x7f090211;

  public static int idM1 = 0x7f090332;

  public static int idN = 0x7f09012d;

  public static int idN0 = 0x7f090212;

  public static int idN1 = 0x7f090333;

  public static int idO = 0x7f09012e;

  public static int idO0 = 0x7f090213;

  public static int idO1 = 0x7f09033b;

  public static int idP = 0x7f09012f;

  public static int idP0 = 0x7f090218;

  public static int idP1 = 0x7f09033e;

  public static int idQ = 0x7f090132;

  public static int idQ0 = 0x7f09021b;

  public static int idQ1 = 0x7f09033f;

  public static int idR = 0x7f09013a;

  public static int idR0 = 0x7f09022e;

  public static int idR1 = 0x7f090340;

  public static int idS = 0x7f09013b;

  public static int idS0 = 0x7f090235;

  public static int idS1 = 0x7f090341;

  public static int idT = 0x7f09013c;

  public static int idT0 = 0x7f090240;

  public static int idT1 = 0x7f090342;

  public static int idU = 0x7f09013d;

  public static int idU0 = 0x7f090241;

  public static int idU1 = 0x7f090343;

  public static int idV = 0x7f090141;

  public static int idV0 = 0x7f090247;

  public static int idV1 = 0x7f090344;

  public static int idW = 0x7f090145;

  public static int idW0 = 0x7f090248;

  public static int idW1 = 0x7f090345;

  public static int idX = 0x7f09014c;

  public static int idX0 = 0x7f090254;

  public static int idX1 = 0x7f090347;

  public static int idY = 0x7f09014e;

  public static int idY0 = 0x7f09025e;

  public static int idY1 = 0x7f090348;

  public static int idZ = 0x7f09014f;

  public static int idZ0 = 0x7f09025f;

  public static int idZ1 = 0x7f090349;

  /**
   * The lowercase series without a suffix holds the lowest values of all, starting at 0x7f09000e
   * for ida.
   */
  public static int ida = 0x7f09000e;

  public static int ida0 = 0x7f090151;

  public static int ida1 = 0x7f090262;

  /**
   * Only a to f carry the 2 suffix, so ida2 to idf2 are six fields, and the value range tops out
   * at idf2, 0x7f090353.
   */
  public static int ida2 = 0x7f09034a;

  public static int idb = 0x7f090033;

  public static int idb0 = 0x7f090152;

  public static int idb1 = 0x7f090263;

  public static int idb2 = 0x7f09034d;

  public static int idc = 0x7f090034;

  public static int idc0 = 0x7f090158;

  public static int idc1 = 0x7f090264;

  public static int idc2 = 0x7f09034f;

  public static int idd = 0x7f090051;

  public static int idd0 = 0x7f090169;

  public static int idd1 = 0x7f090267;

  public static int idd2 = 0x7f090350;

  public static int ide = 0x7f090052;

  public static int ide0 = 0x7f09016a;

  public static int ide1 = 0x7f090268;

  public static int ide2 = 0x7f090351;

  public static int idf = 0x7f090053;

  public static int idf0 = 0x7f09016b;

  public static int idf1 = 0x7f090271;

  public static int idf2 = 0x7f090353;

  public static int idg = 0x7f090059;

  public static int idg0 = 0x7f09016c;

  public static int idg1 = 0x7f090272;

  public static int idh = 0x7f09005d;

  public static int idh0 = 0x7f09016d;

  public static int idh1 = 0x7f09027b;

  public static int idi = 0x7f090060;

  public static int idi0 = 0x7f09016e;

  public static int idi1 = 0x7f09027e;

  public static int idj = 0x7f090061;

  public static int idj0 = 0x7f090171;

  public static int idj1 = 0x7f09027f;

  public static int idk = 0x7f090063;

  public static int idk0 = 0x7f090172;

  public static int idk1 = 0x7f090283;

  public static int idl = 0x7f090064;

  public static int idl0 = 0x7f090173;

  public static int idl1 = 0x7f0902a7;

  public static int idm = 0x7f090070;

  public static int idm0 = 0x7f090174;

  public static int idm1 = 0x7f0902ac;

  public static int idn = 0x7f090083;

  public static int idn0 = 0x7f090175;

  public static int idn1 = 0x7f0902c7;

  public static int ido = 0x7f090089;

  public static int ido0 = 0x7f090176;

  public static int ido1 = 0x7f0902cb;

  public static int idp = 0x7f09008a;

  public static int idp0 = 0x7f090177;

  public static int idp1 = 0x7f0902dd;

  public static int idq = 0x7f090092;

  public static int idq0 = 0x7f090178;

  public static int idq1 = 0x7f0902de;

  public static int idr = 0x7f09009b;

  public static int idr0 = 0x7f09017a;

  public static int idr1 = 0x7f0902f0;

  public static int ids = 0x7f0900b4;

  public static int ids0 = 0x7f09017b;

  public static int ids1 = 0x7f0902f5;

  public static int idt = 0x7f0900c0;

  public static int idt0 = 0x7f09017c;

  public static int idt1 = 0x7f0902f6;

  public static int idu = 0x7f0900c2;

  public static int idu0 = 0x7f09017d;

  public static int idu1 = 0x7f0902f8;

  public static int idv = 0x7f0900c4;

  public static int idv0 = 0x7f09017e;

  public static int idv1 = 0x7f090308;

  public static int idw = 0x7f0900ca;

  public static int idw0 = 0x7f090182;

  public static int idw1 = 0x7f09030a;

  public static int idx = 0x7f0900d9;

  public static int idx0 = 0x7f090186;

  public static int idx1 = 0x7f09030b;

  public static int idy = 0x7f0900e6;

  public static int idy0 = 0x7f090188;

  public static int idy1 = 0x7f09030c;

  public static int idz = 0x7f0900f1;

  public static int idz0 = 0x7f090192;

  public static int idz1 = 0x7f09030d;

  /**
   * From here each field reads an R.id entry. The ad_ fields read entries with other names
   * (imgIcon, tvDescription, btnCall, tvTitle, adMedia), so in the resources those views carry the
   * other names.
   */
  public static int ad_app_icon = contemporary.english.bible.R.id.imgIcon;

  public static int ad_body = contemporary.english.bible.R.id.tvDescription;

  public static int ad_call_to_action = contemporary.english.bible.R.id.btnCall;

  public static int ad_headline = contemporary.english.bible.R.id.tvTitle;

  public static int ad_media = contemporary.english.bible.R.id.adMedia;

  public static int adContainer = contemporary.english.bible.R.id.adContainer;

  public static int appBar = contemporary.english.bible.R.id.appBar;

  public static int appBarLayout = contemporary.english.bible.R.id.appBarLayout;

  public static int author = contemporary.english.bible.R.id.author;

  public static int bannerContainerId = contemporary.english.bible.R.id.bannerContainerId;

  public static int book_grid = contemporary.english.bible.R.id.book_grid;

  public static int book_name = contemporary.english.bible.R.id.book_name;

  public static int bottomControls = contemporary.english.bible.R.id.bottomControls;

  public static int bottomToolbar = contemporary.english.bible.R.id.bottomToolbar;

  /**
   * The btn_ fields keep the snake_case spelling of their entries. cancelButton, okButton,
   * yesButton and noButton read separately named camelCase entries, so the two groups are
   * different entries.
   */
  public static int btn_cancel = contemporary.english.bible.R.id.btn_cancel;

  public static int btn_close = contemporary.english.bible.R.id.btn_close;

  public static int btn_confirm = contemporary.english.bible.R.id.btn_confirm;

  public static int btn_delete = contemporary.english.bible.R.id.btn_delete;

  public static int btn_extra = contemporary.english.bible.R.id.btn_extra;

  public static int btn_later = contemporary.english.bible.R.id.btn_later;

  public static int btn_no = contemporary.english.bible.R.id.btn_no;

  public static int btn_ok = contemporary.english.bible.R.id.btn_ok;

  public static int btn_postpone = contemporary.english.bible.R.id.btn_postpone;

  public static int btn_reset = contemporary.english.bible.R.id.btn_reset;

  public static int btn_yes = contemporary.english.bible.R.id.btn_yes;

  public static int cancelButton = contemporary.english.bible.R.id.cancelButton;

  public static int chapter_grid = contemporary.english.bible.R.id.chapter_grid;

  public static int chapter_number = contemporary.english.bible.R.id.chapter_number;

  public static int closeButton = contemporary.english.bible.R.id.closeButton;

  public static int closeImage = contemporary.english.bible.R.id.closeImage;

  public static int coordinator = contemporary.english.bible.R.id.coordinator;

  public static int coordinatorLayout = contemporary.english.bible.R.id.coordinatorLayout;

  public static int copy = contemporary.english.bible.R.id.copy;

  public static int copyButton = contemporary.english.bible.R.id.copyButton;

  public static int copyItem = contemporary.english.bible.R.id.copyItem;

  public static int copyLayout = contemporary.english.bible.R.id.copyLayout;

  public static int copyMenu = contemporary.english.bible.R.id.copyMenu;

  public static int copyNumberMenu = contemporary.english.bible.R.id.copyNumberMenu;

  public static int count = contemporary.english.bible.R.id.count;

  public static int date = contemporary.english.bible.R.id.date;

  /**
   * The ordinal ColorButton fields, first to tenth, are scattered through the alphabetical order
   * of this block rather than grouped.
   */
  public static int eighthColorButton = contemporary.english.bible.R.id.eighthColorButton;

  public static int extra = contemporary.english.bible.R.id.extra;

  public static int facebookItem = contemporary.english.bible.R.id.facebookItem;

  public static int facebookMenu = contemporary.english.bible.R.id.facebookMenu;

  public static int favoriteButton = contemporary.english.bible.R.id.favoriteButton;

  /**
   * favoriteItem, favoriteMenu and favorites all read R.id.menu_favorites and hold one value. The
   * final block's menu_favorites holds idi0's literal instead.
   */
  public static int favoriteItem = contemporary.english.bible.R.id.menu_favorites;

  public static int favoriteLayout = contemporary.english.bible.R.id.favoriteLayout;

  public static int favoriteMenu = contemporary.english.bible.R.id.menu_favorites;

  public static int favorites = contemporary.english.bible.R.id.menu_favorites;

  /**
   * feedback, feedbackItem and feedbackMenu share R.id.menu_feedback; the final block's
   * menu_feedback copies idT rather than reading that entry.
   */
  public static int feedback = contemporary.english.bible.R.id.menu_feedback;

  public static int feedbackItem = contemporary.english.bible.R.id.menu_feedback;

  public static int feedbackMenu = contemporary.english.bible.R.id.menu_feedback;

  public static int fifthColorButton = contemporary.english.bible.R.id.fifthColorButton;

  public static int firstColorButton = contemporary.english.bible.R.id.firstColorButton;

  public static int font_seek_bar = contemporary.english.bible.R.id.font_seek_bar;

  public static int font_size_label = contemporary.english.bible.R.id.font_size_label;

  public static int footerNext = contemporary.english.bible.R.id.footerNext;

  public static int footerPrev = contemporary.english.bible.R.id.footerPrev;

  public static int footerTop = contemporary.english.bible.R.id.footerTop;

  public static int fourthColorButton = contemporary.english.bible.R.id.fourthColorButton;

  public static int heading = contemporary.english.bible.R.id.heading;

  public static int hiddenItem = contemporary.english.bible.R.id.hiddenItem;

  public static int hiddenOption = contemporary.english.bible.R.id.hiddenOption;

  /**
   * hiddenOptionItem reads R.id.menu_notes, not an entry of its own name, and so equals notes and
   * notesListMenu.
   */
  public static int hiddenOptionItem = contemporary.english.bible.R.id.menu_notes;

  /**
   * highlight, markItem and markMenu all read R.id.menu_highlights; the final block's
   * menu_highlights copies idU0.
   */
  public static int highlight = contemporary.english.bible.R.id.menu_highlights;

  /**
   * The ten highlightColor fields are declared in text order, so highlightColor10 comes right
   * after highlightColor1.
   */
  public static int highlightColor1 = contemporary.english.bible.R.id.highlightColor1;

  public static int highlightColor10 = contemporary.english.bible.R.id.highlightColor10;

  public static int highlightColor2 = contemporary.english.bible.R.id.highlightColor2;

  public static int highlightColor3 = contemporary.english.bible.R.id.highlightColor3;

  public static int highlightColor4 = contemporary.english.bible.R.id.highlightColor4;

  public static int highlightColor5 = contemporary.english.bible.R.id.highlightColor5;

  public static int highlightColor6 = contemporary.english.bible.R.id.highlightColor6;

  public static int highlightColor7 = contemporary.english.bible.R.id.highlightColor7;

  public static int highlightColor8 = contemporary.english.bible.R.id.highlightColor8;

  public static int highlightColor9 = contemporary.english.bible.R.id.highlightColor9;

  public static int highlightMenu = contemporary.english.bible.R.id.highlightMenu;

  /**
   * home, homeItem and homeMenu read R.id.menu_home. menuHome reads a separate R.id.menuHome
   * entry, and the final block's menu_home copies idE.
   */
  public static int home = contemporary.english.bible.R.id.menu_home;

  public static int homeItem = contemporary.english.bible.R.id.menu_home;

  public static int homeMenu = contemporary.english.bible.R.id.menu_home;

  public static int icon = contemporary.english.bible.R.id.icon;

  public static int img_close = contemporary.english.bible.R.id.img_close;

  public static int img_stars = contemporary.english.bible.R.id.img_stars;

  public static int itemIcon = contemporary.english.bible.R.id.itemIcon;

  public static int itemLabel = contemporary.english.bible.R.id.itemLabel;

  public static int jumpButton = contemporary.english.bible.R.id.jumpButton;

  public static int label = contemporary.english.bible.R.id.label;

  public static int languageGroup = contemporary.english.bible.R.id.languageGroup;

  public static int languageIcon = contemporary.english.bible.R.id.languageIcon;

  public static int languageRadio = contemporary.english.bible.R.id.languageRadio;

  public static int languageSize = contemporary.english.bible.R.id.languageSize;

  public static int languageSubtitle = contemporary.english.bible.R.id.languageSubtitle;

  public static int languageText = contemporary.english.bible.R.id.languageText;

  public static int languageTitle = contemporary.english.bible.R.id.languageTitle;

  public static int link = contemporary.english.bible.R.id.link;

  public static int list = contemporary.english.bible.R.id.list;

  public static int mainLayout = contemporary.english.bible.R.id.mainLayout;

  public static int manageSubscriptionText = contemporary.english.bible.R.id.manageSubscriptionText;

  public static int markItem = contemporary.english.bible.R.id.menu_highlights;

  public static int markMenu = contemporary.english.bible.R.id.menu_highlights;

  /**
   * The camelCase menu fields from menuChapters to menuWhatsapp read entries of their own names.
   * They are separate from the menu_ entries read by groups such as home and settings.
   */
  public static int menuChapters = contemporary.english.bible.R.id.menuChapters;

  public static int menuCopy = contemporary.english.bible.R.id.menuCopy;

  public static int menuCopyCommentary = contemporary.english.bible.R.id.menuCopyCommentary;

  public static int menuDaily = contemporary.english.bible.R.id.menuDaily;

  public static int menuFacebook = contemporary.english.bible.R.id.menuFacebook;

  public static int menuFavorite = contemporary.english.bible.R.id.menuFavorite;

  public static int menuHome = contemporary.english.bible.R.id.menuHome;

  public static int menuListen = contemporary.english.bible.R.id.menuListen;

  public static int menuMark = contemporary.english.bible.R.id.menuMark;

  public static int menuNote = contemporary.english.bible.R.id.menuNote;

  public static int menuNotes = contemporary.english.bible.R.id.menuNotes;

  public static int menuRandom = contemporary.english.bible.R.id.menuRandom;

  public static int menuRemoveAds = contemporary.english.bible.R.id.menuRemoveAds;

  public static int menuSearch = contemporary.english.bible.R.id.menuSearch;

  public static int menuSettings = contemporary.english.bible.R.id.menuSettings;

  public static int menuShare = contemporary.english.bible.R.id.menuShare;

  public static int menuShareImage = contemporary.english.bible.R.id.menuShareImage;

  public static int menuShowComments = contemporary.english.bible.R.id.menuShowComments;

  public static int menuShowNotes = contemporary.english.bible.R.id.menuShowNotes;

  public static int menuShowNumbers = contemporary.english.bible.R.id.menuShowNumbers;

  public static int menuTextSize = contemporary.english.bible.R.id.menuTextSize;

  public static int menuVersesMode = contemporary.english.bible.R.id.menuVersesMode;

  public static int menuWhatsapp = contemporary.english.bible.R.id.menuWhatsapp;

  public static int messageText = contemporary.english.bible.R.id.messageText;

  public static int nextButton = contemporary.english.bible.R.id.nextButton;

  public static int ninthColorButton = contemporary.english.bible.R.id.ninthColorButton;

  public static int noButton = contemporary.english.bible.R.id.noButton;

  public static int note = contemporary.english.bible.R.id.note;

  public static int note_edit = contemporary.english.bible.R.id.note_edit;

  public static int note_ref = contemporary.english.bible.R.id.note_ref;

  public static int noteButton = contemporary.english.bible.R.id.noteButton;

  public static int noteItem = contemporary.english.bible.R.id.noteItem;

  public static int notes = contemporary.english.bible.R.id.menu_notes;

  public static int notesButton = contemporary.english.bible.R.id.notesButton;

  public static int notesLayout = contemporary.english.bible.R.id.notesLayout;

  public static int notesListMenu = contemporary.english.bible.R.id.menu_notes;

  public static int notesMenu = contemporary.english.bible.R.id.notesMenu;

  public static int okButton = contemporary.english.bible.R.id.okButton;

  public static int optionsButton = contemporary.english.bible.R.id.optionsButton;

  public static int otherHiddenOption = contemporary.english.bible.R.id.otherHiddenOption;

  public static int percent_text = contemporary.english.bible.R.id.percent_text;

  public static int prevButton = contemporary.english.bible.R.id.prevButton;

  public static int priceText = contemporary.english.bible.R.id.priceText;

  public static int progress_bar = contemporary.english.bible.R.id.progress_bar;

  public static int progressBar = contemporary.english.bible.R.id.progressBar;

  /**
   * removeAds, removeAdsItem and removeAdsMenu share R.id.menu_remove_ads; the final block's
   * menu_remove_ads copies idt.
   */
  public static int removeAds = contemporary.english.bible.R.id.menu_remove_ads;

  public static int removeAdsItem = contemporary.english.bible.R.id.menu_remove_ads;

  public static int removeAdsMenu = contemporary.english.bible.R.id.menu_remove_ads;

  public static int root_view = contemporary.english.bible.R.id.root_view;

  public static int row = contemporary.english.bible.R.id.row;

  public static int sample_text = contemporary.english.bible.R.id.sample_text;

  public static int scrollToggle = contemporary.english.bible.R.id.scrollToggle;

  /**
   * search, searchItem and searchMenu share R.id.menu_search, while searchInput and searchButton
   * read their own entries. The search names in the final block are backed by literals instead.
   */
  public static int search = contemporary.english.bible.R.id.menu_search;

  public static int searchButton = contemporary.english.bible.R.id.searchButton;

  public static int searchInput = contemporary.english.bible.R.id.searchInput;

  public static int searchItem = contemporary.english.bible.R.id.menu_search;

  public static int searchMenu = contemporary.english.bible.R.id.menu_search;

  public static int secondColorButton = contemporary.english.bible.R.id.secondColorButton;

  public static int selectorLayout = contemporary.english.bible.R.id.selectorLayout;

  /**
   * settings, settingsItem and settingsMenu share R.id.menu_settings; the final block's
   * menu_settings copies idb.
   */
  public static int settings = contemporary.english.bible.R.id.menu_settings;

  public static int settingsItem = contemporary.english.bible.R.id.menu_settings;

  public static int settingsMenu = contemporary.english.bible.R.id.menu_settings;

  public static int seventhColorButton = contemporary.english.bible.R.id.seventhColorButton;

  public static int shareButton = contemporary.english.bible.R.id.shareButton;

  public static int shareFacebook = contemporary.english.bible.R.id.shareFacebook;

  public static int shareImage = contemporary.english.bible.R.id.shareImage;

  public static int shareImageButton = contemporary.english.bible.R.id.shareImageButton;

  public static int shareImageItem = contemporary.english.bible.R.id.shareImageItem;

  public static int shareImageLayout = contemporary.english.bible.R.id.shareImageLayout;

  public static int shareItem = contemporary.english.bible.R.id.shareItem;

  public static int shareLayout = contemporary.english.bible.R.id.shareLayout;

  public static int shareMenu = contemporary.english.bible.R.id.shareMenu;

  public static int shareText = contemporary.english.bible.R.id.shareText;

  public static int shareWhatsapp = contemporary.english.bible.R.id.shareWhatsapp;

  public static int sheetCopy = contemporary.english.bible.R.id.sheetCopy;

  public static int sheetCopyIcon = contemporary.english.bible.R.id.sheetCopyIcon;

  public static int sheetFavorite = contemporary.english.bible.R.id.sheetFavorite;

  public static int sheetFavoriteIcon = contemporary.english.bible.R.id.sheetFavoriteIcon;

  public static int sheetNote = contemporary.english.bible.R.id.sheetNote;

  public static int sheetNoteIcon = contemporary.english.bible.R.id.sheetNoteIcon;

  public static int sheetShare = contemporary.english.bible.R.id.sheetShare;

  public static int sheetShareIcon = contemporary.english.bible.R.id.sheetShareIcon;

  public static int sheetShareImage = contemporary.english.bible.R.id.sheetShareImage;

  public static int sheetShareImageIcon = contemporary.english.bible.R.id.sheetShareImageIcon;

  public static int sixthColorButton = contemporary.english.bible.R.id.sixthColorButton;

  public static int source = contemporary.english.bible.R.id.source;

  public static int spareHiddenItem = contemporary.english.bible.R.id.spareHiddenItem;

  public static int speechButton = contemporary.english.bible.R.id.speechButton;

  public static int status_text = contemporary.english.bible.R.id.status_text;

  public static int statusText = contemporary.english.bible.R.id.statusText;

  public static int stopButton = contemporary.english.bible.R.id.stopButton;

  /**
   * store, storeItem and storeMenu share R.id.menu_store; the final block's menu_store copies
   * idr1.
   */
  public static int store = contemporary.english.bible.R.id.menu_store;

  public static int storeItem = contemporary.english.bible.R.id.menu_store;

  public static int storeMenu = contemporary.english.bible.R.id.menu_store;

  public static int subscribeButton = contemporary.english.bible.R.id.subscribeButton;

  public static int tag = contemporary.english.bible.R.id.tag;

  public static int tenthColorButton = contemporary.english.bible.R.id.tenthColorButton;

  public static int thirdColorButton = contemporary.english.bible.R.id.thirdColorButton;

  public static int thumbnail = contemporary.english.bible.R.id.thumbnail;

  public static int title = contemporary.english.bible.R.id.title;

  public static int titleText = contemporary.english.bible.R.id.titleText;

  public static int toolbar = contemporary.english.bible.R.id.toolbar;

  public static int toolbarTitle = contemporary.english.bible.R.id.toolbarTitle;

  public static int topGroupGo = contemporary.english.bible.R.id.topGroupGo;

  public static int topGroupMain = contemporary.english.bible.R.id.topGroupMain;

  public static int topGroupMore = contemporary.english.bible.R.id.topGroupMore;

  public static int topGroupShow = contemporary.english.bible.R.id.topGroupShow;

  public static int txt_hint = contemporary.english.bible.R.id.txt_hint;

  public static int txt_info = contemporary.english.bible.R.id.txt_info;

  public static int txt_language = contemporary.english.bible.R.id.txt_language;

  public static int txt_rate_title = contemporary.english.bible.R.id.txt_rate_title;

  public static int verse_number = contemporary.english.bible.R.id.verse_number;

  public static int verse_text = contemporary.english.bible.R.id.verse_text;

  public static int verseActions = contemporary.english.bible.R.id.verseActions;

  /**
   * verseComment reads R.id.date, the same entry as date, so code using either name gets the same
   * value.
   */
  public static int verseComment = contemporary.english.bible.R.id.date;

  public static int verseImageMenu = contemporary.english.bible.R.id.verseImageMenu;

  /**
   * verseIntro reads R.id.note, the same entry as note.
   */
  public static int verseIntro = contemporary.english.bible.R.id.note;

  public static int verseList = contemporary.english.bible.R.id.verseList;

  public static int versionText = contemporary.english.bible.R.id.versionText;

  /**
   * video, videoItem and videoMenu share R.id.menu_video; the final block's menu_video copies
   * idK0.
   */
  public static int video = contemporary.english.bible.R.id.menu_video;

  public static int videoItem = contemporary.english.bible.R.id.menu_video;

  public static int videoMenu = contemporary.english.bible.R.id.menu_video;

  public static int web_view = contemporary.english.bible.R.id.web_view;

  public static int whatsappItem = contemporary.english.bible.R.id.whatsappItem;

  public static int whatsappMenu = contemporary.english.bible.R.id.whatsappMenu;

  public static int yesButton = contemporary.english.bible.R.id.yesButton;
  // The search screen's ids, pinned in res/values/public.xml, that SearchActivity reads.
  public static int hintIcon = idD;

  /**
   * menu_home holds idE's literal, while home, homeItem and homeMenu hold R.id.menu_home; they
   * agree only if that generated entry equals 0x7f0900fe. The same holds for every menu_ field in
   * this block and the R.id entry of the same name.
   */
  public static int menu_home = idE;

  /**
   * searchStatusText copies idH and is separate from statusText and status_text, which read R.id
   * entries.
   */
  public static int searchStatusText = idH;

  public static int menu_video = idK0;

  /**
   * searchResultList copies idL (0x7f090126); list above reads R.id.list instead.
   */
  public static int searchResultList = idL;

  /**
   * searchPanel copies idR1, one of the highest literals in the class.
   */
  public static int searchPanel = idR1;

  public static int menu_feedback = idT;

  /**
   * searchQueryInput copies idU and is a different field from searchInput, which reads
   * R.id.searchInput.
   */
  public static int searchQueryInput = idU;

  public static int menu_highlights = idU0;

  /**
   * searchNextButton copies idW1 and searchPrevButton copies idf1. nextButton and prevButton above
   * read R.id entries and are separate fields.
   */
  public static int searchNextButton = idW1;

  /**
   * wordRadio copies idY1 and phraseRadio copies idi1, giving the two options different values;
   * StringResIds has matching searchModeWord and searchModePhrase names.
   */
  public static int wordRadio = idY1;

  public static int menu_settings = idb;

  /**
   * searchCoordinator copies ide0 and is separate from coordinator and coordinatorLayout above.
   */
  public static int searchCoordinator = ide0;

  public static int searchPrevButton = idf1;

  public static int menu_favorites = idi0;

  public static int phraseRadio = idi1;

  /**
   * searchAppBar copies idj, a separate value from appBar and appBarLayout.
   */
  public static int searchAppBar = idj;

  /**
   * listContainer copies idj0 and has no R.id counterpart in this class.
   */
  public static int listContainer = idj0;

  /**
   * searchToolbarTitle copies idl1 and is separate from toolbarTitle, which reads
   * R.id.toolbarTitle.
   */
  public static int searchToolbarTitle = idl1;

  public static int menu_search = idq1;

  public static int menu_store = idr1;

  /**
   * searchStartButton copies ids1 and has no R.id counterpart here.
   */
  public static int searchStartButton = ids1;

  public static int menu_remove_ads = idt;

  /**
   * searchToolbar copies idu1 and is separate from toolbar above.
   */
  public static int searchToolbar = idu1;

  /**
   * Last alias. A new one must also go below the field it copies, since Java rejects a forward
   * reference by simple name in a static field initializer.
   */
  public static int menu_notes = idx1;

}
