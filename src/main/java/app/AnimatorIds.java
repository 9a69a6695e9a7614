/*
 * Names five hex literals, animatora to animatore with consecutive values 0x7f0e0000 to
 * 0x7f0e0004, and a set of R.menu entries as public static non-final ints. favoritesOptionsMenu,
 * mainMenu and notesOptionsMenu all read R.menu.main_menu. main_menu instead copies animatorb's
 * literal once at class initialization, so main_menu and mainMenu match only if that generated
 * entry equals 0x7f0e0001.
 */
package app;

public abstract class AnimatorIds {
  public static int animatora = 0x7f0e0000;

  public static int animatorb = 0x7f0e0001;

  public static int animatorc = 0x7f0e0002;

  public static int animatord = 0x7f0e0003;

  public static int animatore = 0x7f0e0004;

  public static int chapterTop = contemporary.english.bible.R.menu.chapter_top;

  public static int favoritesContextMenu = contemporary.english.bible.R.menu.favorites_context_menu;

  public static int favoritesOptionsMenu = contemporary.english.bible.R.menu.main_menu;

  public static int mainMenu = contemporary.english.bible.R.menu.main_menu;

  public static int notesOptionsMenu = contemporary.english.bible.R.menu.main_menu;

  public static int optionsContext = contemporary.english.bible.R.menu.options_context;

  public static int verseContext = contemporary.english.bible.R.menu.verse_context;

  public static int verseContextMenu = contemporary.english.bible.R.menu.verse_context_menu;

  public static int verseMenu = contemporary.english.bible.R.menu.verse_menu;
  // The main menu, pinned in res/values/public.xml, that SearchActivity reads.
  public static int main_menu = animatorb;

}
