/*
 * Lists continuing-education sections as single-line category rows showing each section's title
 * followed by its order value in parentheses. The data lives in the adapter's own list, which
 * getCount, getItem and getView read, casting entries to Section.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.Section;

import java.util.List;

public class ContinuingEducationCategoriesListAdapter extends ArrayAdapter<Section> {

    public static class ViewHolder {
        TextView category;
    }

    private final Context context;
    private final List<Object> categories;

    public ContinuingEducationCategoriesListAdapter(Context context, int resource, List<Object> categories) {
        super(context, resource);
        this.context = context;
        this.categories = categories;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row swaps this for its tagged holder, so the category view is looked up only
        // when a row is first inflated.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_ce_category, parent, false);
            holder.category = (TextView) convertView.findViewById(R.id.CategoryTitle);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        Section section = (Section)categories.get(position);

        if (section != null) {

            // E.g. title "Implants" with order 3 shows "Implants (3)".
            holder.category.setText(section.title + " (" + section.order + ")");
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // ArrayAdapter was given no items, so without this override the list would show no rows.
        return categories.size();
    }

    @Override
    public Section getItem(int position) {
        return (Section)categories.get(position);
    }

}
