/*
 * Full-screen activity that shows one Bible verse over a background image, with a banner ad area,
 * and lets the user change the background, share the verse as an image or text, or open it in the
 * reader. onCreate sends the user to ShadowProlo when the database isn't ready; otherwise it binds
 * views and runs loadVerse on a single worker thread, which hands a random verse to
 * showLoadedVerse on the UI thread. showLoadedVerse lets restoreState choose between intent extras
 * (Daily or Random mode) and a saved instance state, then paints the background and calls
 * showVerse, which sizes the text from the root layout's height. The verse fields (verseText,
 * bookName, the numbers) are shared by display, sharing, state saving and the click handler, and
 * are written only on the UI thread. Sharing may first ask for write permission through
 * PermissionX, then captures the view on the UI thread and builds the send intent on a separate
 * thread.
 */
package contemporary.english.bible.playedsajzf;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import app.ads.AdManager;
import app.ads.AdMobAdLoader;
import app.ads.InterstitialAdManager;
import app.ads.PangleAdLoader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.MainActivity;
import contemporary.english.bible.settings.LineHighlightTextView;

import models.Verse;
import models.BookInfo;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.BaseActivity;
import app.R;

import com.permissionx.guolindev.PermissionX;

import com.permissionx.guolindev.request.ExplainScope;

public class BurdensJudge extends BaseActivity {
    /**
     * mode holds the string read from the "znarroZurisha" extra or saved key; the code compares it
     * with "Daily" and "Random" and passes it on to openVerse.
     */
    private String verseText,bookName,reference,mode, shareFileName;
    private TextView referenceView;
    private LineHighlightTextView verseTextView;
    /**
     * textSizeStep is the base step that showVerse picks from the layout height before
     * appUtils.adjustByTextLength turns it into the sp size; backgroundId is the image id given to
     * imageHelper.getImageDrawable and saved under "imgBg".
     */
    private int verseNumber,chapterNumber,bookId,chapterCount,backgroundId,textSizeStep;
    private FrameLayout adContainer;
    private RelativeLayout rootLayout;
    /**
     * Counts write-permission denials for the activity's lifetime; onWritePermissionDenied still
     * shares after the first and second denial and shows a toast from the third on.
     */
    private int permissionDenials = 0;
    private AdManager adManager;
    private InterstitialAdManager interstitialAdManager;
    private AdMobAdLoader adMobLoader;
    private PangleAdLoader pangleAdLoader;
    /**
     * Same object as this, set in onCreate, and passed to the ad helpers and openVerse calls that
     * take an AppCompatActivity.
     */
    private AppCompatActivity activity;
    /**
     * Read from the "ishephiFails" and "noBanner" preferences in onCreate; while either is true,
     * no showBannerAd call is made from this activity.
     */
    private boolean adsFailed,bannerDisabled;

    // Worker thread for the verse lookups
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * When true, tapping the background also loads another random verse on the executor; the
     * Random-mode paths and applyRandomVerseData set it, the Daily path leaves it false.
     */
    private boolean pendingRandomLoad;

    // Set when the activity is recreated from a saved state
    private boolean restoredFromState;

    /**
     * Last verse and book picked on the worker thread; restoreState's Random branch copies its
     * fields from these, so showLoadedVerse must assign them before calling it.
     */
    @Nullable private Verse currentVerse;
    @Nullable private BookInfo currentBook;

    // Kept so that a new post replaces the previous one
    @Nullable private Runnable adLoadRunnable;
    /**
     * Both posted runnables are also removed in onPause and onDestroy, so a pending one doesn't
     * run after the activity leaves the foreground.
     */
    @Nullable private Runnable textSizeRunnable;

    /**
     * Queues two runnables: one records the banner height and may request a banner, the other
     * sizes, sets and fades in theVerse and sets the reference text from the reference field, so
     * that field must be set before this call. Each post first removes the previous runnable, so
     * repeated calls leave only the latest pending. Posting defers the work to the view's message
     * queue, so getHeight is read later rather than at call time.
     */
    private void showVerse(String theVerse){
        if (adContainer == null) adContainer = findViewById(R.id.lPArale);
        // Default step; when rootLayout is present, the posted runnable replaces it before it is
        // used.
        textSizeStep = 15;

        if(adContainer != null) {
            adContainer.removeCallbacks(adLoadRunnable);
            adLoadRunnable =
                    new Runnable() {
                        @Override
                        public void run() {
                            // Records the container height, as converted by pxToDp, in
                            // BibleApplication.dailyAdHeightDp before any banner is requested.
                            BibleApplication.dailyAdHeightDp = adConsentStore.pxToDp(baseContext, adContainer.getHeight());
                            // Load ads
                            if(appUtils.isNetworkAvailable(baseContext)) {
                                // A banner is requested only with a network and when neither the
                                // ads-failed nor the no-banner flag is set; otherwise the
                                // container is left as it is.
                                if (!bannerDisabled && !adsFailed) {
                                    interstitialAdManager.showBannerAd(baseContext.getApplicationContext(), activity, false, adContainer, adManager, adMobLoader, pangleAdLoader);
                                }
                            }
                        }
                    };
            adContainer.post(adLoadRunnable);
        }
        if (rootLayout != null) {
            rootLayout.removeCallbacks(textSizeRunnable);
            textSizeRunnable =
                    new Runnable() {
                        @Override
                        public void run() {
                            // Text size step chosen from the layout height
                            int layoutHeight = adConsentStore.pxToDp(baseContext, rootLayout.getHeight());
                            // Walks fixed height bands and takes the first whose bound is not
                            // exceeded: for example a height of 500 passes every bound up to 480
                            // and lands on the 510 band, giving step 15; 100 or less gives 1 and
                            // anything above 1100 gives 55.
                            if (layoutHeight <= 100) {
                                textSizeStep = 1;
                            } else if (layoutHeight <= 130) {
                                textSizeStep = 2;
                            } else if (layoutHeight <= 180) {
                                textSizeStep = 2;
                            } else if (layoutHeight <= 210) {
                                textSizeStep = 2;
                            } else if (layoutHeight <= 240) {
                                textSizeStep = 3;
                            } else if (layoutHeight <= 270) {
                                textSizeStep = 4;
                            } else if (layoutHeight <= 300) {
                                textSizeStep = 5;
                            } else if (layoutHeight <= 330) {
                                textSizeStep = 6;
                            } else if (layoutHeight <= 360) {
                                textSizeStep = 7;
                            } else if (layoutHeight <= 390) {
                                textSizeStep = 8;
                            } else if (layoutHeight <= 420) {
                                textSizeStep = 9;
                            } else if (layoutHeight <= 450) {
                                textSizeStep = 11;
                            } else if (layoutHeight <= 480) {
                                textSizeStep = 13;
                            } else if (layoutHeight <= 510) {
                                textSizeStep = 15;
                            } else if (layoutHeight <= 540) {
                                textSizeStep = 18;
                            } else if (layoutHeight <= 570) {
                                textSizeStep = 21;
                            } else if (layoutHeight <= 600) {
                                textSizeStep = 24;
                            } else if (layoutHeight <= 630) {
                                textSizeStep = 27;
                            } else if (layoutHeight <= 660) {
                                textSizeStep = 30;
                            } else if (layoutHeight <= 690) {
                                textSizeStep = 33;
                            } else if (layoutHeight <= 720) {
                                textSizeStep = 37;
                            } else if (layoutHeight <= 750) {
                                textSizeStep = 41;
                            } else if (layoutHeight <= 780) {
                                textSizeStep = 45;
                            } else if (layoutHeight <= 810) {
                                textSizeStep = 49;
                            } else if (layoutHeight <= 850) {
                                textSizeStep = 50;
                            } else if (layoutHeight <= 900) {
                                textSizeStep = 51;
                            } else if (layoutHeight <= 950) {
                                textSizeStep = 52;
                            } else if (layoutHeight <= 1000) {
                                textSizeStep = 53;
                            } else if (layoutHeight <= 1100) {
                                textSizeStep = 54;
                            } else {
                                textSizeStep = 55;
                            }

                            // The final sp size comes from adjustByTextLength using both the step
                            // and the quoted text, so the same step can give different sizes for
                            // different verses; requestLayout and invalidate follow so the new
                            // size and text are measured and drawn.
                            verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, appUtils.adjustByTextLength(textSizeStep, theVerse));
                            verseTextView.setText(theVerse);
                            verseTextView.requestLayout();
                            verseTextView.invalidate();

                            // Fade in
                            if (!BibleApplication.lowRamDevice) {
                                // Reached only when BibleApplication.lowRamDevice is false; the
                                // same check guards every fade in this class.
                                Animation fade = AnimationUtils.loadAnimation(baseContext, R.anim._alpha);
                                verseTextView.startAnimation(fade);
                            }
                            // Set inside the runnable, so the reference appears together with the
                            // sized verse text.
                            referenceView.setText(reference);
                        }
                    };
            rootLayout.post(textSizeRunnable);
        }
    }

    /**
     * UI-thread end of loadRandomVerse: stores the lookup results and, only when a verse was
     * found, rebuilds the reference as book, chapter and verse, e.g. "John", 3 and 16 give "John
     * 3:16", and writes it and the plain verse text straight to the views. It doesn't go through
     * showVerse, so text size, quotes and fade stay as they were. With a null verse the fields are
     * still overwritten with the null and zero values.
     */
    private void applyVerseData(@Nullable Verse verse, @Nullable BookInfo book, @Nullable String vText, int vNumber, int cNumber, @Nullable String bookName, int bookId, int chapterCount) {
        // The worker thread keeps running while the activity closes, so results can arrive after
        // it has begun finishing; this guard drops them then.
        if (isFinishing() || isDestroyed()) return;

        currentVerse = verse;
        currentBook = book;
        this.verseText = vText;
        this.verseNumber = vNumber;
        this.chapterNumber = cNumber;
        this.bookName = bookName;
        this.bookId = bookId;
        this.chapterCount = chapterCount;

        if (verse != null) {
            reference = (this.bookName + " " + this.chapterNumber + ":" + this.verseNumber);
            referenceView.setText(reference);
            verseTextView.setText(this.verseText);
        }
    }

    /**
     * Runs on the executor after a background tap in Random mode: picks a random verse, resolves
     * its book and chapter count, and posts everything to applyVerseData. A missing verse gives
     * nulls and zeros; a verse without a book keeps its text and numbers but gets a null name and
     * zero book id and chapter count.
     */
    private void loadRandomVerse() {
        // Worker thread: DB + mapping
        final Verse verse = settingsHelper.pickRandomVerse(null, null, false);

        final BookInfo book;
        final String vText;
        final String bName;
        final int vNumber, cNumber, bkId, chQuant;

        if (verse != null) {
            book = settingsHelper.getBookByNumber(baseContext, verse.getBook());
            vText = verse.getText();
            vNumber = verse.getVerse();
            cNumber = verse.getChapter();

            if (book != null) {
                bName = book.getName();
                bkId = book.getGroup();
                // The chapter count is looked up by the book's group value, which is also what
                // gets stored as bookId.
                chQuant = settingsHelper.getBookChapterCount(baseContext, bkId);
            } else {
                bName = null;
                bkId = 0;
                chQuant = 0;
            }
        } else {
            book = null;
            vText = null;
            vNumber = 0;
            cNumber = 0;
            bName = null;
            bkId = 0;
            chQuant = 0;
        }

        // The locals are final so the lambda can capture them; all view work waits for the UI
        // thread.
        runOnUiThread(() -> applyVerseData(verse, book, vText, vNumber, cNumber, bName, bkId, chQuant));
    }

    /**
     * Decides where the displayed fields come from. With extras, mode picks the path: Random after
     * a recreation restores the saved fields, Random otherwise copies from currentVerse and
     * currentBook, and any other mode, including an empty one, takes the Daily path and reads the
     * verse fields from the extras. Without extras the saved state is used, and with neither
     * bundle a background random load starts.
     */
    private void restoreState(Bundle bundle, Bundle savedInstanceState) {
        // - bundle != null : intent extras
        // - savedInstanceState != null : restore from the saved state

        if (bundle != null) {
            // Mode
            mode = bundle.getString("znarroZurisha", "");
            // Only the exact value "Daily" sets this application-wide flag; modes other than
            // "Random" still take the Daily path below without setting it.
            if (mode != null && mode.equals("Daily")) {
                BibleApplication.dailyVerseOpened = true;
            }

            // restoredFromState comes from the "vvxpoLovers" flag written by onSaveInstanceState,
            // so this branch runs only after a recreation; it keeps the verse that was on screen
            // instead of the random one loadVerse just picked.
            if (mode != null && mode.equals("Random") && restoredFromState && savedInstanceState != null) {
                // Recreated in random mode -> restore directly
                pendingRandomLoad = true;
                restoreFromBundle(savedInstanceState);

                BibleApplication.verseMode = "Random";
                return;
            }

            if (mode != null && mode.equals("Random")) {
                // Mode Random
                BibleApplication.verseMode = "Random";
                pendingRandomLoad = true;

                // Uses the verse already loaded, if any
                if (currentVerse != null && currentBook != null) {
                    verseText = currentVerse.getText();
                    bookName = currentBook.getName();
                    verseNumber = currentVerse.getVerse();
                    chapterNumber = currentVerse.getChapter();
                    bookId = currentBook.getGroup();
                    chapterCount = settingsHelper.getBookChapterCount(baseContext, bookId);
                    // A fresh random background is chosen each time this branch runs.
                    backgroundId = imageHelper.randomImageId(baseContext);
                }
                // Returns early, so the Daily icon, label and extras below are not touched in
                // Random mode.
                return;
            }

            // Mode Daily
            BibleApplication.verseMode = "Daily";

            ImageView dailyIcon = findViewById(R.id.dSyGb);
            TextView dailyLabel = findViewById(R.id.cNtTae);
            // Daily mode swaps the image and label of the two views that dithamNinet treats as the
            // background buttons.
            dailyIcon.setImageResource(R.drawable.cotizados_xx);
            dailyLabel.setText(R.string.bApOtLux);

            // Missing extras fall back to an empty text and to 1 for each number, e.g. a missing
            // "c_number" shows chapter 1.
            verseText = bundle.getString("v_text", "");
            bookName = bundle.getString("b_name", "");
            verseNumber = bundle.getInt("v_number", 1);
            chapterNumber = bundle.getInt("c_number", 1);
            bookId = bundle.getInt("b_id", 1);
            chapterCount = bundle.getInt("ChapQuant", 1);

            // A saved background wins over the one in the extras, so a recreation keeps the image
            // last shown; randomImageId is only the fallback, though Java evaluates it on every
            // call.
            if (savedInstanceState != null) {
                backgroundId = savedInstanceState.getInt("imgBg", imageHelper.randomImageId(baseContext));
            } else {
                backgroundId = bundle.getInt("imgBg", imageHelper.randomImageId(baseContext));
            }
            return;
        }

        // Without extras the saved bundle alone restores every field, mode included.
        if (savedInstanceState != null) {
            restoreFromBundle(savedInstanceState);
            return;
        }

        // No state -> load a verse on the worker thread
        if (currentVerse == null) {
            // With no state and no verse yet, the lookup runs on the executor and
            // applyRandomVerseData stores it later; with a verse already present, only random
            // reloads are enabled.
            executor.execute(this::loadVerseInBackground);
        } else {
            pendingRandomLoad = true;
        }
    }

    /**
     * Same lookup as loadRandomVerse, but the results go to applyRandomVerseData, which stores
     * them without updating the views.
     */
    private void loadVerseInBackground() {
        // Worker thread: DB + mapping
        final Verse verse = settingsHelper.pickRandomVerse(null, null, false);

        final BookInfo book;
        final String vText;
        final String bName ;
        final int vNumber, cNumber, bkId , chQuant;

        if (verse != null) {
            book = settingsHelper.getBookByNumber(baseContext, verse.getBook());
            vText = verse.getText();
            vNumber = verse.getVerse();
            cNumber = verse.getChapter();
        } else {
            book = null;
            vText = null;
            vNumber = 0;
            cNumber = 0;
        }

        // book is null whenever verse is null, so this check also covers the missing-verse case.
        if (book != null) {
            bName = book.getName();
            bkId = book.getGroup();
            chQuant = settingsHelper.getBookChapterCount(baseContext, bkId);
        } else {
            bName = null;
            bkId  = 0;
            chQuant = 0;
        }

        runOnUiThread(() -> applyRandomVerseData(verse, book, vText, vNumber, cNumber, bName, bkId, chQuant));
    }

    /**
     * Stores the looked-up verse and book, enables random reloads and picks a new background id;
     * neither the views nor rootLayout's background are updated here.
     */
    private void applyRandomVerseData(@Nullable Verse verse, @Nullable BookInfo book, @Nullable String theVerse, int theVerseNumber, int theChapterNumber, @Nullable String theBookName, int bookId, int chapterCount) {
        if (isFinishing() || isDestroyed()) return;

        currentVerse = verse;
        currentBook = book;

        this.verseText = theVerse;
        this.verseNumber = theVerseNumber;
        this.chapterNumber = theChapterNumber;
        this.bookName = theBookName;
        this.bookId = bookId;
        this.chapterCount = chapterCount;

        pendingRandomLoad = true;
        backgroundId = imageHelper.randomImageId(baseContext);
    }

    /**
     * First task on the executor, queued in onCreate: picks a random verse and its book on the
     * worker, then hands them with the saved state to showLoadedVerse on the UI thread. The pick
     * happens in every mode, and restoreState may then replace it with extras or saved fields.
     */
    private void loadVerse(Bundle savedState) {
        // Worker thread: DB
        final Verse verse = settingsHelper.pickRandomVerse(null, null, false);
        final BookInfo book = (verse != null) ? settingsHelper.getBookByNumber(baseContext, verse.getBook()) : null;

        // Main thread: UI
        runOnUiThread(() -> showLoadedVerse(verse, book, savedState));
    }

    /**
     * Main display path: stores the pick, lets restoreState fill the fields, builds the share file
     * name, applies the background with an optional fade, then wraps the verse in double quotes
     * and passes it to showVerse after setting the reference field. E.g. a verseText of Amen is
     * shown as "Amen" with the quotes.
     */
    private void showLoadedVerse(@Nullable Verse verse, @Nullable BookInfo book, @Nullable Bundle savedState) {
        if (isFinishing() || isDestroyed()) return;

        currentVerse = verse;
        currentBook = book;

        // Extras and saved state are read here on the UI thread; when both are null, restoreState
        // isn't called and the fields keep their current values.
        Bundle extras = getIntent().getExtras();
        if (extras != null || savedState != null) {
            restoreState(extras, savedState);
        }

        // Joined without separators, e.g. book 1, chapter 2 and verse 3 give the package name
        // followed by _123; it is computed only here, so verses loaded later by loadRandomVerse
        // keep the earlier name.
        shareFileName = (getPackageName() + "_" + bookId + chapterNumber + verseNumber);

        rootLayout.setBackground(imageHelper.getImageDrawable(baseContext, backgroundId));

        if (!BibleApplication.lowRamDevice) {
            Animation fade = AnimationUtils.loadAnimation(baseContext, R.anim._alpha);
            rootLayout.startAnimation(fade);
        }

        // The quotes are only for display; verseText itself stays unquoted for sharing and state
        // saving.
        final String theVerse = "\"" + verseText + "\"";
        final String theReference = bookName + " " + chapterNumber + ":" + verseNumber;

        // reference must be assigned before showVerse, whose posted runnable reads the field.
        reference = theReference;
        showVerse(theVerse);
    }

    /**
     * Entry point for every share button and for the permission callbacks. When the permission
     * check applies, it only starts a PermissionX request whose code encodes the target, and the
     * result handler calls back in here with permissionGranted set; otherwise it captures the view
     * and hands the rest to a new thread.
     */
    private void shareVerse(View view, boolean permissionGranted, String shareApp) {
        // The request path is taken only when appUtils.hasPermission is true, the device runs API
        // 28 (P) or lower and PermissionX reports the permission as not yet granted; in every
        // other case the share goes straight on.
        if(appUtils.hasPermission(baseContext, WRITE_EXTERNAL_STORAGE) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) && !PermissionX.isGranted(baseContext, WRITE_EXTERNAL_STORAGE)){
            switch (shareApp){
                case "all":
                default:
                    // Codes 12 to 15 stand for all, fb, wp and ig, and the grant and deny handlers
                    // map them back to the same target; an unknown target falls back to 12.
                    requestWritePermission(12, this);
                    break;
                case "fb": // Direct Share to Facebook
                    requestWritePermission(13, this);
                    break;
                case "wp": // Direct Share to Whatsapp
                    requestWritePermission(14, this);
                    break;
                case "ig": // Direct Share to Instagram
                    requestWritePermission(15, this);
                    break;
            }
        }else {
            // Bitmap creation: must be on UI thread (it touches View)
            Bitmap bitmap = imageHelper.captureView(view);
            // The text is taken with it, so a new verse shown while the thread runs can't mix in.
            String shareText = adConsentStore.buildShareText(baseContext, "Other", bookName, String.valueOf(chapterNumber), String.valueOf(verseNumber), verseText);

            // Saving the file and building the Intent run on a background thread
            new Thread(() -> shareVerseImage(shareApp, bitmap, permissionGranted, shareText)).start();
        }
    }

    /**
     * Runs on a plain background thread: builds an ACTION_SEND intent with subject and text, pins
     * it to one app package for the fb, wp and ig targets when that app is reported installed,
     * checks that something can handle it, saves the image and then posts the chooser to the UI
     * thread.
     */
    private void shareVerseImage(String shareApp, Bitmap bitmap, boolean permissionGranted, String shareText) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, baseContext.getResources().getString(R.string.mVerseDay));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        //share as image
        shareIntent.setType("image/jpeg");

        // For "all" or an unknown value no package is set, and the chooser lists every matching
        // app.
        switch (shareApp){
            case "all":
            default:
                break;

            case "fb":
                // share to FB handled
                if(appUtils.hasFacebookInstalled(baseContext)){
                    if (analytics != null) analytics.logEvent("After", "Share image", "Facebook");
                    // Package names are tried in order and the first installed one wins; if the
                    // outer check passes but none of the four is installed, no package is set.
                    if (appUtils.isPackageInstalled(baseContext, "com.facebook.katana")) {shareIntent.setPackage("com.facebook.katana");}
                    else if (appUtils.isPackageInstalled(baseContext, "com.facebook.orca")) {shareIntent.setPackage("com.facebook.orca");}
                    else if (appUtils.isPackageInstalled(baseContext, "com.facebook.android")) {shareIntent.setPackage("com.facebook.android");}
                    else if (appUtils.isPackageInstalled(baseContext, "com.facebook.lite")) {shareIntent.setPackage("com.facebook.lite");}
                }break;

            case "wp":
                //share to Whatsapp handled
                if(appUtils.hasWhatsAppInstalled(baseContext)){
                    try {
                        if (analytics != null) analytics.logEvent("After", "Share image", "Whatsapp");
                        shareIntent.setPackage("com.whatsapp");
                    }catch (ActivityNotFoundException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }break;

            case "ig":
                //share to Instagram handled
                if(appUtils.hasInstagramInstalled(baseContext)){
                    try {
                        if (analytics != null) analytics.logEvent("After", "Share image", "Instagram");
                        shareIntent.setPackage("com.instagram.android");
                    }catch (ActivityNotFoundException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }break;
        }

        String chooserTitle = baseContext.getResources().getString(R.string.uChAj);
        final PackageManager packageManager = getPackageManager();
        // The query reflects any package set in the switch above, so an unmatched target gives an
        // empty list.
        final List list = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // With a match, the image is saved and attached as EXTRA_STREAM; if saving yields no Uri,
        // the intent goes out as plain text with EXTRA_TEXT only.
        if (!list.isEmpty()) {
            final Uri imageUri = saveBitmapToUri(bitmap, permissionGranted);
            if (imageUri != null) {
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            } else {
                shareIntent.setType("text/plain");
            }
        } else {
            // With no match, the package is cleared and the type set to text/plain so the chooser
            // can offer any text handler, and no image is saved.
            shareIntent.setPackage(null);
            shareIntent.setType("text/plain");
        }

        // UI call must run on the UI thread
        runOnUiThread(() -> startShareChooser(shareIntent, chooserTitle));
    }

    /**
     * Wraps the intent in a chooser titled from R.string.uChAj; the lifecycle guard drops it when
     * the activity ended while the background thread ran, and a missing handler is recorded to
     * Crashlytics instead of crashing.
     */
    private void startShareChooser(Intent shareIntent, String chooserTitle) {
        if (isFinishing() || isDestroyed()) return;
        try{
            startActivity(Intent.createChooser(shareIntent, chooserTitle));
        }catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns null when there is no bitmap; otherwise imageHelper.saveImage stores it using the
     * current reference, verseText and shareFileName fields and an empty description, and the
     * returned Uri decides between image and text sharing in shareVerseImage.
     */
    private Uri saveBitmapToUri(Bitmap bitmap, boolean permissionGranted) {
            String description = "";
            Uri imageUri = null;

            // save image function here
            if (bitmap != null) {
                imageUri = imageHelper.saveImage(baseContext, bitmap, permissionGranted, reference, verseText, shareFileName, description);
            }

            return imageUri;
    }

    /**
     * Logs the grant and repeats the share for the target encoded in requestCode with
     * permissionGranted true; unknown codes do nothing.
     */
    public void onWritePermissionGranted(int requestCode) {
        analytics.logEvent("Permission", "Write external", "Yes");
        switch (requestCode){
            case 12:
                shareVerse(rootLayout, true, "all");
                break;
            case 13:
                shareVerse(rootLayout, true, "fb");
                break;
            case 14:
                shareVerse(rootLayout, true, "wp");
                break;
            case 15:
                shareVerse(rootLayout, true, "ig");
                break;
            default:
                break;
        }
    }

    public void onWritePermissionDenied(int requestCode) {
        analytics.logEvent("Permission", "Write external", "No");
        // Example: the first two denials still share with permissionGranted false; from the third
        // denial on, only the toast is shown.
        permissionDenials++;
        if (permissionDenials < 3) {
            switch (requestCode) {
                case 12:
                    shareVerse(rootLayout, false, "all");
                    break;
                case 13:
                    shareVerse(rootLayout, false, "fb");
                    break;
                case 14:
                    shareVerse(rootLayout, false, "wp");
                    break;
                case 15:
                    shareVerse(rootLayout, false, "ig");
                    break;
                default:
                    break;
            }
        }else {
            adConsentStore.showToast(baseContext, baseContext.getString(R.string.uGiusta), Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * Shows PermissionX's explanation dialog for the requested permissions, with the message and
     * both button labels taken from string resources.
     */
    private void onWritePermissionRationale(ExplainScope callback, List<String> perms) {
        callback.showRequestReasonDialog(perms,
                getString(R.string.revOtTa),
                getString(R.string.permissionPositive),
                getString(R.string.opY)
        );
    }

    /**
     * Routes the result to the grant or deny handler by hasPermission alone; the granted and
     * denied lists are not used.
     */
    private void onWritePermissionResult(int permissionType, boolean hasPermission, List<String> granted, List<String> denied) {
        if ( hasPermission ) {
            onWritePermissionGranted(permissionType);
        }else{
            onWritePermissionDenied(permissionType);
        }
    }

    /**
     * The up button finishes through adConsentStore; unlike the back callback, it doesn't close a
     * Daily session.
     */
    @Override
    public boolean onSupportNavigateUp(){
        adConsentStore.finishActivity(this);
        return true;
    }

    /**
     * requestCode is captured by the result lambda, so the answer is matched to the share target
     * that asked for it.
     */
    private void requestWritePermission(int requestCode, AppCompatActivity activity) {
        PermissionX.init(activity)
                .permissions(WRITE_EXTERNAL_STORAGE)
                .onExplainRequestReason((callback, perms) -> onWritePermissionRationale(callback, perms))
                .request((hasPermission, granted, denied) ->
                        onWritePermissionResult(requestCode, hasPermission, granted, denied));
    }

    /**
     * Shared click handler that switches on the clicked view's id: the background buttons pick a
     * new image and may load a new verse and show an ad, the share buttons call shareVerse with
     * permissionGranted true for all targets or one app, and the home buttons open MainActivity.
     * Ids not listed only re-attach the banner.
     */
    public void dithamNinet(View btn){
        if (adContainer == null) adContainer = findViewById(R.id.lPArale);

        // Re-attaches the banner on every click, before the id is examined.
        adManager.attachBanner(baseContext, activity, adsFailed, adContainer);

        switch (btn.getId())
        {
            case R.id.cNtTae:
            case R.id.dSyGb:
                //Background Manager
                backgroundId = imageHelper.randomImageId(baseContext);
                rootLayout.setBackground(imageHelper.getImageDrawable(baseContext, backgroundId));

                if (!BibleApplication.lowRamDevice) {
                    Animation fade = AnimationUtils.loadAnimation(baseContext, R.anim._alpha);
                    rootLayout.startAnimation(fade);
                }

                // Random mode: load another verse
                if(pendingRandomLoad) executor.execute(this::loadRandomVerse);

                // The counter is an application-wide static, so the ad cadence carries over
                // between openings of this screen.
                BibleApplication.backgroundChangeCount++;

                // If the always flag is off, an ad is shown when count % N == 0 or when
                // isWithinHours(1, BibleApplication.lastBannerAdTime) is false. N comes from the
                // iproclaiUnder preference, else R.string.mLengthAlpha, else 5. With N = 5 it
                // fires on changes 5, 10 and 15. A stored N of 0 would throw ArithmeticException.
                if (BibleApplication.alwaysShowInterstitial){

                    // With the always flag set, a banner is requested on every tap when the
                    // network and flags allow, and nothing is cleared when offline.
                    if(appUtils.isNetworkAvailable(baseContext)) {
                        if (!bannerDisabled && !adsFailed) {
                            // The true argument here differs from the false used by showVerse's
                            // banner request.
                            interstitialAdManager.showBannerAd(baseContext.getApplicationContext(), activity, true, adContainer, adManager, adMobLoader, pangleAdLoader);
                        }
                    }

                }else if (BibleApplication.backgroundChangeCount % preferences.getInt("iproclaiUnder", adConsentStore.parseIntOrDefault(baseContext.getResources().getString(R.string.mLengthAlpha), 5)) == 0 || !adConsentStore.isWithinHours(1, BibleApplication.lastBannerAdTime)) {
                    if (appUtils.isNetworkAvailable(baseContext)) {
                        if (!bannerDisabled && !adsFailed) {
                            interstitialAdManager.showBannerAd(baseContext.getApplicationContext(), activity, true, adContainer, adManager, adMobLoader, pangleAdLoader);
                        }
                    }else {
                        // Offline in this branch, the banner container is emptied, but only while
                        // the activity is still alive.
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            if (adContainer != null) {
                                adContainer.removeAllViews();
                            }
                        }
                    }
                }
                break;

            case R.id.cAralz:
            case R.id.uaeArapX:
                //Buttons Share Actions
                shareVerse(rootLayout, true, "all");
                break;

            case R.id.glAhedz:
            case R.id.cuSehs:
                //Buttons Share Actions
                shareVerse(rootLayout, true, "fb");
                break;

            case R.id.bhavaraX:
            case R.id.nevahktF:
                //Buttons Share Actions
                shareVerse(rootLayout, true, "wp");
                break;

            case R.id.allhHssd:
            case R.id.cTJinaL:
                //Buttons Share Actions
                shareVerse(rootLayout, true, "ig");
                break;

            case R.id.rlAbsia:
            case R.id.anoTu:
                // Opens MainActivity through startActivitySafely without finishing this screen.
                Intent home = new Intent(this, MainActivity.class);
                adConsentStore.startActivitySafely(this, home);
                break;
        }
    }

    /**
     * Sets up an edge-to-edge window with hidden status bars, sends the user to ShadowProlo until
     * the database is ready, then binds views, ad singletons and preferences and queues loadVerse
     * on the executor. The back callback is registered only on the ready path, since the other
     * branch returns first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, and setContentView is only
        // called further down.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // Edge-to-edge window
        Window window = getWindow();
        // With decor fitting off, content draws behind the system bars, so the insets listener
        // below pads the layout itself.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, window.getDecorView());
        bars.hide(WindowInsetsCompat.Type.statusBars());
        bars.setAppearanceLightStatusBars(false);

        activity = this;

        // Until the database is flagged ready, the screen opens ShadowProlo and finishes; nothing
        // below runs and no verse is loaded.
        if(!BibleApplication.databaseReady){
            //Loading the Settings
            Intent intent = new Intent(this, ShadowProlo.class);
            adConsentStore.startActivitySafely(this, intent);
            adConsentStore.finishActivity(this);
            return;
        }else{
            /**** Banner Load ****/
            if (adManager == null) adManager = AdManager.getInstance();
            if (interstitialAdManager == null) interstitialAdManager = InterstitialAdManager.getInstance();
            if (adMobLoader == null) adMobLoader = AdMobAdLoader.getInstance();
            if (pangleAdLoader == null) pangleAdLoader = PangleAdLoader.getInstance();

            setContentView(R.layout.splash_nuzlt);
            ActionBar supportActionBar = getSupportActionBar();

            // Find the layouts
            rootLayout = findViewById(R.id.nineLayout);
            adContainer = findViewById(R.id.lPArale);
            verseTextView = findViewById(R.id.cnerHearz);
            referenceView = findViewById(R.id.poLTd);
            TextView packageNameView = findViewById(R.id.yxDhu);
            LinearLayout insetsLayout = findViewById(R.id.concealphase_namestate);

            if (insetsLayout != null) {
                ViewCompat.setOnApplyWindowInsetsListener(insetsLayout, (v, insets) -> {

                    // 1. Get the current system insets
                    Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                    Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                    // 2. The larger one wins
                    int l = Math.max(cutoutInsets.left, barInsets.left);
                    int r = Math.max(cutoutInsets.right, barInsets.right);

                    // 3. Apply the padding
                    v.setPadding(l, v.getPaddingTop(), r, barInsets.bottom);

                    // The insets are returned unconsumed, so child views still receive them.
                    return insets;
                });
            }

            adManager.applyBannerPadding(baseContext, null, rootLayout, "BurdensJudge");

            //always empty Data before the first Begin
            verseTextView.setText("");
            referenceView.setText("");
            packageNameView.setText("");
            packageNameView.setText(baseContext.getPackageName());

            if (supportActionBar != null) {
                supportActionBar.hide();
            }

            if (analytics != null) analytics.trackScreen(this, "After");

            // Both flags are read once per creation, so a change to these preferences takes effect
            // the next time the activity is created.
            adsFailed = preferences.getBoolean("ishephiFails", false);
            bannerDisabled = preferences.getBoolean("noBanner", false);

            adManager.attachBanner(baseContext, activity, adsFailed, adContainer);

            // Loads the verse in the background; the saved state is passed along
            executor.execute(() -> loadVerse(savedInstanceState));

            // Assigned after the task is queued, yet still in time: showLoadedVerse reaches the UI
            // thread through runOnUiThread from the worker, so it runs only after onCreate has
            // returned.
            restoredFromState = false;
            if(savedInstanceState != null ){
                restoredFromState = savedInstanceState.getBoolean("vvxpoLovers", false);
            }

            // Interactions
            verseTextView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    // Tapping the text or the reference opens the verse with the fields current at
                    // click time, so a verse loaded later by a background tap is the one opened.
                    adConsentStore.openVerse(activity, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1, mode);
                }
            });
            referenceView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    adConsentStore.openVerse(activity, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1, mode);
                }
            });
        }//End of condition
        // Back in Daily mode closes the "After" session before finishing; in other modes it just
        // finishes.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                //Close the session if Daily
                if(mode != null && mode.equals("Daily") ) {
                    adConsentStore.closeSession(baseContext, "After");
                }
                adConsentStore.finishActivity(BurdensJudge.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // shutdown lets a queued lookup finish, and its UI callback is then dropped by the
        // isFinishing or isDestroyed guard.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }

        // Ads are destroyed only when the activity is really finishing, not when it is destroyed
        // to be recreated, for example after rotation.
        if(isFinishing()) {
            if (adManager != null)
                //Destroy the ads
                adManager.destroyAds(activity, adMobLoader, pangleAdLoader, adManager);
        }

        // Remove pending callbacks
        if (adContainer != null && adLoadRunnable != null) {
            adContainer.removeCallbacks(adLoadRunnable);
        }
        if (rootLayout != null && textSizeRunnable != null) {
            rootLayout.removeCallbacks(textSizeRunnable);
        }
        // Clearing the fields drops the references to the runnables, which hold the activity.
        adLoadRunnable = null;
        textSizeRunnable = null;
    }

    @Override
    public void onPause() {

        // Animations are cleared and ads paused before super.onPause, and pending banner and
        // text-size runnables are removed so they don't run while paused.
        if (rootLayout != null) {
            rootLayout.clearAnimation();
        }

        if (verseTextView != null) {
            verseTextView.clearAnimation();
        }

        if (adManager != null)
            adManager.pauseAds();

        // Remove pending callbacks on pause
        if (adContainer != null && adLoadRunnable != null) {
            adContainer.removeCallbacks(adLoadRunnable);
        }
        if (rootLayout != null && textSizeRunnable != null) {
            rootLayout.removeCallbacks(textSizeRunnable);
        }

        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume(){

        // Ads resume before super.onResume, mirroring the order in onPause.
        if (adManager != null)
            adManager.resumeAds(this);

        super.onResume();
    }

    /**
     * Writes the verse fields under the same keys that restoreFromBundle and the Daily extras use,
     * so either path can read them back.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putInt("ChapQuant", chapterCount);
        savedInstanceState.putString("v_text", verseText);
        savedInstanceState.putString("b_name", bookName);
        savedInstanceState.putInt("v_number", verseNumber);
        savedInstanceState.putInt("c_number", chapterNumber);
        savedInstanceState.putInt("b_id", bookId);
        savedInstanceState.putInt("imgBg", backgroundId);
        // Saving mode lets restoreFromBundle bring back the Random or Daily choice when only the
        // saved state is available.
        savedInstanceState.putString("znarroZurisha", mode);

        // Marks the bundle as a saved state
        savedInstanceState.putBoolean("vvxpoLovers", true);
    }

    /**
     * Copies every saved field back, with 1 as the default for the numbers, 0 for the background
     * and an empty string for the text, name and mode.
     */
    private void restoreFromBundle(Bundle savedInstanceState) {
        // Use savedInstanceState bundle to restore any relevant instance
        verseText = savedInstanceState.getString("v_text", "");
        bookName = savedInstanceState.getString("b_name", "");
        verseNumber = savedInstanceState.getInt("v_number", 1);
        chapterNumber = savedInstanceState.getInt("c_number", 1);
        bookId = savedInstanceState.getInt("b_id", 1);
        chapterCount = savedInstanceState.getInt("ChapQuant", 1);
        backgroundId = savedInstanceState.getInt("imgBg", 0);
        mode = savedInstanceState.getString("znarroZurisha", "");

        // Clears the flag so the saved state is applied once; a later restoreState call then
        // treats Random mode as a fresh open.
        restoredFromState = false;
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
