/*
 * Builds a searchable pick list of countries or regions from JSON held Base64-encoded in string
 * resources, and reports the tapped row's name and code to a listener. getAllCountries fills
 * allCountriesList once and copies it into selectedCountriesList, the list the adapter shows;
 * typing in the search field refills that copy from the full list. The flags must be set before
 * the first load, since a loaded list is kept until allCountriesList is nulled. onCreateView calls
 * getAllCountries itself, and the picker serves as its own comparator for sorting by name.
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

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog listing countries, sorted by name, with a search filter. By default it gives ISO 3166
 * alpha-2 codes. With loadingDTCountryCodes it lists the site's countries, and with one of the
 * loadingDT...States/Provinces flags the states or provinces of US, CA or UK; in those modes the
 * codes are "ABBREV-ID", ID being the site's location id.
 */
public class CountryPicker extends DialogFragment implements Comparator<StateProvince> {
    public boolean loadingDTCountryCodes;
    public boolean loadingDTUSStates;
    public boolean loadingDTCAProvinces;
    public boolean loadingDTUKProvinces;
    public List<StateProvince> allCountriesList;

    /**
     * The adapter is built on this very list object, so it is only cleared and refilled, never
     * replaced, or the adapter would keep showing the old rows.
     */
    private List<StateProvince> selectedCountriesList = new ArrayList<>();
    private CountryPickerListener listener;
    private StateProvinceListAdapter adapter;
    /**
     * English collation orders names by letter rather than by raw char value, so lower-case or
     * accented names sort among the others.
     */
    private final Collator collator = Collator.getInstance(Locale.ENGLISH);

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the list chosen by the flags when allCountriesList is null; set it to null to reload.
     * Does nothing without a context; the list is then loaded when the dialog is shown.
     */
    public void getAllCountries() {
        Context context = getActivity();
        if (allCountriesList != null || context == null) {
            return;
        }
        allCountriesList = new ArrayList<>();
        try {
            if (loadingDTCountryCodes || loadingDTUKProvinces || loadingDTCAProvinces || loadingDTUSStates) {
                // When several flags are set, site countries win, then UK, then CA, then US; for
                // example loadingDTUSStates and loadingDTCAProvinces both true gives "CA".
                String group = loadingDTCountryCodes ? "DT" : loadingDTUKProvinces ? "UK" : loadingDTCAProvinces ? "CA" : "US";
                // Each value holds the name at 0 and the list it belongs to at 1 ("DT" for countries).
                JSONObject obj = new JSONObject(decode(context, R.string.dtLocations));
                Iterator<?> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONArray data = obj.getJSONArray(key);
                    if (data.getString(1).equals(group)) {
                        // The key becomes the code and the group becomes the country code, so a US
                        // state row carries "US" and a site country carries "DT".
                        allCountriesList.add(entry(key, data.getString(0), group));
                    }
                }
            } else {
                JSONObject obj = new JSONObject(decode(context, R.string.countries));
                Iterator<?> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // In the default JSON each key maps straight to the name, and the key doubles
                    // as the country code.
                    allCountriesList.add(entry(key, obj.getString(key), key));
                }
            }
        } catch (Exception e) {
            // A parse error part-way keeps the rows read before it, which are still sorted and
            // shown below.
            e.printStackTrace();
        }

        // Sorting the full list once is enough, because search walks it in order and so filtered
        // rows keep the same order.
        Collections.sort(allCountriesList, this);

        // The shown list is kept separately so filtering never alters the full list.
        selectedCountriesList.clear();
        selectedCountriesList.addAll(allCountriesList);
        // On the first call from onCreateView the adapter does not exist yet; a later reload
        // refreshes an open list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private static StateProvince entry(String code, String name, String countryCode) {
        StateProvince country = new StateProvince();
        country.setCode(code);
        country.setName(name);
        country.setCountryCode(countryCode);
        return country;
    }

    private static String decode(Context context, int resId) throws Exception {
        // Base64.DEFAULT accepts line breaks in the resource text, and the bytes are read as UTF-8
        // so non-ASCII names come through.
        byte[] data = Base64.decode(context.getResources().getString(resId), Base64.DEFAULT);
        return new String(data, "UTF-8");
    }

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker cp = new CountryPicker();

        Bundle bundle = new Bundle();
        bundle.putString("dialogTitle", dialogTitle);
        // Keeping the title in the arguments lets it survive the fragment being recreated.
        cp.setArguments(bundle);
        return cp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_state_province_picker, null);
        Bundle args = getArguments();

        // Only a picker made by newInstance has arguments, so only it gets the title and the fixed
        // size from the dimension resources.
        if (args != null) {
            getDialog().setTitle(args.getString("dialogTitle"));
            int width = getResources().getDimensionPixelSize(R.dimen.cp_dialog_width);
            int height = getResources().getDimensionPixelSize(R.dimen.cp_dialog_height);
            getDialog().getWindow().setLayout(width, height);
        }

        getAllCountries();

        EditText searchEditText = (EditText) rootView.findViewById(R.id.state_province_picker_search);
        ListView countryListView = (ListView) rootView.findViewById(R.id.state_province_picker_listview);

        // Created after getAllCountries so that it starts out showing the full list.
        adapter = new StateProvinceListAdapter(getActivity(), selectedCountriesList);

        countryListView.setAdapter(adapter);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                if (listener != null) {
                    // The index counts rows of the filtered list, so the row is looked up there;
                    // after typing "can", index 0 is the first matching name, not the first
                    // country overall.
                    StateProvince country = selectedCountriesList.get(index);
                    listener.onSelectCountry(country.getName(), country.getCode());
                }
            }
        });

        /*
         * Enables filtering when keyboard is used.
         */
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });

        return rootView;
    }

    private void search(String text) {
        selectedCountriesList.clear();
        if (allCountriesList != null) {
            // Matching is a case-insensitive substring test on the name only, never the code;
            // empty text matches every name and restores the full list.
            String lower = text.toLowerCase(Locale.ENGLISH);
            for (StateProvince country : allCountriesList) {
                if (country.getName().toLowerCase(Locale.ENGLISH).contains(lower))
                    selectedCountriesList.add(country);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public int compare(StateProvince lhs, StateProvince rhs) {
        // Only names are compared, so entries with equal names keep their loading order, as
        // Collections.sort is stable.
        return collator.compare(lhs.getName(), rhs.getName());
    }
}
