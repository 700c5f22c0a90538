package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.TreeSet;

/**
 * List adapter with two row types: items (type 0) and section headers (type 1, held as Strings).
 * The header positions are kept apart from the list, so clearing the list needs clearHeaders too.
 */
public class DT_ListAdapter extends ArrayAdapter<Object> {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SECTION_HEADER = 1;

    protected Context context;
    protected List<Object> objects;
    private final TreeSet<Integer> sectionHeaders = new TreeSet<>();

    public DT_ListAdapter(Context context, int resource, List<Object> objects) {
        super(context, resource, objects);
        this.context = context;
        this.objects = objects;
    }

    public void addItem(Object item) {
        objects.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(String header) {
        objects.add(header);
        sectionHeaders.add(objects.size() - 1);
        notifyDataSetChanged();
    }

    public void clearHeaders() {
        sectionHeaders.clear();
    }

    /** Rebuilds the header positions from the String elements of the list. */
    public void restoreSectionHeaders() {
        sectionHeaders.clear();
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) instanceof String)
                sectionHeaders.add(i);
        }
    }

    public boolean isPositionTypeItem(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeaders.contains(position) ? TYPE_SECTION_HEADER : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
