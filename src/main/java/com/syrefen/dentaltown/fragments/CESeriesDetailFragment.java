/*
 * Shows one continuing-education series: a header with the series details and purchase buttons,
 * and a list of the courses in the series below it. onCreate keeps only the series id from the
 * arguments, and onViewCreated builds the header and list and either redraws saved data or calls
 * getSeries. getSeries fetches the series, the member's payment status and the courses in one
 * request, fills the shared series object and the inherited items list, then redraws the header
 * and notifies the adapter. The buttons check login, then either open the purchase screen with
 * request code 1 or scroll the list, and a successful purchase result reloads everything.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrefen.dentaltown.CECourseDetailActivity;
import com.syrefen.dentaltown.CEPurchaseActivity;
import com.syrefen.dentaltown.ImageViewerActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.CoursesListAdapter;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.Series;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.DT_LinkMovementMethod;
import com.syrefen.dentaltown.utils.DT_TagHandler;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.syrefen.dentaltown.utils.URLImageParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

public class CESeriesDetailFragment extends DT_ListFragment {

    private static final String LOG_TAG = "CESeriesDetailFragment";

    /**
     * Single Series instance, filled in place by every getSeries response; until a response
     * arrives only seriesId is set.
     */
    private Series series;
    /**
     * Kept across view recreation, so the widget fields below keep pointing into this one inflated
     * header.
     */
    private View headerView;

    private TextView seriesName;
    private ImageView speakerImage;
    private TextView speakerName;
    private TextView seriesCategory;
    private TextView seriesCECredits;
    private TextView seriesDetailText;
    private FrameLayout cePrimaryButtonLayout;
    private Button cePrimaryButton;
    private TextView cePrimaryCostText;
    private FrameLayout ceSecondaryButtonLayout;
    private Button ceSecondaryButton;
    private TextView ceSecondaryCostText;

    /**
     * Created once and bound to the inherited items list; getSeries edits that list, and onFinish
     * calls notifyDataSetChanged to redraw.
     */
    private CoursesListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        // Receive series id from arguments
        Bundle bundle = this.getArguments();
        // Arguments must be present and carry the id under "param1", or this throws on a null
        // bundle; a missing key gives id 0.
        this.series = new Series();
        this.series.seriesId = bundle.getInt("param1");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The header and its listeners are built only once per fragment instance; later calls
        // reuse the same views.
        if (this.headerView == null) {

            LayoutInflater inflater = getActivity().getLayoutInflater();

            // Inflated without a parent because the ListView takes it as a header view, not as a
            // child of a layout.
            this.headerView = inflater.inflate(R.layout.list_series_detail_header, null);

            this.seriesName = this.headerView.findViewById(R.id.SeriesName);
            this.speakerImage = this.headerView.findViewById(R.id.SeriesSpeakerImage);
            this.speakerName = this.headerView.findViewById(R.id.SeriesSpeakerName);
            this.seriesCategory = this.headerView.findViewById(R.id.SeriesCategory);
            this.seriesCECredits = this.headerView.findViewById(R.id.SeriesCECredits);
            this.seriesDetailText = this.headerView.findViewById(R.id.SeriesDetailText);
            this.cePrimaryButtonLayout = this.headerView.findViewById(R.id.cePrimaryButtonLayout);
            this.cePrimaryButton = this.headerView.findViewById(R.id.cePrimaryButton);
            this.cePrimaryCostText = this.headerView.findViewById(R.id.cePrimaryCostText);
            this.ceSecondaryButtonLayout = this.headerView.findViewById(R.id.ceSecondaryButtonLayout);
            this.ceSecondaryButton = this.headerView.findViewById(R.id.ceSecondaryButton);
            this.ceSecondaryCostText = this.headerView.findViewById(R.id.ceSecondaryCostText);

            // Both button rows stay hidden until updateCostButtons runs with loaded costs, so no
            // button shows unset text or prices.
            this.cePrimaryButtonLayout.setVisibility(View.GONE);
            this.ceSecondaryButtonLayout.setVisibility(View.GONE);

            this.cePrimaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    primaryButtonClicked();
                }
            });

            this.ceSecondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    secondaryButtonClicked();
                }
            });
        }

        // Added as non-selectable and before setListAdapter, the order older ListView versions
        // require; it shifts every course row down by one position.
        this.getListView().addHeaderView(this.headerView, null, false);

        if (this.adapter == null) {
            this.adapter = new CoursesListAdapter(this.getActivity(), R.layout.list_course, this.items);
        }

        this.setListAdapter(this.adapter);

        // On restore, the already loaded series is shown again without a network call. If
        // this.series was not filled before, it is loaded again.
        if (savedInstanceState != null && this.isSeriesLoaded()) {

            this.updateHeader();

        } else {

            // First creation, or no usable data yet, so the series is fetched and the list cleared
            // first.
            this.getSeries(true);
        }

        // emptyView comes from DT_ListFragment and is shown when the series has no courses.
        this.emptyView.setText("No Courses Found In Series...");
    }

    /**
     * Sends siteID and seriesID to "jCEGetSeriesInfo" and reads three arrays from the response:
     * SeriesInfo, MemberSeriesStatus and SeriesCourses. Every caller in this file passes clearList
     * true, so the course list is rebuilt from scratch each time.
     */
    public void getSeries(final boolean clearList) {

        Log.d("Dentaltown", "Get Series: " + this.series.seriesId);

        RequestParams params = new RequestParams();
        params.put("siteID", AppProperties.property(this.getActivity(), "SiteId"));
        params.put("seriesID", this.series.seriesId);

        // The refresh indicator is switched on here, and onFinish below switches it off again.
        this.setRefreshing(true);

        RestClient client = new RestClient(this.getActivity());
        client.get("jCEGetSeriesInfo", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {

                // The response can arrive after the fragment has left its activity; then nothing
                // is parsed, though onFinish still runs.
                if (CESeriesDetailFragment.this.getActivity() == null) {
                    return;
                }

                // Clear the list if parameter is set
                if (clearList) {
                    CESeriesDetailFragment.this.items.clear();
                }

                JsonArray result = response.getAsJsonArray("SeriesInfo");
                if (result != null && result.size() > 0) {

                    Log.d("Dentaltown", "Series Info: " + result.toString());

                    // Each row overwrites the same series object, so with several rows the last
                    // one wins; fields are read by fixed column index, and index 26 feeds
                    // isExemptFromExemption.
                    for (int i = 0; i < result.size(); i++) {

                        JsonArray series = result.get(i).getAsJsonArray();

                        CESeriesDetailFragment.this.series.seriesId = JsonUtility.parseInt(series, 0);
                        CESeriesDetailFragment.this.series.title = JsonUtility.parseHtml(series, 1);
                        CESeriesDetailFragment.this.series.speaker = JsonUtility.parseHtml(series, 2);
                        CESeriesDetailFragment.this.series.releaseDate = JsonUtility.parseString(series, 3);
                        CESeriesDetailFragment.this.series.expirationDate = JsonUtility.parseString(series, 4);
                        CESeriesDetailFragment.this.series.category = JsonUtility.parseString(series, 5);
                        CESeriesDetailFragment.this.series.categoryId = JsonUtility.parseString(series, 6);
                        // Built by concatenation, so speakerImage is never null after a load even
                        // if the file name column is empty.
                        CESeriesDetailFragment.this.series.speakerImage = "https://www.cehost.example/images/onlinece/" + JsonUtility.parseString(series, 7);
                        // The description is decoded, and image tags are rewritten by
                        // linkifyImageTags; updateHeader then renders it as HTML.
                        CESeriesDetailFragment.this.series.description = HtmlUtility.linkifyImageTags(JsonUtility.parseStringAndDecode(series, 8));
                        CESeriesDetailFragment.this.series.shortDescription = JsonUtility.parseHtml(series, 9);
                        CESeriesDetailFragment.this.series.courseCount = JsonUtility.parseString(series, 10);
                        CESeriesDetailFragment.this.series.totalCredits = JsonUtility.parseString(series, 11);
                        CESeriesDetailFragment.this.series.isSpecialSeries = JsonUtility.parseBoolean(series, 12);
                        CESeriesDetailFragment.this.series.seriesViewCost = JsonUtility.parseString(series, 13);
                        CESeriesDetailFragment.this.series.seriesCreditCost = JsonUtility.parseString(series, 14);
                        CESeriesDetailFragment.this.series.forceOrder = JsonUtility.parseBoolean(series, 15);
                        CESeriesDetailFragment.this.series.forcePurchase = JsonUtility.parseBoolean(series, 16);
                        CESeriesDetailFragment.this.series.isFirstCourseInSeries = JsonUtility.parseBoolean(series, 17);
                        CESeriesDetailFragment.this.series.isFirstCourseFree = JsonUtility.parseBoolean(series, 18);
                        CESeriesDetailFragment.this.series.townieEvent = JsonUtility.parseString(series, 19);
                        CESeriesDetailFragment.this.series.seriesPricingType = JsonUtility.parseString(series, 20);
                        CESeriesDetailFragment.this.series.seriesOnly = JsonUtility.parseBoolean(series, 21);
                        CESeriesDetailFragment.this.series.nextCourseInSeries = JsonUtility.parseInt(series, 22);
                        CESeriesDetailFragment.this.series.isExemptFromExemption = JsonUtility.parseBoolean(series, 26);

                        // Paid flags reset to unpaid with each series row, so without a
                        // MemberSeriesStatus array the series is treated as unpaid.
                        CESeriesDetailFragment.this.series.isViewPaid = false;
                        CESeriesDetailFragment.this.series.isCreditPaid = false;
                    }

                } else {

                    Log.d("Dentaltown", "Series Info Array is null");
                    Log.d("Dentaltown", response.toString());
                }

                // Read after SeriesInfo so its values replace the unpaid defaults above; columns
                // 0, 1, 5 and 7 give view paid, credit paid, exclusion type and subscription.
                result = response.getAsJsonArray("MemberSeriesStatus");
                if (result != null && result.size() > 0) {

                    Log.d("Dentaltown", "MemberSeriesStatus: " + result.toString());

                    for (int i = 0; i < result.size(); i++) {

                        JsonArray memberSeriesStatus = result.get(i).getAsJsonArray();

                        CESeriesDetailFragment.this.series.isViewPaid = JsonUtility.parseBoolean(memberSeriesStatus, 0);
                        CESeriesDetailFragment.this.series.isCreditPaid = JsonUtility.parseBoolean(memberSeriesStatus, 1);
                        CESeriesDetailFragment.this.series.ceExclusionType = JsonUtility.parseInt(memberSeriesStatus, 5);
                        CESeriesDetailFragment.this.series.isSubscribed = JsonUtility.parseBoolean(memberSeriesStatus, 7);
                    }

                } else {

                    Log.d("Dentaltown", "Member Series Status Array is null");
                    Log.d("Dentaltown", response.toString());
                }

                // Update the header view
                if (CESeriesDetailFragment.this.isSeriesLoaded()) {
                    CESeriesDetailFragment.this.updateHeader();
                }

                // Courses are appended after the header update, into items that were cleared above
                // when clearList is true.
                result = response.getAsJsonArray("SeriesCourses");
                if (result != null && result.size() > 0) {

                    for (int i = 0; i < result.size(); i++) {

                        JsonArray jsonCourse = result.get(i).getAsJsonArray();

                        Course course = new Course();

                        course.courseId = JsonUtility.parseInt(jsonCourse, 0);
                        course.name = JsonUtility.parseHtml(jsonCourse, 1);
                        course.shortDescription = JsonUtility.parseHtml(jsonCourse, 2);
                        course.speaker = JsonUtility.parseHtml(jsonCourse, 3);
                        course.runningTime = JsonUtility.parseString(jsonCourse, 4);
                        course.categoryId = JsonUtility.parseString(jsonCourse, 5);
                        course.categoryName = JsonUtility.parseHtml(jsonCourse, 6);
                        course.speakerImage = "https://www.cehost.example/images/onlinece/" + JsonUtility.parseString(jsonCourse, 10);
                        course.ceCredits = JsonUtility.parseString(jsonCourse, 11);
                        course.mbLink = JsonUtility.parseString(jsonCourse, 12);
                        course.previewFilePath = JsonUtility.parseString(jsonCourse, 13);
                        course.average = JsonUtility.parseString(jsonCourse, 14);
                        course.recommend = JsonUtility.parseInt(jsonCourse, 15);
                        course.responses = JsonUtility.parseString(jsonCourse, 16);
                        course.formatType = JsonUtility.parseString(jsonCourse, 17);
                        course.formatTypeId = JsonUtility.parseString(jsonCourse, 18);
                        course.creditCost = JsonUtility.parseString(jsonCourse, 19);
                        course.viewCost = JsonUtility.parseString(jsonCourse, 20);
                        course.seriesOnly = JsonUtility.parseBoolean(jsonCourse, 21);
                        course.isViewPaid = JsonUtility.parseBoolean(jsonCourse, 22);
                        course.isCreditPaid = JsonUtility.parseBoolean(jsonCourse, 23);

                        // If the series forces purchase of all courses or if the course is marked as series only,
                        // the course shows the costs of the series.
                        if (CESeriesDetailFragment.this.series.forcePurchase || course.seriesOnly){
                            course.viewCost = CESeriesDetailFragment.this.series.seriesViewCost;
                            course.creditCost = CESeriesDetailFragment.this.series.seriesCreditCost;
                        }

                        CESeriesDetailFragment.this.items.add(course);
                    }

                } else {
                    Log.d("Dentaltown", "Series Courses Array is null");
                    Log.d("Dentaltown", response.toString());
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Courses Failed");
            }

            @Override
            public void onFinish() {
                // Runs after success or failure, so the list shows whatever was added and the
                // spinner stops in both cases.
                CESeriesDetailFragment.this.adapter.notifyDataSetChanged();
                CESeriesDetailFragment.this.setRefreshing(false);
            }
        });
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        super.onListItemClick(listView, view, position, id);

        // The ListView's adapter wraps the header, so getItem takes the raw position, header
        // included, and still returns the right Course.
        Course course = (Course)listView.getAdapter().getItem(position);

        Intent intent = new Intent(this.getActivity(), CECourseDetailActivity.class);
        intent.putExtra("com.syrefen.dentaltown.COURSE", course);
        this.startActivity(intent);
    }

    @Override
    public void onRefresh() {

        super.onRefresh();
        // Pull-to-refresh reloads the series, member status and courses, replacing the current
        // list.
        this.getSeries(true);
    }

    /**
     * The series response returns all courses at once, so there is no further page to fetch.
     */
    @Override
    public void loadMore(){
        // Nothing to load
    }

    /**
     * Needs isSeriesLoaded to be true; fills the text fields, the speaker image and the HTML
     * description, then rebuilds the cost buttons.
     */
    private void updateHeader() {

        this.seriesName.setText(this.series.title);

        // The image is loaded only when the speaker name is non-empty; the speaker must not be
        // null here, or isEmpty throws.
        if (this.series.speakerImage != null && !this.series.speaker.isEmpty()) {

            // Picasso loads the image asynchronously and shows the placeholder until it arrives.
            Picasso.get()
                    .load(this.series.speakerImage)
                    .placeholder(R.drawable.user_100)
                    .into(this.speakerImage);

            // Tapping the photo opens the image viewer with the full image URL.
            this.speakerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(CESeriesDetailFragment.this.getActivity(), ImageViewerActivity.class);
                    intent.putExtra("com.syrefen.dentaltown.IMAGE_URL", series.speakerImage);
                    CESeriesDetailFragment.this.startActivity(intent);
                }
            });
        }

        this.speakerName.setText("Speaker: " + this.series.speaker);
        this.seriesCategory.setText("Category: " + this.series.category);
        this.seriesCECredits.setText("Total CE Credits: " + this.series.totalCredits);

        // URLImageParser supplies the images for img tags in the description, and the movement
        // method makes links in the text respond to taps.
        URLImageParser imageGetter = new URLImageParser(this.seriesDetailText, this.getActivity());
        this.seriesDetailText.setMovementMethod(DT_LinkMovementMethod.getInstance(this.getActivity()));
        this.seriesDetailText.setText(Html.fromHtml(this.series.description, imageGetter, new DT_TagHandler(this.getActivity())));

        this.updateCostButtons();
    }

    /**
     * Chooses between three layouts. Worked example: viewCost 10, creditCost 5, nothing paid gives
     * the primary button "View Series" at "$10" and the secondary button "View Series + Earn CEUs"
     * at "$15". Both costs 0 gives one button, "View Series + Earn CEUs". When view or credit is
     * already paid, the primary button reads "View Courses" with "Paid", and "Earn CEUs" at the
     * credit cost shows only while credit is unpaid.
     */
    private void updateCostButtons() {

        int viewCost = this.getViewCost();
        int creditCost = this.getCreditCost();
        boolean costsFree = viewCost == 0 && creditCost == 0;

        // Both rows are made visible first, and each branch below hides the row it does not need.
        this.cePrimaryButtonLayout.setVisibility(View.VISIBLE);
        this.ceSecondaryButtonLayout.setVisibility(View.VISIBLE);

        this.cePrimaryButton.setText("View Series");

        if (costsFree) {

            this.cePrimaryButton.setText("View Series + Earn CEUs");
            // "Play" when both parts are paid or the view cost is excluded; otherwise the zero
            // cost comes from another waiver, such as a subscription, and shows "Free".
            this.cePrimaryCostText.setText((this.series.isViewPaid && this.series.isCreditPaid) || this.isViewCostExcluded() ? "Play" : "Free");
            this.ceSecondaryButtonLayout.setVisibility(View.GONE);

        } else if (this.series.isViewPaid || this.series.isCreditPaid) {

            this.cePrimaryButton.setText("View Courses");
            this.cePrimaryCostText.setText("Paid");

            if (!this.series.isCreditPaid) {
                this.ceSecondaryButton.setText("Earn CEUs");
                this.ceSecondaryCostText.setText("$" + creditCost);
            } else {
                this.ceSecondaryButtonLayout.setVisibility(View.GONE);
            }

        } else {

            if (viewCost > 0) {
                this.cePrimaryCostText.setText("$" + viewCost);
            } else {
                this.cePrimaryCostText.setText("Free");
            }

            if (creditCost == 0) {
                this.cePrimaryButton.setText("View Series + Earn CEUs");
                this.ceSecondaryButtonLayout.setVisibility(View.GONE);
            } else {
                this.ceSecondaryButton.setText("View Series + Earn CEUs");
                // The secondary price is the combined cost; with viewCost 0 it equals the credit
                // cost.
                this.ceSecondaryCostText.setText("$" + (creditCost + viewCost));
            }
        }
    }

    /**
     * Does nothing but show the login dialog when logged out. With a remaining view cost it opens
     * the purchase screen for viewing, where PURCHASE_CREDIT is true exactly when the remaining
     * credit cost is 0; otherwise it scrolls to the courses.
     */
    private void primaryButtonClicked(){

        if (isLoggedIn()) {

            int viewCost = this.getViewCost();
            int creditCost = this.getCreditCost();
            boolean canPlay = viewCost <= 0;
            boolean viewOnly = creditCost == 0;

            if (!canPlay) {

                Intent intent = new Intent(this.getActivity(), CEPurchaseActivity.class);
                intent.putExtra("com.syrefen.dentaltown.PURCHASE_ITEM", this.series);
                intent.putExtra("com.syrefen.dentaltown.PURCHASE_VIEW", true);
                intent.putExtra("com.syrefen.dentaltown.PURCHASE_CREDIT", viewOnly);
                // Request code 1 is what onActivityResult checks before reloading.
                this.startActivityForResult(intent, 1);

            } else {

                // For a series that must be taken in order, scrolls to the next course. Example:
                // that course at items index 2 with one header goes to list position 3; if the
                // course is not in the list, position 1, the first course row, is used.
                if (this.series.forceOrder && this.series.nextCourseInSeries > 0) {

                    int position = this.getCoursePosition(this.series.nextCourseInSeries);
                    if (position > -1) {
                        this.getListView().smoothScrollToPosition(position + this.getListView().getHeaderViewsCount());
                    } else {
                        this.getListView().smoothScrollToPosition(1);
                    }
                } else {
                    this.getListView().smoothScrollToPosition(1);
                }
            }
        }
    }

    /**
     * Acts only while a credit cost remains; it buys view and credit together if the view cost is
     * also unpaid, otherwise credit alone.
     */
    private void secondaryButtonClicked(){

        if (isLoggedIn()) {

            int viewCost = this.getViewCost();
            int creditCost = this.getCreditCost();

            if (creditCost > 0) {

                if (viewCost > 0) {

                    Intent intent = new Intent(this.getActivity(), CEPurchaseActivity.class);
                    intent.putExtra("com.syrefen.dentaltown.PURCHASE_ITEM", this.series);
                    intent.putExtra("com.syrefen.dentaltown.PURCHASE_VIEW", true);
                    intent.putExtra("com.syrefen.dentaltown.PURCHASE_CREDIT", true);
                    this.startActivityForResult(intent, 1);

                } else {

                    Intent intent = new Intent(this.getActivity(), CEPurchaseActivity.class);
                    intent.putExtra("com.syrefen.dentaltown.PURCHASE_ITEM", this.series);
                    intent.putExtra("com.syrefen.dentaltown.PURCHASE_VIEW", false);
                    intent.putExtra("com.syrefen.dentaltown.PURCHASE_CREDIT", true);
                    this.startActivityForResult(intent, 1);
                }
            }
        }
    }

    /**
     * Shows the login dialog and returns false when no user is logged in; callers then stop, and
     * the user must tap again after logging in.
     */
    private boolean isLoggedIn(){

        User user = User.getInstance();

        if (!user.isLoggedIn()) {

            LoginFragment loginFragment = new LoginFragment();
            loginFragment.show(this.getActivity().getSupportFragmentManager(), "login");

            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A completed purchase changes the paid flags, so the series is fetched again to redraw
        // the buttons and course costs.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            this.getSeries(true);
        }
    }

    /**
     * Integer.parseInt throws on a null or non-integer string such as "10.00", so this needs a
     * loaded series. It returns 0 when the view is paid, excluded, or covered by a subscription
     * for a member who is not exempt. Example: "25" with isSubscribed true and
     * isExemptFromExemption false gives 0.
     */
    private int getViewCost() {

        int viewCost = Integer.parseInt(this.series.seriesViewCost);
        return (this.series.isViewPaid || this.isViewCostExcluded() || (this.series.isSubscribed && !this.series.isExemptFromExemption) ? 0 : viewCost);
    }

    /**
     * Same rules as getViewCost, applied to the credit cost, the credit-paid flag and the credit
     * exclusion.
     */
    private int getCreditCost() {

        int creditCost = Integer.parseInt(this.series.seriesCreditCost);
        return (this.series.isCreditPaid || this.isCreditCostExcluded() || (this.series.isSubscribed && !this.series.isExemptFromExemption) ? 0 : creditCost);
    }

    /**
     * Type 11 always waives the view cost; types 12, 13, 14 and 19 waive it unless the member is
     * exempt; any other type waives nothing. Inside that case branch the final check is always
     * true.
     */
    private boolean isViewCostExcluded() {

        switch (this.series.ceExclusionType) {

            case 11: {
                return true;

            }
            case 12:
            case 13:
            case 14:
            case 19: {

                // If the member is exempt from exemption, return false regardless of exclusion type
                if (this.series.isExemptFromExemption) {
                    return false;
                }

                // Return true based on the exclusion type
                return this.series.ceExclusionType == 11 || this.series.ceExclusionType == 12 ||
                        this.series.ceExclusionType == 13 || this.series.ceExclusionType == 14 ||
                        this.series.ceExclusionType == 19;

            }
            default: {
                return false;
            }
        }
    }

    /**
     * Type 11 always waives the credit cost, and types 13 and 14 waive it unless the member is
     * exempt. Types 12 and 19 waive only the view cost, so with type 12 and no exemption the view
     * is free but credit still costs full price.
     */
    private boolean isCreditCostExcluded() {

        switch (this.series.ceExclusionType) {

            case 13:
            case 14: {

                // If the member is exempt from exemption, return false regardless of exclusion type
                if (this.series.isExemptFromExemption) {
                    return false;
                }

                // Return true based on the exclusion type
                return this.series.ceExclusionType == 13 || this.series.ceExclusionType == 14;

            }
            case 11: {
                return true;

            }
            default: {
                return false;
            }
        }
    }

    /**
     * Returns the first index in items whose courseId matches, or -1 if none; the index does not
     * count the header, so callers add getHeaderViewsCount.
     */
    private int getCoursePosition(int courseId) {

        for (int i = 0; i < this.items.size(); i++) {

            Course course = (Course)this.items.get(i);
            if (course.courseId == courseId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * These three fields are set only by getSeries in this code, so true means a series response
     * has been parsed and the cost strings can be handed to Integer.parseInt.
     */
    private boolean isSeriesLoaded() {

        return this.series.seriesViewCost != null && this.series.seriesCreditCost != null && this.series.description != null;
    }
}
