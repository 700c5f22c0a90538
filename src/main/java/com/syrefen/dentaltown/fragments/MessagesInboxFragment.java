/*
 * Message folder page created with its folder number passed in through arguments, and the loading
 * and selection behaviour inherited.
 */
package com.syrefen.dentaltown.fragments;

import android.os.Bundle;

import com.syrefen.dentaltown.listadapters.MessageListAdapter;

public class MessagesInboxFragment extends MessagesBaseFolderFragment {

    public static final String TOPIC_ID = "com.syrefen.dentaltown.TOPIC_ID";

    private static final String LOG_TAG = ActiveTopicFragment.class.getSimpleName();

    private MessageListAdapter adapter;

    /**
     * The folder string is stored under "param1" and parsed to an int in onCreate, so it must be
     * numeric.
     */
    public static MessagesInboxFragment newInstance(String folder) {
        MessagesInboxFragment fragment = new MessagesInboxFragment();
        Bundle args = new Bundle();
        args.putString("param1", folder);
        fragment.setArguments(args);
        return fragment;
    }
}
