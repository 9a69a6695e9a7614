/*
 * Lists BookInfo items and marks the rows whose group matches one selected id. The constructor
 * loads a normal and a selected background, icon and text colour once. setSelectedId changes the
 * id and calls notifyDataSetChanged, and getView then picks one of the two style sets per row by
 * comparing the item's group with selectedId. Rows are recycled through a HighlightViewHolder kept
 * in each view's tag.
 */
package adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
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
import app.DrawableIds;
import app.IdIds;
import app.StringIds;

import androidx.core.content.ContextCompat;

import models.BookInfo;

public class HighlightAdapter extends ArrayAdapter implements Filterable {

    private final int textColor;
    private final Drawable background;
    private final Drawable icon;
    private final int selectedTextColor;
    private final Drawable selectedBackground;
    private final Drawable selectedIcon;
    /**
     * Starts at -1, so no row is styled as selected until some group equals it. The field is
     * public, so writing it directly skips the refresh that setSelectedId performs.
     */
    public long selectedId = -1;

    public static class HighlightViewHolder {
        public LinearLayout container;
        public TextView title;
        public ImageView icon;

        /**
         * The root of the inflated layout is cast to LinearLayout, so the item layout's root must
         * be one.
         */
        public HighlightViewHolder(View view) {
            this.container = (LinearLayout)view;
            this.title = view.findViewById(IdIds.title);
            this.icon = view.findViewById(IdIds.icon);
        }
    }

    public HighlightAdapter(Context context, ArrayList objects) {
        super(context, 0, objects);
        selectedBackground = ContextCompat.getDrawable(context, DrawableIds.selectedBackground);
        background = ContextCompat.getDrawable(context, DrawableIds.background);
        selectedIcon = ContextCompat.getDrawable(context, DrawableIds.selectedIcon);
        icon = ContextCompat.getDrawable(context, DrawableIds.icon);
        textColor = ContextCompat.getColor(getContext(), StringIds.textColor);
        selectedTextColor = ContextCompat.getColor(getContext(), StringIds.selectedTextColor);
    }

    public void setSelectedId(long id) {
        this.selectedId = id;
        // Rebinding the visible rows is what moves the selected style to the new group.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        HighlightViewHolder holder;
        BookInfo book = (BookInfo)getItem(position);
        if(view == null) {
            view = LayoutInflater.from(getContext()).inflate(AnimIds.highlightItem, parent, false);
            holder = new HighlightViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (HighlightViewHolder)view.getTag();
        }

        if(book != null) {
            holder.title.setText(book.getName());
            // Example: with selectedId 3, a book in group 3 gets the selected drawables and
            // colour, and one in group 5 gets the normal set. Both branches set all three
            // properties, because a recycled view may still carry the other style.
            if(book.getGroup() == selectedId) {
                holder.container.setBackground(selectedBackground);
                holder.icon.setImageDrawable(selectedIcon);
                holder.title.setTextColor(selectedTextColor);
            } else {
                holder.container.setBackground(background);
                holder.icon.setImageDrawable(icon);
                holder.title.setTextColor(textColor);
            }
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
