/*
 * Reads and writes Bible text, per-verse user data, extras and book metadata for the rest of the
 * app, through one shared enum instance over several Realm stores opened by
 * BibleApplication.getRealm. Many methods take a caller's Realm and, when it is null or closed,
 * open their own and close it in a finally block with closeRealm, so a realm is closed only by the
 * call that opened it. Book metadata is cached per lowercased translation in bookCache, filled
 * from compiled array resources or, failing that, from an XML file in the files directory, and is
 * then filtered by testament. startImport runs ImportTask to install the database and prepare
 * realm configurations in the background, then publishes them, together with readiness flags, on
 * BibleApplication and writes preferences. Errors are generally recorded to Crashlytics and turned
 * into an empty, null, false or zero result instead of being thrown.
 */
package app.ads2;

import app.ads.ImageHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Xml;
import android.view.Gravity;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import app.StringIds;
import app.StringResIds;

import listeners.ImportListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.content.ContextCompat;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.database.RealmManager;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import models.Annotation;
import models.BookInfo;
import models.Bookmark;
import models.DailyVerse;
import models.ExtraEntry;
import models.UserVerse;
import models.Verse;
import models.VerseRow;

import org.xmlpull.v1.XmlPullParser;

import reminder.ReminderScheduler;

/**
 * A single-element enum, so INSTANCE is the one shared store: the book cache lives on it, and the
 * static fields below are shared by every caller.
 */
public enum VerseStore {
    INSTANCE;

    /**
     * These static fields are read once when the enum class initialises. BibleApplication must already
     * supply a context by then.
     */
    private static final SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(resolveContext());
    /**
     * Resolved once at class load. Each later preference lookup of the saved translation uses it
     * as the fallback when no translation is stored.
     */
    private static final String defaultTranslation = resolveContext().getResources().getString(StringResIds.defaultTranslation);
    /**
     * Used only by startImport, through tryLock, to guard the check-then-start of the import so
     * two threads cannot both start it.
     */
    private static final java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();
    /**
     * Set by startImport and cleared right after onFinished runs on the main thread. It is static
     * so the static nested ImportTask can reach it through getCallback and setCallback.
     */
    private static ImportListener callback = null;
    /**
     * The same AdConsentStore singleton that the static fields use. Here it supplies preferences,
     * integer parsing with a fallback, and toasts.
     */
    private final AdConsentStore dataHelper = AdConsentStore.INSTANCE;
    /**
     * Maps a lowercased translation name to a LinkedHashMap from book number to BookInfo, kept in
     * the order the source arrays list the books. Both loaders register the inner map before
     * filling it, so an inner map can exist and still be empty after a failed load. Callers treat
     * an empty inner map as not loaded yet.
     */
    private final Map bookCache = new ConcurrentHashMap();

    /**
     * The static accessors below let the static nested ImportTask use the enum's private static
     * state and helpers.
     */
    static void setCallback(ImportListener listener) {
        callback = listener;
    }

    /**
     * Returns the class-load preferences, or asks AdConsentStore again when those were null.
     */
    static SharedPreferences getPreferences() {
        return loadPreferences();
    }

    static Context getAppContext() {
        return resolveContext();
    }

    /**
     * Delegates to countBooks, which sizes the book-number array resource of the given
     * translation.
     */
    static int getBookCount(Context context, String translation) {
        return countBooks(context, translation);
    }

    /**
     * Read on every call. Null when no preferences were available at class load.
     */
    static String getSavedTranslation() {
        return (prefs != null) ? prefs.getString("jdivinatBlemi", defaultTranslation) : null;
    }

    static String getDefaultTranslation() {
        return defaultTranslation;
    }

    static ImportListener getCallback() {
        return callback;
    }

    /**
     * Cancels an open transaction before closing, so uncommitted writes are discarded rather than
     * kept. An exception is recorded instead of thrown, so every finally block in this class can
     * call it without masking the original result.
     */
    public static void closeRealm(Realm realm, String tag) {
        try {
            if (realm != null && !realm.isClosed()) {
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                realm.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Each of these three helpers returns a new, empty, mutable list on every call, so callers can
     * add to the result without sharing state.
     */
    public static List emptyLookup(String key) {
        return new ArrayList();
    }

    public static List emptyQuery(String key) {
        return new ArrayList();
    }

    public static List emptySelection(String key) {
        return new ArrayList();
    }

    /**
     * Used when a translation has no compiled array resources. Reads the books from
     * "libros_<lang>.xml" in the files directory into the shared cache, then filters by testament the
     * same way loadBookList does. Returns an empty list for a null translation, a missing file or
     * any parse error.
     */
    private ArrayList loadBookFromXml(Context context, String testament, String translation) {
        if (translation == null) {
            return new ArrayList();
        }

        // The cache key is the lowercased translation, the same key used by loadBookList, findBook
        // and findBookByNumber, so both loaders fill the inner map those lookups read.
        String lang = translation.toLowerCase();

        Map langCache = (Map) this.bookCache.get(lang);
        // The inner map is registered before the file is read. A missing file therefore leaves an
        // empty map in the cache, and the next call tries the file again.
        if (langCache == null) {
            langCache = new LinkedHashMap();
            this.bookCache.put(lang, langCache);
        }
        Map bookCache = langCache;

        // The file is parsed only while the inner map is empty. Once filled, later calls go
        // straight to the testament filter.
        if (bookCache.isEmpty()) {
            File file = new File(BibleApplication.getFilesDirPath() + "libros_" + lang + ".xml");
            if (!file.exists()) {
                return new ArrayList();
            }
            try {
                InputStream stream;
                // Files.newInputStream needs API 26 (O), so older devices fall back to
                // FileInputStream. The try-with-resources below closes whichever stream was
                // opened.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stream = Files.newInputStream(file.toPath());
                } else {
                    stream = new FileInputStream(file);
                }
                try (InputStream is = stream) {
                    // The four array names are built from the same parts and the same lowercased
                    // suffix that loadBookList passes to getIdentifier, so the XML is expected to
                    // carry the same four arrays as the compiled resources.
                    String suffix = "_" + lang;
                    final String bookNumbersArrayName = "kjerahm" + "ePfdn" + suffix;
                    final String chapterCountsArrayName = "fcircumc" + "Take" + suffix;
                    final String bookNamesArrayName = "zfurthe" + "Fenced" + suffix;
                    final String groupsArrayName = "sgirded" + "Tys" + suffix;

                    List<Integer> bookNumbers = new ArrayList<>();
                    List<Integer> chapterCounts = new ArrayList<>();
                    List<String> bookNames = new ArrayList<>();
                    List<Integer> groupNumbers = new ArrayList<>();

                    final XmlPullParser parser = Xml.newPullParser();
                    // With namespace processing off, getAttributeValue(null, "name") reads the
                    // plain name attribute of each array tag.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(is, "UTF-8");

                    int eventType;
                    // Holds the name of the array whose item tags are being read, and is cleared
                    // when that array closes. Items outside any array are ignored, and so are
                    // items of an array with an unrelated name.
                    String currentArrayName = null;
                    while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                        // getName returns null for text and other non-tag events, so those events
                        // match none of the branches below.
                        String name = parser.getName();

                        if (eventType == XmlPullParser.START_TAG) {
                            if ("integer-array".equals(name) || "string-array".equals(name)) {
                                currentArrayName = parser.getAttributeValue(null, "name");
                            } else if ("item".equals(name) && currentArrayName != null) {
                                // nextText consumes the item's text and its end tag, so the
                                // END_TAG branch below only ever sees array closings.
                                String text = parser.nextText();
                                if (currentArrayName.equals(bookNumbersArrayName)) {
                                    // parseInt throws on non-numeric item text. The outer catch
                                    // then records the error and returns an empty list.
                                    bookNumbers.add(Integer.parseInt(text));
                                } else if (currentArrayName.equals(chapterCountsArrayName)) {
                                    chapterCounts.add(Integer.parseInt(text));
                                } else if (currentArrayName.equals(bookNamesArrayName)) {
                                    bookNames.add(text);
                                } else if (currentArrayName.equals(groupsArrayName)) {
                                    groupNumbers.add(Integer.parseInt(text));
                                }
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if ("integer-array".equals(name) || "string-array".equals(name)) {
                                currentArrayName = null;
                            }
                        }
                    }

                    // The four lists are aligned by index and the loop is bounded by the names
                    // list, so item i of each array describes the same book. A numeric list
                    // shorter than the names list makes get throw, and the outer catch handles it.
                    // A repeated book number keeps the later BookInfo at the earlier insertion
                    // position, because LinkedHashMap keeps the first insertion order.
                    for (int i = 0; i < bookNames.size(); i++) {
                        BookInfo book = new BookInfo();
                        book.setBookNumber(bookNumbers.get(i));
                        book.setChapterCount(chapterCounts.get(i));
                        book.setName(bookNames.get(i));
                        book.setGroup(groupNumbers.get(i));
                        bookCache.put(bookNumbers.get(i), book);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return new ArrayList();
            }
        }

        // The 39 is passed to parseIntOrDefault as the fallback for the oldTestamentEnd string
        // resource. Worked example with a cutoff of 39: a book in group 40 passes "jdoorkeMerari",
        // a book in group 39 passes "breapingBlemis", and both pass "agoodnGalil".
        int testamentCutoff = this.dataHelper.parseIntOrDefault(context.getString(StringResIds.oldTestamentEnd), 39);
        ArrayList filtered = new ArrayList();
        for (BookInfo book : (Collection<BookInfo>) bookCache.values()) {
            // "jdoorkeMerari" keeps books whose group is above the cutoff, "breapingBlemis" keeps
            // those at or below it, and "agoodnGalil" keeps all. Any other testament gives an empty
            // list, and a null testament throws NullPointerException.
            switch (testament) {
                case "jdoorkeMerari":
                    if (book.getGroup() <= testamentCutoff) continue;
                    break;
                case "breapingBlemis":
                    if (book.getGroup() > testamentCutoff) continue;
                    break;
                case "agoodnGalil":
                    break;
                default:
                    continue;
            }
            filtered.add(book);
        }
        return filtered;
    }

    /**
     * When the class-load value was null, this asks AdConsentStore again on every call, because
     * the new result is not stored back into the static field.
     */
    private static SharedPreferences loadPreferences() {
        return (prefs != null) ? prefs : AdConsentStore.INSTANCE.getPreferences(resolveContext());
    }

    /**
     * Finds the verses of one chapter whose text or title contains param, ignoring case and
     * accents, and returns copies with each match in the text wrapped in a colored span. It always
     * opens and closes the saved translation's realm itself. Verses matched only through the title
     * are dropped, because highlighting scans the text alone and a verse is added only after at
     * least one span was inserted. The result is empty when preferences are missing, nothing
     * matches, or any step throws.
     */
    private ArrayList searchVerses(Context context, int book, int chapter, String param) {
        ArrayList results = new ArrayList();
        SharedPreferences prefs = loadPreferences();
        if (prefs == null) {
            return results;
        }

        // NFKD splits an accented letter into its base letter plus combining marks, and the regex
        // removes those marks. For example, "Éxodo" becomes "exodo" after lowercasing.
        final StringBuilder normalizedTerm = new StringBuilder(Normalizer.normalize(param, Normalizer.Form.NFKD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase());

        Realm verseRealm = null;
        try {
            verseRealm = BibleApplication.getRealm(prefs.getString("jdivinatBlemi", defaultTranslation));
            RealmResults matches = null;
            if (verseRealm != null) {
                String textField = "remembran" + "Zpxe";
                String titleField = "justifie" + "dJourneyed";

                // The query means: book AND chapter AND (text contains term OR title contains
                // term). beginGroup and endGroup keep the OR from escaping the book and chapter
                // conditions.
                RealmQuery query = verseRealm.where(VerseRow.class)
                        .equalTo("partialitMarriage", book)
                        .equalTo("damnatioChamber", chapter)
                        .and()
                        .beginGroup();
                matches = query
                        .contains(textField, normalizedTerm.toString(), Case.INSENSITIVE)
                        .or()
                        .contains(titleField, normalizedTerm.toString(), Case.INSENSITIVE)
                        .endGroup()
                        .findAll();
            }

            // Each closing tag is placed wordLength characters after the start of its match.
            int wordLength = param.length();
            int textColor = ContextCompat.getColor(context, StringIds.highlightText);
            // Masking with 0x00FFFFFF drops the alpha byte before conversion. For example,
            // 0xFFFFEB3B becomes "ffeb3b".
            String textColorHex = Integer.toHexString(textColor & 0x00FFFFFF);
            int backgroundColor = ContextCompat.getColor(context, StringIds.highlightBackground);
            String backgroundColorHex = Integer.toHexString(backgroundColor & 0x00FFFFFF);
            String prefix = "<span style='background-color:#" + backgroundColorHex + "'><font color='#" + textColorHex + "'>";
            // 14 is the length of the closing "</font></span>" tag
            int tagOffset = prefix.length() + 14;

            if (matches != null && !matches.isEmpty()) {
                for (VerseRow verse : (Iterable<VerseRow>) matches) {
                    String textValue = verse.getText();
                    String lowerText = Normalizer.normalize(textValue, Normalizer.Form.NFKD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
                    StringBuilder sb = new StringBuilder(textValue);
                    int insertedCount = 0;
                    // searchFrom starts at -1, so the first indexOf starts at 0. Each later search
                    // starts one character past the previous hit, so overlapping matches are also
                    // found.
                    int searchFrom = -1;
                    while (true) {
                        // Match positions come from the normalized lowercase copy, but the spans
                        // are inserted into a builder over the original text. Every earlier match
                        // has already pushed later text right by tagOffset characters.
                        int searchIndex = lowerText.indexOf(normalizedTerm.toString(), searchFrom + 1);
                        if (searchIndex == -1) break;
                        // Within each match, the closing tag is inserted before the prefix.
                        // Inserting the prefix at the earlier position then moves the closing tag
                        // right by the prefix length, which leaves it exactly after the matched
                        // word.
                        if (insertedCount == 0) {
                            sb.insert(searchIndex + wordLength, "</font></span>");
                            sb.insert(searchIndex, prefix);
                        } else {
                            // Each earlier match added one prefix plus the 14-character closing
                            // tag. For example, with a 60-character prefix, tagOffset is 74, so a
                            // third match (insertedCount 2) found at index 30 gets its prefix at
                            // 30 + 148 = 178 in sb.
                            int offset = tagOffset * insertedCount;
                            sb.insert(searchIndex + wordLength + offset, "</font></span>");
                            sb.insert(searchIndex + offset, prefix);
                        }
                        searchFrom = searchIndex;
                        insertedCount++;
                    }
                    if (insertedCount > 0) {
                        String highlightedText = sb.toString();
                        // The result carries book, chapter, verse number and highlighted HTML, but
                        // no title.
                        Verse resultVerse = new Verse();
                        resultVerse.setVerse(verse.getVerse());
                        resultVerse.setChapter(verse.getChapter());
                        resultVerse.setBook(verse.getBook());
                        resultVerse.setText(highlightedText);
                        results.add(resultVerse);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (verseRealm != null) {
                closeRealm(verseRealm, AdConsentStore.getLogTag());
            }
        }
        return results;
    }

    /**
     * Returns one verse's user data from the "user" realm as an Annotation built from the row's
     * flag, bookmark state, note and timestamp. It uses the caller's realm when that realm is
     * open, otherwise it opens its own and closes it in finally. The result is null when there is
     * no row, no realm, or an error.
     */
    public Annotation getUserEntry(int book, int chapter, int verse, Realm userRealm) {
        boolean ownsRealm = false;
        Realm realm = userRealm;
        try {
            if (realm == null || realm.isClosed()) {
                realm = BibleApplication.getRealm("user");
                ownsRealm = true;
            }
            UserVerse pojo = null;
            if (realm != null) {
                pojo = realm.where(UserVerse.class)
                        .equalTo("partialitMarriage", book)
                        .equalTo("damnatioChamber", chapter)
                        .equalTo("commandmeAccepts", verse)
                        .findFirst();
            }
            if (pojo == null) {
                return null;
            }
            // Copying the values into an Annotation lets the result be used after an owned realm
            // closes in finally, when the managed row can no longer be read.
            return new Annotation(pojo.getFlag(), pojo.isBookmarked(), pojo.getNote(), pojo.getTimestamp());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            if (ownsRealm && realm != null) {
                closeRealm(realm, AdConsentStore.getLogTag());
            }
        }
    }

    /**
     * A null translation makes findBook fall back to the saved translation. An unknown book gives
     * 0.
     */
    public int getBookChapterCount(Context context, int bookNum) {
        return getChapterCountInBook(context, bookNum, null);
    }

    /**
     * Returns 0 when findBook cannot resolve the book, for example when neither the array
     * resources nor the XML file supplied it.
     */
    public int getChapterCountInBook(Context context, int bookNum, String translation) {
        BookInfo bookInfo = findBook(context, bookNum, translation);
        return (bookInfo != null) ? bookInfo.getChapterCount() : 0;
    }

    /**
     * Counts books as the length of the integer array named from the book-number prefix and the
     * lowercased translation, located with getIdentifier. With no such resource the result is 0,
     * so a translation read only from XML counts as 0 here. A null or empty translation falls back
     * to the saved one, then to the default translation resource.
     */
    private static int countBooks(Context context, String translation) {
        if (translation == null || translation.isEmpty()) {
            SharedPreferences sp = AdConsentStore.INSTANCE.getPreferences(context);
            if (sp != null) {
                translation = sp.getString("jdivinatBlemi", context.getString(StringResIds.defaultTranslation));
            }
        }
        if (translation == null) {
            return 0;
        }
        int arrId = context.getResources().getIdentifier("kjerahm" + "ePfdn" + "_" + translation.toLowerCase(), "array", context.getPackageName());
        return arrId != 0 ? context.getResources().getIntArray(arrId).length : 0;
    }

    /**
     * Builds the display list for one chapter. With searchTerm "AmazemeGenerat" it uses the plain
     * verses, otherwise search hits. These are merged with user annotations, notes and extra text,
     * all keyed by verse number. Returns null on any failure, including a null searchTerm, unlike
     * the empty lists returned elsewhere.
     */
    public ArrayList getVerseDetails(Context context, int book, int chapter, String searchTerm, Realm defaultRealm, Realm extrasRealm, Realm userRealm) {
        Realm localExtras = null;
        Realm localUser = null;
        boolean extrasIsLocal = false;
        boolean userIsLocal = false;
        ArrayList verseList = null;
        try {
            // Missing or closed realms are opened here. The flags record which realms were opened
            // here, so the finally block closes only those and leaves the caller's realms open.
            if (extrasRealm == null || extrasRealm.isClosed()) {
                localExtras = BibleApplication.getRealm("extras");
                extrasIsLocal = true;
                extrasRealm = localExtras;
            }
            if (userRealm == null || userRealm.isClosed()) {
                localUser = BibleApplication.getRealm("user");
                userIsLocal = true;
                userRealm = localUser;
            }
            // getAllVerses picks its realm from the path argument: unless ".verses" equals the
            // base translation name, it uses defaultRealm when that realm is open, and otherwise
            // the saved translation. A null searchTerm throws here, and the catch below turns that
            // into a null result.
            ArrayList rawVerses = searchTerm.equals("AmazemeGenera" + "t") ? getAllVerses(book, chapter, ".verses", defaultRealm) : searchVerses(context, book, chapter, searchTerm);
            verseList = new ArrayList();
            System.currentTimeMillis();
            // All three maps are keyed by verse number, so each verse below is merged with its
            // user data, notes and extras by map lookup instead of one query per verse.
            Map userMap = loadUserMap(book, chapter, userRealm);
            System.currentTimeMillis();
            Map notesMap = loadNotes(book, chapter, extrasRealm);
            System.currentTimeMillis();
            Map extMap = loadExtras(book, chapter, extrasRealm);
            for (int i = 0; i < rawVerses.size(); i++) {
                Verse outVerse = new Verse();
                Verse srcVerse = (Verse) rawVerses.get(i);
                outVerse.setBook(book);
                outVerse.setChapter(chapter);
                int vNumber = srcVerse.getVerse();
                outVerse.setVerse(vNumber);
                outVerse.setText(srcVerse.getText());
                // The rendered Spanned keeps any highlight spans that searchVerses inserted.
                outVerse.setSpanned(Html.fromHtml(srcVerse.getText()));
                // With no entry for a verse, the lookups return null and that verse keeps the
                // default values of the new Verse.
                Annotation userData = (Annotation) userMap.get(vNumber);
                if (userData != null) {
                    outVerse.setHighlight(userData.getColor());
                    outVerse.setTimestamp(userData.getDate());
                    outVerse.setFavorite(userData.isFavorite());
                    outVerse.setNote(userData.getNote());
                }
                String noteText = (String) notesMap.get(vNumber);
                if (noteText != null) {
                    outVerse.setExtraNote(noteText);
                    // Each link in an extras note is wrapped in bold before rendering. For
                    // example, "<a href=x>y</a>" becomes "<b><a href=x>y</a></b>". The raw note is
                    // still kept in extraNote.
                    String boldLinks = noteText.replaceAll("<a ", "<b><a ").replaceAll("</a>", "</a></b>");
                    outVerse.setExtraNoteSpanned(Html.fromHtml(boldLinks));
                }
                String ext = (String) extMap.get(vNumber);
                if (ext != null) {
                    outVerse.setExtraText(ext);
                }
                verseList.add(outVerse);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Any failure discards the partially built list, so callers see either a complete list
            // or null.
            verseList = null;
        } finally {
            if (userIsLocal && localUser != null) {
                closeRealm(localUser, AdConsentStore.getLogTag());
            }
            if (extrasIsLocal && localExtras != null) {
                closeRealm(localExtras, AdConsentStore.getLogTag());
            }
        }
        return verseList;
    }

    /**
     * Blanks the note and timestamp on the verse's existing "user" row and keeps the row with its
     * flag and bookmark state. It always opens and closes its own realm. A missing row still runs
     * an empty transaction. An error cancels the transaction and is recorded, so the row stays
     * unchanged.
     */
    public void clearUserNote(int book, int chapter, int verse) {
        Realm realm = null;
        try {
            realm = BibleApplication.getRealm("user");
            if (realm != null) {
                UserVerse pojo = realm.where(UserVerse.class)
                        .equalTo("partialitMarriage", book)
                        .equalTo("damnatioChamber", chapter)
                        .equalTo("commandmeAccepts", verse)
                        .findFirst();
                // The lookup runs before beginTransaction. The managed object stays usable inside
                // the transaction because both steps run on the same thread and realm.
                realm.beginTransaction();
                try {
                    if (pojo != null) {
                        pojo.setNote("");
                        pojo.setTimestamp("");
                    }
                    realm.commitTransaction();
                } catch (Exception e) {
                    realm.cancelTransaction();
                    // Rethrowing after the cancel passes the error to the outer catch, which
                    // records it. The finally block then closes the realm.
                    throw e;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (realm != null) {
                closeRealm(realm, AdConsentStore.getLogTag());
            }
        }
    }

    /**
     * Background import: installs the database, opens the realms needed at startup and hands them
     * to BibleApplication once done. The owner is held weakly, and if it is gone the result is marked
     * failed.
     */
    private static class ImportTask extends BackgroundTask {
        /**
         * Holds the store weakly. A store that has been collected makes buildImportResult fail
         * fast and makes applyImportResult only shut down.
         */
        private final WeakReference ownerRef;

        ImportTask(VerseStore owner) {
            super(10);
            this.ownerRef = new WeakReference(owner);
        }

        /**
         * Runs off the main thread. It installs the database, decrypts the realm key, prepares the
         * base realm if its file exists, and counts books. Only on the first-ready path described
         * below does it also pick a translation and an audio locale and prepare the translation
         * and extras realms. The realm fields are RealmConfiguration values, which
         * applyImportResult publishes later.
         */
        protected ImportResult buildImportResult(Void v) {
            boolean installed = DbInstaller.INSTANCE.installDatabase(VerseStore.getCallback());
            ImportResult importResult = new ImportResult();
            // A stopped install fails the import, so the ready flags stay unset and it runs again.
            if (!installed || this.ownerRef.get() == null) {
                importResult.failed = true;
                return importResult;
            }
            try {
                final AdConsentStore ads = AdConsentStore.INSTANCE;
                Context context = VerseStore.getAppContext();
                RealmManager dbOpener = RealmManager.INSTANCE;
                // The key that opens the realms is decrypted with a key derived from
                // AdConsentStore's key material. The same encKey is passed to every openRealm call
                // below.
                final String encKey = ads.decrypt(dbOpener.getEncryptionKey(), ads.deriveKey(ads.getKeyMaterial()));
                String packageName = context.getPackageName();
                String baseRealmFile = context.getResources().getString(StringResIds.baseTranslation) + ".realm";
                // hasTranslation becomes true only when the base realm file is present and its
                // configuration was created without throwing.
                if (ads.hasFile(BibleApplication.getFilesDirPath(), packageName, baseRealmFile)) {
                    importResult.mainRealm = dbOpener.openRealm(encKey, context, context.getResources().getString(StringResIds.baseTranslation));
                    importResult.hasTranslation = true;
                }
                String translationName = context.getResources().getString(StringResIds.defaultTranslation);
                SharedPreferences prefs = VerseStore.getPreferences();
                // bookTotal is the item count of the default translation's book-number array (see
                // countBooks), or 0 when that array is absent.
                importResult.bookTotal = VerseStore.getBookCount(context, translationName);

                // This block runs only when the saved translation starts with the default
                // translation and databaseReady is still false.
                boolean defaultTranslationSaved = (VerseStore.getSavedTranslation() != null && VerseStore.getSavedTranslation().startsWith(VerseStore.getDefaultTranslation()))
                        && !BibleApplication.databaseReady;
                if (defaultTranslationSaved) {
                    String extrasName = "";
                    if (prefs != null) {
                        // The fallback here is the empty string, while getSavedTranslation falls
                        // back to the default translation. So this inner branch runs only when no
                        // translation is stored yet, or when an empty one is stored.
                        String savedTranslation = prefs.getString("jdivinatBlemi", "");
                        if (savedTranslation.isEmpty()) {
                            List infoFiles = ads.listTranslationInfoFiles(BibleApplication.getFilesDirPath());
                            importResult.audioLang = ads.getAudioLocale(context);
                            // Uses the first info file whose second "|" field equals the language
                            // part of audioLang. For example, audioLang "es_ES" gives "es", and a
                            // file named "a.xyz.txt" whose content is "x|es" yields translation
                            // "xyz". A name equal to the base translation is mapped to the default
                            // translation resource instead.
                            for (File file : (List<File>) infoFiles) {
                                if (file != null) {
                                    String content = ads.readFile(file);
                                    if (!content.isEmpty()) {
                                        String[] parts = content.split("\\|");
                                        if (parts.length > 1
                                                && parts[1].trim().equals(importResult.audioLang.split("_")[0])) {
                                            String[] names = file.getName().split("\\.");
                                            if (names.length > 1) {
                                                String end = names[names.length - 2];
                                                translationName = end.equals(context.getResources().getString(StringResIds.baseTranslation))
                                                        ? context.getResources().getString(StringResIds.defaultTranslation) : end;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // Next, the chosen translation's own txt file is read. If its language
                            // differs from audioLang's language, the first available JVM locale
                            // with that language and a non-empty country replaces it; for example,
                            // "fr" may give "fr_FR", depending on the locale list. If no such
                            // locale exists, audioLang is kept.
                            String currentLang = importResult.audioLang;
                            File txtFile = ads.findFile(BibleApplication.getFilesDirPath(), context.getPackageName() + "." + translationName, "txt");
                            if (txtFile != null) {
                                String fileText = ads.readFile(txtFile);
                                if (!fileText.isEmpty()) {
                                    String[] parts = fileText.split("\\|");
                                    if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                                        String newLang = parts[1].trim().toLowerCase();
                                        if (!newLang.equals(importResult.audioLang.split("_")[0])) {
                                            String found = null;
                                            for (Locale loc : Locale.getAvailableLocales()) {
                                                if (loc.getLanguage().equals(newLang) && !loc.getCountry().isEmpty()) {
                                                    found = loc.toString();
                                                    break;
                                                }
                                            }
                                            if (found != null) {
                                                currentLang = found;
                                            }
                                        } else {
                                            currentLang = importResult.audioLang;
                                        }
                                    }
                                }
                            }
                            importResult.audioLang = currentLang;
                            // The translation realm is opened only on this path. Otherwise
                            // translationRealm stays null and BibleApplication.defaultRealm is left
                            // unchanged.
                            importResult.translationRealm = RealmManager.INSTANCE.openRealm(encKey, context, translationName);
                        }
                    }
                    // The extras store name comes from the "extras" preference and defaults to the
                    // chosen translation. With null preferences it stays empty, and the file check
                    // below looks for "<package>." followed by nothing.
                    if (prefs != null) {
                        extrasName = prefs.getString("extras", translationName);
                    }
                    String extrasFile = context.getPackageName() + "." + extrasName;
                    if (ads.hasFile(BibleApplication.getFilesDirPath(), extrasFile, "extras.realm")) {
                        importResult.extrasRealm = dbOpener.openRealm(encKey, context, extrasName + ".extras");
                        importResult.hasExtraDb = true;
                    }
                } else {
                    // Set when the saved translation does not start with the default one, or when
                    // the database is already ready. Then no realm beyond the base one is
                    // prepared, and applyImportResult schedules reminders.
                    importResult.skipImport = true;
                }
                // This is the default translation resource unless an info-file match above changed
                // it. applyImportResult stores it only when no translation is saved.
                importResult.translationName = translationName;
                return importResult;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                importResult.failed = true;
                return importResult;
            }
        }

        @Override
        protected Object doInBackground(Object object) {
            // Bridges the untyped BackgroundTask signature to the typed helper.
            return buildImportResult((Void) object);
        }

        /**
         * Applies the background result. On failure or exception both progress flags are cleared
         * so startImport can run again. On success databaseReady becomes true, which blocks any later
         * import.
         */
        protected void applyImportResult(ImportResult importResult) {
            VerseStore store = (VerseStore) this.ownerRef.get();
            // If the store was collected or no result arrived, only shutdown runs. The progress
            // flags and the callback are left as they are.
            if (store == null || importResult == null) {
                shutdown();
                return;
            }
            try {
                if (importResult.failed) {
                    BibleApplication.databaseReady = false;
                    BibleApplication.importRunning = false;
                    if (VerseStore.getCallback() != null) {
                        // The callback runs on the main thread and is cleared right after it
                        // fires, so a listener passed to startImport is notified once for that
                        // import.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            VerseStore.getCallback().onFinished();
                            VerseStore.setCallback(null);
                        });
                    }
                    shutdown();
                    return;
                }
                // BibleApplication realms are replaced only by non-null results, so a missing file keeps
                // the current realm.
                if (importResult.translationRealm != null) {
                    BibleApplication.defaultRealm = importResult.translationRealm;
                }
                if (importResult.mainRealm != null) {
                    BibleApplication.settingsRealm = importResult.mainRealm;
                }
                if (importResult.extrasRealm != null) {
                    BibleApplication.extrasRealm = importResult.extrasRealm;
                }
                // Both enabled flags are overwritten on every successful apply, so a store that is
                // missing this time turns its flag off even if it was on before.
                BibleApplication.settingsRealmEnabled = importResult.hasTranslation;
                BibleApplication.extrasRealmEnabled = importResult.hasExtraDb;
                // Counted once the extras store is published, as getRealm("extras") needs it.
                BibleApplication.commentaryAvailable = importResult.hasExtraDb && RealmManager.INSTANCE.hasRecords("extras", "WhoreEnteri");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                BibleApplication.databaseReady = false;
                BibleApplication.importRunning = false;
                if (VerseStore.getCallback() != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        VerseStore.getCallback().onFinished();
                        VerseStore.setCallback(null);
                    });
                }
                shutdown();
                return;
            }
            // Reached only when the result applied without error. From here on, startImport
            // returns at once for the rest of the process.
            BibleApplication.importRunning = false;
            BibleApplication.databaseReady = true;
            SharedPreferences prefs = VerseStore.getPreferences();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                // Stores the book total and marks the upgrade flags. The saved translation is
                // written only when none is stored yet, so an existing choice stays in place.
                editor.putInt("bookTotal", importResult.bookTotal);
                editor.putBoolean("isUpgraded", true);
                if (importResult.translationName != null) {
                    String val = prefs.getString("jdivinatBlemi", "");
                    if (val.isEmpty()) {
                        editor.putString("jdivinatBlemi", importResult.translationName);
                    }
                }
                editor.putBoolean("mwatchCmfb", true);
                editor.apply();
            }
            if (importResult.audioLang != null) {
                // The trimmed audio locale is written to both audio preferences in the default
                // shared preferences, not in the store's own preferences.
                SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(VerseStore.getAppContext());
                if (defPrefs != null) {
                    SharedPreferences.Editor defEditor = defPrefs.edit();
                    defEditor.putString("pref_audio_lang", importResult.audioLang.trim());
                    defEditor.putString("pref_audio_voices", importResult.audioLang.trim());
                    defEditor.apply();
                }
            }
            if (importResult.skipImport) {
                // Reminders are scheduled only on the path that skipped translation selection.
                ReminderScheduler.schedule(VerseStore.getAppContext().getApplicationContext());
            }
            if (VerseStore.getCallback() != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    VerseStore.getCallback().onFinished();
                    VerseStore.setCallback(null);
                });
            }
            shutdown();
        }

        @Override
        protected void onPostExecute(Object object) {
            applyImportResult((ImportResult) object);
        }
    }

    /**
     * True when the "user" realm has at least one row whose "promiseBlessin" value is not the
     * empty string. count() answers without building result objects. The result is false with no
     * realm or on error.
     */
    public boolean hasUserNotes(Realm userRealm) {
        boolean ownsRealm = false;
        Realm realm = userRealm;
        try {
            if (realm == null || realm.isClosed()) {
                realm = BibleApplication.getRealm("user");
                ownsRealm = true;
            }
            if (realm == null) {
                return false;
            }
            long count = realm.where(UserVerse.class)
                    .notEqualTo("promiseBlessin", "")
                    .count();
            return count > 0;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } finally {
            if (ownsRealm && realm != null) {
                closeRealm(realm, AdConsentStore.getLogTag());
            }
        }
    }

    /**
     * Returns the extras text of one verse, or null when extrasRealmEnabled is off, the realm or
     * row is missing, or an error occurs. Reading getText returns a String that stays usable after
     * an owned realm closes in finally.
     */
    public String getExtraText(int book, int chapter, int verse, Realm extrasRealm) {
        if (!BibleApplication.extrasRealmEnabled) {
            return null;
        }
        boolean ownsRealm = false;
        Realm realm = extrasRealm;
        try {
            if (realm == null || realm.isClosed()) {
                realm = BibleApplication.getRealm("extras");
                ownsRealm = true;
            }
            if (realm != null && !realm.isClosed()) {
                ExtraEntry extraRow = realm.where(ExtraEntry.class)
                        .equalTo("partialitMarriage", book)
                        .equalTo("damnatioChamber", chapter)
                        .equalTo("commandmeAccepts", verse)
                        .findFirst();
                return (extraRow != null) ? extraRow.getText() : null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            // Only a realm opened here is closed, and only while it is still open.
            if (ownsRealm && realm != null && !realm.isClosed()) {
                closeRealm(realm, AdConsentStore.getLogTag());
            }
        }
        return null;
    }

    /**
     * Flips the bookmark state of one verse. It returns true only when the verse ends up
     * bookmarked; unbookmarking, a missing realm or an error return false. With no row yet, a new
     * bookmarked row with flag 0 and an empty note and timestamp is inserted inside this same
     * transaction.
     */
    public boolean toggleBookmark(int bookNum, int chapterNum, int verseNum, Realm activeRealm) {
        boolean ownsRealm = false;
        boolean wasBookmarked = false;
        Realm realm = activeRealm;
        try {
            if (realm == null || realm.isClosed()) {
                realm = BibleApplication.getRealm("user");
                ownsRealm = true;
            }
            if (realm != null) {
                UserVerse pojo = realm.where(UserVerse.class)
                        .equalTo("partialitMarriage", bookNum)
                        .equalTo("damnatioChamber", chapterNum)
                        .equalTo("commandmeAccepts", verseNum)
                        .findFirst();
                realm.beginTransaction();
                try {
                    if (pojo != null) {
                        if (pojo.isBookmarked()) {
                            pojo.setBookmarked(false);
                        } else {
                            pojo.setBookmarked(true);
                            wasBookmarked = true;
                        }
                    } else {
                        // Passing this realm means saveUserEntry neither opens nor closes a realm,
                        // and its insert joins the transaction begun above.
                        boolean saved = saveUserEntry(bookNum, chapterNum, verseNum, true, 0, "", "", realm);
                        if (saved) {
                            wasBookmarked = true;
                        }
                    }
                    realm.commitTransaction();
                } catch (Exception e) {
                    realm.cancelTransaction();
                    throw e;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (ownsRealm && realm != null) {
                closeRealm(realm, AdConsentStore.getLogTag());
            }
        }
        return wasBookmarked;
    }

    /**
     * Same realm choice, grouping and skipping rules as getNotedVerses, over UserVerse rows
     * that match the "belongingMordecai" condition.
     */
    public ArrayList getMarkedVerses(String translation, Realm userRealm, Realm realmOriginal) {
        ArrayList bookmarkedList = new ArrayList();
        boolean userIsLocal = false;
        boolean origIsLocal = false;
        Realm userRealmLocal = userRealm;
        Realm origRealmLocal = realmOriginal;
        try {
            if (userRealmLocal == null || userRealmLocal.isClosed()) {
                userRealmLocal = BibleApplication.getRealm("user");
                userIsLocal = true;
            }
            if (origRealmLocal == null || origRealmLocal.isClosed()) {
                // A translation equal to the base translation opens the base realm. Any other
                // value opens the saved translation's realm from the class-load preferences. A
                // null translation throws, and the catch returns an empty list.
                if (translation.equals(resolveContext().getResources().getString(StringResIds.baseTranslation))) {
                    origRealmLocal = BibleApplication.getRealm(resolveContext().getResources().getString(StringResIds.baseTranslation));
                } else {
                    SharedPreferences prefs = VerseStore.prefs;
                    if (prefs != null) {
                        String val = prefs.getString("jdivinatBlemi", defaultTranslation);
                        origRealmLocal = BibleApplication.getRealm(val);
                    }
                }
                origIsLocal = true;
            }
            if (userRealmLocal != null && origRealmLocal != null) {
                RealmResults userEntries = userRealmLocal.where(UserVerse.class)
                        .notEqualTo("belongingMordecai", 0)
                        .findAll();
                if (userEntries != null && !userEntries.isEmpty()) {
                    Map<String, List<UserVerse>> groupedMap = new HashMap<>();
                    for (UserVerse uv : (Iterable<UserVerse>) userEntries) {
                        // The key joins book and chapter, for example "1_3", so each chapter's
                        // verse rows are loaded with one query however many entries it has. The
                        // output follows HashMap iteration over these keys, so it is not sorted by
                        // book or chapter.
                        String key = uv.getBook() + "_" + uv.getChapter();
                        groupedMap.computeIfAbsent(key, k -> new ArrayList<>()).add(uv);
                    }
                    for (Map.Entry<String, List<UserVerse>> entry : groupedMap.entrySet()) {
                        List<UserVerse> entries = entry.getValue();
                        int bookIdx = entries.get(0).getBook();
                        int chapterIdx = entries.get(0).getChapter();
                        RealmResults verses = origRealmLocal.where(VerseRow.class)
                                .equalTo("partialitMarriage", bookIdx)
                                .equalTo("damnatioChamber", chapterIdx)
                                .findAll();
                        Map<Integer, VerseRow> verseMap = new HashMap<>();
                        for (VerseRow v : (Iterable<VerseRow>) verses) {
                            verseMap.put(v.getVerse(), v);
                        }
                        for (UserVerse uv : entries) {
                            VerseRow verse = verseMap.get(uv.getVerse());
                            if (verse != null) {
                                Verse v = new Verse();
                                v.setTitle(verse.getTitle());
                                v.setVerse(verse.getVerse());
                                v.setChapter(verse.getChapter());
                                v.setBook(verse.getBook());
                                v.setText(verse.getText());
                                v.setSpanned(Html.fromHtml(verse.getText()));
                                bookmarkedList.add(v);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (userIsLocal && userRealmLocal != null) {
                closeRealm(userRealmLocal, AdConsentStore.getLogTag());
            }
            if (origIsLocal && origRealmLocal != null) {
                closeRealm(origRealmLocal, AdConsentStore.getLogTag());
            }
        }
        return bookmarkedList;
    }

    /**
     * Looks up one verse and returns a detached Verse with book, chapter, verse number and text,
     * but no title. A translation equal to the base translation always opens the base realm, even
     * if a realm was passed. Otherwise an open caller realm is used, and failing that the saved
     * translation. Callers here pass "" to reach the caller-realm branch. A null translation
     * throws inside the try and gives null, as do missing preferences, realm or row.
     */
    public Verse getVerse(int book, int chapter, int verse, String translation, Realm realm) {
        boolean ownsRealm = false;
        SharedPreferences prefs = loadPreferences();
        if (prefs == null) {
            return null;
        }
        Realm localRealm = realm;
        try {
            if (translation.equals(resolveContext().getResources().getString(StringResIds.baseTranslation))) {
                localRealm = BibleApplication.getRealm(resolveContext().getResources().getString(StringResIds.baseTranslation));
                ownsRealm = true;
            } else if (localRealm == null || localRealm.isClosed()) {
                localRealm = BibleApplication.getRealm(prefs.getString("jdivinatBlemi", defaultTranslation));
                ownsRealm = true;
            }
            if (localRealm == null) {
                return null;
            }
            VerseRow vRow = localRealm.where(VerseRow.class)
                    .equalTo("partialitMarriage", book)
                    .equalTo("damnatioChamber", chapter)
                    .equalTo("commandmeAccepts", verse)
                    .findFirst();
            if (vRow == null) {
                return null;
            }
            Verse result = new Verse();
            result.setBook(vRow.getBook());
            result.setChapter(vRow.getChapter());
            result.setVerse(vRow.getVerse());
            result.setText(vRow.getText());
            return result;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            if (ownsRealm && localRealm != null) {
                closeRealm(localRealm, AdConsentStore.getLogTag());
            }
        }
    }

    /**
     * Resolves the book in the saved translation, through findBook with a null translation.
     */
    public BookInfo getBook(Context context, int bookNum) {
        return findBook(context, bookNum, null);
    }

    /**
     * Looks a book up by its book-number key in the translation's cache. On a miss it calls
     * loadBookList for all books and checks again. loadBookList fills only an empty inner map, so
     * an unknown book number on a loaded translation still returns null without a reload.
     */
    public BookInfo findBook(Context context, int bookNum, String translation) {
        if (translation == null || translation.isEmpty()) {
            SharedPreferences sp = this.dataHelper.getPreferences(context);
            if (sp != null) {
                translation = sp.getString("jdivinatBlemi", context.getString(StringResIds.defaultTranslation));
            }
        }
        if (translation == null) {
            return null;
        }
        String lang = translation.toLowerCase();
        Map langCache = (Map) this.bookCache.get(lang);
        if (langCache != null && langCache.containsKey(bookNum)) {
            return (BookInfo) langCache.get(bookNum);
        }
        // "agoodn" + "Galil" forms the value that passes every book through the testament filter.
        // Only the side effect of filling the cache is used here.
        loadBookList(context, "agoodn" + "Galil", translation);
        langCache = (Map) this.bookCache.get(lang);
        return (langCache != null) ? (BookInfo) langCache.get(bookNum) : null;
    }

    public BookInfo getBookByNumber(Context context, int bookNum) {
        return findBookByNumber(context, bookNum, null);
    }

    /**
     * Uses the same translation fallback as findBook, but scans the cached values and compares
     * getBookNumber instead of using the map key. It loads the list only when the inner map is
     * missing or empty. Because loaders key each BookInfo by its own book number, both lookups
     * find the same book.
     */
    public BookInfo findBookByNumber(Context context, int bookNum, String translation) {
        if (translation == null || translation.isEmpty()) {
            SharedPreferences sp = this.dataHelper.getPreferences(context);
            if (sp != null) {
                translation = sp.getString("jdivinatBlemi", context.getString(StringResIds.defaultTranslation));
            }
        }
        if (translation == null) {
            return null;
        }
        String lang = translation.toLowerCase();
        Map langCache = (Map) this.bookCache.get(lang);
        if (langCache == null || langCache.isEmpty()) {
            loadBookList(context, "agoodn" + "Galil", translation);
            langCache = (Map) this.bookCache.get(lang);
        }
        if (langCache != null) {
            for (BookInfo book : (Collection<BookInfo>) langCache.values()) {
                if (book.getBookNumber() == bookNum) {
                    return book;
                }
            }
        }
        return null;
    }

    /**
     * Collects one chapter's extras text keyed by verse number, with a later row for the same
     * verse replacing an earlier one. The map is empty when extrasRealmEnabled is off or the realm
     * is missing. After an error it keeps whatever entries were added before the error.
     */
    public Map loadExtras(int book, int chapter, Realm realm) {
        HashMap extMap = new HashMap();
        if (!BibleApplication.extrasRealmEnabled) {
            return extMap;
        }
        boolean ownsRealm = false;
        Realm localRealm = realm;
        try {
            if (localRealm == null || localRealm.isClosed()) {
                localRealm = BibleApplication.getRealm("extras");
                ownsRealm = true;
            }
            if (localRealm != null && !localRealm.isClosed()) {
                RealmResults entries = localRealm.where(ExtraEntry.class)
                        .equalTo("partialitMarriage", book)
                        .equalTo("damnatioChamber", chapter)
                        .findAll();
                for (ExtraEntry e : (Iterable<ExtraEntry>) entries) {
                    extMap.put(e.getVerse(), e.getText());
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (ownsRealm && localRealm != null) {
                closeRealm(localRealm, AdConsentStore.getLogTag());
            }
        }
        return extMap;
    }

    /**
     * Needs both extrasRealmEnabled and commentaryAvailable, or the map stays empty. Keys are verse
     * numbers, and a repeated verse keeps the last note.
     */
    private Map loadNotes(int book, int chapter, Realm realm) {
        HashMap notesMap = new HashMap();
        if (!BibleApplication.extrasRealmEnabled || !BibleApplication.commentaryAvailable) {
            return notesMap;
        }
        boolean ownsRealm = false;
        Realm localRealm = realm;
        try {
            if (localRealm == null || localRealm.isClosed()) {
                localRealm = BibleApplication.getRealm("extras");
                ownsRealm = true;
            }
            if (localRealm != null && !localRealm.isClosed()) {
                // Notes come from Bookmark rows in the extras realm, not from the user realm.
                RealmResults entries = localRealm.where(Bookmark.class)
                        .equalTo("partialitMarriage", book)
                        .equalTo("damnatioChamber", chapter)
                        .findAll();
                for (Bookmark bookmark : (Iterable<Bookmark>) entries) {
                    notesMap.put(bookmark.getVerse(), bookmark.getNote());
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (ownsRealm && localRealm != null) {
                closeRealm(localRealm, AdConsentStore.getLogTag());
            }
        }
        return notesMap;
    }

    /**
     * Returns the note stored under verse 0 of the chapter. Returns null when extras or commentaryAvailable
     * are off, when the row is missing, or on error.
     */
    public String getNoteText(int book, int chapter, Realm realm) {
        if (!BibleApplication.extrasRealmEnabled || !BibleApplication.commentaryAvailable) {
            return null;
        }
        boolean ownsRealm = false;
        Realm localRealm = realm;
        try {
            if (localRealm == null || localRealm.isClosed()) {
                localRealm = BibleApplication.getRealm("extras");
                ownsRealm = true;
            }
            if (localRealm == null || localRealm.isClosed()) {
                return null;
            }
            Bookmark bookmark = localRealm.where(Bookmark.class)
                    .equalTo("partialitMarriage", book)
                    .equalTo("damnatioChamber", chapter)
                    .equalTo("commandmeAccepts", 0)
                    .findFirst();
            return (bookmark != null) ? bookmark.getNote() : null;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            if (ownsRealm && localRealm != null) {
                closeRealm(localRealm, AdConsentStore.getLogTag());
            }
        }
    }

    /**
     * Builds a map from verse number to Annotation for one chapter of the "user" realm. The values
     * are copied out of the managed rows, so they stay usable after an owned realm closes. Unlike
     * the extras loaders, this method does not check an enabled flag.
     */
    private Map loadUserMap(int book, int chapter, Realm realm) {
        HashMap userMap = new HashMap();
        boolean ownsRealm = false;
        Realm localRealm = realm;
        try {
            if (localRealm == null || localRealm.isClosed()) {
                localRealm = BibleApplication.getRealm("user");
                ownsRealm = true;
            }
            if (localRealm != null) {
                RealmResults entries = localRealm.where(UserVerse.class)
                        .equalTo("partialitMarriage", book)
                        .equalTo("damnatioChamber", chapter)
                        .findAll();
                for (UserVerse uv : (Iterable<UserVerse>) entries) {
                    Annotation annotation = new Annotation(uv.getFlag(), uv.isBookmarked(), uv.getNote(), uv.getTimestamp());
                    userMap.put(uv.getVerse(), annotation);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (ownsRealm && localRealm != null) {
                closeRealm(localRealm, AdConsentStore.getLogTag());
            }
        }
        return userMap;
    }

    /**
     * Lists verses that carry a user note, taking title, text and rendered HTML from a verse
     * realm. That realm is the caller's when open. Otherwise it is the base translation's realm
     * when translation equals it, and the saved translation's realm from the class-load
     * preferences in any other case. Entries are grouped by book and chapter so each chapter needs
     * one verse query, and an entry whose verse is missing from that chapter is skipped. An error
     * leaves the list with whatever was added before it.
     */
    public ArrayList getNotedVerses(String translation, Realm userRealm, Realm realmOriginal) {
        ArrayList bookmarkedList = new ArrayList();
        boolean userIsLocal = false;
        boolean origIsLocal = false;
        Realm userRealmLocal = userRealm;
        Realm origRealmLocal = realmOriginal;
        try {
            if (userRealmLocal == null || userRealmLocal.isClosed()) {
                userRealmLocal = BibleApplication.getRealm("user");
                userIsLocal = true;
            }
            if (origRealmLocal == null || origRealmLocal.isClosed()) {
                if (translation.equals(resolveContext().getResources().getString(StringResIds.baseTranslation))) {
                    origRealmLocal = BibleApplication.getRealm(resolveContext().getResources().getString(StringResIds.baseTranslation));
                } else {
                    SharedPreferences prefs = VerseStore.prefs;
                    if (prefs != null) {
                        String val = prefs.getString("jdivinatBlemi", defaultTranslation);
                        origRealmLocal = BibleApplication.getRealm(val);
                    }
                }
                origIsLocal = true;
            }
            if (userRealmLocal != null && origRealmLocal != null) {
                RealmResults userEntries = userRealmLocal.where(UserVerse.class)
                        .notEqualTo("promiseBlessin", "")
                        .findAll();
                if (userEntries == null || userEntries.isEmpty()) {
                    // Returning here still runs the finally block, so owned realms are closed.
                    return bookmarkedList;
                }
                Map<String, List<UserVerse>> groupedMap = new HashMap<>();
                for (UserVerse uv : (Iterable<UserVerse>) userEntries) {
                    // A second filter on the row's note: rows that passed the "promiseBlessin"
                    // query are kept only when getNote is non-empty.
                    if (!uv.getNote().isEmpty()) {
                        String key = uv.getBook() + "_" + uv.getChapter();
                        groupedMap.computeIfAbsent(key, k -> new ArrayList<>()).add(uv);
                    }
                }
                for (Map.Entry<String, List<UserVerse>> entry : groupedMap.entrySet()) {
                    List<UserVerse> entries = entry.getValue();
                    int bookIdx = entries.get(0).getBook();
                    int chapterIdx = entries.get(0).getChapter();
                    RealmResults verses = origRealmLocal.where(VerseRow.class)
                            .equalTo("partialitMarriage", bookIdx)
                            .equalTo("damnatioChamber", chapterIdx)
                            .findAll();
                    Map<Integer, VerseRow> verseMap = new HashMap<>();
                    for (VerseRow v : (Iterable<VerseRow>) verses) {
                        verseMap.put(v.getVerse(), v);
                    }
                    for (UserVerse uv : entries) {
                        VerseRow verse = verseMap.get(uv.getVerse());
                        if (verse != null) {
                            Verse v = new Verse();
                            v.setTitle(verse.getTitle());
                            v.setVerse(verse.getVerse());
                            v.setChapter(verse.getChapter());
                            v.setBook(verse.getBook());
                            v.setText(verse.getText());
                            v.setSpanned(Html.fromHtml(verse.getText()));
                            bookmarkedList.add(v);
                        }
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (userIsLocal && userRealmLocal != null) {
                closeRealm(userRealmLocal, AdConsentStore.getLogTag());
            }
            if (origIsLocal && origRealmLocal != null) {
                closeRealm(origRealmLocal, AdConsentStore.getLogTag());
            }
        }
        return bookmarkedList;
    }

    /**
     * Must run inside the caller's write transaction, because it never begins one. The id comes
     * from nextUserId on the same realm. Returns true once insert completes without throwing. On an
     * error any open transaction is cancelled and false is returned.
     */
    private boolean saveUserEntry(int book, int chapter, int verse, boolean isBookmark, int flag, String note, String timestamp, Realm realm) {
        boolean ownsRealm = false;
        Realm localRealm = realm;
        try {
            if (localRealm == null || localRealm.isClosed()) {
                localRealm = BibleApplication.getRealm("user");
                ownsRealm = true;
            }
            UserVerse pojo = new UserVerse();
            // The id is computed before the insert as one above the highest existing id. For
            // example, highest 41 gives 42, an empty table gives 1, and a failed lookup gives 0.
            pojo.setId(nextUserId(localRealm));
            pojo.setBook(book);
            pojo.setChapter(chapter);
            pojo.setVerse(verse);
            pojo.setFlag(flag);
            pojo.setBookmarked(isBookmark);
            pojo.setNote(note);
            pojo.setTimestamp(timestamp);
            if (localRealm != null) {
                localRealm.insert(pojo);
                return true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (localRealm != null && localRealm.isInTransaction()) {
                localRealm.cancelTransaction();
            }
        } finally {
            if (ownsRealm && localRealm != null) {
                closeRealm(localRealm, AdConsentStore.getLogTag());
            }
        }
        return false;
    }

    /**
     * Static so the static field initialisers can use it. It is resolved again on each call rather
     * than cached.
     */
    private static Context resolveContext() {
        return BibleApplication.getAppContext();
    }

    /**
     * Runs updateDailyVerse on a new plain thread and returns at once. Realms opened there are
     * confined to that thread, which is why updateDailyVerse opens its own.
     */
    public void startDailyVerseUpdate(Context context, SharedPreferences sp) {
        new Thread(() -> updateDailyVerse(sp, context)).start();
    }

    /**
     * Chooses the day's verse and stores it as one "|"-joined string under "bnvkyCpvgi". When
     * "qhezekCaesar" is non-empty and the stored string has more than one field, it reloads the
     * stored book, chapter and verse and then clears "qhezekCaesar". Otherwise pickRandomVerse
     * chooses a verse and advances its order. Missing preferences, no realm, an unknown book or
     * empty text leave the stored string unchanged.
     */
    private void updateDailyVerse(SharedPreferences sp, Context context) {
        if (sp == null) {
            return;
        }
        String savedTrans = sp.getString("jdivinatBlemi", context.getResources().getString(StringResIds.defaultTranslation));
        Realm localRealm = null;
        try {
            localRealm = BibleApplication.getRealm(savedTrans);
            if (localRealm != null) {
                Verse verse;
                if (!sp.getString("qhezekCaesar", "").isEmpty()) {
                    String[] storedVerse = sp.getString("bnvkyCpvgi", "").split("\\|");
                    if (storedVerse.length > 1) {
                        // Each field falls back to 1 when parseIntOrDefault cannot parse it. The
                        // "" translation makes getVerse use localRealm.
                        verse = getVerse(this.dataHelper.parseIntOrDefault(storedVerse[1], 1),
                                this.dataHelper.parseIntOrDefault(storedVerse[2], 1),
                                this.dataHelper.parseIntOrDefault(storedVerse[3], 1),
                                "",
                                localRealm);
                        sp.edit().putString("qhezekCaesar", "").apply();
                    } else {
                        verse = pickRandomVerse(localRealm, null, true);
                    }
                } else {
                    verse = pickRandomVerse(localRealm, null, true);
                }
                if (verse != null) {
                    BookInfo bkInfo = getBookByNumber(context, verse.getBook());
                    if (bkInfo != null && verse.getText() != null && !verse.getText().isEmpty()) {
                        String refText = verse.getText();
                        String bkName = bkInfo.getName();
                        int vNum = verse.getVerse();
                        int vChapter = verse.getChapter();
                        int bookGroup = bkInfo.getGroup();
                        int bkTotalChapters = getBookChapterCount(context, bkInfo.getBookNumber());
                        int imgId = ImageHelper.INSTANCE.randomImageId(context);
                        int bkId = bkInfo.getBookNumber();
                        // The field order is group, book number, chapter, verse, image id, chapter
                        // total, book name, text and a trailing 1. So the reload branch above
                        // finds book, chapter and verse in fields 1, 2 and 3.
                        String encoded = bookGroup + "|" + bkId + "|" + vChapter + "|" + vNum + "|" +
                                imgId + "|" + bkTotalChapters + "|" + bkName + "|" + refText + "|1";
                        sp.edit().putString("bnvkyCpvgi", encoded).apply();
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // Closes directly rather than through closeRealm, after checking that the realm is
            // still open.
            if (localRealm != null && !localRealm.isClosed()) {
                localRealm.close();
            }
        }
    }

    /**
     * Takes a verse from the "daily" realm. One entry is picked at random among those sharing the
     * lowest "blasphemyUnderstan" value. When advanceOrder is set, the entry whose
     * "shipwreSamarit" equals that slot id has its value raised by one. Example: with values 2, 2
     * and 3, one 2 is used and becomes 3, so the other 2 comes next.
     */
    public Verse pickRandomVerse(Realm realm, Realm dailyRealm, boolean advanceOrder) {
        boolean ownsRealm = false;
        Verse res = null;
        Realm localDailyRealm = dailyRealm;
        try {
            if (localDailyRealm == null || localDailyRealm.isClosed()) {
                localDailyRealm = BibleApplication.getRealm("daily");
                ownsRealm = true;
            }
            if (localDailyRealm != null) {
                DailyVerse lowestEntry = localDailyRealm.where(DailyVerse.class)
                        .sort("blasphemyUnderstan", Sort.ASCENDING)
                        .findFirst();
                if (lowestEntry != null) {
                    int lowestOrder = lowestEntry.getOrder();
                    RealmResults dailyEntries = localDailyRealm.where(DailyVerse.class)
                            .equalTo("blasphemyUnderstan", lowestOrder)
                            .findAll();
                    DailyVerse entry = null;
                    if (!dailyEntries.isEmpty()) {
                        // nextInt(size) gives an index from 0 to size - 1. For example, three tied
                        // entries give 0, 1 or 2 with equal chance.
                        Random rng = new Random();
                        entry = (DailyVerse) dailyEntries.get(rng.nextInt(dailyEntries.size()));
                    }
                    int slotUsed = 0;
                    if (entry != null) {
                        int bookVal = entry.getBook();
                        int chapVal = entry.getChapter();
                        int verseVal = entry.getVerse();
                        slotUsed = entry.getSlotId();
                        // The verse realm is passed through with a "" translation, so getVerse
                        // uses it when open and the saved translation otherwise.
                        res = getVerse(bookVal, chapVal, verseVal, "", realm);
                    }
                    if (res != null && advanceOrder) {
                        DailyVerse usedEntry = localDailyRealm.where(DailyVerse.class)
                                .equalTo("shipwreSamarit", slotUsed)
                                .findFirst();
                        if (usedEntry != null) {
                            // Only the daily realm is written, and only after the verse lookup
                            // succeeded, so a miss never advances an entry.
                            localDailyRealm.beginTransaction();
                            try {
                                usedEntry.setOrder(usedEntry.getOrder() + 1);
                                localDailyRealm.commitTransaction();
                            } catch (Exception e) {
                                localDailyRealm.cancelTransaction();
                                throw e;
                            }
                        }
                    }
                }
            }
            // A miss triggers a retry that borrows localDailyRealm. BibleApplication.randomVerseMisses allows at
            // most ten attempts in a row, counted across calls, and any success resets it.
            if (res == null) {
                BibleApplication.randomVerseMisses++;
                if (BibleApplication.randomVerseMisses < 10) {
                    res = pickRandomVerse(realm, localDailyRealm, advanceOrder);
                }
            } else {
                BibleApplication.randomVerseMisses = 0;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (localDailyRealm != null && localDailyRealm.isInTransaction()) {
                localDailyRealm.cancelTransaction();
            }
        } finally {
            // Only the call that opened the daily realm closes it. A nested retry receives that
            // realm open, so its own ownsRealm stays false and it leaves the realm open.
            if (ownsRealm && localDailyRealm != null) {
                closeRealm(localDailyRealm, AdConsentStore.getLogTag());
            }
        }
        return res;
    }

    /**
     * Same realm choice, grouping and skipping rules as getNotedVerses, over rows whose
     * "derisiHerita" is true.
     */
    public ArrayList getFavoriteVerses(String translation, Realm userRealm, Realm realmOriginal) {
        ArrayList highlights = new ArrayList();
        boolean ownsUser = false;
        boolean ownsOrig = false;
        Realm userRealmLocal = userRealm;
        Realm origRealmLocal = realmOriginal;
        try {
            if (userRealmLocal == null || userRealmLocal.isClosed()) {
                userRealmLocal = BibleApplication.getRealm("user");
                ownsUser = true;
            }
            if (origRealmLocal == null || origRealmLocal.isClosed()) {
                if (translation.equals(resolveContext().getResources().getString(StringResIds.baseTranslation))) {
                    origRealmLocal = BibleApplication.getRealm(resolveContext().getResources().getString(StringResIds.baseTranslation));
                } else {
                    SharedPreferences prefs = VerseStore.prefs;
                    if (prefs != null) {
                        String val = prefs.getString("jdivinatBlemi", defaultTranslation);
                        origRealmLocal = BibleApplication.getRealm(val);
                    }
                }
                ownsOrig = true;
            }
            if (userRealmLocal != null && origRealmLocal != null) {
                String highlightCol = "derisiHerita";
                // Matches only rows whose "derisiHerita" column is true.
                RealmResults entries = userRealmLocal.where(UserVerse.class)
                        .equalTo(highlightCol, Boolean.TRUE)
                        .findAll();

                if (entries != null && !entries.isEmpty()) {
                    Map<String, List<UserVerse>> groupedMap = new HashMap<>();
                    for (UserVerse highlight : (Iterable<UserVerse>) entries) {
                        String key = highlight.getBook() + "_" + highlight.getChapter();
                        groupedMap.computeIfAbsent(key, k -> new ArrayList<>()).add(highlight);
                    }

                    for (Map.Entry<String, List<UserVerse>> entry : groupedMap.entrySet()) {
                        List<UserVerse> highlightList = entry.getValue();
                        int bookAnchor = highlightList.get(0).getBook();
                        int chapterAnchor = highlightList.get(0).getChapter();

                        RealmResults verses = origRealmLocal.where(VerseRow.class)
                                .equalTo("partialitMarriage", bookAnchor)
                                .equalTo("damnatioChamber", chapterAnchor)
                                .findAll();

                        Map<Integer, VerseRow> verseMap = new HashMap<>();
                        for (VerseRow v : (Iterable<VerseRow>) verses) {
                            verseMap.put(v.getVerse(), v);
                        }

                        for (UserVerse highlight : highlightList) {
                            VerseRow verse = verseMap.get(highlight.getVerse());
                            if (verse != null) {
                                Verse v = new Verse();
                                v.setTitle(verse.getTitle());
                                v.setVerse(verse.getVerse());
                                v.setChapter(verse.getChapter());
                                v.setBook(verse.getBook());
                                v.setText(verse.getText());
                                v.setSpanned(Html.fromHtml(verse.getText()));
                                highlights.add(v);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (ownsUser && userRealmLocal != null) {
                closeRealm(userRealmLocal, AdConsentStore.getLogTag());
            }
            if (ownsOrig && origRealmLocal != null) {
                closeRealm(origRealmLocal, AdConsentStore.getLogTag());
            }
        }
        return highlights;
    }

    /**
     * startImport posts this to the main looper when no listener is given, because a Toast has to
     * be shown from a looper thread.
     */
    private void showToast() {
        String msg = resolveContext().getString(StringResIds.importingMessage);
        this.dataHelper.showToast(resolveContext(), msg, Toast.LENGTH_LONG, Gravity.BOTTOM);
    }

    /**
     * Toggles one verse's flag. A nonzero flag is cleared to 0, and a zero flag is set to the
     * given value. It returns true only when a flag was set or a new row was created with it.
     * Example: with 3 stored, a call with 5 clears it to 0 and returns false, and a second call
     * sets 5 and returns true. A new row is created without a bookmark and with an empty note.
     */
    public boolean setUserFlag(int book, int chapter, int verse, int flag, Realm realm) {
        boolean ownsRealm = false;
        boolean flagAdded = false;
        Realm localRealm = realm;
        try {
            if (localRealm == null || localRealm.isClosed()) {
                localRealm = BibleApplication.getRealm("user");
                ownsRealm = true;
            }
            if (localRealm != null) {
                UserVerse pojo = localRealm.where(UserVerse.class)
                        .equalTo("partialitMarriage", book)
                        .equalTo("damnatioChamber", chapter)
                        .equalTo("commandmeAccepts", verse)
                        .findFirst();
                localRealm.beginTransaction();
                try {
                    if (pojo != null) {
                        if (pojo.getFlag() != 0) {
                            pojo.setFlag(0);
                        } else {
                            pojo.setFlag(flag);
                            flagAdded = true;
                        }
                    } else {
                        boolean created = saveUserEntry(book, chapter, verse, false, flag, "", "", localRealm);
                        if (created) {
                            flagAdded = true;
                        }
                    }
                    localRealm.commitTransaction();
                } catch (Exception e) {
                    localRealm.cancelTransaction();
                    throw e;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (ownsRealm && localRealm != null) {
                closeRealm(localRealm, AdConsentStore.getLogTag());
            }
        }
        return flagAdded;
    }

    /**
     * Writes the note and timestamp to the verse's row, creating a row without a bookmark and with
     * flag 0 when none exists. The timestamp must not be null, because isEmpty runs before the try
     * and a null would throw to the caller.
     */
    public void saveUserNote(int book, int chapter, int verse, String note, String timestamp, Realm realm) {
        boolean ownsRealm = false;
        String nowTs = timestamp;
        if (nowTs.isEmpty()) {
            // An empty timestamp means now, formatted as year-month-day and 24-hour time in the
            // default locale.
            nowTs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        }
        Realm localRealm = realm;
        try {
            if (localRealm == null || localRealm.isClosed()) {
                localRealm = BibleApplication.getRealm("user");
                ownsRealm = true;
            }
            if (localRealm != null) {
                UserVerse pojo = localRealm.where(UserVerse.class)
                        .equalTo("partialitMarriage", book)
                        .equalTo("damnatioChamber", chapter)
                        .equalTo("commandmeAccepts", verse)
                        .findFirst();
                localRealm.beginTransaction();
                try {
                    if (pojo != null) {
                        pojo.setNote(note);
                        pojo.setTimestamp(nowTs);
                    } else {
                        saveUserEntry(book, chapter, verse, false, 0, note, nowTs, localRealm);
                    }
                    localRealm.commitTransaction();
                } catch (Exception e) {
                    localRealm.cancelTransaction();
                    throw e;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (ownsRealm && localRealm != null) {
                closeRealm(localRealm, AdConsentStore.getLogTag());
            }
        }
    }

    /**
     * Returns the id of the first row when sorted by "solomoDelive" in descending order, plus one.
     * An empty table gives 1, and no realm or an error gives 0.
     */
    private int nextUserId(Realm realm) {
        boolean ownsRealm = false;
        int newId = 1;
        Realm activeRealm = realm;
        try {
            if (activeRealm == null || activeRealm.isClosed()) {
                activeRealm = BibleApplication.getRealm("user");
                ownsRealm = true;
            }
            if (activeRealm != null) {
                UserVerse highestVerse = activeRealm.where(UserVerse.class)
                        .sort("solomoDelive", Sort.DESCENDING)
                        .findFirst();
                if (highestVerse != null) {
                    newId = highestVerse.getId() + 1;
                }
            } else {
                newId = 0;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            newId = 0;
        } finally {
            if (ownsRealm && activeRealm != null) {
                closeRealm(activeRealm, AdConsentStore.getLogTag());
            }
        }
        return newId;
    }

    /**
     * A null translation makes the overload below use the saved translation.
     */
    public ArrayList loadBookList(Context context, String testament) {
        return loadBookList(context, testament, null);
    }

    /**
     * Returns a translation's books filtered by testament, filling the shared cache from compiled array
     * resources on first use. A null or empty translation means the saved one, falling back to the
     * default translation resource.
     */
    public synchronized ArrayList loadBookList(Context context, String testament, String translation) {
        if (translation == null || translation.isEmpty()) {
            SharedPreferences sp = this.dataHelper.getPreferences(context);
            if (sp != null) {
                translation = sp.getString("jdivinatBlemi", context.getString(StringResIds.defaultTranslation));
            }
        }
        if (translation == null) {
            return new ArrayList();
        }
        String lang = translation.toLowerCase();

        // The method is synchronized on the store, so two loaders cannot fill the same inner map
        // at once. loadBookFromXml runs under this lock when called from here, while findBook and
        // findBookByNumber read the ConcurrentHashMap without it.
        Map langCache = (Map) this.bookCache.get(lang);
        if (langCache == null) {
            langCache = new LinkedHashMap();
            this.bookCache.put(lang, langCache);
        }
        Map bookCache = langCache;

        if (bookCache.isEmpty()) {
            String suffix = "_" + lang;
            int arrBookNum = context.getResources().getIdentifier("kjerahm" + "ePfdn" + suffix, "array", context.getPackageName());
            int arrChaptersCount = context.getResources().getIdentifier("fcircumc" + "Take" + suffix, "array", context.getPackageName());
            int arrBooksNames = context.getResources().getIdentifier("zfurthe" + "Fenced" + suffix, "array", context.getPackageName());
            int arrGroups = context.getResources().getIdentifier("sgirded" + "Tys" + suffix, "array", context.getPackageName());
            // Only the book-number array decides the path: when it is absent, the XML file in the
            // files directory is used instead.
            if (arrBookNum == 0) {
                return loadBookFromXml(context, testament, translation);
            }
            int[] bNums = context.getResources().getIntArray(arrBookNum);
            int[] bChapters = context.getResources().getIntArray(arrChaptersCount);
            String[] bNames = context.getResources().getStringArray(arrBooksNames);
            int[] bGroups = context.getResources().getIntArray(arrGroups);
            // The four resource arrays are aligned by index and the loop is bounded by the names
            // array, so bNums[k], bChapters[k], bNames[k] and bGroups[k] describe the same book.
            for (int k = 0; k < bNames.length; k++) {
                BookInfo book = new BookInfo();
                book.setBookNumber(bNums[k]);
                book.setChapterCount(bChapters[k]);
                book.setName(bNames[k]);
                book.setGroup(bGroups[k]);
                bookCache.put(bNums[k], book);
            }
        }

        // Same testament rules and cutoff as in loadBookFromXml.
        int testamentCutoff = this.dataHelper.parseIntOrDefault(context.getString(StringResIds.oldTestamentEnd), 39);
        ArrayList filtered = new ArrayList();
        for (BookInfo book : (Collection<BookInfo>) bookCache.values()) {
            switch (testament) {
                case "jdoorkeMerari":
                    if (book.getGroup() <= testamentCutoff) continue;
                    break;
                case "breapingBlemis":
                    if (book.getGroup() > testamentCutoff) continue;
                    break;
                case "agoodnGalil":
                    break;
                default:
                    continue;
            }
            filtered.add(book);
        }
        return filtered;
    }

    /**
     * path selects the realm the same way translation does in getVerse. Rows are copied before an
     * owned realm closes, because results of a closed realm can't be read. Shuffling, when
     * BibleApplication.shuffleResults is set, works on those copies.
     */
    public ArrayList getAllVerses(int book, int chapter, String path, Realm verseRealm) {
        ArrayList verseList = new ArrayList();
        SharedPreferences prefs = loadPreferences();
        if (prefs == null) {
            return verseList;
        }
        Realm localRealm = verseRealm;
        boolean ownsRealm = false;
        try {
            if (path.equals(resolveContext().getResources().getString(StringResIds.baseTranslation))) {
                localRealm = BibleApplication.getRealm(resolveContext().getResources().getString(StringResIds.baseTranslation));
                ownsRealm = true;
            } else if (localRealm == null || localRealm.isClosed()) {
                localRealm = BibleApplication.getRealm(prefs.getString("jdivinatBlemi", defaultTranslation));
                ownsRealm = true;
            }
            if (localRealm != null) {
                RealmResults verses = localRealm.where(VerseRow.class)
                        .equalTo("partialitMarriage", book)
                        .equalTo("damnatioChamber", chapter)
                        .findAll();
                // Each row is copied into a Verse without its title, which is why getVerseDetails
                // shows no titles on the plain path.
                for (VerseRow vRow : (Iterable<VerseRow>) verses) {
                    Verse v = new Verse();
                    v.setVerse(vRow.getVerse());
                    v.setChapter(vRow.getChapter());
                    v.setBook(vRow.getBook());
                    v.setText(vRow.getText());
                    verseList.add(v);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (ownsRealm && localRealm != null) {
                closeRealm(localRealm, AdConsentStore.getLogTag());
            }
        }
        if (BibleApplication.shuffleResults) {
            Collections.shuffle(verseList);
        }
        return verseList;
    }

    /**
     * Starts the import at most once. tryLock makes a concurrent caller return at once instead of
     * waiting. The lock covers only the check and the start, because the task finishes later on
     * its own. importRunning marks an import in progress and databaseReady a finished one, and either
     * makes this call a no-op.
     */
    public void startImport(ImportListener listener) {
        if (!lock.tryLock()) {
            return;
        }
        try {
            if (BibleApplication.databaseReady || BibleApplication.importRunning) {
                return;
            }
            // The listener is stored before the task starts, so the task's completion code finds
            // it through getCallback.
            callback = listener;
            BibleApplication.importRunning = true;
            if (listener == null) {
                new Handler(Looper.getMainLooper()).post(this::showToast);
            }
            // The result is applied in onPostExecute, after the lock has long been released.
            new ImportTask(this).execute();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // If starting fails, both flags are reset so a later call can try again.
            BibleApplication.importRunning = false;
            BibleApplication.databaseReady = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Carries the outcome from buildImportResult to applyImportResult. A null realm configuration
     * means that store was not prepared. hasTranslation and hasExtraDb become the enabled flags,
     * skipImport marks the path that skipped translation selection, and failed makes
     * applyImportResult reset the progress flags.
     */
    private static class ImportResult {
        boolean failed = false;
        String translationName;
        io.realm.RealmConfiguration translationRealm;
        io.realm.RealmConfiguration mainRealm;
        io.realm.RealmConfiguration extrasRealm;
        boolean hasTranslation;
        boolean hasExtraDb;
        int bookTotal = 0;
        String audioLang;
        boolean skipImport;
    }
}
