/*
 * Message folder page made from a folder number, with all listing and selection behaviour
 * inherited.
 */
package com.syrefen.dentaltown.fragments;

import android.os.Bundle;

import com.syrefen.dentaltown.listadapters.MessageListAdapter;

public class MessagesSentFragment extends MessagesBaseFolderFragment {

    public static final String TOPIC_ID = "com.syrefen.dentaltown.TOPIC_ID";

    private static final String LOG_TAG = ActiveTopicFragment.class.getSimpleName();

    private MessageListAdapter adapter;

    /**
     * Stores the folder under "param1", where onCreate parses it as an int, so a non-numeric
     * string fails there.
     */
    public static MessagesSentFragment newInstance(String folder) {
        MessagesSentFragment fragment = new MessagesSentFragment();
        Bundle args = new Bundle();
        args.putString("param1", folder);
        fragment.setArguments(args);
        return fragment;
    }
}
