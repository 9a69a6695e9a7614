/*
 * Shows each item as one line of text, using String.valueOf so that any object type works and a
 * null item shows "null". Rows are recycled through a TextViewHolder kept in the view's tag, and
 * the observer overrides only delegate to ArrayAdapter.
 */
package adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import app.AnimIds;
import app.IdIds;

public abstract class SimpleTextAdapter extends ArrayAdapter implements Filterable {

    public static class TextViewHolder {
        public TextView label;

        public TextViewHolder(View view) {
            label = view.findViewById(IdIds.label);
        }
    }

    public SimpleTextAdapter(Context context, ArrayList list) {
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextViewHolder holder;
        if(view == null) {
            view = LayoutInflater.from(getContext()).inflate(AnimIds.textItem, parent, false);
            holder = new TextViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (TextViewHolder)view.getTag();
        }
        // The text is set on every call, including for reused views, so a recycled row never keeps
        // the previous item's text.
        holder.label.setText(String.valueOf(getItem(position)));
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
