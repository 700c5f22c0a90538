/*
 * Base for the tabbed section fragments: holds presetPosition and refreshOnLoad for subclasses and
 * supplies empty tab callbacks that ClassifiedsFragment and ContinuingEducationFragment override.
 */
package com.syrefen.dentaltown.fragments;

import androidx.fragment.app.Fragment;

public class DT_Fragment extends Fragment {
    public int presetPosition;
    public boolean refreshOnLoad;

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onTabSelected(boolean forceRefresh) {

    }

    public void onTabUnselected() {

    }

    public void onTabReselected() {

    }

    public DT_Fragment() {
        // Required empty public constructor
    }

}
