package com.syrefen.dentaltown.fragments;

/**
 * Common base of the blogs and podcasts hub fragments that BlogsMainActivity hosts.
 */
public class BlogsBaseFragment extends DT_Fragment {

    public BlogsBaseFragment() {
        // Required empty public constructor
    }
}
