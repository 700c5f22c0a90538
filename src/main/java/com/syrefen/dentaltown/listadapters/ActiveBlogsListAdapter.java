/*
 * Renders each blog in the supplied list as a row showing title, description, a meta line with
 * pluralised view and post counts, the last-updated date and two optional images loaded through
 * Picasso. A row's child views are looked up once, cached in a ViewHolder kept as the row's tag,
 * and rebound each time the list recycles that row. Count and items come straight from the list
 * given to the constructor, not from ArrayAdapter's own storage.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.Blog;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ActiveBlogsListAdapter extends ArrayAdapter<Blog> {

    public final Context context;
    /**
     * Elements are typed as Object and cast to Blog on every read, so any non-Blog element makes
     * getView and getItem throw ClassCastException.
     */
    private final List<Object> blogs;

    public ActiveBlogsListAdapter(Context context, int resourceId, List<Object> blogs) {

        // No list is handed to the superclass, so its internal storage stays empty; getCount and
        // getItem are overridden to read the blogs field instead.
        super(context, resourceId);
        this.context = context == null ? getContext() : context;
        this.blogs = blogs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A null convertView means no row is available for reuse, so the layout is inflated and
        // its children cached; otherwise the holder is taken from the recycled row's tag.
        if (convertView == null) {

            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_active_blog, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.title = convertView.findViewById(R.id.BlogTitle);
            viewHolder.description = convertView.findViewById(R.id.BlogDescription);
            viewHolder.meta = convertView.findViewById(R.id.BlogMetaLabel);
            viewHolder.lastUpdated = convertView.findViewById(R.id.LastUpdatedLabel);
            viewHolder.avatarImageView = convertView.findViewById(R.id.avatarImageView);
            viewHolder.blogPostImageView = convertView.findViewById(R.id.BlogPostImageView);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Blog blog = (Blog) this.blogs.get(position);

        if (blog != null) {
            viewHolder.title.setText(blog.blogTitle);
            viewHolder.description.setText(blog.blogDescription);
            // Counts are compared as strings, so only the exact text "1" stays singular: "1" gives
            // "1 view", "12" gives "12 views", and "0" gives "0 views".
            String viewCountSuffix = "";
            if ("1".equals(blog.viewCount)){
                viewCountSuffix = "";}
            else{
                viewCountSuffix = "s";}
            String postCountSuffix = "";
            if ("1".equals(blog.postCount)){
                postCountSuffix = "";}
            else{
                postCountSuffix = "s";}
            viewHolder.meta.setText(blog.displayName + " | " + blog.viewCount + " view" + viewCountSuffix + " | " + blog.postCount + " post" + postCountSuffix);
            viewHolder.lastUpdated.setText("Last Updated: " + blog.lastUpdateDate);

            // Only an exact empty string hides the avatar; any other value, null included, goes to
            // Picasso with the user_100 placeholder shown until the image arrives.
            if ("".equals(blog.blogAvatarImage)) {
                viewHolder.avatarImageView.setVisibility(View.GONE);
            } else {
                Picasso.get().load(blog.blogAvatarImage).placeholder(R.drawable.user_100).into(viewHolder.avatarImageView);
                // Visibility is set on both branches because a recycled row may arrive with this
                // view hidden by an earlier blog.
                viewHolder.avatarImageView.setVisibility(View.VISIBLE);
            }
            if ("".equals(blog.blogImage)) {
                viewHolder.blogPostImageView.setVisibility(View.GONE);
            } else {
                Picasso.get().load(blog.blogImage).placeholder(R.drawable.user_100).into(viewHolder.blogPostImageView);
                viewHolder.blogPostImageView.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return this.blogs.size();
    }

    @Override
    public Blog getItem(int position) {
        return (Blog) this.blogs.get(position);
    }

    public static class ViewHolder {
        TextView title;
        TextView description;
        TextView meta;
        TextView lastUpdated;
        ImageView avatarImageView;
        ImageView blogPostImageView;
    }
}
