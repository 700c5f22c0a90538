/*
 * Shows one digital magazine issue as a sectioned article list, under a header with the issue's
 * cover, title and date and a cover flow of archive issues that slides in and out. getMagazine
 * asks for either the current issue or the issue in the magazine field. It parses the issue,
 * sections, articles and, the first time only, the archives from one JSON response. Articles are
 * grouped into sections, sorted, and flattened into the adapter as a header row followed by item
 * rows. The magazine field is shared state: a cover tap or the archive dialog sets it before a
 * request, each response overwrites it, and updateHeader and showArchiveCoverFlowDialog read it.
 */
package com.syrefen.dentaltown.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.syrefen.dentaltown.ImageViewerActivity;
import com.syrefen.dentaltown.MagazineArticleDetailActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.CoverFlowListAdapter;
import com.syrefen.dentaltown.listadapters.MagazineListAdapter;
import com.syrefen.dentaltown.models.Article;
import com.syrefen.dentaltown.models.Magazine;
import com.syrefen.dentaltown.models.Section;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.DT_FeatureCoverFlow;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;

/**
 * List fragment for one magazine issue; it also receives the archive dialog's positive-click
 * callback.
 */
public class MagazineFragment extends DT_ListFragment implements MagazineArchiveCoverFlowFragment.MagazineArchiveCoverFlowDialogListener {

    private RelativeLayout mCoverFlowLayout;
    private DT_FeatureCoverFlow mCoverFlow;
    private CoverFlowListAdapter mCoverFlowAdapter;
    private MagazineListAdapter adapter;
    private Activity mActivity;
    private View headerView;

    private TextSwitcher mTitle;

    /**
     * Cover-flow index used when the list finishes loading; this class only ever assigns it 0.
     */
    private int currentPosition;

    /**
     * Archive issues, filled once from the first response that has any and then reused by the
     * cover flow and the archive dialog.
     */
    private ArrayList<Magazine> archives = new ArrayList<Magazine>();
    /**
     * Sections of the issue being shown; each collects its own articles before they are copied
     * into the adapter.
     */
    private ArrayList<Section> sections = new ArrayList<Section>();

    /**
     * Issue selected or shown. A non-null value with an id other than -1 makes getMagazine request
     * that issue, and each parsed response replaces it.
     */
    public Magazine magazine;

    private LinearLayout currentMagazineLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MagazineFragment.
     */
    public static MagazineFragment newInstance(String param1, String param2) {
        MagazineFragment fragment = new MagazineFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach normally sets mActivity first; this falls back to the host activity if it has
        // not.
        if (mActivity == null) {
            mActivity = getActivity();
        }

        getArguments();

        // if our bundle is null
        if (savedInstanceState == null) {
            // A fresh creation starts the cover flow at index 0; after a restore the field keeps
            // its value.
            currentPosition = 0;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // The header view is inflated once and reused, so a recreated list view gets the same
        // header and the same child views.
        if (headerView == null)
            headerView = (mActivity.getLayoutInflater().inflate(R.layout.list_magazine_header, null));
        // The header is not selectable, which is why onListItemClick subtracts the header count
        // from positions.
        getListView().addHeaderView(headerView, null, false);
        getListView().setHeaderDividersEnabled(false);

        adapter = new MagazineListAdapter(mActivity, R.layout.list_magazine_article, items);
        setListAdapter(adapter);

        // On restore the section headers and the issue header are rebuilt; the cover flow and
        // title switcher are set up whenever they are not yet bound to the header view.
        if (savedInstanceState != null) {
            adapter.restoreSectionHeaders();

            if (magazine != null)
                updateHeader();
        }
        if (mCoverFlow == null) {
            mCoverFlowLayout = (RelativeLayout) headerView.findViewById(R.id.coverFlowLayout);
            // Starts the cover flow panel well above its resting place, so the first
            // toggleArchiveCoverFlow slides it down to 0 while fading it in.
            mCoverFlowLayout.setTranslationY(-1000);

            currentMagazineLayout = (LinearLayout) headerView.findViewById(R.id.currentMagazineLayout);

            mTitle = (TextSwitcher) headerView.findViewById(R.id.title);
            // TextSwitcher needs a factory so it can build the two title views it swaps between.
            mTitle.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    return LayoutInflater.from(mActivity).inflate(R.layout.list_magazine_cover_title, null);
                }
            });

            Animation in = AnimationUtils.loadAnimation(mActivity, R.anim.slide_in_top);
            Animation out = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_bottom);
            mTitle.setInAnimation(in);
            mTitle.setOutAnimation(out);

            mCoverFlowAdapter = new CoverFlowListAdapter(mActivity);
            mCoverFlow = (DT_FeatureCoverFlow) headerView.findViewById(R.id.coverflow);
            // Tapping a cover selects that archive issue, clears and reloads the list for it, and
            // toggles the panel.
            mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mCoverFlow.scrollToPosition(position);
                    magazine = archives.get(position);
                    getMagazine(true);
                    toggleArchiveCoverFlow();
                }
            });
            // The title shows the archive name only once scrolling stops on a valid index; it is
            // blanked while scrolling. For example, with 5 archives, positions 0 to 4 update the
            // title and any other position is ignored.
            mCoverFlow.setOnScrollPositionListener(new FeatureCoverFlow.OnScrollPositionListener() {
                @Override
                public void onScrolledToPosition(int position) {
                    Log.d("MagazineApp", "onScrolledToPosition: " + position);
                    if (position >= 0 && position < archives.size()) {
                        mTitle.setText(archives.get(position).name);
                    }
                }


                @Override
                public void onScrolling() {
                    mTitle.setText("");
                }
            });
        }

        emptyView.setText("No magazine articles found...");

        getMagazine(true);
    }

    /**
     * Loads an issue and fills the list. When clearList is true, items, sections and adapter
     * headers are emptied before parsing; otherwise new rows are appended. Every caller in this
     * class passes true.
     */
    public void getMagazine(final boolean clearList) {
        Log.d("MagazineApp", "Get Magazine");
        // Create a new request to the Restful API
        RequestParams params = new RequestParams();
        // The site id is read from app properties and sent with both request kinds.
        params.put("siteId", AppProperties.property(mActivity, "SiteId"));

        if (mActivity == null) {
            mActivity = getActivity();
        }
        // Refresh indicator is turned on here and turned off in onFinish.
        setRefreshing(true);

        // Create a new RestClient object with the Activities Context
        RestClient client = new RestClient(mActivity);
        String methodToRun = "jGetCurrentDigitalMagazine";

        // With no issue selected, or an id of -1, the current issue is requested; otherwise that
        // issue is requested by id.
        if ( magazine != null &&  Integer.parseInt(magazine.id) != -1) {
            params.put("issueID", magazine.id);
            methodToRun = "jGetDigitalMagazineByIssueID";
        }

        client.get(methodToRun, params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                Log.d("response? ", response.toString());

                // The callback may arrive when no activity is set; parsing is then skipped.
                if (mActivity == null) {
                    return;
                }
                // Clear the Items ArrayList
                if (clearList) {
                    items.clear();
                    sections.clear();
                    adapter.clearHeaders();
                }

                // Each Issue row is positional: id, cover image, month, year, name and active
                // flag. JSON nulls become "" or false.
                JsonArray issueArray = response.getAsJsonArray("Issue");
                if (issueArray != null && issueArray.size() > 0) {
                    JsonArray row;
                    Magazine magazine;
                    for (int i = 0; i < issueArray.size(); i++) {
                        row = issueArray.get(i).getAsJsonArray();
                        magazine = new Magazine();
                        // The field is overwritten for every issue row, so the last row wins and
                        // the article and header code below use that issue.
                        MagazineFragment.this.magazine = magazine;
                        magazine.id = (row.get(0).isJsonNull() ? "" : row.get(0).getAsString());
                        magazine.coverImageUrl = (row.get(1).isJsonNull() ? "" : row.get(1).getAsString());
                        magazine.month = (row.get(2).isJsonNull() ? "" : row.get(2).getAsString());
                        magazine.year = (row.get(3).isJsonNull() ? "" : row.get(3).getAsString());
                        magazine.name = (row.get(4).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(row.get(4).getAsString())).toString());
                        magazine.active = (row.get(5).isJsonNull() ? false : row.get(5).getAsBoolean());
                    }
                }

                JsonArray sectionArray = response.getAsJsonArray("Sections");
                if (sectionArray != null && sectionArray.size() > 0) {
                    JsonArray row;
                    Section section;
                    for (int i = 0; i < sectionArray.size(); i++) {
                        row = sectionArray.get(i).getAsJsonArray();
                        section = new Section();
                        // Section rows are id, title and order; a null id becomes -1 and a null
                        // order becomes 0.
                        section.sectionId = (row.get(0).isJsonNull() ? -1 : row.get(0).getAsInt());
                        section.title = (row.get(1).isJsonNull() ? "" : row.get(1).getAsString());
                        section.order = (row.get(2).isJsonNull() ? 0 : row.get(2).getAsInt());
                        section.items = new ArrayList<Article>();
                        sections.add(section);
                    }
                }

                JsonArray articlesArray = response.getAsJsonArray("Articles");
                if (articlesArray != null && articlesArray.size() > 0) {
                    JsonArray row;
                    Article article;
                    for (int i = 0; i < articlesArray.size(); i++) {
                        // Article rows are positional: id, title, subtitle, section id, link,
                        // featured image and author.
                        row = articlesArray.get(i).getAsJsonArray();
                        article = new Article();
                        article.id = JsonUtility.parseString(row, 0);
                        article.title = JsonUtility.parseHtml(row, 1);
                        article.subtitle = JsonUtility.parseHtml(row, 2);
                        article.sectionId = JsonUtility.parseInt(row, 3);
                        article.link = JsonUtility.parseString(row, 4);
                        article.featuredImage = JsonUtility.parseString(row, 5);
                        article.author = (row.get(6).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(row.get(6).getAsString())).toString());
                        // This refers to the fragment's magazine field, which the Issue loop has
                        // just set. If the response had no issues, it is still the issue that was
                        // selected before the request.
                        article.magazineId = magazine.id;

                        // Builds the image path from the two-digit month and the last two digits
                        // of the year. For example, month "3" and year "2015" give "0315",
                        // followed by the file name the row supplied.
                        article.featuredImage = "https://www.media-site.example/images/" + AppProperties.property(mActivity, "AppName") + "/magimages/" +
                                (magazine.month.length() < 2 ? "0" : "") + magazine.month + "" + magazine.year.substring(2, 4) + "/" + article.featuredImage;

                        for (int k = 0; k < sections.size(); k++) {
                            Section section = sections.get(k);
                            // An article with section id 0 is added to every section, so it
                            // appears once under each section header.
                            if (article.sectionId == 0 || article.sectionId == section.sectionId) {
                                section.items.add(article);
                            }

                        }

                    }
                } else {
                    Log.d("MagazineApp", "Articles Array is null");
                }

                // Sections use Section's natural ordering, and their articles keep response order.
                Collections.sort(sections);

                Section s;
                Article a;
                // Flattens the sections into the adapter: each section title becomes a header row,
                // followed by that section's articles as item rows.
                for (int i = 0; i < sections.size(); i++) {
                    s = sections.get(i);
                    adapter.addSectionHeaderItem(s.title);
                    for (int j = 0; j < s.items.size(); j++) {
                        a = s.items.get(j);
                        adapter.addItem(a);
                    }
                }

                // Archives are parsed only while the list is empty, so later responses never
                // replace or duplicate them.
                if (MagazineFragment.this.archives == null || MagazineFragment.this.archives.size() <= 0) {
                    currentPosition = 0;

                    JsonArray archivesArray = response.getAsJsonArray("Archives");
                    if (archivesArray != null && archivesArray.size() > 0) {
                        JsonArray row;
                        Magazine arch;
                        for (int i = 0; i < archivesArray.size(); i++) {
                            row = archivesArray.get(i).getAsJsonArray();
                            arch = new Magazine();
                            arch.id = JsonUtility.parseString(row, 0);
                            arch.month = JsonUtility.parseString(row, 1);
                            arch.year = JsonUtility.parseString(row, 2);
                            arch.name = JsonUtility.parseHtml(row, 3);
                            arch.coverImageUrl = JsonUtility.parseURL(row, 4);

                            MagazineFragment.this.archives.add(arch);
                        }
                        // Sorted by Magazine's natural ordering before the cover flow adapter gets
                        // the list.
                        Collections.sort(MagazineFragment.this.archives);

                        mCoverFlowAdapter.setData(archives);
                        mCoverFlow.setAdapter(mCoverFlowAdapter);

                        // On the first successful archive load the cover flow panel is toggled,
                        // which slides it in from its starting position.
                        toggleArchiveCoverFlow();
                    } else {
                        Log.d("MagazineApp", "Archives Array is null");
                    }
                }
                // Refreshes the cover image, title and issue date from the magazine field.
                updateHeader();
            }

            @Override
            public void onFailure() {
                Log.d("MagazineApp", "Get Magazine Failed");
            }

            @Override
            public void onFinish() {
                // Update the adapter
                adapter.notifyDataSetChanged();

                setRefreshing(false);

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With currentPosition at 0 this scrolls the cover flow to index 1, one
                        // second after the request finishes.
                        mCoverFlow.scrollToPosition(currentPosition + 1);
                    }
                }, 1000);
            }
        });

    }

    @Override
    public void loadMore() {

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // ListView positions include the header view, and the adapter's positions do not, so the
        // header count is removed first.
        position = position - getListView().getHeaderViewsCount();
        // Section header rows are ignored; only article rows open the detail screen.
        if (adapter.isPositionTypeItem(position)) {
            Article article = (Article) adapter.getItem(position);

            Intent intent = new Intent(mActivity, MagazineArticleDetailActivity.class);
            // The whole Article is passed as the extra, under a key named ARTICLE_ID.
            intent.putExtra("com.syrefen.dentaltown.ARTICLE_ID", article);
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        getMagazine(true);
    }

    @Override
    public void onTabSelected(boolean forceRefresh) {
        // A null adapter means the view has not been created yet. Otherwise the list reloads only
        // when forced or when it holds no items.
        if (adapter != null && (forceRefresh || items.size() <= 0)) {
            getMagazine(true);
        }
    }

    @Override
    public void onTabReselected() {
        scrollToTop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu would not be used and the filter action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_magazine, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter action shows or hides the archive cover flow panel.
        if (item.getItemId() == R.id.action_magazine_filter) {
            toggleArchiveCoverFlow();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMagazineArchiveCoverFlowDialogPositiveClick(MagazineArchiveCoverFlowFragment d) {
        // The dialog's chosen issue becomes the selection, and the list is cleared and reloaded
        // for it.
        magazine = d.magazine;
        getMagazine(true);
    }

    /**
     * Opens the archive dialog at the current issue's index, shared with the dialog together with
     * the archives list and this fragment as its listener. Nothing happens when no archives are
     * loaded.
     */
    public void showArchiveCoverFlowDialog() {
        if (archives.size() > 0) {
            int position = 0;
            for (int i = 0; i < archives.size(); i++) {
                // Ids are compared ignoring case. The last match wins, and index 0 is used when
                // none match. A magazine must be selected when archives exist.
                if (archives.get(i).id.equalsIgnoreCase(magazine.id)) {
                    position = i;
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("current", position);
            MagazineArchiveCoverFlowFragment cf = new MagazineArchiveCoverFlowFragment();
            cf.setArguments(bundle);
            cf.archives = archives;
            cf.mListener = this;
            cf.show(mActivity.getFragmentManager(), "coverflow");
        }
    }

    public void toggleArchiveCoverFlow() {
        // GONE means the panel is hidden. It is made visible but transparent first, then slides to
        // translation 0 while fading to full opacity.
        if (mCoverFlowLayout.getVisibility() == View.GONE) {
            // It's currently hidden, so we need to make it visible...
            // Make it invisible so that it isn't drawn yet.
            mCoverFlowLayout.setAlpha(0.0f);
            // Make it visible
            mCoverFlowLayout.setVisibility(View.VISIBLE);
            // Animate to opaque
            mCoverFlowLayout.animate().translationY(0).alpha(1.0f)
                    .setListener(null);
        } else {
            // Slides the panel up by its own height while fading it out. It is set to GONE only
            // when the animation ends, so it stays visible while it animates.
            mCoverFlowLayout.animate().translationY(-mCoverFlowLayout.getHeight()).alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    mCoverFlowLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    private void updateHeader() {
        // Loads the issue cover into the header image with Picasso, using a base path, the AppName
        // property and the issue's coverImageUrl.
        ImageView mBackdrop = (ImageView) headerView.findViewById(R.id.MagazineHeaderImageView);
        Picasso.get()
                .load("https://www.media-site.example/images/"+ AppProperties.property(mActivity, "AppName") + "/" + magazine.coverImageUrl)
                .into(mBackdrop);
        // Tapping the cover opens the image viewer on a URL built from the same parts.
        mBackdrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mActivity, ImageViewerActivity.class);
                i.putExtra("com.syrefen.dentaltown.IMAGE_URL", "http://www.media-site.example/images/" + AppProperties.property(mActivity, "AppName") + "/" + magazine.coverImageUrl);
                startActivity(i);
            }
        });

        TextView text = (TextView) headerView.findViewById(R.id.MagazineTitle);
        text.setText(magazine.name + " Magazine");
        text = (TextView) headerView.findViewById(R.id.MagazineIssue);
        // Months are numbered from 1, so month "3" reads index 2 of the locale's month names, for
        // example "March 2015".
        text.setText(new DateFormatSymbols().getMonths()[Integer.parseInt(magazine.month) - 1] + " " + magazine.year);
    }
}
