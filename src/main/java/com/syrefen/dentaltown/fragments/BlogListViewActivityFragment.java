/*
 * Fragment that only inflates the fragment_blog_list_view layout and keeps no state of its own.
 */
package com.syrefen.dentaltown.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.syrefen.dentaltown.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class BlogListViewActivityFragment extends Fragment {

    public BlogListViewActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false stops inflate from adding the view to container; the fragment manager
        // attaches the returned view.
        return inflater.inflate(R.layout.fragment_blog_list_view, container, false);
    }
}
