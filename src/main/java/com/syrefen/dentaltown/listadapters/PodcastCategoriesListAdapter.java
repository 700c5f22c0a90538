/*
 * Reuses BlogCategoriesListAdapter's behavior for podcast categories and keeps its own references
 * to the context and category list it passes up.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;

import java.util.List;

public class PodcastCategoriesListAdapter extends BlogCategoriesListAdapter {

    private final Context context;
    private final List<Object> categories;

    public PodcastCategoriesListAdapter(Context context, int rowLayout, List<Object> data) {

        super(context, rowLayout, data);
        this.context = context;
        this.categories = data;

    }
}
