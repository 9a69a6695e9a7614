/*
 * Binds IconLabel items into icon-and-label rows for a MenuBaseAdapter-based menu, caching the two
 * child views in an IconTextViewHolder kept as each row's tag.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.skydoves.powermenu.MenuBaseAdapter;

import app.AnimIds;
import app.IdIds;

import app.ads2.IconLabel;

public class IconTextAdapter extends MenuBaseAdapter {

    static class IconTextViewHolder {
        TextView label;
        ImageView icon;

        IconTextViewHolder(View view) {
            icon = view.findViewById(IdIds.itemIcon);
            label = view.findViewById(IdIds.itemLabel);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Context context = parent.getContext();
        IconTextViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(AnimIds.iconTextItem, parent, false);
            holder = new IconTextViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (IconTextViewHolder) view.getTag();
        }

        // Each item must be a non-null IconLabel; a null item makes the next line throw
        // NullPointerException.
        IconLabel item = ((IconLabel)getItem(position));

        holder.icon.setImageDrawable(item.getIcon());
        holder.label.setText(item.getLabel());

        // The filled view is handed to MenuBaseAdapter.getView, and that call's result, not the
        // local view, is what this method returns.
        return super.getView(position, view, parent);
    }

}
