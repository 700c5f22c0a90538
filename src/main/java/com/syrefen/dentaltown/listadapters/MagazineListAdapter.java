/*
 * Shows magazine articles grouped under section headers, built on DT_ListAdapter, which supplies
 * the shared list, the context and the row types. Each row type inflates its own layout once, and
 * its views are cached in a ViewHolder kept as the view's tag. Each call then binds either an
 * Article or a String header at the given position. An article's image stays hidden until Picasso
 * reports a successful load.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.Article;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MagazineListAdapter extends DT_ListAdapter {

    public MagazineListAdapter(Context context, int textViewResourceId, List<Object> items) {
        super(context, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();

        int rowType = getItemViewType(position);

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The two row types use different layouts. A header holder fills only title, so its
            // other fields stay null and must not be touched for header rows.
            switch (rowType) {
                case TYPE_ITEM:
                    convertView = inflater.inflate(R.layout.list_magazine_article, parent, false);
                    holder.featuredImage = (ImageView) convertView.findViewById(R.id.featuredImage);
                    holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.contentLayout);
                    holder.title = (TextView) convertView.findViewById(R.id.ArticleTitle);
                    holder.subtitle = (TextView) convertView.findViewById(R.id.ArticleSubtitle);
                    holder.author = (TextView) convertView.findViewById(R.id.ArticleAuthor);
                    break;
                case TYPE_SECTION_HEADER:
                    convertView = inflater.inflate(R.layout.list_magazine_section_header, parent, false);
                    holder.title = (TextView) convertView.findViewById(R.id.magazine_section_header);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        switch (rowType) {
            case TYPE_ITEM:

                // Item positions hold Article objects, while header positions hold plain Strings
                // in the same list.
                Article article = (Article) objects.get(position);

                if (article != null) {

                    // The image is hidden and this view's pending Picasso request is cancelled
                    // first. Otherwise a recycled row could show, or later receive, the previous
                    // article's image.
                    holder.featuredImage.setVisibility(View.GONE);
                    Picasso.get().cancelRequest(holder.featuredImage);
                    // The http-to-https rewrite is stored back into the Article, so later binds of
                    // the same entry already see the rewritten URL.
                    article.featuredImage = article.featuredImage.replace("http:", "https:");
                    if (!article.featuredImage.isEmpty()) {
                        // A final local is needed so the anonymous callback can reach this row's
                        // view.
                        final ImageView featuredImage = holder.featuredImage;
                        Picasso.get().load(article.featuredImage).noFade().into(holder.featuredImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The image becomes visible only after a successful load. onError
                                // leaves it GONE, so rows whose image fails take no image space.
                                // noFade skips Picasso's fade-in.
                                featuredImage.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
                    }
                    holder.title.setText(article.title);
                    holder.author.setText(article.author);
                    // The author and subtitle collapse with GONE when empty, so short entries
                    // close up instead of leaving blank lines.
                    holder.author.setVisibility(article.author.isEmpty() ? View.GONE : View.VISIBLE);
                    holder.subtitle.setText(article.subtitle);
                    holder.subtitle.setVisibility(article.subtitle.isEmpty() ? View.GONE : View.VISIBLE);

                }
                break;
            case TYPE_SECTION_HEADER:

                // The cast assumes that a position reported as a header stores a String.
                String title = (String) objects.get(position);

                if (title != null) {

                    holder.title.setText(title);

                }
                break;

        }
        return convertView;
    }

    public static class ViewHolder {

        LinearLayout contentLayout;
        TextView title;
        TextView author;
        TextView subtitle;
        ImageView featuredImage;
    }
}
