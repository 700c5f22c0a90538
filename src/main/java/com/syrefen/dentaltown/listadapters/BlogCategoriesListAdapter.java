/*
 * Binds blog categories from a caller-supplied list into rows of the forum-category layout. Each
 * row shows the category's tag name with its post count and hides the description line. The list
 * is held by the adapter rather than passed to ArrayAdapter, so getCount and getItem are
 * overridden to read it, and getView casts each entry to BlogCategory.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.BlogCategory;

import java.text.DecimalFormat;
import java.util.List;

public class BlogCategoriesListAdapter extends ArrayAdapter<BlogCategory> {

    public static class ViewHolder {
        TextView category;
        TextView description;
    }

    private final Context context;
    private final List<Object> categories;

    public BlogCategoriesListAdapter(Context context, int resource, List<Object> categories) {
        super(context, resource);
        this.context = context;
        this.categories = categories;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The fresh holder is used only when a new row is inflated; a recycled row replaces it
        // with the holder stored in its tag, which skips the findViewById lookups.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_forum_category, parent, false);
            holder.category = (TextView) convertView.findViewById(R.id.ForumCategoryName);
            holder.description = (TextView) convertView.findViewById(R.id.ForumCategoryDescription);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        BlogCategory blogCategory = (BlogCategory)categories.get(position);

        if (blogCategory != null) {
            DecimalFormat postCountFormatter = new DecimalFormat("#,###,###");

            // numberOfPosts is a string parsed as an int, so a non-numeric value throws
            // NumberFormatException; the pattern groups digits by thousands, e.g. tag "Ortho" with
            // "1234567" posts shows "Ortho (1,234,567)".
            holder.category.setText(blogCategory.tagName + " (" + postCountFormatter.format(Integer.parseInt(blogCategory.numberOfPosts)) + ")");
            holder.description.setVisibility(TextView.GONE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // ArrayAdapter was built without data and would report zero rows, so the count comes from
        // the held list.
        return categories.size();
    }

    @Override
    public BlogCategory getItem(int position) {
        return (BlogCategory)categories.get(position);
    }

}
