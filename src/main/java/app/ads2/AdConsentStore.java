package app.ads2;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import app.StringResIds;
import callbacks.ChapterSelectListener;
import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.R;
import contemporary.english.bible.activities.SearchActivity;
import contemporary.english.bible.database.RealmManager;
import contemporary.english.bible.playedsajzf.AmazemeGenerat;
import contemporary.english.bible.playedsajzf.BurdensJudge;
import contemporary.english.bible.playedsajzf.DungeWitness;
import contemporary.english.bible.playedsajzf.ShadowProlo;
import io.realm.RealmConfiguration;
import java.util.concurrent.ThreadLocalRandom;

import android.content.Context;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum AdConsentStore {
    INSTANCE;

    /** Holds the current app locale until clearLocaleCache. */
    private Locale appLocale;

    /** OEM screens where the user allows the app to start at boot (autostart managers). */
    public final List<Intent> autostartIntents = Arrays.asList(
            component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            component("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            component("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"));

    private static Intent component(String pkg, String cls) {
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    public static String getLogTag() {
        return "BibleApp";
    }

    /** The app's own preferences file; null without a context. */
    public SharedPreferences getPreferences(Context context) {
        return context == null ? null : context.getSharedPreferences("chewedSpeec", Context.MODE_PRIVATE);
    }

    public void putPref(SharedPreferences prefs, String value, String key) {
        prefs.edit().putString(key, value).apply();
    }

    public int parseIntOrDefault(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    public String getString(Context context, int resId) {
        return context.getString(resId);
    }

    /** The resource formatted with the value (a resource without a placeholder is returned as it is); the value when it is empty or missing. */
    public String getStringOrDefault(Context context, int resId, String value) {
        try {
            String text = context.getString(resId, value);
            return text.isEmpty() ? value : text;
        } catch (Resources.NotFoundException e) {
            return value;
        }
    }

    /** Each word with a capital first letter, e.g. "female 1 local" gives "Female 1 Local". */
    public String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < sb.length(); i++) {
            if (i == 0 || sb.charAt(i - 1) == ' ') sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
        }
        return sb.toString();
    }

    /** min to max, both included. */
    public int randomInt(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    public boolean isWithinHours(long hours, long timestamp) {
        return System.currentTimeMillis() - timestamp < hours * 60 * 60 * 1000;
    }

    public void showToast(Context context, String message, int duration, int gravity) {
        Runnable show = () -> {
            Toast toast = Toast.makeText(context, message, duration);
            toast.setGravity(gravity, 0, 0);
            toast.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else new Handler(Looper.getMainLooper()).post(show);
    }

    /** Whether GDPR consent applies: the TCF value the consent SDK stores in the default preferences. */
    public static boolean gdprApplies(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("IABTCF_gdprApplies", 0) == 1;
    }

    /**
     * Whether the installed databases are usable: the file of the chosen translation passes
     * RealmManager.isRealmUsable (a missing file passes only when createIfMissing is false).
     */
    public boolean isDatabaseUsable(Context context, SharedPreferences prefs, boolean createIfMissing) {
        String version = prefs.getString("jdivinatBlemi", context.getString(StringResIds.defaultRealmName));
        RealmConfiguration config = new RealmConfiguration.Builder().directory(context.getFilesDir())
                .name(context.getPackageName() + "." + version + ".realm").build();
        return RealmManager.INSTANCE.isRealmUsable(config, createIfMissing);
    }

    /** Sets the consent flag the ads read (status 1 not required, 3 obtained), as at start-up. */
    public void loadConsent(Context context) {
        int status = gdprApplies(context) ? getPreferences(context).getInt("consentStatus", 0) : 1;
        BibleApplication.adConsentGiven = status == 1 || status == 3;
    }

    public void logConsentEvent(Context context, String event) {
        Analytics.INSTANCE.logEvent(event, "Consent", String.valueOf(getPreferences(context).getInt("consentStatus", 0)));
    }

    /** Ends the daily-verse visit (BurdensJudge opened in "Daily" mode). */
    public void closeSession(Context context, String screen) {
        BibleApplication.dailyVerseOpened = false;
        Analytics.INSTANCE.logEvent(screen, "Close", "Daily");
    }

    /** Restarts the app from the launcher screen, e.g. once the databases are installed. */
    public void restartApp(Activity activity) {
        Intent intent = new Intent(activity, ShadowProlo.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivitySafely(activity, intent);
        finishActivity(activity);
    }

    /** The font level that gives 18sp (FontSizes' pivot). */
    public int defaultFontLevel() {
        return 5;
    }

    /** Nothing is cached here: each BaseActivity compares the stored level on resume. */
    public void notifyFontLevelChanged() {
    }

    public float fontScaleFor(int level) {
        return FontSizes.textSizeForLevel(level) / 18f;
    }

    /**
     * The app language ("omaintenSqodt", default the device's) as a tag: "pt_BR" gives "pt-BR";
     * Chinese, "zh" or "zh_CN"/"zh_TW", has the region of "ewastesCorrupt".
     */
    public String getLocaleTag(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("omaintenSqodt", Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage());
        if (language.equals("zh") || language.startsWith("zh_")) {
            return getPreferences(context).getString("ewastesCorrupt", "tw").equals("cn") ? "zh-CN" : "zh-TW";
        }
        return language.replace('_', '-');
    }

    public Locale localeFor(Context context) {
        if (appLocale == null) appLocale = Locale.forLanguageTag(getLocaleTag(context));
        return appLocale;
    }

    public void clearLocaleCache() {
        appLocale = null;
    }

    public void setLocale(Context context, String tag) {
        appLocale = Locale.forLanguageTag(tag);
        applyLocale(context, appLocale);
    }

    public void applyLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocales(LocaleUtils.toLocaleList(new Locale[]{locale}));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /** A context with the font scale, and the app locale unless keepLocale. */
    public Context createLocalizedContext(Context context, Configuration base, float fontScale, boolean keepLocale) {
        Configuration config = new Configuration(base);
        config.fontScale = fontScale;
        if (!keepLocale) config.setLocales(LocaleUtils.toLocaleList(new Locale[]{localeFor(context)}));
        return context.createConfigurationContext(config);
    }

    public static Context wrapLocale(Context context, Locale locale) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocales(LocaleUtils.toLocaleList(new Locale[]{locale}));
        return context.createConfigurationContext(config);
    }

    /** Flips night mode (pref modType: 1 day, 2 night); AppCompat recreates the open screens. */
    public void toggleNightMode(Context context, int mode, String source) {
        int next = mode == AppCompatDelegate.MODE_NIGHT_YES ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES;
        getPreferences(context).edit().putInt("modType", next).apply();
        AppCompatDelegate.setDefaultNightMode(next);
    }

    public int getNotificationIcon() {
        return R.drawable.ic_ashiria_book;
    }

    /** Field n of a translation in the server list "idqxCattl" ("id|name|language|md5|MB;..."); "" when absent. */
    public String getVersionInfo(Context context, String version, int field) {
        for (String entry : getPreferences(context).getString("idqxCattl", "").split(";")) {
            String[] fields = entry.split("\\|");
            if (fields[0].equals(version) && field < fields.length) return fields[field];
        }
        return "";
    }

    /** The translations with a commentary store ("<package>.<version>.extras.realm"). */
    public List<String> getVersionNames() {
        String prefix = BibleApplication.getAppContext().getPackageName() + ".";
        String suffix = ".extras.realm";
        List<String> names = new ArrayList<>();
        for (File file : getFiles(BibleApplication.getFilesDirPath())) {
            String name = file.getName();
            if (name.startsWith(prefix) && name.endsWith(suffix) && name.length() > prefix.length() + suffix.length()) {
                names.add(name.substring(prefix.length(), name.length() - suffix.length()));
            }
        }
        return names;
    }

    /** Whether a bundled drawable has this name (an extension is ignored). */
    public boolean isBundledDrawable(Context context, String name) {
        int dot = name.indexOf('.');
        return context.getResources().getIdentifier(dot < 0 ? name : name.substring(0, dot), "drawable", context.getPackageName()) != 0;
    }

    /** The chapter last read in a book ("last" + name), as text. */
    public String getLastReadChapter(Context context, String bookName) {
        return getPreferences(context).getString("last" + bookName, "1");
    }

    /**
     * A stored verse "group|bookId|chapter|verse|image|chapterCount|name|text[|flag]" (bnvkyCpvgi,
     * rememberVerse) in the order the screens read it: chapterCount, text, bookId, name, verse,
     * chapter, group, image. Empty when nothing usable is stored.
     */
    public ArrayList<String> loadStoredList(Context context, String key) {
        String[] raw = getPreferences(context).getString(key, "").split("\\|");
        ArrayList<String> out = new ArrayList<>();
        if (raw.length < 8) return out;
        for (int i : new int[]{5, 7, 1, 6, 3, 2, 0, 4}) out.add(raw[i]);
        return out;
    }

    /** Fetches the translations list. */
    public void runStartupTasks(Context context) {
        new BibleListLoader().execute();
    }

    public void startActivitySafely(Context context, Intent intent) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /** Finishes with no transition. */
    public void finishActivity(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    public void clearPendingTransition(Activity activity) {
        activity.overridePendingTransition(0, 0);
    }

    public void openUrl(Context context, String url) {
        startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The app's page in the Play Store, in the web browser when no store app takes it. */
    public void openStoreListing(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }
        startActivitySafely(context, intent);
    }

    /** The web section "str" (store) or "vid" (videos) in DungeWitness. */
    public void openSection(Context context, String section) {
        startActivitySafely(context, new Intent(context, DungeWitness.class).putExtra("whoUrl", section));
    }

    /** Search opens with the query, which SearchActivity reads from lastSearchQuery. */
    public void openSearch(Context context, String query) {
        BibleApplication.lastSearchQuery = query;
        startActivitySafely(context, new Intent(context, SearchActivity.class));
    }

    /** Opens a verse: the reader in front takes it itself, otherwise a reader starts at it. */
    public void openVerse(Context context, String bookName, int chapter, int book, int verse, int chapterCount, int daily, String source) {
        if (context instanceof ChapterSelectListener) {
            ((ChapterSelectListener) context).onChapterSelected(bookName, chapter, book, verse, chapterCount, daily, source);
            return;
        }
        Intent intent = new Intent(context, AmazemeGenerat.class);
        intent.putExtra("Book", book);
        intent.putExtra("Chap", chapter);
        intent.putExtra("Ver", verse);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Daily", daily);
        intent.putExtra("znarroZurisha", source);
        startActivitySafely(context, intent);
    }

    /** The verse as an image card in BurdensJudge. */
    public void shareVerseImage(Context context, String mode, int chapterCount, String text, String bookName, int verse, int chapter, int bookId, int imageId) {
        Intent intent = new Intent(context, BurdensJudge.class);
        intent.putExtra("znarroZurisha", mode);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("v_text", text);
        intent.putExtra("b_name", bookName);
        intent.putExtra("v_number", verse);
        intent.putExtra("c_number", chapter);
        intent.putExtra("b_id", bookId);
        intent.putExtra("imgBg", imageId);
        startActivitySafely(context, intent);
    }

    /** Links taps on verse references in the reader's text to this reader. */
    public void bindActivity(Activity activity) {
        VerseLinkMovementMethod.getInstance().setContext(activity);
    }

    /**
     * 'Book 3:16 "text"' plus the app's store link; "WA" puts the reference in WhatsApp bold and
     * "FB" leaves the link out (Facebook gets it as the shared content).
     */
    public String buildShareText(Context context, String target, String bookName, String chapter, String verse, String text) {
        String reference = bookName + " " + chapter + ":" + verse;
        if (target.equals("FB")) return reference + " \"" + text + "\"";
        String pkg = context.getPackageName();
        String link = "https://play.google.com/store/apps/details?id=" + pkg + "&referrer=utm_source%3Dapp%26utm_medium%3D"
                + (target.equals("WA") ? "wa" : "other") + "%26utm_term%3D" + pkg;
        if (target.equals("WA")) reference = "*" + reference + "*";
        return reference + " \"" + text + "\"\n\n" + link;
    }

    public int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public int getDisplayWidthDp(Context context) {
        return pxToDp(context, context.getResources().getDisplayMetrics().widthPixels);
    }

    /** The status bar height in pixels. */
    public int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The row at an adapter position, or null when it is not on screen. */
    public View getViewAtPosition(int position, AdapterView<?> list) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public void animateBackground(Context context, View view, int fromColor, int toColor, long duration, int mode) {
        if (view == null) return;
        ValueAnimator animator = ValueAnimator.ofArgb(fromColor, toColor);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> view.setBackgroundColor((int) a.getAnimatedValue()));
        animator.start();
    }

    /** Fades the view in to VISIBLE, or out to INVISIBLE/GONE. */
    public void animateVisibility(View view, int visibility, long duration) {
        view.animate().cancel();
        if (visibility == View.VISIBLE) {
            if (view.getVisibility() != View.VISIBLE) view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(duration);
        } else {
            view.animate().alpha(0f).setDuration(duration).withEndAction(() -> {
                view.setVisibility(visibility);
                view.setAlpha(1f);
            });
        }
    }

    /** A fade-out that leaves the view as it was, e.g. while the grid reloads. */
    public void fadeOutView(View view, long duration) {
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(duration);
        view.startAnimation(fade);
    }

    /** Fades the view in, e.g. the list after its adapter changed. */
    public void fadeInView(View view, long duration) {
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(duration);
        view.startAnimation(fade);
    }

    public void scrollLayoutTo(View view, int y) {
        view.scrollTo(0, y);
    }

    public void setKeepScreenOn(Context context, boolean on) {
        if (!(context instanceof Activity)) return;
        if (on) ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public TextView createHeaderView(Context context, String title) {
        TextView header = new TextView(context);
        int padding = dpToPx(context, 8);
        header.setPadding(padding, padding, padding, padding);
        header.setGravity(Gravity.CENTER);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setText(title);
        return header;
    }

    /** A full-size layer with a centred progress spinner, shown over a list while it loads. */
    public RelativeLayout createLoadingLayout(Context context, Activity activity, View list) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(new ProgressBar(context), params);
        return layout;
    }

    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (imm != null) imm.hideSoftInputFromWindow((focus != null ? focus : activity.getWindow().getDecorView()).getWindowToken(), 0);
    }

    public void showKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }


    // Store keys, data zips and files

    /** The application id; the stores and the data zips are named after it. */
    private static final String PACKAGE = "contemporary.english.bible";

    /** Input of the store key: the application id, nothing secret. */
    public String getKeyMaterial() {
        return PACKAGE + "|realm";
    }

    /** SHA-256 of the material. */
    public byte[] deriveKey(String material) {
        return material == null ? null : digest("SHA-256", material.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The store key RealmManager.openRealm expects: Base64 of 64 bytes, here the SHA-512 of the
     * blob's text and the derived key. Nothing is decoded; the Realm replacement does not encrypt,
     * so the key only needs the right form.
     */
    public String decrypt(String blob, byte[] key) {
        if (blob == null || key == null) return null;
        byte[] text = blob.getBytes(StandardCharsets.UTF_8);
        byte[] input = Arrays.copyOf(text, text.length + key.length);
        System.arraycopy(key, 0, input, text.length, key.length);
        return Base64.encodeToString(digest("SHA-512", input), Base64.NO_WRAP);
    }

    public String getPasswordSeed() {
        return "bible-data";
    }

    /**
     * The password of the app's data zips: hex SHA-256 of "seed|application id".
     * tools/MakeBibleData.java computes the same to encrypt the bundled zip.
     */
    public String buildZipPassword(String seed) {
        return hex(digest("SHA-256", (seed + "|" + PACKAGE).getBytes(StandardCharsets.UTF_8)));
    }

    /** Basic credentials ("user:password" in Base64) of the translations list request. */
    public String getCredentials() {
        String user = PACKAGE + ":" + hex(digest("SHA-256", PACKAGE.getBytes(StandardCharsets.UTF_8)));
        return Base64.encodeToString(user.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public boolean verifyChecksum(File file, String md5) {
        return HashUtils.verifyMd5(md5, file);
    }

    /** The data zips among the assets: "<package>*.zip" at the root. */
    public List<String> getDatabaseAssets(Context context) {
        List<String> zips = new ArrayList<>();
        try {
            String[] names = context.getAssets().list("");
            if (names != null) {
                for (String name : names) {
                    if (name.startsWith(context.getPackageName()) && name.endsWith(".zip")) zips.add(name);
                }
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return zips;
    }

    public void onDatabaseInstalled() {
        Analytics.INSTANCE.logEvent("DB Helper", "Install db", "Done");
    }

    /** The locale for reading aloud: the device's, e.g. "en_US". */
    public String getAudioLocale(Context context) {
        return Locale.getDefault().toString();
    }

    /** True when dir/name.suffix exists. */
    public boolean hasFile(String dir, String name, String suffix) {
        return new File(dir, name + "." + suffix).exists();
    }

    /** dir/name.suffix, or null when it does not exist. */
    public File findFile(String dir, String name, String suffix) {
        File file = new File(dir, name + "." + suffix);
        return file.exists() ? file : null;
    }

    /** The files of a directory; empty when it cannot be listed. */
    public List<File> getFiles(String dir) {
        File[] files = new File(dir).listFiles();
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }

    /** The "<package>.<version>.txt" files ("name|language") of the installed translations. */
    public List<File> listTranslationInfoFiles(String dir) {
        List<File> found = new ArrayList<>();
        for (File file : getFiles(dir)) {
            if (file.getName().startsWith(PACKAGE + ".") && file.getName().endsWith(".txt")) found.add(file);
        }
        return found;
    }

    /** The text of a small file, trimmed; "" when it is missing or unreadable. */
    public String readFile(File file) {
        if (file == null || !file.isFile()) return "";
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return "";
        }
    }

    public void writeFile(String path, String text) {
        try {
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /** Deletes base.suffix. */
    public boolean deleteFile(String base, String suffix) {
        return new File(base + "." + suffix).delete();
    }

    public boolean moveFile(File from, File to) {
        return from.renameTo(to);
    }

    /** Deletes a file, or a directory with its contents. */
    public boolean removeFile(File file) {
        if (file == null || !file.exists()) return false;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) removeFile(child);
        }
        return file.delete();
    }

    private static byte[] digest(String algorithm, byte[] input) {
        try {
            return MessageDigest.getInstance(algorithm).digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }
}
