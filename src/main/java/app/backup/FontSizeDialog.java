/*
 * Shows a font-size dialog whose seek bar previews each level on sample text and a label through
 * FontSizes. All writes go through one editor made per call. The bar's moves queue "fontTempLevel"
 * on it, OK applies the chosen level, and Cancel or close removes the temporary key. When the
 * caller is "AmazemeGenerat", OK also restarts the hosting activity, usually with its reading
 * position in the extras, so the new size takes effect. Without a hosting AppCompatActivity
 * nothing happens, and without preferences only an error toast appears.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import contemporary.english.bible.BibleApplication;

import app.AnimIds;
import app.AttrIds;
import app.ColorIds;
import app.IdIds;
import app.StringResIds;

import app.ads2.AdConsentStore;
import app.ads2.FontSizes;

public enum FontSizeDialog {

    INSTANCE;

    // ─────────────────────────────────────────────────────────────────────────
    // showFontSizeDialog
    // ─────────────────────────────────────────────────────────────────────────

    public void showFontSizeDialog(Context context,
                                   final int ver,
                                   final int book,
                                   final int chapter,
                                   final int maxChapterNumber,
                                   final String bookname,
                                   final int dailyFlag,
                                   final String callerClassName) {

        final AdConsentStore adConsentStore = AdConsentStore.INSTANCE;
        // Unwrap to the hosting activity
        Context ctx = context;
        // Follows base contexts until it reaches the first AppCompatActivity; if none is found,
        // the method returns without showing anything.
        while (ctx instanceof android.content.ContextWrapper && !(ctx instanceof AppCompatActivity)) {
            ctx = ((android.content.ContextWrapper) ctx).getBaseContext();
        }
        if (!(ctx instanceof AppCompatActivity)) return;
        final AppCompatActivity activity = (AppCompatActivity) ctx;

        final SharedPreferences prefs = adConsentStore.getPreferences(context);
        // Without preferences there is nowhere to save, so the user gets an error toast and no
        // dialog.
        if (prefs == null) {
            adConsentStore.showToast(context, context.getString(StringResIds.error_message), Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        // One editor serves the whole dialog. Its puts stay pending until OK, Cancel or close
        // calls apply. Dismissing with back or a tap outside applies nothing, so those pending
        // writes are dropped.
        final SharedPreferences.Editor editor = prefs.edit();

        // ── Build dialog ──────────────────────────────────────────────────────
        final Dialog dialog = new Dialog(context, ColorIds.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        final FrameLayout mainLayout = (FrameLayout) LayoutInflater.from(context)
                .inflate(AnimIds.dialog_font_size, null);
        // 400 dp in pixels; for example, a density of 2.5 gives 1000 px.
        mainLayout.setMinimumHeight((int) (400 * context.getResources().getDisplayMetrics().density));

        final SeekBar      fontSeekBar  = mainLayout.findViewById(IdIds.font_seek_bar);
        final TextView     sampleText    = mainLayout.findViewById(IdIds.sample_text);
        final TextView     fontSizeText  = mainLayout.findViewById(IdIds.font_size_label);
        final TextView     okButton      = mainLayout.findViewById(IdIds.btn_ok);
        final TextView     cancelButton  = mainLayout.findViewById(IdIds.btn_cancel);
        final ImageView    closeButton   = mainLayout.findViewById(IdIds.btn_close);
        // Lets the sample scroll when a large level makes it overflow.
        sampleText.setMovementMethod(new ScrollingMovementMethod());

        int savedLevel = prefs.getInt("fontLevel", adConsentStore.defaultFontLevel());

        // The bar covers levels 0 to 10, which is 11 steps.
        fontSeekBar.setMax(10);
        fontSeekBar.setProgress(savedLevel);

        FontSizes.applyFontSize(sampleText, context, savedLevel);
        if (fontSizeText != null) {
            fontSizeText.setText(FontSizes.fontLevelLabel(context, savedLevel));
        }

        fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                FontSizes.applyFontSize(sampleText, context, progress);
                if (fontSizeText != null) {
                    fontSizeText.setText(FontSizes.fontLevelLabel(context, progress));
                }
                // Queued on the shared editor only; it reaches preferences only if OK applies it.
                editor.putInt("fontTempLevel", progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar)  {}
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending editor writes are not visible through prefs until apply. This reads the
                // bar's position, not a fontTempLevel applied by an earlier OK.
                int selected = fontSeekBar.getProgress();

                // Besides the level written here and "fontSize", apply also commits the last
                // "fontTempLevel" queued by the bar.
                FontSizes.saveFontLevel(editor, selected);
                editor.putInt("fontSize", selected);
                editor.apply();

                // Only this caller is restarted; any other caller just sees the dialog close.
                if (callerClassName.equals("AmazemeGenerat")) {
                    Intent restartIntent = new Intent(context, activity.getClass());
                    // CLEAR_TOP brings the existing instance of the activity back and clears the
                    // activities above it.
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // When dailyFlag is 7, the host restarts with no position extras and reloadFlag is
                    // left unchanged.
                    if (dailyFlag != 7) {
                        restartIntent.putExtra("Ver", ver);
                        restartIntent.putExtra("Book", book);
                        restartIntent.putExtra("Chap", chapter);
                        restartIntent.putExtra("ChapQuant", maxChapterNumber);
                        restartIntent.putExtra("BookName", bookname);
                        restartIntent.putExtra("Daily", dailyFlag);
                        // reloadFlag is set only together with the position extras.
                        BibleApplication.reloadFlag = true;
                    }
                    context.startActivity(restartIntent);
                    // Applies the given enter and exit animations to the restart.
                    activity.overridePendingTransition(AttrIds.enter, AttrIds.exit);
                }

                if (dialog.isShowing()) dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the key after a queued put in the same editor leaves it removed once
                // applied.
                editor.remove("fontTempLevel");
                editor.apply();
                if (dialog.isShowing()) dialog.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.remove("fontTempLevel");
                editor.apply();
                if (dialog.isShowing()) dialog.dismiss();
            }
        });

        // ── Reset to default level ────────────────────────────────────────────
        TextView resetText = mainLayout.findViewById(IdIds.btn_reset);
        if (resetText != null) {
            resetText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset uses the screen-size class as its level, which can differ from the
                    // defaultFontLevel used when nothing is saved.
                    int defaultLevel = FontSizes.screenSizeClass(context);
                    fontSeekBar.setProgress(defaultLevel);
                    // onProgressChanged fires automatically from setProgress()
                }
            });
        }

        // The content is set only after every listener is wired. The dialog is not shown over a
        // finishing activity.
        dialog.setContentView(mainLayout);
        if (!activity.isFinishing()) dialog.show();
    }
}
