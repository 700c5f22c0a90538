/*
 * Holds only a logging tag, taken from ActiveTopicFragment's simple class name.
 */
package com.syrefen.dentaltown.fragments;

public class BookmarkFragment {
    // The logging tag.
    private static final String LOG_TAG = ActiveTopicFragment.class.getSimpleName();

}
