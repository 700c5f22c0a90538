/*
 * Shows industry news entries as list rows on top of DT_ListAdapter, which supplies the shared
 * item list, the context and the row-type constants. getView inflates a news row only when no view
 * is handed in, and keeps its child views in a ViewHolder stored as the view's tag. On every call
 * it then fills that holder from the IndustryNews at the given position. Only item rows are
 * filled, and the picture is loaded with Picasso from one of two fields.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.IndustryNews;
import com.squareup.picasso.Picasso;

import java.util.List;

public class IndustryNewsListAdapter extends DT_ListAdapter{

    public IndustryNewsListAdapter(Context context, int textViewResourceId, List<Object> items) {
        super(context, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // This fresh holder is used only when a new row is inflated; a recycled view brings back
        // the holder saved in its tag instead.
        ViewHolder holder = new ViewHolder();

        int rowType = getItemViewType(position);

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (rowType) {

                case TYPE_ITEM:

                    convertView = inflater.inflate(R.layout.list_industry_news, parent, false);
                    holder.title = (TextView) convertView.findViewById(R.id.NewsTitle);
                    holder.subtitle = (TextView) convertView.findViewById(R.id.NewsSubtitle);
                    holder.image = (ImageView) convertView.findViewById(R.id.NewsImage);
                    holder.releaseDate = (TextView) convertView.findViewById(R.id.NewsReleaseDate);
                    break;
                case TYPE_SECTION_HEADER:
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Binding runs on every call, for new and recycled views alike, so each field must be set
        // or hidden here or a recycled row keeps the previous entry's values.
        switch (rowType) {
            case TYPE_ITEM:

                IndustryNews industryNews = (IndustryNews) objects.get(position);

                if (industryNews != null) {

                    holder.title.setText(industryNews.title);
                    holder.subtitle.setText(industryNews.subtitle);
                    holder.releaseDate.setText(industryNews.releaseDate);

                    // An empty subtitle uses GONE, so it takes no space. The image is hidden only
                    // when both imageUrl and featuredImage are empty.
                    holder.subtitle.setVisibility(industryNews.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
                    holder.image.setVisibility(industryNews.imageUrl.isEmpty() && industryNews.featuredImage.isEmpty() ? View.GONE : View.VISIBLE);

                    // imageUrl wins and is a path appended to a fixed media base. featuredImage is
                    // loaded as a full URL only when imageUrl is empty.
                    if (!industryNews.imageUrl.isEmpty()) {
                        Picasso.get().load("https://media.example/UserMedia/0/" + industryNews.imageUrl).into(holder.image);
                    } else if (!industryNews.featuredImage.isEmpty()) {
                        Picasso.get().load(industryNews.featuredImage).into(holder.image);
                    }
                }
                break;

        }
        return convertView;
    }

    public static class ViewHolder {

        TextView title;
        TextView subtitle;
        TextView releaseDate;
        ImageView image;
    }
}
