/*
 * Adapts Verse items to rows of an item layout, inflating the layout once per row and caching its
 * child views in an ItemViewHolder stored as the view's tag. On each call it copies the verse's
 * number, spanned text, book and chapter into the holder. No view here is given text or state, so
 * the holder's view fields are only bound, ready for whatever reads them from the tag. The
 * observer overrides only delegate to ArrayAdapter.
 */
package adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.AnimIds;
import app.IdIds;

import models.Verse;

public abstract class ItemAdapter extends ArrayAdapter implements Filterable {

    /**
     * Pairs the row's child views with the identifiers of the verse last bound to that row. A
     * reused row overwrites the data fields each time a non-null verse arrives.
     */
    public static class ItemViewHolder {
        public TextView titleView;
        public TextView verseNumberView;
        public TextView noteView;
        public TextView chapterNumberView;
        public TextView subtitleView;
        public TextView detailView;
        public TextView footerView;
        public TextView noteDateView;
        public TextView captionView;
        public TextView statusView;
        public ImageView icon;
        public LinearLayout categoryContainer;
        public CharSequence text;
        public String key;
        public int primaryValue;
        public int verseNumber;
        public int bookNumber;
        public int chapterNumber;
    }

    public ItemAdapter(Context context, ArrayList objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ItemViewHolder holder;
        // Items must be Verse or null; any other type throws ClassCastException here.
        Verse verse = (Verse)getItem(position);
        if(view == null) {
            view = LayoutInflater.from(getContext()).inflate(AnimIds.itemRow, parent, false);
            holder = new ItemViewHolder();
            // Field names say what the row shows, not the ids they bind. For example,
            // verseNumberView takes IdIds.count and noteView takes IdIds.author.
            holder.titleView = view.findViewById(IdIds.heading);
            holder.chapterNumberView = view.findViewById(IdIds.label);
            holder.subtitleView = view.findViewById(IdIds.title);
            holder.verseNumberView = view.findViewById(IdIds.count);
            holder.detailView = view.findViewById(IdIds.date);
            holder.noteView = view.findViewById(IdIds.author);
            holder.icon = view.findViewById(IdIds.thumbnail);
            holder.categoryContainer = view.findViewById(IdIds.row);
            holder.noteDateView = view.findViewById(IdIds.tag);
            holder.captionView = view.findViewById(IdIds.extra);
            holder.statusView = view.findViewById(IdIds.source);
            holder.footerView = view.findViewById(IdIds.note);
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder)view.getTag();
        }

        // A null item leaves the holder's data from the row's previous verse in place.
        if(verse != null) {
            holder.verseNumber = verse.getVerse();
            holder.text = verse.getSpanned();
            // Example: a Verse with book 43, chapter 3 and verse 16 leaves holder.bookNumber 43,
            // holder.chapterNumber 3 and holder.verseNumber 16.
            holder.bookNumber = verse.getBook();
            holder.chapterNumber = verse.getChapter();
        }

        return view;
    }
    
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }
    
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

}
