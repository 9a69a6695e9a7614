/*
 * Builds list adapters whose rows show a verse reference, its text and any user annotation
 * (favourite, highlight colour, note). Each createAdapter call makes a new ItemAdapter with its
 * own book and annotation caches, which last as long as that adapter. On every bind, getView looks
 * up the book and annotation, through the caches when it can, styles the row from them, and
 * attaches click handlers that open the verse, show verse actions or open the context menu. The
 * type string ("Search", "Note", or others) changes which parts are shown.
 */
package app.ads2;

import adapters.ItemAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.StringIds;
import app.StringResIds;
import app.ads.AlarmScheduler;
import app.ads.AppUtils;
import app.backup.VerseActionDialog;

import androidx.appcompat.app.AppCompatActivity;

import models.Annotation;
import models.BookInfo;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Factory for list adapters
 */
public enum ListAdapterFactory {
    
    INSTANCE;
    
    /**
     * Both store singletons are taken in the constructor and shared by every adapter this factory
     * creates.
     */
    private final AdConsentStore settings;
    private final VerseStore repository;
    /**
     * Placeholder put in the annotation cache for a verse with no annotation, compared by
     * identity, so a miss is not queried again.
     */
    private static final Annotation EMPTY = new Annotation(0, false, "", "");
    /**
     * Holds the annotation of the row bound most recently; every adapter from this factory writes
     * to this same field.
     */
    private Annotation current;
    
    ListAdapterFactory() {
        this.settings = AdConsentStore.INSTANCE;
        this.repository = VerseStore.INSTANCE;
    }
    
    public ItemAdapter createAdapter(Context context, ArrayList data, 
                                    ArrayList verses, RelativeLayout relativeLayout, String type) {
        // A null context yields a null adapter, so callers must check the result.
        if (context == null) return null;
        
        // Caches that spare repeated queries
        SparseArray bookCache = new SparseArray<>();
        // Both caches are local to this call, so each adapter keeps its own; their entries are
        // never cleared, so a row keeps the annotation found at its first lookup.
        LongSparseArray entryCache = new LongSparseArray<>();
        
        return new ItemAdapter(context, data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Object tag = view.getTag();
                
                // Rows whose tag is not an ItemViewHolder are returned unchanged.
                if (tag instanceof ItemAdapter.ItemViewHolder) {
                    ItemAdapter.ItemViewHolder viewHolder = (ItemAdapter.ItemViewHolder) tag;
                    TextView textLine = viewHolder.titleView;
                    TextView verseLine = viewHolder.verseNumberView;
                    TextView chapterLine = viewHolder.chapterNumberView;
                    TextView bookLine = viewHolder.subtitleView;
                    TextView noteLine = viewHolder.noteView;
                    TextView dateLine = viewHolder.noteDateView;
                    ImageView menuIcon = viewHolder.icon;
                    TextView verseText = viewHolder.captionView;
                    
                    // The label step below can make the note visible again for a "Search" row.
                    if (type != null && type.equals("Search")) {
                        menuIcon.setVisibility(View.GONE);
                        noteLine.setVisibility(View.GONE);
                    }
                    
                    int verse = viewHolder.verseNumber;
                    int chapter = viewHolder.chapterNumber;
                    int book = viewHolder.bookNumber;
                    
                    // The cache spares repeated queries
                    BookInfo bookInfo = (BookInfo) bookCache.get(book);
                    // Only found books are cached, so a book number with no match is queried again
                    // on each bind.
                    if (bookInfo == null) {
                        bookInfo = repository.getBookByNumber(context, book);
                        if (bookInfo != null) {
                            bookCache.put(book, bookInfo);
                        }
                    }
                    
                    int bookPosition;
                    String bookName;
                    
                    if (bookInfo != null) {
                        bookPosition = bookInfo.getGroup();
                        bookName = bookInfo.getName();
                    } else {
                        bookName = "";
                        // Fallback for a missing book: an empty name and book position 1.
                        bookPosition = 1;
                    }
                    
                    textLine.setText(viewHolder.text);
                    verseLine.setText(String.valueOf(verse));
                    bookLine.setText(bookName);
                    chapterLine.setText(String.format("%s:", chapter));
                    
                    // The verses list is read at the same position as the adapter data; a null
                    // Spanned clears the text but leaves its visibility as it was.
                    if (verses != null && position < verses.size()) {
                        if (((models.Verse) verses.get(position)).getSpanned() != null) {
                            verseText.setVisibility(View.VISIBLE);
                            verseText.setText(((models.Verse) verses.get(position)).getSpanned());
                        } else {
                            verseText.setText("");
                        }
                    } else {
                        verseText.setText("");
                    }
                    
                    // Packs the reference into one key, 16 bits each; book 43, chapter 3, verse 16
                    // gives (43<<32)|(3<<16)|16 = 184683790352. Values above 65535 wrap and can
                    // share a key.
                    long entryKey = ((long) book & 0xFFFF) << 32 | ((long) chapter & 0xFFFF) << 16 | (long) verse & 0xFFFF;
                    
                    Annotation cachedEntry = (Annotation) entryCache.get(entryKey);
                    if (cachedEntry != null) {
                        current = cachedEntry == EMPTY ? null : cachedEntry;
                    } else {
                        current = repository.getUserEntry(book, chapter, verse, null);
                        // A null lookup is cached as EMPTY because a LongSparseArray returns null
                        // for a missing key too.
                        entryCache.put(entryKey, current != null ? current : EMPTY);
                    }
                    
                    boolean favorite;
                    int colorIndex = 0;
                    String label = "";
                    String noteDate = "";
                    
                    if (current != null) {
                        favorite = current.isFavorite();
                        colorIndex = current.getColor();
                        label = current.getNote();
                        noteDate = current.getDate();
                    } else {
                        favorite = false;
                    }
                    
                    if (favorite) {
                        textLine.setTypeface(null, Typeface.ITALIC);
                    } else {
                        textLine.setTypeface(null, Typeface.NORMAL);
                    }

                    // A colour index of 0 means no highlight and resets the row to the default
                    // colours.
                    if (colorIndex != 0) {
                        AppUtils appUtils = AppUtils.INSTANCE;
                        view.setBackgroundColor(appUtils.getFeatureColor(context, appUtils.getFeatureName(colorIndex)));
                        SharedPreferences pref = settings.getPreferences(context.getApplicationContext());
                        
                        // The highlight text and icon colours apply only when the "modType"
                        // preference (default 1) is 2; otherwise they are left as they are.
                        if (pref != null && pref.getInt("modType", 1) == 2) {
                            menuIcon.setColorFilter(ContextCompat.getColor(context,StringIds.highlightColor));
                            chapterLine.setTextColor(ContextCompat.getColor(context,StringIds.highlightColor));
                            verseLine.setTextColor(ContextCompat.getColor(context,StringIds.highlightColor));
                            bookLine.setTextColor(ContextCompat.getColor(context,StringIds.highlightColor));
                        }
                    } else {
                        view.setBackgroundColor(ContextCompat.getColor(context,StringIds.backgroundColor));
                        menuIcon.setColorFilter(ContextCompat.getColor(context,StringIds.iconColor));
                        chapterLine.setTextColor(ContextCompat.getColor(context,StringIds.textColor));
                        verseLine.setTextColor(ContextCompat.getColor(context,StringIds.textColor));
                        bookLine.setTextColor(ContextCompat.getColor(context,StringIds.textColor));
                    }

                    // Notes are shown only when this string resource reads "1".
                    String labelsSetting = context.getResources().getString(StringResIds.labelsEnabled);
                    if (labelsSetting.equals("1")) {
                        if (!label.isEmpty()) {
                            noteLine.setVisibility(View.VISIBLE);
                            noteLine.setText(label);
                            // The date line appears only for "Note" lists; for other types with a
                            // label its visibility is left unchanged.
                            if (type != null && type.equals("Note")) {
                                dateLine.setVisibility(View.VISIBLE);
                                dateLine.setText("(" + AlarmScheduler.INSTANCE.formatDate(String.valueOf(noteDate)) + ")");
                            }
                        } else {
                            noteLine.setVisibility(View.GONE);
                            dateLine.setVisibility(View.GONE);
                        }
                    } else {
                        noteLine.setVisibility(View.GONE);
                        dateLine.setVisibility(View.GONE);
                    }

                    // Listeners are set again on each bind so that a reused view opens the
                    // reference of the row it now shows.
                    noteLine.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            VerseActionDialog.INSTANCE.showVerseActions(parent.getContext(), book, chapter, verse, type);
                        }
                    });
                    
                    view.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int selectedBook = bookPosition;
                            // The chapter count is looked up by the book's group position, not its
                            // book number.
                            int totalChapters = repository.getBookChapterCount(context, selectedBook);
                            settings.openVerse(context, bookName, chapter, selectedBook, verse, totalChapters, 0, type);
                        }
                    });
                    
                    menuIcon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The context menu opens only when the list's context is an
                            // AppCompatActivity.
                            if (parent.getContext() instanceof AppCompatActivity) {
                                ((AppCompatActivity) parent.getContext()).openContextMenu(v);
                            }
                        }
                    });
                    
                    // Any non-null type other than "Search" hides the given layout; a null type
                    // leaves it untouched.
                    if (type != null && !type.equals("Search")) {
                        relativeLayout.setVisibility(View.INVISIBLE);
                    }
                }
                return view;
            }
        };
    }
}
