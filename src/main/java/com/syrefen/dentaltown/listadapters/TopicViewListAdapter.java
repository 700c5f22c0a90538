/*
 * Binds one shared list of forum posts and ads to list rows, choosing one of four row layouts from
 * each item's runtime class. getView builds a view holder for each new row or reuses the one
 * tagged on a recycled row, then fills it from the item. Post rows wire their like and dislike
 * buttons to toggleThumb, which sends the vote to the server and, on success, writes the new count
 * and status back into the same items list before refreshing. A single static WebView, built and
 * loaded by loadad, is moved into whichever video-ad row is being bound, so loadad has to run
 * before such a row is shown. Paging numbers and post totals are read from the owning fragment,
 * and replies, edits, blocking, sharing and abuse reports are handed back to it.
 */
package com.syrefen.dentaltown.listadapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.syrefen.dentaltown.DT_Activity;
import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.PostReplyActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.TopicViewActivity;
import com.syrefen.dentaltown.UserProfileActivity;
import com.syrefen.dentaltown.fragments.TopicViewFragment;
import com.syrefen.dentaltown.models.BannerAd;
import com.syrefen.dentaltown.models.MemberTag;
import com.syrefen.dentaltown.models.NativeCustomVideoAd;
import com.syrefen.dentaltown.models.Thread;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.models.UserProfile;
import com.syrefen.dentaltown.utils.ApiUtility;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.DT_LinkMovementMethod;
import com.syrefen.dentaltown.utils.DT_TagHandler;
import com.syrefen.dentaltown.utils.DT_TextView;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.syrefen.dentaltown.utils.URLImageParser;
import com.syrefen.dentaltown.utils.URLParser;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TopicViewListAdapter extends ArrayAdapter<Object> {

    /**
     * Row type ids run from 0 to 3 and index the layouts returned by getItemViewType.
     */
    private static final int TYPE_TOPIC = 0;
    private static final int TYPE_NATIVE_CONTENT_AD = 1;
    private static final int TYPE_NATIVE_VIDEO_AD = 2;
    private static final int TYPE_BANNER_AD = 3;
    /**
     * One past the largest type id, so getViewTypeCount reports four types and covers every value
     * getItemViewType can return, which ListView needs to recycle rows by type.
     */
    private static final int TYPE_MAX_COUNT = TYPE_BANNER_AD + 1;

    /**
     * Static, so one ad WebView is shared by every adapter instance and every video-ad row; a view
     * can have only one parent, so getView detaches it before re-adding it.
     */
    public static WebView prerenderedWebView;
    /**
     * Holds the ad page with the site id substituted; it stays null if the asset has never been
     * read successfully.
     */
    public static String adHTML;

    private TopicViewFragment fragment;
    private final Context context;
    /**
     * This is the caller's list itself, not a copy; super is given no list, so getCount and
     * getItem below read from this field instead.
     */
    private final List<Object> items;

    public TopicViewListAdapter(Context context, int resource, List<Object> items, TopicViewFragment fragment) {
        super(context, resource);
        this.context = context;
        this.items = items;
        this.fragment = fragment;

    }

    /**
     * Reads the ad page from assets, puts the configured site id into its targeting call, and
     * loads it into a fresh shared WebView whose client opens links outside the app and retries
     * empty renders.
     */
    public void loadad(){
        try {
            InputStream is = getContext().getAssets().open("ad_content_topic.html");
            // available() is taken as the full length of the asset, and the whole buffer is filled
            // by a single read.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            adHTML = new String(buffer);
            // Only the exact text setTargeting('site_id', ['2']) is rewritten; if the asset does
            // not contain it verbatim, the HTML is used unchanged.
            adHTML = adHTML.replace("setTargeting('site_id', ['2'])", "setTargeting('site_id', ['" + AppProperties.property(context, "SiteId") + "'])");
            Log.d("ad html", adHTML);
        } catch (Exception e) {
            // Any read failure is only logged; adHTML keeps its previous value (null on the first
            // call), and the WebView below is still created and loaded with it.
            Log.d("AD LOAD ERROR", "unable to load ad html");
        }

        // Each call replaces the shared WebView, so a row that still holds the old instance keeps
        // it until getView swaps the new one in.
        prerenderedWebView = new WebView(getContext());
        prerenderedWebView.getSettings().setJavaScriptEnabled(true);
        // The base URL gives the inline HTML an origin for its relative references and scripts;
        // JavaScript is switched on first so the ad scripts can run.
        prerenderedWebView.loadDataWithBaseURL("https://www.forumsite.example", adHTML, "text/html", "UTF-8", "");
        WebViewClient wvc = new WebViewClient()
        {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation the ad page starts is sent to an external viewer, and returning
                // true stops the WebView from loading it itself; only the WebResourceRequest
                // overload is overridden.
                final Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                view.getContext().startActivity(intent);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // reload the ad if it has rendered with no height
                final Timer timer = new Timer();
                // Checks the rendered height once, 2000 ms after each page load finishes; the
                // timer cancels itself inside its one run.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        // TimerTask runs on a background thread, and WebView calls must happen on
                        // the UI thread, so the check is posted to the view.
                        prerenderedWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                // getDocumentHeight is a function defined by the loaded ad page;
                                // evaluateJavascript returns its result as a JSON string.
                                prerenderedWebView.evaluateJavascript("getDocumentHeight()", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        Log.d("Value", s);
                                        // A height of "0" hides the view and reloads it; the
                                        // reload fires onPageFinished again, so the check repeats
                                        // every two seconds until a nonzero height comes back. Any
                                        // other result, including "null" when the function is
                                        // missing, shows the view.
                                        if (s.equals("0")) {
                                            prerenderedWebView.setVisibility(View.GONE);
                                            prerenderedWebView.reload();
                                        }
                                        else {
                                            prerenderedWebView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        });
                    }
                },2000);
            }

            @Override
            public void onLoadResource(WebView view, String url) {

            }
        };

        prerenderedWebView.setWebViewClient(wvc);
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("WrongViewCast")
    @Override
    public View getView(int rowPos, View convertView, ViewGroup parent) {

        int viewType = getItemViewType(rowPos);
        View rowView = convertView;
        TopicViewHolder holder;

        switch(viewType) {
            case TYPE_NATIVE_CONTENT_AD:

                // On a recycled row this new holder is thrown away and the tagged one is used
                // instead.
                NativeContentAdViewHolder nativeAdHolder = new NativeContentAdViewHolder();
                NativeAd nativeAd = (NativeAd) items.get(rowPos);

                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.list_native_content_ad, parent, false);

                    // Each asset view is registered with the NativeAdView so the ads SDK knows
                    // which view shows which asset when it tracks clicks and impressions.
                    nativeAdHolder.contentAdView = (NativeAdView) rowView.findViewById(R.id.nativeAdContentView);
                    nativeAdHolder.headlineTextView = (TextView) rowView.findViewById(R.id.nativeAdHeadline);
                    nativeAdHolder.contentAdView.setHeadlineView(nativeAdHolder.headlineTextView);
                    nativeAdHolder.advertiserTextView = (TextView) rowView.findViewById(R.id.nativeAdAdvertiser);
                    nativeAdHolder.contentAdView.setAdvertiserView(nativeAdHolder.advertiserTextView);
                    nativeAdHolder.bodyTextView = (TextView) rowView.findViewById(R.id.nativeAdText);
                    nativeAdHolder.contentAdView.setBodyView(nativeAdHolder.bodyTextView);
                    nativeAdHolder.imageView = (ImageView) rowView.findViewById(R.id.nativeAdImageView);
                    nativeAdHolder.contentAdView.setImageView(nativeAdHolder.imageView);
                    nativeAdHolder.logoView = (ImageView) rowView.findViewById(R.id.nativeAdLogo);
                    // The logo is registered as the icon view, separate from the main image slot.
                    nativeAdHolder.contentAdView.setIconView(nativeAdHolder.logoView);

                    rowView.setTag(nativeAdHolder);

                }
                else {
                    nativeAdHolder = (NativeContentAdViewHolder) convertView.getTag();
                }

                // A null item leaves a recycled row showing the previous ad's contents.
                if (nativeAd != null) {
                    nativeAdHolder.headlineTextView.setText(nativeAd.getHeadline());
                    nativeAdHolder.advertiserTextView.setText(nativeAd.getAdvertiser());
                    if (nativeAd.getBody() != null) {
                        nativeAdHolder.bodyTextView.setText(nativeAd.getBody());
                        nativeAdHolder.bodyTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        // A row hidden here is made visible again on rebind when a later ad has
                        // a body.
                        nativeAdHolder.bodyTextView.setVisibility(View.GONE);
                    }

                    // Only the first image is shown; an ad with no images shows none.
                    if (!nativeAd.getImages().isEmpty()) {
                        nativeAdHolder.imageView.setImageDrawable(nativeAd.getImages().get(0).getDrawable());
                    }
                    else {
                        nativeAdHolder.imageView.setImageDrawable(null);
                    }
                    if (nativeAd.getIcon() != null) {
                        nativeAdHolder.logoView.setImageDrawable(nativeAd.getIcon().getDrawable());
                        nativeAdHolder.logoView.setVisibility(View.VISIBLE);
                    }
                    else {
                        nativeAdHolder.logoView.setVisibility(View.GONE);
                    }

                    // The ad is attached only after every asset view has been filled.
                    nativeAdHolder.contentAdView.setNativeAd(nativeAd);
                }
                break;
            case TYPE_NATIVE_VIDEO_AD:
                Log.d("dentaltown", "native custom video ad - position: " + rowPos);
                // Video-ad rows hold no per-item data; each one only receives the shared
                // prerendered WebView.
                AdViewHolder adHolder = new AdViewHolder();

                if (convertView == null){
                    rowView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_ad_webview, parent, false);
                    rowView.setTag(adHolder);
                }
                else if (convertView.getTag() instanceof ActiveTopicListAdapter.ViewHolder) {
                    adHolder = new AdViewHolder();
                    rowView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_ad_webview, parent, false);
                    rowView.setTag(adHolder);
                }
                else {

                    adHolder = (AdViewHolder) convertView.getTag();
                }

                // swap the layout's placeholder web view for the shared prerendered ad view
                adHolder.webView = (WebView) rowView.findViewById(R.id.TopicWebView);
                // When no view with that id is left in the row, as after an earlier swap in the
                // same row, nothing is moved.
                if (adHolder.webView != null) {
                    ViewGroup parent1 = (ViewGroup) adHolder.webView.getParent();
                    // Keeping the placeholder's index puts the ad at the same position among its
                    // siblings.
                    int index = parent1.indexOfChild(adHolder.webView);
                    parent1.removeView(adHolder.webView);

                    // The shared view may still sit in another row; addView throws
                    // IllegalStateException if the child already has a parent, so it is detached
                    // first.
                    ViewGroup parent2 = (ViewGroup) prerenderedWebView.getParent();
                    if (parent2 != null) {
                        parent2.removeView(prerenderedWebView);
                    }

                    parent1.addView(prerenderedWebView, index);
                }

                break;
            case TYPE_BANNER_AD:
                BannerAdViewHolder bannerHolder = new BannerAdViewHolder();

                // Both the item and, on reuse, the holder come from this position, so a recycled
                // banner row reloads its WebView with the new banner's URL.
                final BannerAd bannerAd = (BannerAd) items.get(rowPos);
                if (convertView == null) {
                    rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_banner_ad, parent, false);
                    bannerHolder.webView = (WebView) rowView.findViewById(R.id.bannerAdWebView);
                    rowView.setTag(bannerHolder);
                }
                else {
                    bannerHolder = (BannerAdViewHolder) convertView.getTag();
                }

                // Hidden at the start of each bind and only revealed after the page finishes and
                // the fade-in ends, so a stale banner is not shown while the next one loads.
                bannerHolder.webView.setVisibility(View.INVISIBLE);
                bannerHolder.webView.getSettings().setJavaScriptEnabled(true);
                bannerHolder.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

                if (bannerAd != null) {
                    final String url = bannerAd.bannerUrl;
                    // The no-cache request headers, together with LOAD_NO_CACHE and the timestamp
                    // parameter below, keep every load from being served from a cache.
                    Map<String, String> headerMap = new HashMap<>(2);
                    headerMap.put("Pragma", "no-cache");
                    headerMap.put("Cache-Control", "no-cache");

                    // A new client is set on each bind, replacing whatever the recycled WebView
                    // had before.
                    bannerHolder.webView.setWebViewClient(new WebViewClient(){
                        @Override
                        public void onPageFinished(final WebView view, String url) {
                            final Animation animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                            animFadeIn.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Visibility is switched on only when the animation ends.
                                    view.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            view.startAnimation(animFadeIn);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // A banner click is routed by whether URLParser derives a redirect
                            // from it; a null or empty result opens the clicked URL in an external
                            // viewer.
                            String redirectUrl = URLParser.bannerAdRedirectUrl(context, url);
                            if (redirectUrl == null || redirectUrl.isEmpty()) {
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                context.startActivity(intent);
                            }
                            else {
                                // With a redirect, the click is logged to the analytics tracker
                                // and to Firebase and the redirect is opened in the app through
                                // URLParser.parseUrl.
                                Uri uri = Uri.parse(url);
                                // The adapter's context must be a DT_Activity whose application is
                                // MainApplication, or these casts throw ClassCastException.
                                Tracker tracker = ((MainApplication)((DT_Activity) context).getApplication()).getTracker();
                                // The banner and zone ids come from the b and z query parameters,
                                // with fallback text when missing; for example ?b=12&z=3 gives
                                // "Banner ID: 12, Zone: 3".
                                String bannerId = uri.getQueryParameter("b") != null ? uri.getQueryParameter("b") : "No Banner ID";
                                String zone = uri.getQueryParameter("z") != null ? uri.getQueryParameter("z") : "No Zone Id";
                                String eventAction = "Banner ID: " + bannerId + ", Zone: " + zone;
                                tracker.send(new HitBuilders.EventBuilder().setCategory("Banner Ad Clicked").setAction(eventAction).setLabel(url).build());
                                URLParser.parseUrl(context, redirectUrl);

                                Bundle bundle = new Bundle();
                                bundle.putString("value", eventAction);
                                ((MainApplication)((DT_Activity) context).getApplication()).getFirebase().logEvent("Banner_Ad_Clicked", bundle);
                            }
                            // Returning true keeps the banner WebView on its own page in every
                            // branch.
                            return true;
                        }
                    });
                    Date date = new Date();
                    Timestamp ts = new Timestamp(date.getTime());
                    // The suffix starts with '&', so bannerUrl must already carry a query string
                    // for it to form a separate parameter; the value changes with the current time
                    // so repeated loads differ.
                    bannerHolder.webView.loadUrl(url + "&timestamp=" + ts.getNanos() * 1000, headerMap);
                }

                break;
            case TYPE_TOPIC:
            default:
                holder = new TopicViewHolder();
                // Thread here is the imported post model, which shadows java.lang.Thread in this
                // file.
                final Thread thread = (Thread) items.get(rowPos);

                if (convertView == null){
                    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.list_topic_view, parent, false);

                    holder.threadHeader = (LinearLayout) rowView.findViewById(R.id.threadHeader);
                    holder.displayImage = (ImageView) rowView.findViewById(R.id.threadDisplayImage);
                    holder.displayName = (TextView) rowView.findViewById(R.id.threadDisplayName);
                    holder.threadPostDate = (TextView) rowView.findViewById(R.id.threadPostDate);
                    holder.threadMessage = (DT_TextView)rowView.findViewById(R.id.threadMessage);
                    holder.dropDownImage = (ImageView)rowView.findViewById(R.id.dropDownImage);

                    holder.threadRevisionLabel = (TextView)rowView.findViewById(R.id.threadRevisionLabel);
                    holder.threadPostCountLabel = (TextView)rowView.findViewById(R.id.threadPostCountLabel);

                    holder.thumbBtn = (ImageButton)rowView.findViewById(R.id.thumbBtn);
                    holder.thumbBtnDown = (ImageButton)rowView.findViewById(R.id.thumbBtnDown);

                    holder.thumbCountTextView = (TextView)rowView.findViewById(R.id.thumbCountTextView);
                    holder.threadSignature = (DT_TextView)rowView.findViewById(R.id.threadSignature);

                    holder.memberTagFlexBox = (FlexboxLayout)rowView.findViewById(R.id.memberTagFlexBox);
                    rowView.setTag(holder);
                }
                else {
                    holder = (TopicViewHolder) convertView.getTag();

                }

                final TopicViewHolder finalTopicViewHolder = holder;
                // Set on every bind so links in the message respond to taps through the app's own
                // link handling.
                finalTopicViewHolder.threadMessage.setMovementMethod(DT_LinkMovementMethod.getInstance(context));

                if (thread != null){

                    finalTopicViewHolder.displayName.setText(thread.displayName);

                    // A blocked poster's message is replaced by one clickable span covering the
                    // whole notice; tapping it asks the fragment to unblock that user.
                    if (thread.isBlocked) {
                        String blockedMessage = thread.displayName + " is blocked. Click here to unblock";
                        SpannableString ss = new SpannableString(blockedMessage);
                        ss.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                fragment.toggleBlocked(thread.userId,false);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                // Only defers to the default drawing, so the notice gets the
                                // standard link styling.
                                super.updateDrawState(ds);
                            }
                        }, 0, blockedMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        finalTopicViewHolder.threadMessage.setText(ss);
                    }
                    else {
                        // The parsed HTML is cached on the model, so each post is parsed once and
                        // later binds reuse the span; the image getter is built with the TextView
                        // of the bind that first parses it.
                        if (thread.htmlSpan == null) {
                            URLImageParser p = new URLImageParser(finalTopicViewHolder.threadMessage, context);

                            thread.htmlSpan = Html.fromHtml(thread.message, p, new DT_TagHandler(context));
                        }

                        finalTopicViewHolder.threadMessage.setText(thread.htmlSpan);
                    }



                    finalTopicViewHolder.threadMessage.setTextSize(16);
                    // Text selection, and with it the quote action below, is turned off while the
                    // user is timed out.
                    finalTopicViewHolder.threadMessage.setTextIsSelectable(!User.getInstance().isTimeout);
                    finalTopicViewHolder.threadMessage.setFocusable(true);
                    finalTopicViewHolder.threadMessage.setFocusableInTouchMode(true);
                    finalTopicViewHolder.threadMessage.invalidate();

                    finalTopicViewHolder.threadPostDate.setText(thread.postDate);

                    // The default avatar is shown first and stays until Picasso replaces it at the
                    // end of the bind.
                    finalTopicViewHolder.displayImage.setImageResource(R.drawable.user_50);

                    // thumbCount is stored as text (toggleThumb writes it as a string), so this is
                    // setText on a CharSequence and not a resource lookup.
                    finalTopicViewHolder.thumbCountTextView.setText(thread.thumbCount);

                    // The thumb icons are set on every bind from the post's vote state.
                    finalTopicViewHolder.thumbBtn.setImageResource(thread.thumbStatus.equals("1") ? R.drawable.thumb_up_on : R.drawable.thumb_up_off);
                    finalTopicViewHolder.thumbBtnDown.setImageResource(thread.thumbStatus.equals("-1") ? R.drawable.thumb_down_on : R.drawable.thumb_down_off);

                    // A zero revision count hides the label; any other count shows it again.
                    if (thread.revCount.equals("0")) {
                        finalTopicViewHolder.threadRevisionLabel.setVisibility(View.INVISIBLE);
                    }
                    else {
                        finalTopicViewHolder.threadRevisionLabel.setVisibility(View.VISIBLE);
                        finalTopicViewHolder.threadRevisionLabel.setText("Revisions: "+thread.revCount);
                    }

                    // Posts per page come from the user's saved preference, falling back to the
                    // app's TopicsPerPage property.
                    SharedPreferences pref = fragment.getActivity().getSharedPreferences("UserPreferences",0);
                    String postsPerPage = pref.getString("PostsPerPage", null);
                    if (postsPerPage == null) {
                        postsPerPage = AppProperties.property(fragment.getActivity(), "TopicsPerPage");
                    }

                    // The absolute post number adds the earlier pages to the zero-based
                    // rowPosition; for example page 3 with 25 per page and rowPosition 4 gives
                    // (3-1)*25+4+1 = 55. parseInt throws if the setting is not numeric.
                    int postNo = (fragment.currentPage - 1) * Integer.parseInt(postsPerPage) + thread.rowPosition + 1;
                    // Adds thousands separators, so 1234567 is shown as "1,234,567"; the label
                    // reads "Post 55 of 1,234".
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    String postCountFmtStr = formatter.format(fragment.postCount);
                    String postNoFmtStr = formatter.format(postNo);

                    finalTopicViewHolder.threadPostCountLabel.setText("Post "+postNoFmtStr+" of "+postCountFmtStr);

                    // The signature is shown unless the profile explicitly turns it off; a missing
                    // profile or a null flag counts as shown.
                    if ((User.getInstance().userProfile != null) && (User.getInstance().userProfile.showSignatureText != null)) {
                        if (User.getInstance().userProfile.showSignatureText) {
                            finalTopicViewHolder.threadSignature.setText(Html.fromHtml(thread.signature));
                        } else {
                            finalTopicViewHolder.threadSignature.setVisibility(View.INVISIBLE);
                        }
                    }
                    else {
                        finalTopicViewHolder.threadSignature.setText(Html.fromHtml(thread.signature));
                    }


                    // Tag chips are rebuilt from scratch on every bind, so the old chips of a
                    // recycled row are cleared first.
                    if (thread.taggedMembers.size() > 0) {
                        finalTopicViewHolder.memberTagFlexBox.setVisibility(View.VISIBLE);
                        List<View> tagViewList = new ArrayList<View>();
                        finalTopicViewHolder.memberTagFlexBox.removeAllViews();

                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    for (int i = 0; i < thread.taggedMembers.size(); i++) {
                        final MemberTag membTag = thread.taggedMembers.get(i);
                        final int tagIndex = i;

                        // Inflated with no parent, so the XML root's layout params are not
                        // applied; params are set explicitly below.
                        View tagView = inflater.inflate(R.layout.member_tag_view, null);

                        LinearLayout tagContainer = tagView.findViewById(R.id.tagContainer);
                        GradientDrawable shape = new GradientDrawable();

                        // A tag naming the current user gets a different fill color from other
                        // members' tags.
                        if (membTag.userID.equals(User.getInstance().userId)) {
                            shape.setColor(Color.parseColor("#BBD48E"));
                        } else {
                            shape.setColor(Color.parseColor("#f2f2f2"));
                        }
                        shape.setStroke(1, Color.parseColor("#e1e1e1"));
                        shape.setCornerRadius(5f);
                        tagContainer.setBackground(shape);

                        TextView nameText = tagView.findViewById(R.id.userNameText);
                        nameText.setText("@" + membTag.displayName);
                        // measure(0, 0) measures with UNSPECIFIED bounds, so the measured width is
                        // the name's natural one-line width, used below to size the chip.
                        nameText.measure(0, 0);

                        ImageButton removeButton = tagView.findViewById(R.id.remove_button);
                        Boolean current = false;

                        // Only a tag naming the current user gets a working remove button; for
                        // others the button is transparent and disabled.
                        if (membTag.userID.equals(User.getInstance().userId)) {
                            removeButton.setAlpha(1f);
                            removeButton.setEnabled(true);

                            final TopicViewListAdapter adapter = this;
                            removeButton.setOnClickListener(
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                            alertDialog.setTitle(R.string.app_name);
                                            alertDialog.setMessage("Remove this tag? Are you sure?");
                                            alertDialog.setIcon(R.drawable.ic_launcher);
                                            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                    // Confirming posts the tag id to jRemoveUserTag; the
                                                    // model changes only after the server reports
                                                    // success.
                                                    RequestParams params = new RequestParams();

                                                    params.put("tagID", membTag.tagID);
                                                    Log.d("params? ", params.toString());

                                                    RestClient restClient = new RestClient(getContext());
                                                    restClient.post("jRemoveUserTag", params, new RestClientResponseHandler() {
                                                        @Override
                                                        public void onSuccess(JsonObject response) {
                                                            // tagIndex and rowPos are the values captured when
                                                            // this row was bound; the model is edited in place
                                                            // and re-put at the same position, then the list is
                                                            // redrawn.
                                                            thread.taggedMembers.remove(tagIndex);
                                                            Thread thread1 = thread;
                                                            items.remove(rowPos);
                                                            items.add(rowPos, thread1);
                                                            adapter.notifyDataSetChanged();
                                                        }

                                                        @Override
                                                        public void onFailure() {
                                                            // On failure the tag stays in the model and the chip
                                                            // remains.
                                                            Log.d("Dentaltown", "Remove member tag failed");
                                                        }

                                                        @Override
                                                        public void onFinish() {

                                                        }
                                                    });
                                                }
                                            });

                                            alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            alertDialog.create().show();
                                        }
                                    }
                            );
                        }
                        else {
                            removeButton.setAlpha(0f);
                            removeButton.setEnabled(false);
                            removeButton.setLayoutParams(new LinearLayout.LayoutParams(30, 10));
                        }

                            // Tapping a chip's name opens that member's profile by user id.
                            nameText.setOnClickListener(
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getContext(), UserProfileActivity.class);
                                            intent.putExtra("com.syrefen.dentaltown.USER_PROFILE_ID", membTag.userID);
                                            getContext().startActivity(intent);
                                        }
                                    }
                            );

                        // The chip width is the measured name width plus 160 pixels; for a name
                        // 200 px wide the chip is 360 px wide.
                        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(nameText.getMeasuredWidth() + 160, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            tagView.setLayoutParams(params);

                        tagViewList.add(tagView);
                    }

                    // Chips are added in the same order as taggedMembers.
                    for (int i = 0; i < tagViewList.size(); i++) {
                        finalTopicViewHolder.memberTagFlexBox.addView(tagViewList.get(i));
                    }
                    }
                    else {
                        finalTopicViewHolder.memberTagFlexBox.setVisibility(View.GONE);
                    }


                    // Listener wiring is wrapped so an exception is only printed and the rest of
                    // the bind still runs.
                    try {
                        finalTopicViewHolder.thumbBtn.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view) {

                                // Voting on one's own post is refused with a toast, and nothing is
                                // sent.
                                if (User.getInstance().userId.equals(thread.userId)) {
                                    Toast.makeText(getContext(), "You cannot like your own post.", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    // A second tap on an active like sends 0 to clear it; from "0"
                                    // or "-1" it sends 1. The icons change at once, reading
                                    // thumbStatus before toggleThumb updates it, because the
                                    // server reply arrives later.
                                    int thumbDirection = Integer.parseInt(thread.thumbStatus) == 1? 0 : 1;
                                    toggleThumb(rowPos, thumbDirection);
                                    if (thread.thumbStatus.equals("1")) {
                                        finalTopicViewHolder.thumbBtn.setImageResource(R.drawable.thumb_up_off);
                                    } else {
                                        finalTopicViewHolder.thumbBtn.setImageResource(R.drawable.thumb_up_on);
                                        finalTopicViewHolder.thumbBtnDown.setImageResource(R.drawable.thumb_down_off);
                                    }
                                }
                            }
                        });

                        finalTopicViewHolder.thumbBtnDown.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view) {

                                if (User.getInstance().userId.equals(thread.userId)) {
                                    Toast.makeText(getContext(), "You cannot dislike your own post.", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    // Mirrors the like button: a second tap on an active dislike
                                    // sends 0, otherwise -1, and a new dislike turns the like icon
                                    // off.
                                    int thumbDirection = Integer.parseInt(thread.thumbStatus) == -1? 0 : -1;
                                    toggleThumb(rowPos,thumbDirection);
                                    if (thread.thumbStatus.equals("-1")) {
                                        finalTopicViewHolder.thumbBtnDown.setImageResource(R.drawable.thumb_down_off);
                                    } else {
                                        finalTopicViewHolder.thumbBtnDown.setImageResource(R.drawable.thumb_down_on);
                                        finalTopicViewHolder.thumbBtn.setImageResource(R.drawable.thumb_up_off);
                                    }
                                }
                            }
                        });

                        finalTopicViewHolder.dropDownImage.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                // The listener is only set on dropDownImage, so this case is the
                                // only one that fires.
                                switch (v.getId()) {
                                    case (R.id.dropDownImage):
                                        PopupMenu popup = new PopupMenu(getContext(), v);
                                        popup.getMenuInflater().inflate(R.menu.clipboard_popup,
                                                popup.getMenu());

                                        // For logged-in non-admins, edit is removed from other
                                        // people's posts, and a timed-out user also loses reply
                                        // and quote; admins keep every item.
                                        if (User.getInstance() != null && User.getInstance().isLoggedIn() == true && User.getInstance().isAdmin != true) {
                                            if (User.getInstance().userId.equals(thread.userId) == false) {
                                                popup.getMenu().removeItem(R.id.edit);
                                            }
                                            if (User.getInstance().isTimeout) {
                                                popup.getMenu().removeItem(R.id.reply);
                                                popup.getMenu().removeItem(R.id.quote);
                                                popup.getMenu().removeItem(R.id.edit);
                                            }
                                        }

                                        if (thread.isBlocked) {
                                            // The block item's title names the poster and flips
                                            // between block and unblock with the current state.
                                            popup.getMenu().findItem(R.id.block).setTitle("Unblock " + thread.displayName);
                                        }
                                        else {
                                            popup.getMenu().findItem(R.id.block).setTitle("Block " + thread.displayName);
                                        }

                                        popup.show();

                                        // The listener is attached right after show, on the UI
                                        // thread, before any item can be picked.
                                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                                        {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                switch (item.getItemId()) {
                                                    case R.id.share:
                                                        fragment.shareFromList();
                                                        break;
                                                    case R.id.quote:
                                                        int start = finalTopicViewHolder.threadMessage.getText().length();

                                                        // Quoting from the menu converts the whole displayed
                                                        // message back to HTML, so a blocked post quotes the
                                                        // blocked notice.
                                                        CharSequence spannedMessage = finalTopicViewHolder.threadMessage.getText();
                                                        String html = Html.toHtml(new SpannedString(spannedMessage));

                                                        html = HtmlUtility.createSingleBlockquote(html);
                                                        // The quote is a blockquote headed with the poster's
                                                        // name, passed to the reply screen along with the
                                                        // post, topic, forum and subject ids.
                                                        String txt = "<blockquote><span style=\"text-decoration: underline;\">Quote</span>: ("+thread.displayName+")<br/><br/><p>"+html+"</p></blockquote><br/><br/>";

                                                        final Intent intent = new Intent(context, PostReplyActivity.class);
                                                        intent.putExtra("com.syrefen.dentaltown.POST_ID", thread.postId);
                                                        intent.putExtra("com.syrefen.dentaltown.TOPIC_ID", thread.topicId);
                                                        intent.putExtra("com.syrefen.dentaltown.FORUM_ID", thread.forumId);
                                                        intent.putExtra("com.syrefen.dentaltown.SUBJECT", thread.subject);
                                                        intent.putExtra("com.syrefen.dentaltown.QUOTE", txt);
                                                        context.startActivity(intent);

                                                        break;
                                                    case R.id.reply:
                                                        // Reply and edit both go through the fragment with
                                                        // this row's position; only the edit flag differs.
                                                        fragment.startReplyActivity(false, rowPos);
                                                        break;
                                                    case R.id.edit:
                                                        fragment.startReplyActivity(true, rowPos);
                                                        break;
                                                    case R.id.block:
                                                        // Toggles blocking to the opposite of the post's
                                                        // current state.
                                                        fragment.toggleBlocked(thread.userId, !thread.isBlocked);
                                                        break;
                                                    case R.id.report_abuse:
                                                        final Dialog dia  = new Dialog(getContext());
                                                        dia.setContentView(R.layout.dialog_report);
                                                        Button ok = (Button) dia.findViewById(R.id.ok);
                                                        ok.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                EditText reasonText = (EditText) dia.findViewById(R.id.reason);
                                                                String reason = reasonText.getText().toString();
                                                                // OK is refused with a toast until a reason is
                                                                // typed; a non-empty reason is sent through the
                                                                // fragment and closes the dialog.
                                                                if (reason == null || reason.isEmpty()) {
                                                                    Toast.makeText(getContext(), "Please Enter a Reason.", Toast.LENGTH_LONG).show();
                                                                } else {
                                                                    fragment.reportAbuse(thread, reason);
                                                                    dia.dismiss();
                                                                }
                                                            }
                                                        });

                                                        dia.show();
                                                        Button cancel = (Button) dia.findViewById(R.id.cancel);
                                                        cancel.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                dia.dismiss();
                                                            }
                                                        });
                                                        break;
                                                    default:
                                                        break;
                                                }

                                                // Returns true for every item, so the popup treats
                                                // each click as handled.
                                                return true;
                                            }
                                        });
                                }
                            }
                        });
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    final TextView messageView = finalTopicViewHolder.threadMessage;
                    // Adds a quote action to the text-selection toolbar so a selected part of the
                    // message can be quoted.
                    finalTopicViewHolder.threadMessage.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            ((Activity) context).getMenuInflater().inflate(R.menu.context_menu_topic_view, menu);
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            return true;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {

                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.topic_view_context_menu_quote:
                                    int min = 0;
                                    int max = messageView.getText().length();

                                    // The selection is used only while the view has focus;
                                    // otherwise the whole message is quoted.
                                    if (messageView.isFocused()) {
                                        final int selStart = messageView.getSelectionStart();
                                        final int selEnd = messageView.getSelectionEnd();

                                        // Start and end are ordered and clamped at 0, since
                                        // selection ends may be reversed or -1 with no selection;
                                        // for example a start of 40 and an end of 12 gives
                                        // subSequence(12, 40).
                                        min = Math.max(0, Math.min(selStart, selEnd));
                                        max = Math.max(0, Math.max(selStart, selEnd));
                                    }

                                    final CharSequence result = messageView.getText().subSequence(min, max);
                                    String html = Html.toHtml(new SpannedString(result));
                                    // The selection path uses stylizeBlockquotes, while the
                                    // popup's quote uses createSingleBlockquote.
                                    html = HtmlUtility.stylizeBlockquotes(html);
                                    html = "<blockquote><span style=\"text-decoration: underline;\">Quote</span>: (" + thread.displayName + ")<br/><br/><p>" + html + "</p></blockquote><br/><br/>";

                                    final Intent intent = new Intent(context, PostReplyActivity.class);
                                    intent.putExtra("com.syrefen.dentaltown.POST_ID", thread.postId);
                                    intent.putExtra("com.syrefen.dentaltown.TOPIC_ID", thread.topicId);
                                    intent.putExtra("com.syrefen.dentaltown.FORUM_ID", thread.forumId);
                                    intent.putExtra("com.syrefen.dentaltown.SUBJECT", thread.subject);
                                    intent.putExtra("com.syrefen.dentaltown.QUOTE", html);
                                    context.startActivity(intent);

                                    // Closes the selection toolbar once the reply screen is
                                    // started.
                                    mode.finish();
                                    return true;
                                default:
                                    break;
                            }
                            // Other items return false so the system's own selection actions, such
                            // as copy, still run.
                            return false;
                        }
                    });

                    // Tapping the header opens the poster's profile; only the user id travels in
                    // the intent.
                    finalTopicViewHolder.threadHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UserProfile userProfile = new UserProfile();
                            userProfile.userId = thread.userId;
                            userProfile.displayName = thread.displayName;
                            userProfile.avatar = thread.avatar;

                            final Intent intent = new Intent(context, UserProfileActivity.class);
                            intent.putExtra("com.syrefen.dentaltown.USER_PROFILE_ID", thread.userId);
                            ((Activity)context).startActivity(intent);
                        }
                    });

                    // For a blocked poster a generic silhouette is loaded only when the SiteId
                    // property is below 18; otherwise the default avatar set earlier stays.
                    if (thread.isBlocked) {
                        if (Integer.parseInt(AppProperties.property(context, "SiteId")) < 18) {
                            Picasso.get()
                                    .load("https://www.forumsite.example/messageboard/app_themes/default/images/silhouette.jpg")
                                    .placeholder(R.drawable.user_50)
                                    .into(finalTopicViewHolder.displayImage);
                        }
                    }
                    else {
                        // The avatar URL is the user-uploads base, then the user id, /avatars/,
                        // and the file name.
                        Picasso.get()
                                    .load(ApiUtility.getUserUploadsUrl(context) + thread.userId + "/avatars/" + thread.avatar)
                                    .placeholder(R.drawable.user_50)
                                    .into(finalTopicViewHolder.displayImage);
                    }
                }

                break;
        }

        return rowView;
    }

    /**
     * Sends a vote for the post at rowPos and, when the server returns a non-negative count,
     * stores that count and the new direction on the post and redraws. Direction 1 is a like, -1 a
     * dislike, 0 clears the vote. For example, liking a post with 4 likes returns [[5]] in Table
     * and sets thumbCount "5" and thumbStatus "1".
     */
    public void toggleThumb(final int rowPos, final int newDirection) {
        final Thread thread = (Thread)items.get(rowPos);

        RequestParams params = new RequestParams();
        JsonObject jParams = new JsonObject();

        // The fragment must be hosted by a TopicViewActivity or this cast throws; a detached
        // fragment gives null, and the toasts are then skipped.
        TopicViewActivity tmpActivity = (TopicViewActivity)fragment.getActivity();
        // A post counts as the topic itself when its id equals the topic id.
        boolean isTopic = thread.postId.equals(thread.topicId);

        jParams.addProperty("postID", thread.postId);
        jParams.addProperty("isTopic", isTopic?"True":"False");
        jParams.addProperty("posterID", thread.userId);
        jParams.addProperty("thumbDir", newDirection);

        // The arguments are nested as {"args": {...}} and sent as one JSON string in the args form
        // field of jThumbPost.
        final JsonObject _jParams = new JsonObject();
        _jParams.add("args",jParams);

        RestClient restClient = new RestClient(getContext());
        final TopicViewListAdapter adapter = this;
        final TopicViewActivity activity = tmpActivity;
        params.put("args",_jParams.toString());
        restClient.post("jThumbPost", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                JsonArray root = response.getAsJsonArray("Table");

                if( root != null && root.size() > 0) {
                    // The first element of Table must itself be an array whose first value is the
                    // new vote count.
                    JsonArray data = (JsonArray) root.get(0);
                    if (data != null) {
                        // A negative count leaves the model unchanged, but the toast below is
                        // still shown.
                        if (data.get(0).getAsInt() >= 0) {
                            int voteCount = data.get(0).getAsInt();
                            thread.thumbCount = voteCount+"";
                            thread.thumbStatus = String.valueOf(newDirection);

                            // Setting the same object back at rowPos keeps the list the same size
                            // before the redraw.
                            items.set(rowPos,thread);
                            adapter.notifyDataSetChanged();
                        }
                        if (activity != null) {
                            if (newDirection==1) Toast.makeText(activity, "You have liked this post.", Toast.LENGTH_SHORT).show();
                            else if(newDirection==-1) Toast.makeText(activity, "You have disliked this post. (Note: We do not show the number of dislikes.)", Toast.LENGTH_SHORT).show();
                            else if(newDirection==0) Toast.makeText(activity, "You have removed your post preference.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else {
                    // A missing or empty Table is logged with the full response, and the model is
                    // left unchanged.
                    Log.d("Dentaltown", "update thumb failed");
                    Log.d("Dentaltown", response.toString());
                    return;
                }
            }

            @Override
            public void onFailure() {
                // A failed request is only logged; the post's count and status stay as they were.
                Log.d("Dentaltown", "Update Thumb API failed");
                return;
            }

            @Override
            public void onFinish() {
                return;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Items are tested in this order; anything that is not one of the three ad types,
        // including a post, is a topic row and is cast to Thread in getView.
        Object item = items.get(position);
        if (item instanceof BannerAd)
            return TYPE_BANNER_AD;
        else if (item instanceof NativeAd)
            return TYPE_NATIVE_CONTENT_AD;
        else if (item instanceof NativeCustomVideoAd)
            return TYPE_NATIVE_VIDEO_AD;
        else
            return TYPE_TOPIC;
    }

    @Override
    public int getCount() {
        // Reads the adapter's own list, because super was constructed without one.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Tag for banner rows; the WebView is found once when the row is inflated.
     */
    public static class BannerAdViewHolder {
        WebView webView;
    }

    /**
     * Tag for native-ad rows, holding the ad container and the asset views registered with it.
     */
    public static class NativeContentAdViewHolder {
        NativeAdView contentAdView;
        TextView headlineTextView;
        TextView advertiserTextView;
        TextView bodyTextView;
        ImageView imageView;
        ImageView logoView;
    }

    public static class NativeVideoAdViewHolder {
        LinearLayout headerLayout;
        TextView headlineTextView;
        TextView advertiserTextView;
        TextView bodyTextView;
        ImageView playButton;
        ImageView logoView;
        TextView urlLabel;
        LinearLayout urlContainer;
        ImageView posterImageView;
    }

    /**
     * Tag for video-ad rows; webView is looked up again on every bind, since the shared view is
     * swapped in there.
     */
    public static class AdViewHolder {
        WebView webView;
    }

    /**
     * Tag for post rows, filled once per inflated row and reused when the row is recycled.
     */
    public static class TopicViewHolder {
        LinearLayout threadHeader;
        ImageView displayImage;
        TextView displayName;
        TextView threadPostDate;
        DT_TextView threadMessage;
        TextView threadRevisionLabel;
        TextView threadPostCountLabel;
        Spinner spinner;
        ImageButton thumbBtn;
        ImageButton thumbBtnDown;
        ImageView dropDownImage;
        TextView thumbCountTextView;
        DT_TextView threadSignature;

        FlexboxLayout memberTagFlexBox;
    }
}
