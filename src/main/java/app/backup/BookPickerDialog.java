/*
 * Shows a dialog listing book names in a single-choice grid and, on a tap, hands the chosen book
 * to the hosting VintagHelbah activity. Each call makes its own one-shot flag and runnable slot
 * and shares them with a BookAdapter. The adapter posts a delayed scroll to the current book, and
 * the dismiss listener resets the flag and cancels that post. A tap saves the book number as
 * "lastBook", calls selectBook on the host and closes the dialog. Nothing is shown for a null
 * context or when no such activity can be found.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import contemporary.english.bible.playedsajzf.VintagHelbah;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.AnimIds;
import app.ColorIds;
import app.IdIds;

import app.ads2.AdConsentStore;
import app.ads2.VerseStore;

import adapters.HighlightAdapter;

public enum BookPickerDialog {

    INSTANCE;

    public void showBookPicker(Context context, int currBook) {

        if(context != null) {

            // Created per call, so each opened dialog scrolls to the current book at most once,
            // independently of earlier dialogs.
            final AtomicBoolean selectedBookScrolledTo = new AtomicBoolean(false);
            final AtomicReference<Runnable> scrollRunnableRef = new AtomicReference<>();

            // ── Resolve Activity ──────────────────────────────────────────────
            Context ctx = context;
            // Walks down the base-context chain until it reaches a VintagHelbah or something that
            // is not a wrapper.
            while (ctx instanceof android.content.ContextWrapper && !(ctx instanceof VintagHelbah)) {
                ctx = ((android.content.ContextWrapper) ctx).getBaseContext();
            }

            // An AppCompatActivity is itself a ContextWrapper, so the loop can only stop on one
            // that is a VintagHelbah. That is why the cast below holds when this check passes.
            if(ctx instanceof AppCompatActivity) {

                final VintagHelbah chapterScreen = (VintagHelbah) ctx;

                // ── Book list ─────────────────────────────────────────────────
                final ArrayList<String> bookNamesList =
                        VerseStore.INSTANCE.loadBookList(context, "agoodnGalil");

                // ── Saved last-book prefs ─────────────────────────────────────
                final SharedPreferences prefs =
                        AdConsentStore.INSTANCE.getPreferences(context.getApplicationContext());

                // ── Dialog ────────────────────────────────────────────────────
                final Dialog dialog = new Dialog(context, ColorIds.dialog_theme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);

                final LayoutInflater inflater = LayoutInflater.from(context);
                final LinearLayout mainLayout = (LinearLayout)
                        inflater.inflate(AnimIds.dialog_book_picker, null);
                // The minimum height is 4000 divided by the text scale. For example, a
                // scaledDensity of 2 gives 2000 px and a scaledDensity of 4 gives 1000 px.
                mainLayout.setMinimumHeight((int) (4000 / context.getResources().getDisplayMetrics().scaledDensity));
                dialog.setContentView(mainLayout);

                // ── GridView ──────────────────────────────────────────────────
                final GridView testamentGridView = mainLayout.findViewById(IdIds.book_grid);
                // With single choice, setItemChecked in the adapter marks one book. clearChoices
                // starts the grid with nothing checked.
                testamentGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
                testamentGridView.clearChoices();

                // ── Adapter ───────────────────────────────────────────────────
                final BookAdapter bookAdapter = new BookAdapter(
                        this, context, bookNamesList, currBook,
                        selectedBookScrolledTo, testamentGridView, scrollRunnableRef
                );
                testamentGridView.setAdapter(bookAdapter);

                // ── Item click — saves selection, selects book, dismisses ─────
                testamentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        HighlightAdapter.HighlightViewHolder holder =
                                (HighlightAdapter.HighlightViewHolder) view.getTag();
                        String selected = holder.title.getText().toString();
                        // +1 converts the 0-based item id to a 1-based book number
                        int bookNumber = (int) id + 1;

                        // Without preferences the tap still selects the book; it just isn't
                        // remembered.
                        if (prefs != null) {
                            SharedPreferences.Editor lastBookEditor = prefs.edit();
                            lastBookEditor.putInt("lastBook", bookNumber);
                            lastBookEditor.apply();
                        }

                        view.setSelected(true);
                        // The title passed along is the text shown in the tapped cell, read back
                        // from its view holder.
                        chapterScreen.selectBook(bookNumber, selected);

                        // The guard keeps dismiss from running on a dialog that is already closed.
                        if (dialog.isShowing()) dialog.dismiss();
                    }
                });

                // ── Dismiss cleanup ───────────────────────────────────────────
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Reset the one-shot scroll flag
                        selectedBookScrolledTo.set(false);

                        // Kill any pending scroll/selection attempt
                        Runnable scrollRunnable = scrollRunnableRef.get();

                        // Cancels a scroll still waiting out its 150 ms delay, so it never runs
                        // after the dialog is gone.
                        if (scrollRunnable != null) {
                            testamentGridView.removeCallbacks(scrollRunnable);
                        }

                        // Avoid leaks / re-entry after dialog is gone
                        testamentGridView.setOnItemClickListener(null);
                        testamentGridView.setAdapter(null);
                    }
                });

                // ── Close button ──────────────────────────────────────────────
                ImageView close = mainLayout.findViewById(IdIds.btn_close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog.isShowing()) dialog.dismiss();
                    }
                });

                // Showing is skipped when the host is finishing, so no dialog window is attached
                // to an activity that is going away.
                if (!chapterScreen.isFinishing()) dialog.show();
            }
        }
    }
}
