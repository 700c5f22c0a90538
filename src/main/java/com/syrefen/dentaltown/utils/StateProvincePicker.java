/*
 * Dialog fragment listing the states or provinces of one country code. A search box filters the
 * list as the user types, and a tapped entry's name and code go to a StateProvincePickerListener.
 * The data comes from a Base64 string resource holding a JSON object, which is decoded and parsed
 * once in onCreateView, filtered to the country, and sorted by name using the fragment itself as
 * comparator. allStatesProvincesList holds the full filtered set, selectedStatesProvincesList
 * holds what the adapter shows, and search rebuilds the second from the first.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.StateProvinceListAdapter;
import com.syrefen.dentaltown.models.StateProvince;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StateProvincePicker extends DialogFragment implements Comparator<StateProvince> {
    private EditText searchEditText;
    private ListView stateProvinceListView;
    private List<StateProvince> allStatesProvincesList;
    private List<StateProvince> selectedStatesProvincesList;
    private StateProvincePickerListener listener;
    private StateProvinceListAdapter adapter;

    public void setListener(StateProvincePickerListener listener) {
        this.listener = listener;
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }

    public ListView getStateProvinceListView() {
        return stateProvinceListView;
    }

    /**
     * Currency.getInstance throws for an invalid code or a country with no currency, and this
     * returns null instead. Example: "US" gives the currency for Locale en_US.
     */
    public static Currency getCurrencyCode(String code) {
        try {
            return Currency.getInstance(new Locale("en", code));
        } catch (Exception e) {
            // Ignored
        }
        return null;
    }

    private List<StateProvince> getAllStatesProvinces(String countryCode) {
        // Loads only while the list is null, so a later call skips the work and returns null. The
        // result is kept in the fields, not in the return value.
        if (allStatesProvincesList == null) {
            try {
                allStatesProvincesList = new ArrayList<>();
                // load the json from file
                String jsonString = readFileAsString(getActivity());
                // load json into json object
                JSONObject obj = new JSONObject(jsonString);

                Iterator<?> keys = obj.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    StateProvince country = new StateProvince();
                    country.setCode(key);

                    // Each key is a region code mapped to an array whose element 0 is the name and
                    // element 1 the country code, e.g. "XX": ["Name", "CC"].
                    JSONArray data = obj.getJSONArray(key);

                    country.setName(data.getString(0));
                    country.setCountryCode( data.getString(1));

                    // The country match ignores case, so "ca" and "CA" select the same entries.
                    if ( country.getCountryCode().equalsIgnoreCase(countryCode) ) {
                        allStatesProvincesList.add(country);
                    }
                }

                Collections.sort(allStatesProvincesList, this);

                // The shown list starts as a copy of the full sorted list.
                selectedStatesProvincesList = new ArrayList<>();
                selectedStatesProvincesList.addAll(allStatesProvincesList);
                return allStatesProvincesList;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private static String readFileAsString(Context context) throws IOException {

        // The resource text is Base64 and decodes to UTF-8 JSON.
        byte[] data = Base64.decode(context.getResources().getString(R.string.statesProvinces), Base64.DEFAULT);
        return new String(data, "UTF-8");
    }

    /**
     * The arguments go into a Bundle so they survive the fragment being recreated by the system.
     */
    public static StateProvincePicker newInstance(String dialogTitle, String countryCode) {
        StateProvincePicker cp = new StateProvincePicker();

        Bundle bundle = new Bundle();
        bundle.putString("dialogTitle", dialogTitle);
        bundle.putString("countryCode", countryCode);
        cp.setArguments(bundle);
        return cp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)     {
        View rootView = inflater.inflate(R.layout.view_state_province_picker, null);
        Bundle args = getArguments();

        // Without arguments, the title, the size and the data are all skipped.
        if (args != null)
        {
            String title = args.getString("dialogTitle");
            getDialog().setTitle(title);
            int width  = getResources().getDimensionPixelSize(R.dimen.cp_dialog_width);
            int height = getResources().getDimensionPixelSize(R.dimen.cp_dialog_height);
            getDialog().getWindow().setLayout(width, height);

            String countryCode = args.getString("countryCode");
            getAllStatesProvinces( countryCode );
        }

        searchEditText = (EditText) rootView.findViewById(R.id.state_province_picker_search);
        stateProvinceListView = (ListView) rootView.findViewById(R.id.state_province_picker_listview);

        adapter = new StateProvinceListAdapter(getActivity(), selectedStatesProvincesList);

        stateProvinceListView.setAdapter(adapter);
        stateProvinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
            {
                if (listener != null)
                {
                    // index is a position in the filtered list, so it is looked up there rather
                    // than in the full list.
                    StateProvince country = selectedStatesProvincesList.get(index);
                    listener.onSelectStateProvince(country.getName(), country.getCode());
                }
            }
        });

        /*
         * Enables filtering when keyboard is used.
         */
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });


        return rootView;
    }

    private void search(String text) {
        // Rebuilds the shown list from the full list on each keystroke. Matching is a
        // case-insensitive substring test, so empty text restores every entry.
        selectedStatesProvincesList.clear();
        for (StateProvince country : allStatesProvincesList)
        {
            if (country.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)))
                selectedStatesProvincesList.add(country);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public int compare(StateProvince lhs, StateProvince rhs)
    {
        // String.compareTo is case-sensitive, so names starting with an uppercase letter sort
        // before lowercase ones.
        return lhs.getName().compareTo(rhs.getName());
    }
}
