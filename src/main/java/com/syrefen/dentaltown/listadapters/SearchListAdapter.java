/*
 * Shows search results as list rows, binding each SearchGSA's title, content, result type, view
 * and reply counts, post date and forum name to text views that are found once per inflated row
 * and kept in its tag.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.SearchGSA;

import java.util.List;

public class SearchListAdapter extends ArrayAdapter<SearchGSA> {
    private final Context context;
    private final List<Object> results;

    public SearchListAdapter(Context context, int resource, List<Object> results) {
        // The base adapter gets no items; getCount and getItem below read this list, so each
        // element must be a SearchGSA or null.
        super(context, resource);
        this.context = context;
        this.results = results;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        SearchListAdapter.ViewHolder holder = new SearchListAdapter.ViewHolder();

        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = convertView;
        // Views are looked up only for newly inflated rows; recycled rows reuse the holder from
        // their tag.
        if(convertView == null)
        {
            row = inflater.inflate(R.layout.list_search_result, parent, false);
            holder.title = row.findViewById(R.id.SearchTitle);
            holder.content = row.findViewById(R.id.SearchContent);
            holder.resultType = row.findViewById(R.id.ResultType);
            holder.viewCount = row.findViewById(R.id.ViewCount);
            holder.replyCount = row.findViewById(R.id.ReplyCount);
            holder.viewCount = row.findViewById(R.id.ViewCount);
            holder.postDate = row.findViewById(R.id.PostDate);
            holder.forumName = row.findViewById(R.id.ForumName);
            row.setTag(holder);
        }
        else
        {
            holder = (SearchListAdapter.ViewHolder) row.getTag();
        }

        SearchGSA rel = (SearchGSA) this.results.get(position);

        // A null result leaves the row's text unchanged.
        if(rel != null) {
            holder.title.setText(rel.displayTitle);
            holder.content.setText(rel.content);

            holder.resultType.setText(rel.resultType);
            holder.viewCount.setText(rel.viewCount);
            holder.replyCount.setText(rel.replyCount);
            holder.viewCount.setText(rel.viewCount);
            holder.postDate.setText(rel.postDate);
            holder.forumName.setText(rel.forumName);
        }

        return row;
    }

    /**
     * Returns the number of search results in the list
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return this.results.size();
    }


    /**
     * Returns the search result from the list
     * @see android.widget.Adapter#getItem(int)
     */
    public SearchGSA getItem(int item) {
        return (SearchGSA)this.results.get(item);
    }

    /**
     * Holds the row's text views; the fields are package-private and set only in getView.
     */
    public static class ViewHolder
    {
        TextView title;
        TextView content;
        TextView resultType;
        TextView viewCount;
        TextView replyCount;
        TextView forumName;
        TextView postDate;
    }
}
