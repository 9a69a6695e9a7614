/*
 * Shows one verse with the user's note on it and lets the user save or delete that note. It then
 * reopens the screen the caller names. The verse, book info and annotation come from VerseStore
 * and fill the dialog's views. A return intent is built from callerScreen and carries the verse's
 * position. Save and delete each run the database write on their own single-thread executor. They
 * then switch back to the UI thread, tell the host's ChapterMenuListener, and start the return
 * intent with 1 or 2 under "znarroZurisha". The enum's book and chapter fields are overwritten on
 * every call.
 */
package app.backup;

import app.ads.AlarmScheduler;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import models.Annotation;
import models.BookInfo;
import models.Verse;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.playedsajzf.AmazemeGenerat;
import contemporary.english.bible.playedsajzf.DoctrHusband;
import contemporary.english.bible.activities.FavoritesActivity;
import contemporary.english.bible.playedsajzf.MasterVexati;
import contemporary.english.bible.activities.SearchActivity;

import listeners.ChapterMenuListener;

import app.AnimIds;
import app.ColorIds;
import app.IdIds;
import app.StringIds;

import app.ads2.VerseStore;

public enum VerseActionDialog {

    INSTANCE;

    /**
     * Set from the verse found; the return intent carries chapter. The save and delete
     * handlers write to the verse their dialog shows, whatever a later call sets here.
     */
    int book = 1;
    int chapter = 1;

    /**
     * callerScreen is matched against "Note", "Mark", "Fav" and "Search"; any other value returns
     * to AmazemeGenerat.
     */
    public void showVerseActions(Context context, final int book, final int chapter, final int ver, final String callerScreen) {

        Context ctx = context;
        if(context != null) {
            // Unwrap synchronously
            while (ctx instanceof android.content.ContextWrapper &&
                    (!(ctx instanceof AppCompatActivity) || !(ctx instanceof ChapterMenuListener))) {
                // An activity that lacks ChapterMenuListener is still a wrapper, so it is
                // unwrapped past. The two checks below therefore pass only for an
                // AppCompatActivity that implements the listener.
                ctx = ((android.content.ContextWrapper) ctx).getBaseContext();
            }
            android.content.Context safeCtx = ctx;

            if(safeCtx instanceof ChapterMenuListener) {
                final ChapterMenuListener chapterMenuListener = (ChapterMenuListener) safeCtx;

                if (safeCtx instanceof AppCompatActivity) {
                    final AppCompatActivity activity = (AppCompatActivity) safeCtx;
                    final VerseStore verseStore = VerseStore.INSTANCE;

                    // With no verse found, the text stays empty and bookNumber stays 0.
                    Verse verse = verseStore.getVerse(book, chapter, ver, "", null);

                    Dialog dialog = new Dialog(context, ColorIds.dialog_theme);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);

                    LayoutInflater inflater = LayoutInflater.from(context);
                    LinearLayout mainLayout = (LinearLayout) inflater.inflate(AnimIds.dialog_verse_action, null);
                    // 3000 px divided by the text scale, for example 1000 px at a scaledDensity of
                    // 3.
                    mainLayout.setMinimumHeight((int) (3000 / context.getResources().getDisplayMetrics().scaledDensity));

                    TextView verseTextView = mainLayout.findViewById(IdIds.verse_text);
                    TextView verseNumberView = mainLayout.findViewById(IdIds.verse_number);
                    TextView chapterNumberView = mainLayout.findViewById(IdIds.chapter_number);
                    TextView bookNameView = mainLayout.findViewById(IdIds.book_name);

                    EditText editNoteText = mainLayout.findViewById(IdIds.note_edit);

                    TextView noteRefView = mainLayout.findViewById(IdIds.note_ref);
                    Button saveButton = mainLayout.findViewById(IdIds.btn_ok);
                    Button cancelButton = mainLayout.findViewById(IdIds.btn_cancel);
                    Button deleteButton = mainLayout.findViewById(IdIds.btn_delete);

                    String verseText = "";
                    String bookName = "";

                    BookInfo bookInfo = null;
                    // Stays 0 unless both the verse and its book info are found. In that case the
                    // return intent carries book 0, and the chapter count is asked for book 0.
                    int bookNumber = 0;
                    if (verse != null) {
                        bookInfo = verseStore.getBookByNumber(context, verse.getBook());
                        // Lookup and display use the book and chapter parameters. The fields set
                        // here feed the return intent.
                        this.chapter = verse.getChapter();
                        verseText = verse.getText();
                    }
                    if (bookInfo != null) {
                        bookNumber = bookInfo.getBookNumber();
                        bookName = bookInfo.getName();
                        this.book = bookInfo.getGroup();
                    }

                    String annotationData = "";
                    // Looked up by the parameters, not by the verse's own book and chapter.
                    Annotation annotation = verseStore.getUserEntry(book, chapter, ver, null);
                    if (annotation != null) {
                        annotationData = annotation.getNote();
                    }

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });

                    ImageView closeButton = mainLayout.findViewById(IdIds.btn_close);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog.isShowing()) dialog.dismiss();
                        }
                    });

                    // Shows a Done action on the keyboard for plain text input.
                    editNoteText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    editNoteText.setRawInputType(InputType.TYPE_CLASS_TEXT);

                    bookNameView.setText(bookName);
                    // Uses the chapter parameter; chapter 3 shows "3:".
                    chapterNumberView.setText(String.format("%s:", chapter));
                    verseNumberView.setText(String.valueOf(ver));
                    verseTextView.setText(verseText);

                    if (!annotationData.isEmpty()) {
                        // Only the text before the first "|" goes into the editor, so "abc|xyz"
                        // shows "abc". A note made only of bars, such as "|", splits to an empty
                        // array and takes the else branch like having no note.
                        String[] forEditText = annotationData.split("\\|");
                        if (forEditText.length > 0) {
                            editNoteText.setText(forEditText[0]);
                            // The bracketed reference shows the annotation's date, formatted by
                            // AlarmScheduler.
                            noteRefView.setText("(" + AlarmScheduler.INSTANCE.formatDate(annotation.getDate()) + ")");
                        } else {
                            noteRefView.setVisibility(View.GONE);
                            deleteButton.setEnabled(false);
                            deleteButton.setTextColor(ContextCompat.getColor(context, StringIds.text_disabled));
                        }
                    } else {
                        noteRefView.setVisibility(View.GONE);
                        // With no note there is nothing to delete, so the button is disabled and
                        // greyed.
                        deleteButton.setEnabled(false);
                        deleteButton.setTextColor(ContextCompat.getColor(context, StringIds.text_disabled));
                    }

                    dialog.setContentView(mainLayout);

                    if (!activity.isFinishing()) {
                        dialog.show();
                    }

                    Intent targetIntent = null;
                    // A case listed after default still matches, so "Search" reaches its own
                    // branch.
                    switch (callerScreen) {
                        case "Note":
                            targetIntent = new Intent(context, MasterVexati.class);
                            break;
                        case "Mark":
                            targetIntent = new Intent(context, DoctrHusband.class);
                            break;
                        case "Fav":
                            targetIntent = new Intent(context, FavoritesActivity.class);
                            break;
                        default:
                            targetIntent = new Intent(context, AmazemeGenerat.class);
                            break;
                        case "Search":
                            targetIntent = new Intent(context, SearchActivity.class);
                            // Leaving a search also clears the last search query.
                            BibleApplication.lastSearchQuery = "";
                            break;
                    }

                    // A final copy so the click handlers and their lambdas can use it.
                    final Intent backIntent = targetIntent;
                    backIntent.putExtra("Book", bookNumber);
                    // The chapter from the found verse. If no verse was found, this is whatever
                    // the field held before, starting at 1.
                    backIntent.putExtra("Chap", this.chapter);
                    int maxChapterNumber = verseStore.getBookChapterCount(context, bookNumber);
                    backIntent.putExtra("ChapQuant", maxChapterNumber);
                    backIntent.putExtra("BookName", bookName);
                    backIntent.putExtra("Ver", ver);
                    // This initial value is replaced under the same key by 1 on save or 2 on
                    // delete.
                    backIntent.putExtra("znarroZurisha", "BrotheFaith");

                    // Background save/delete with ExecutorService
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A blank note, or one that is only spaces, saves nothing and just
                            // closes the dialog.
                            String note = editNoteText.getText().toString().trim();
                            if (!note.isEmpty()) {
                                final String currentNote = note;
                                final int currentVer = ver;
                                final int currentBook = book;
                                final int currentChapter = chapter;

                                // A fresh executor per click. shutdown in finally still lets the
                                // queued write run, then lets the thread end.
                                java.util.concurrent.ExecutorService bgExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                                try {
                                    bgExecutor.execute(() -> {
                                        // Background thread: DB write only
                                        verseStore.saveUserNote(currentBook, currentChapter, currentVer, currentNote, "", null);

                                        // Return to main thread for UI
                                        activity.runOnUiThread(() -> {
                                            // Skips the callback and navigation if the activity
                                            // went away while the write ran.
                                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                                backIntent.putExtra("znarroZurisha", 1);
                                                // REORDER_TO_FRONT brings an existing instance of
                                                // the target to the front instead of stacking a new
                                                // one.
                                                backIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                // The host is told of the new note before the return
                                                // screen starts.
                                                chapterMenuListener.onVerseUpdated(currentVer, currentNote, "");
                                                context.startActivity(backIntent);
                                            }
                                        });
                                    });
                                } finally {
                                    bgExecutor.shutdown();
                                }
                            }
                            // Save closes the dialog at once, while the write may still be
                            // running.
                            if (dialog.isShowing()) dialog.dismiss();
                        }
                    });

                    // Unlike save, delete keeps the dialog open until the write is done and closes
                    // it from the UI thread.
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final int currentVer = ver;
                            final int currentBook = book;
                            final int currentChapter = chapter;

                            java.util.concurrent.ExecutorService bgExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                            try {
                                bgExecutor.execute(() -> {
                                    // Background thread: DB write only
                                    verseStore.clearUserNote(currentBook, currentChapter, currentVer);

                                    // Return to main thread for UI
                                    activity.runOnUiThread(() -> {
                                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                                            // 2 marks a deletion, where save uses 1.
                                            backIntent.putExtra("znarroZurisha", 2);
                                            backIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            chapterMenuListener.onVerseUpdated(currentVer, "", "");
                                            context.startActivity(backIntent);
                                            // This runs only when the activity is still alive
                                            // after the write.
                                            if (dialog.isShowing()) dialog.dismiss();
                                        }
                                    });
                                });
                            } finally {
                                bgExecutor.shutdown();
                            }
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel writes nothing and leaves the current screen as it is.
                            if (dialog.isShowing()) dialog.dismiss();
                        }
                    });
                }
            }
        }
    }
}
