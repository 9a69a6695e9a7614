/*
 * Shows a grid of chapter numbers for one book and reports the tapped chapter to the host activity
 * through ChapterSelectListener. The chapter count comes from VerseStore. The last chapter chosen
 * for this title is read from preferences as a string. That string drives both the highlighted
 * cell in the adapter and a posted scroll to it. A tap parses the cell's label, stores it back
 * under the same key, notifies the listener and closes the dialog. The dismiss listener drops a
 * pending scroll and detaches the adapter and click listener.
 */
package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import models.BookInfo;

import callbacks.ChapterSelectListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.AnimIds;
import app.ColorIds;
import app.DrawableIds;
import app.IdIds;
import app.StringIds;

import app.ads2.AdConsentStore;
import app.ads2.VerseStore;

import adapters.SimpleTextAdapter;

public enum ChapterPickerDialog {

    INSTANCE;

    public void showChapterPicker(Context context, int book, final String bookName) {
        Context ctx = context;
        if(context != null) {
            // Unwrap synchronously
            while (ctx instanceof android.content.ContextWrapper &&
                    (!(ctx instanceof AppCompatActivity) || !(ctx instanceof ChapterSelectListener))) {
                ctx = ((android.content.ContextWrapper) ctx).getBaseContext();
            }
            android.content.Context safeCtx = ctx;

            // The loop stops only on a context that is both an AppCompatActivity and a
            // ChapterSelectListener, or on one that is not a wrapper and so cannot be an activity.
            // Both checks therefore pass only for such an activity; anything else shows nothing.
            if(safeCtx instanceof ChapterSelectListener) {
                final ChapterSelectListener chapterSelectListener = (ChapterSelectListener) safeCtx;

                if (safeCtx instanceof AppCompatActivity) {
                    final Activity activity = (AppCompatActivity) safeCtx;
                    final AtomicReference<Runnable> scrollRunnableRef = new AtomicReference<>();

                    VerseStore verseStore = VerseStore.INSTANCE;
                    BookInfo bookInfo = verseStore.getBook(context, book);
                    // An unknown book leaves the count at 0, which gives an empty grid.
                    int totalChapters = 0;
                    if (bookInfo != null) {
                        totalChapters = bookInfo.getChapterCount();
                    }
                    // Holds chapter numbers 1 to n, so grid position p shows chapter p + 1. For
                    // example, 3 chapters give [1, 2, 3].
                    ArrayList<Integer> chaptersList = new ArrayList<>();
                    for (int i = 1; i <= totalChapters; i++) {
                        chaptersList.add(i);
                    }

                    // Stays null when preferences are unavailable or the title was never chosen.
                    // Then no cell is highlighted and no scroll is posted.
                    String lastChapter = null;
                    SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(context.getApplicationContext());
                    if (prefs != null) {
                        // The last chapter is stored per title under "last" + bookName, as a
                        // string.
                        lastChapter = prefs.getString("last" + bookName, null);
                    }

                    Dialog dialog = new Dialog(context, ColorIds.dialog_theme);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);

                    LayoutInflater inflater = LayoutInflater.from(context);
                    LinearLayout mainLayout = (LinearLayout) inflater.inflate(AnimIds.dialog_chapter_picker, null);
                    // Same sizing rule as the book picker: 4000 px divided by scaledDensity, for
                    // example 1333 px at a scaledDensity of 3.
                    mainLayout.setMinimumHeight((int) (4000 / context.getResources().getDisplayMetrics().scaledDensity));

                    dialog.setContentView(mainLayout);

                    TextView titleText = mainLayout.findViewById(IdIds.title);
                    titleText.setText(bookName);

                    GridView grid = mainLayout.findViewById(IdIds.chapter_grid);
                    grid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
                    grid.clearChoices();

                    // A final copy so the adapter and runnable below can read it.
                    final String selected = lastChapter;
                    SimpleTextAdapter adapter = new SimpleTextAdapter(context, chaptersList) {
                        @Override
                        public View getView(int pos, View convertView, ViewGroup parent) {
                            View v = super.getView(pos, convertView, parent);
                            SimpleTextAdapter.TextViewHolder holder = (SimpleTextAdapter.TextViewHolder) v.getTag();
                            TextView chapterText = holder.label;

                            // This compares the cell's displayed text with the stored string, so a
                            // stored "5" highlights the cell labelled 5. The else branch must
                            // reset both background and color, because recycled views keep
                            // whatever the previous cell set.
                            if (chapterText.getText().toString().equals(selected)) {
                                chapterText.setBackground(ContextCompat.getDrawable(context, DrawableIds.bg_selected));
                                chapterText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                            } else {
                                chapterText.setBackground(ContextCompat.getDrawable(context, DrawableIds.bg_normal));
                                chapterText.setTextColor(ContextCompat.getColor(context, StringIds.text_normal));
                            }

                            return v;
                        }
                    };

                    grid.setAdapter(adapter);
                    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView parent, View view, int position, long id) {
                            SimpleTextAdapter.TextViewHolder holder = (SimpleTextAdapter.TextViewHolder) view.getTag();
                            // The chapter is read from the label rather than from position; the
                            // two agree because the list holds 1 to n in order.
                            Integer value = Integer.valueOf(holder.label.getText().toString());
                            view.setSelected(true);
                            // Save chapter selection
                            if (prefs != null) {
                                SharedPreferences.Editor bookEditor = prefs.edit();
                                // Stored as a string because getView and the scroll runnable both
                                // work from that string.
                                bookEditor.putString("last" + bookName, String.valueOf(value));
                                bookEditor.apply();
                            }
                            // The listener hears of the change before the dialog closes.
                            chapterSelectListener.onChapterChanged(value);
                            if (dialog.isShowing()) dialog.dismiss();
                        }
                    });

                    Runnable scrollRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (selected != null) {
                                // A stored "5" scrolls to position 4. notifyDataSetChanged then
                                // redraws the cells so the highlight is applied.
                                int scrollPos = AdConsentStore.INSTANCE.parseIntOrDefault(selected, 1);
                                // Chapters are 1-based, grid positions 0-based.
                                scrollPos = scrollPos - 1;
                                grid.setSelection(scrollPos);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    };
                    scrollRunnableRef.set(scrollRunnable);


                    if (lastChapter != null) {
                        // Posting defers the scroll until after this method returns and the dialog
                        // has been shown.
                        grid.post(scrollRunnable);
                    }

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Drops the scroll if the dialog closes before it ran.
                            grid.removeCallbacks(scrollRunnable);
                            grid.setOnItemClickListener(null);
                            grid.setAdapter(null);
                        }
                    });

                    ImageView closeButton = mainLayout.findViewById(IdIds.btn_close);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog.isShowing()) dialog.dismiss();
                        }
                    });

                    // No dialog is shown over an activity that is finishing.
                    if (!activity.isFinishing()) {
                        dialog.show();
                    }
                }
            }
        }
    }
}
