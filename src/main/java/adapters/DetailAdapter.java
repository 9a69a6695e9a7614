/*
 * Turns Verse items into list rows. getView inflates a detail row once per new view, caches its
 * child views in a DetailViewHolder stored as the view's tag, and reuses that holder when a view
 * is recycled. For each non-null Verse it writes the spanned text and the verse number to two
 * views. It also copies the verse's identifiers and note data into the holder, so code holding the
 * row view can read them back through getTag. The observer overrides pass straight to
 * ArrayAdapter.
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
import app.ads2.VerseLinkMovementMethod;

import models.Verse;

public abstract class DetailAdapter extends ArrayAdapter implements Filterable {

    /**
     * Holds both the row's child views and a copy of the bound verse's data. One instance lives in
     * each inflated row's tag, so its values describe whichever verse was bound to that row last.
     */
    public static class DetailViewHolder {
        public TextView authorView;
        public TextView sourceView;
        public TextView noteView;
        public TextView linkView;
        public TextView extraView;
        public ImageView thumbnail;
        public LinearLayout rowContainer;
        public TextView titleView;
        public TextView countView;
        public TextView dateView;
        public int bookNumber;
        public int chapterNumber;
        public int verseNumber;
        public String name;
        public int highlight;
        public boolean starred;
        public String note;
        public String category;
        public String reference;
        public CharSequence body;
        public String summary;
        public String text;
    }

    public DetailAdapter(Context context, ArrayList objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DetailViewHolder holder;
        // Items must be Verse instances or null; any other type fails this cast with
        // ClassCastException.
        Verse verse = (Verse)getItem(position);
        if(view == null) {
            view = LayoutInflater.from(getContext()).inflate(AnimIds.detailItem, parent, false);
            holder = new DetailViewHolder();
            holder.titleView = view.findViewById(IdIds.heading);
            holder.countView = view.findViewById(IdIds.count);
            holder.dateView = view.findViewById(IdIds.date);
            holder.authorView = view.findViewById(IdIds.author);
            holder.sourceView = view.findViewById(IdIds.source);
            holder.thumbnail = view.findViewById(IdIds.thumbnail);
            holder.rowContainer = view.findViewById(IdIds.row);
            holder.noteView = view.findViewById(IdIds.note);
            holder.linkView = view.findViewById(IdIds.link);
            holder.extraView = view.findViewById(IdIds.extra);
            // The date, note and link views get VerseLinkMovementMethod once, at inflation, so
            // recycled rows keep it without setting it again.
            holder.dateView.setMovementMethod(VerseLinkMovementMethod.getInstance());
            holder.noteView.setMovementMethod(VerseLinkMovementMethod.getInstance());
            holder.linkView.setMovementMethod(VerseLinkMovementMethod.getInstance());
            view.setTag(holder);
        } else {
            // Reuse relies on the tag set above; a convertView not inflated by this adapter would
            // carry no DetailViewHolder.
            holder = (DetailViewHolder)view.getTag();
        }

        // When the item is null, the recycled view and its holder keep whatever the previously
        // bound verse left in them.
        if(verse != null) {
            holder.titleView.setText(verse.getSpanned());
            // Example: a Verse whose getVerse() returns 16 shows "16" in the count view and stores
            // 16 in holder.verseNumber.
            holder.countView.setText(String.valueOf(verse.getVerse()));
            holder.bookNumber = verse.getBook();
            holder.chapterNumber = verse.getChapter();
            holder.verseNumber = verse.getVerse();
            holder.highlight = verse.getHighlight();
            holder.starred = verse.isFavorite();
            holder.note = verse.getNote();
            holder.body = verse.getExtraNoteSpanned();
            holder.summary = verse.getExtraText();
            holder.text = verse.getText();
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
