/*
 * Supplies one row per StateProvince in the given list, each a text view showing the entry's name.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.StateProvince;

import java.util.List;

public class StateProvinceListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference; the row count and the rows follow this list.
     */
    List<StateProvince> statesProvinces;
    LayoutInflater inflater;

    public StateProvinceListAdapter(Context context, List<StateProvince> stateProvinces) {
        this.context = context;
        this.statesProvinces = stateProvinces;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.statesProvinces.size();
    }

    @Override
    public Object getItem(int position) {
        // Gives null here and 0 from getItemId for every position, so callers must look up the
        // chosen entry in their own list by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StateProvince stateProvince = this.statesProvinces.get(position);
        Cell cell;

        // New rows are inflated without a parent and their text view is cached in a Cell tag;
        // recycled rows reuse that Cell.
        if(convertView== null) {
            cell = new Cell();
            convertView= inflater.inflate(R.layout.view_state_province, null);
            cell.textView= convertView.findViewById(R.id.row_title);

            convertView.setTag(cell);
        }
        else{
            cell= (Cell) convertView.getTag();
        }

        cell.textView.setText(stateProvince.getName());

        return convertView;
    }

    static class Cell{
        public TextView textView;
    }
}
