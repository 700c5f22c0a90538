/*
 * Shows member search results as checkable rows, one for each Member in the list passed to the
 * constructor. getCount and getItem are overridden to read that list directly, so the caller keeps
 * the data and calls notifyDataSetChanged after changing it.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.Member;

import java.util.List;

public class MemberSearchListAdapter extends ArrayAdapter<Member>{

    private final Context context;
    private final List<Object> results;

    public MemberSearchListAdapter(Context context, int rowLayout, List<Object> data) {

        // Only the layout id goes to ArrayAdapter. The rows come from results through the
        // overrides below.
        super(context, rowLayout);
        this.context = context;
        this.results = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_member_search_result, parent, false);
            holder.title = (CheckedTextView) convertView.findViewById(R.id.searchTitle);
            holder.content = (TextView) convertView.findViewById(R.id.SearchContent);
            convertView.setTag(holder);
            
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The list is typed Object, so each entry is cast to Member here and in getItem.
        Member result = (Member) results.get(position);
        if (result != null) {

                holder.title.setText(result.displayName);
                // The content line is always hidden, so each row shows only the display name. The
                // check mark mirrors the Member's isSelected flag.
                holder.content.setVisibility(View.GONE);
                holder.title.setChecked(result.isSelected);

        }
        return convertView;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Member getItem(int position) {
        return (Member) results.get(position);
    }

    public static class ViewHolder {

        CheckedTextView title;
        TextView content;

    }
}
