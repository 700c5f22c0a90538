/*
 * Renders classified ads into rows with title, snippet, category path, posting date, location, and
 * either a price, a "resume attached" label or a thumbnail. The ads list is kept by the adapter,
 * not given to ArrayAdapter, so getCount and getItem read it directly. In getView the price branch
 * first sets price, label and title padding. A category "5" check then overrides that choice, and
 * the image is shown only for other categories that have a non-empty image URL, loaded through
 * Picasso.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.ClassifiedAd;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ClassifiedsListAdapter extends ArrayAdapter<ClassifiedAd> {

    public static class ViewHolder {
        TextView title;
        TextView description;
        TextView price;
        TextView category;
        TextView postedOn;
        TextView location;
        ImageView image;
        TextView resumeView;
        LinearLayout adTitleContainer;
    }

    private final Context context;
    private final List<Object> ads;

    public ClassifiedsListAdapter(Context context, int resource, List<Object> ads) {
        super(context, resource);
        // A null argument falls back to the adapter's getContext(); the field is used later for
        // display density.
        this.context = context == null ? getContext() : context;
        this.ads = ads;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Kept only for newly inflated rows; a recycled row supplies its tagged holder instead.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_classified_ad, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.adTitle);
            holder.description = (TextView) convertView.findViewById(R.id.adDescription);
            holder.price = (TextView) convertView.findViewById(R.id.adPrice);
            holder.category = (TextView) convertView.findViewById(R.id.adCategory);
            holder.postedOn = (TextView) convertView.findViewById(R.id.adPostedOn);
            holder.location = (TextView) convertView.findViewById(R.id.adLocation);
            holder.image = (ImageView) convertView.findViewById(R.id.adImage);
            holder.resumeView = (TextView) convertView.findViewById(R.id.adResumeAttached);
            holder.adTitleContainer = (LinearLayout)convertView.findViewById(R.id.ad_title_container);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        ClassifiedAd ad = (ClassifiedAd) ads.get(position);

        if (ad != null) {

            // Density converts dp to pixels for the right padding, e.g. at density 2.0 the 100 dp
            // price space becomes 200 px; the left padding of 10 is raw pixels.
            float scale = context.getResources().getDisplayMetrics().density;

            holder.description.setText(ad.adSnippet);
            if (ad.price > 0) {
                holder.price.setText(ad.formattedPrice);
                holder.price.setVisibility(TextView.VISIBLE);
                holder.resumeView.setVisibility(TextView.GONE);

                //save space on first line for price indicator
                holder.adTitleContainer.setPadding(10, 0, (int)(100 * scale), 0);
            }
            else {
                holder.price.setVisibility(TextView.GONE);

                //only show the Resume Attached label for category 5 ads with an attachment
                if (ad.categoryId.equals("5") && !"".equals(ad.imageURL))
                {
                    //save space on first line for the resume label
                    holder.adTitleContainer.setPadding(10, 0, (int)(120 * scale), 0);
                    holder.resumeView.setVisibility(TextView.VISIBLE);
                }
                else {
                    // No price and no resume: plain 10 px padding on both sides, and the label is
                    // hidden because a recycled row may have shown it.
                    holder.adTitleContainer.setPadding(10, 0, 10, 0);
                    holder.resumeView.setVisibility(TextView.GONE);
                }
            }

            //category 5 ads with an attachment: hide the price and show the resume label
            if (ad.categoryId.equals("5") && !"".equals(ad.imageURL))
            {
                // Runs after the price branch, so a category "5" ad with an attachment ends with
                // price hidden, label shown and 120 dp padding even when its price is above zero.
                holder.price.setVisibility(TextView.GONE);
                holder.resumeView.setVisibility(TextView.VISIBLE);
                holder.adTitleContainer.setPadding(10, 0, (int)(120 * scale), 0);
            }

            // Hidden here; the imageURL check below skips category 5 ads, so the image stays
            // hidden.
            if (ad.categoryId.equals("5"))
            {
                holder.image.setVisibility(ImageView.GONE);
            }

            holder.title.setText(ad.title);
            holder.category.setText(ad.categoryName + " > " + ad.subCategoryName);
            holder.postedOn.setText("Posted On: " + ad.postedOn);
            holder.location.setText("Location: " + ad.location);

            // Every path sets the image visibility so a recycled row never keeps a previous ad's
            // picture state; the placeholder shows until Picasso finishes loading.
            if (!ad.categoryId.equals("5") && !"".equals(ad.imageURL)) {
                holder.image.setVisibility(ImageView.VISIBLE);
                Picasso.get().load(ad.imageURL).placeholder(R.drawable.picture_background).into(holder.image);
            } else {
                holder.image.setVisibility(ImageView.GONE);
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // ArrayAdapter holds no items here and would report zero, so the count comes from the ads
        // list.
        return ads.size();
    }

    @Override
    public ClassifiedAd getItem(int position) {
        return (ClassifiedAd) ads.get(position);
    }
}
