/*
 * Fills a menu-style list that mixes Section items with plain String section headers, using
 * DT_ListAdapter's shared list, context and row types. Each row type has its own layout with one
 * title text view. The holder is saved as the view's tag, so recycled rows skip findViewById.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.Section;

import java.util.List;

public class MoreListAdapter extends DT_ListAdapter {

    public MoreListAdapter(Context context, int textViewResourceId, List<Object> items) {
        super(context, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();

        int rowType = getItemViewType(position);

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Both row types store their text view in holder.title, so the binding step below sets
            // text the same way for either kind.
            switch (rowType) {

                case TYPE_ITEM:
                    convertView = inflater.inflate(R.layout.list_more, parent, false);
                    holder.title = (TextView) convertView.findViewById(R.id.MoreTitle);
                    break;
                case TYPE_SECTION_HEADER:
                    convertView = inflater.inflate(R.layout.list_more_section_header, parent, false);
                    holder.title = (TextView) convertView.findViewById(R.id.more_section_header);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        switch (rowType) {

            case TYPE_ITEM:

                // Item positions must hold Section objects and header positions must hold Strings.
                // Both casts assume that the row type reported for a position matches what is
                // stored there.
                Section section = (Section) objects.get(position);

                if (section != null) {

                    holder.title.setText(section.title);
                }
                break;
            case TYPE_SECTION_HEADER:

                String title = (String) objects.get(position);

                if (title != null) {

                    holder.title.setText(title);

                }
                break;

        }
        return convertView;
    }


    public static class ViewHolder {

        TextView title;
        ImageView imageView;
    }
}
