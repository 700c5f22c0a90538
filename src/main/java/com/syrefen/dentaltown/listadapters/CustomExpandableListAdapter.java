/*
 * Supplies the side menu's expandable list. titles gives the groups in order, and children maps
 * each title to its child labels, so a group's children are found by the group's text. Group and
 * child rows are inflated from the side menu layouts, reused through convertView, and filled with
 * the title or label.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.syrefen.dentaltown.R;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Side menu adapter: group titles in order, each with its list of child labels.
 */
public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> titles;
    private final LinkedHashMap<String, List<String>> children;

    public CustomExpandableListAdapter(Context context, List<String> titles, LinkedHashMap<String, List<String>> children) {
        this.context = context;
        this.titles = titles;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return titles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A title with no entry in the map is a group with zero children, so the list does not ask
        // getChild for that group.
        List<String> list = children.get(titles.get(groupPosition));
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return titles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Called for child positions below getChildrenCount, so the list for this title is
        // present.
        return children.get(titles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflating with attachToRoot false takes layout parameters from the parent without adding
        // the row to it; the list adds the row itself.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.list_side_menu_group, parent, false);
        ((TextView) convertView.findViewById(R.id.sideMenuGroupTitle)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.list_side_menu_item, parent, false);
        ((TextView) convertView.findViewById(R.id.sideMenuItemTitle)).setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
