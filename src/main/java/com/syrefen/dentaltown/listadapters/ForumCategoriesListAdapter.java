/*
 * Shows forum categories from the caller's list, one name and description per row. The two text
 * views are cached in a holder stored as the row's tag, so recycled rows skip the lookups. The
 * list is typed as Object, and each entry is cast to Forum when it is read.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.Forum;

import java.util.List;

public class ForumCategoriesListAdapter extends ArrayAdapter<Forum> {
    private final Context context;
    private final List<Object> forums;

    public ForumCategoriesListAdapter(Context context, int textViewResourceId,
                                List<Object> objects) {
        // The list is not handed to super; getCount and getItem read the stored list instead.
        super(context, textViewResourceId);
        this.context = context;
        this.forums = objects;
    }

    @Override
    public int getCount() {
        return forums.size();
    }

    @Override
    public Forum getItem(int position) {
        return (Forum) forums.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_forum_category, parent, false);

            // cache view fields into the holder
            viewHolder.category = rowView.findViewById(R.id.ForumCategoryName);
            viewHolder.description = rowView.findViewById(R.id.ForumCategoryDescription);

            // cache the holder with the view
            rowView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) rowView.getTag();

        }

        // A null entry leaves the row unbound and returns it as it was.
        Forum forum = (Forum) forums.get(position);

        if (forum != null) {
            // load row views
            viewHolder.category.setText(forum.name);
            viewHolder.description.setText(forum.description);
            // description must be non-null. An empty description collapses its view so the row
            // shows only the name, and a non-empty one sets it back to visible in case a recycled
            // row had it hidden.
            viewHolder.description.setVisibility(
                    forum.description.isEmpty() ? View.GONE : View.VISIBLE
            );
        }

        return rowView;
    }

    public static class ViewHolder {
        TextView category;
        TextView description;
    }
}
