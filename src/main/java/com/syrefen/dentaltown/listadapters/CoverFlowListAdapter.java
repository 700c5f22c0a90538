/*
 * Feeds the archive cover flow one full-size ImageView per Magazine. Each cover is loaded with
 * Picasso from an address built from a fixed image path, the AppName property and the issue's
 * coverImageUrl. setData stores the caller's list itself and tells the view to refresh.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.Magazine;
import com.syrefen.dentaltown.utils.AppProperties;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Covers of the magazine archive issues for the cover flow.
 */
public class CoverFlowListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Magazine> data = new ArrayList<Magazine>();

    public CoverFlowListAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<Magazine> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Magazine getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused only when it is an ImageView; anything else gets a new view.
        ImageView cover = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        cover.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cover.setScaleType(ImageView.ScaleType.FIT_XY);
        // FIT_XY stretches the cover to fill the cell, and the placeholder drawable shows until
        // the cover has loaded.
        Picasso.get()
                .load("https://www.media-site.example/images/" + AppProperties.property(context, "AppName") + "/" + getItem(position).coverImageUrl)
                .placeholder(R.drawable.picture_background)
                .into(cover);
        return cover;
    }
}
