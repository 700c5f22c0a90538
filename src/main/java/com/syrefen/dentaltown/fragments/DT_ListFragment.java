/*
 * Hosts a pull-to-refresh list with paging, an optional button footer that slides in and out with
 * scroll direction, a scroll-to-top button, and a header whose two dialogs pick a topic category
 * and a date range. onCreateView finds the views and wires the dialogs and swipe layouts.
 * onViewCreated adds the footer, sets the swipe layout that shows when the list is empty, and
 * installs the scroll listener. That listener turns reaching the end into onLoadMore, which sets
 * currentPage and calls loadMore. onRefresh resets paging, and setRefreshing spaces out spinner
 * changes on both swipe layouts. The data and footer fields are public or protected so that
 * subclasses can fill and tune them.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.layouts.DT_SwipeRefreshLayout;
import com.syrefen.dentaltown.listadapters.DT_ScrollListener;
import com.syrefen.dentaltown.utils.DT_ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class DT_ListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String LOG_TAG = "DT_ListFragment";
    public static final String ARG_PARAM1 = "param1";
    public static final String ARG_PARAM2 = "param2";
    public static final String ARG_PARAM3 = "param3";
    public static final String ARG_PARAM4 = "param4";

    /**
     * Kept across configuration changes because the instance is retained in onCreate, unlike the
     * views, which are found again in each onCreateView.
     */
    public ArrayList<Object> items = new ArrayList<>();

    protected LinearLayout footerView;
    protected FrameLayout listHeaderView;
    protected SwipeRefreshLayout emptySwipeLayout;
    protected DT_SwipeRefreshLayout swipeLayout;
    private DT_ScrollListener scrollListener;
    protected ImageButton fabImageButton;
    protected Button button1;
    protected Button button2;
    protected Button button3;
    protected Button button4;
    protected Button button5;
    protected TextView emptyView;

    protected ImageButton filterButton;

    protected RelativeLayout rootLayout;

    public String topicCategory;
    public String topicDescription;
    public String dateRange;
    public String dateDescription;
    protected LinearLayout headerLayout;
    protected TextView topicDescriptor;
    protected ImageButton dateRangeButton;
    protected LinearLayout headerDivider;

    /**
     * A value of -1 means no footer, and the footer checks in onViewCreated and the scroll
     * callbacks then skip all footer work. Any valid layout id turns the footer on.
     */
    protected int footerViewResId = -1;
    /**
     * When true, scrolling up slides the footer in and scrolling down slides it out. When false,
     * the footer stays hidden after onViewCreated sets it to GONE.
     */
    protected boolean autoHideListFooter = false;
    protected boolean autoShowFABButton = true;
    protected boolean loadMoreOnScroll = true;
    /**
     * Paging starts at 1. The scroll listener overwrites it with the page it wants, and onRefresh
     * sets it back to 1.
     */
    public int currentPage = 1;
    private int displayOptions = 10;
    public boolean showSortHeader = false;
    public boolean showDivider = true;

    private Animation mSlideInBottom;
    private Animation mSlideOutBottom;

    /**
     * Created lazily on the first setRefreshing call, on the thread that calls it.
     * pendingRefreshChange holds the one spinner change that has not yet run.
     */
    private Handler refreshHandler;
    private Runnable pendingRefreshChange;

    private android.view.ActionMode mActionMode;
    protected android.view.Menu menu;

    /**
     * Set before the view is created to start a load from onViewCreated.
     */
    public boolean refreshOnLoad;
    /**
     * Stays null unless the host activity implements ListListener, and then scroll offsets are not
     * reported.
     */
    ListListener mListListener;

    public DT_ListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface is allowed, so the cast failure is
            // caught rather than thrown.
            mListListener = (ListListener) activity;
        } catch (ClassCastException ex) {
            mListListener = null;
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment object survives configuration changes, so items, paging and the filter
        // fields persist. The views are still rebuilt each time.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.list_layout, container, false);
        footerView = (LinearLayout) view.findViewById(R.id.footer);
        listHeaderView = (FrameLayout) view.findViewById(R.id.header);
        rootLayout = (RelativeLayout) view.findViewById(R.id.rootLayout);
        filterButton = (ImageButton) view.findViewById(R.id.filterButton);
        dateRangeButton = (ImageButton) view.findViewById(R.id.dateRangeButton);
        headerLayout = (LinearLayout) view.findViewById(R.id.filterHeaderLayout);
        headerDivider = (LinearLayout) view.findViewById(R.id.headerDivider);
        topicDescriptor = (TextView) view.findViewById(R.id.topicDescriptor);

        // Loaded once for each view creation and reused by the scroll callbacks each time the
        // footer is shown or hidden.
        mSlideInBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.list_footer_in);
        mSlideOutBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.list_footer_out);

        swipeLayout = (DT_SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // The custom swipe layout reports when a pull starts and when it is cancelled, and each
        // report updates the pull-to-refresh title.
        swipeLayout.setOnActionCancel(new Runnable() {
            @Override
            public void run() {
                togglePullToRefreshTitleText(false);
            }
        });
        swipeLayout.setOnActionStart(new Runnable() {
            @Override
            public void run() {
                togglePullToRefreshTitleText(true);
            }
        });
        // The empty-state swipe layout also refreshes on a pull, so the user can reload while the
        // list has no rows. onViewCreated sets it as the list's empty view.
        emptySwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_emptyView);
        emptySwipeLayout.setOnRefreshListener(this);
        emptySwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        emptyView = (TextView) emptySwipeLayout.findViewById(R.id.emptyView);

        fabImageButton = (ImageButton) view.findViewById(R.id.fab_image_button);
        fabImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });

        // Dialog positions map to category codes. For example, picking "Local Topics" (index 2)
        // stores "al" with the description "Local Topics". Any index outside 0 to 3 falls back to
        // Active Topics.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
// setup the alert builder
                final CharSequence[] filters= {"All Active Topics","My Subscriptions","Local Topics","Active Cases"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Sort Topics By");
                builder.setItems(filters, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                topicCategory = "at";
                                topicDescription = "Active Topics";
                                break;
                            case 1:
                                topicCategory = "as";
                                topicDescription = "My Subscriptions";
                                break;
                            case 2:
                                topicCategory = "al";
                                topicDescription = "Local Topics";
                                break;
                            case 3:
                                topicCategory = "ac";
                                topicDescription = "Active Cases";
                                break;
                            default:
                                topicCategory = "at";
                                topicDescription = "Active Topics";
                                break;
                        }

                        topicDescriptor.setText(topicDescription + " - " + dateDescription);

                        // Mode 0 is private mode. Each value is saved with its own edit and apply,
                        // so the two keys are written separately and in the background.
                        SharedPreferences userPrefs = getActivity().getSharedPreferences("UserPreferences", 0);
                        userPrefs.edit().putString("topicCategory",topicCategory).apply();
                        userPrefs.edit().putString("topicDescription", topicDescription).apply();

                        // A refresh resets the page to 1 and the scroll listener before reloading,
                        // so the new filter starts from the first page rather than appending to old results.
                        onRefresh();
                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        });

        // Dialog positions map to day counts stored as strings. For example, "Last 14 Days" (index
        // 2) stores "14". Any other index falls back to "1".
        dateRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
// setup the alert builder
                final CharSequence[] dates= {"Last 24 Hours","Last 7 Days","Last 14 Days","Last 30 Days", "Last 90 Days"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Select Date Range");
                builder.setItems(dates, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                dateRange = "1";
                                dateDescription = "Last 24 Hours";
                                break;
                            case 1:
                                dateRange = "7";
                                dateDescription = "Last 7 Days";
                                break;
                            case 2:
                                dateRange = "14";
                                dateDescription = "Last 14 Days";
                                break;
                            case 3:
                                dateRange = "30";
                                dateDescription = "Last 30 Days";
                                break;
                            case 4:
                                dateRange = "90";
                                dateDescription = "Last 90 Days";
                                break;
                            default:
                                dateRange = "1";
                                dateDescription = "Last 24 Hours";
                                break;
                        }
                        topicDescriptor.setText(topicDescription + " - " + dateDescription);

                        // The date keys are saved the same way as the topic keys, and the
                        // following onRefresh restarts paging under the new range.
                        SharedPreferences userPrefs = getActivity().getSharedPreferences("UserPreferences", 0);
                        userPrefs.edit().putString("dateRange",dateRange).apply();
                        userPrefs.edit().putString("dateDescription", dateDescription).apply();

                        onRefresh();
                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView listView = getListView();

        if (!showDivider) {
            listView.setDivider(null);
        }

        // The footer is built only when a subclass has set footerViewResId before the view is
        // created.
        if (footerViewResId > -1) {
            // A list_footer view is added to the list itself but starts GONE. The chosen footer
            // layout goes into the separate footerView container.
            View lfView = getActivity().getLayoutInflater().inflate(R.layout.list_footer, null);
            Log.d("ADDING A FOOTER.. ", "" + footerViewResId);
            lfView.setVisibility(View.GONE);
            listView.addFooterView(lfView);
            ViewGroup fView = footerView;
            View convertView = getActivity().getLayoutInflater().inflate(footerViewResId, null);
            fView.addView(convertView);


            // The buttons are found by name through R.id. A layout that lacks a button leaves that
            // field null, and the null check then skips its click handler.
            button1 = (Button) convertView.findViewById(getResId("button1", R.id.class));
            if (button1 != null) {
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        button1Pressed();
                    }
                });
            }

            button2 = (Button) convertView.findViewById(getResId("button2", R.id.class));
            if (button2 != null) {
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        button2Pressed();
                    }
                });
            }

            button3 = (Button) convertView.findViewById(getResId("button3", R.id.class));
            if (button3 != null) {
                button3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        button3Pressed();
                    }
                });
            }

            button4 = (Button) convertView.findViewById(getResId("button4", R.id.class));
            if (button4 != null) {
                button4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        button4Pressed();
                    }
                });
            }

            button5 = (Button) convertView.findViewById(getResId("button5", R.id.class));
            if (button5 != null) {
                button5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        button5Pressed();
                    }
                });
            }

            // The footer container starts hidden, and only an up-scroll with autoHideListFooter on
            // shows it.
            footerView.setVisibility(View.GONE);
        }
        Log.d("DTLISTVIEW", "current page: " + currentPage);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setNestedScrollingEnabled(true);
        }
        // The list shows the empty-state swipe layout, not just the text view, whenever it has no
        // rows.
        listView.setEmptyView(emptySwipeLayout);
        // The listener must be installed after the list view exists, and onViewCreated is the
        // first point where getListView can return it.
        setupScrollListener();
        if (refreshOnLoad) {
            onRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void button1Pressed() {
        Log.d(LOG_TAG, "button 1 pressed");
        Toast.makeText(getActivity(), "button 1 pressed", Toast.LENGTH_SHORT).show();
    }
    public void button2Pressed() {
        Log.d(LOG_TAG, "button 2 pressed");
        Toast.makeText(getActivity(), "button 2 pressed", Toast.LENGTH_SHORT).show();
    }
    public void button3Pressed() {
        Log.d(LOG_TAG,"button 3 pressed");
        Toast.makeText(getActivity(), "button 3 pressed", Toast.LENGTH_SHORT).show();
    }
    public void button4Pressed() {
        Log.d(LOG_TAG,"button 4 pressed");
        Toast.makeText(getActivity(), "button 4 pressed", Toast.LENGTH_SHORT).show();
    }
    public void button5Pressed() {
        Log.d(LOG_TAG,"button 5 pressed");
        Toast.makeText(getActivity(), "button 5 pressed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads a public static int field by name through reflection. It returns 0 if the field is
     * missing or cannot be read, and the stack trace is printed rather than thrown.
     */
    public static int getResId(String variableName, Class<?> c) {
        Field field = null;
        int resourceId = 0;
        try {
            field = c.getField(variableName);
            try {
                resourceId = field.getInt(null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resourceId;
    }

    public void onTabSelected(boolean forceRefresh) {

    }

    public void onTabReselected() {

    }

    public void getActiveTopicsExtended(boolean clearList) {

    }

    /**
     * Sets the page back to 1 and clears the scroll listener's paging state, so the next
     * end-of-list load starts again from the first page.
     */
    @Override
    public void onRefresh() {
        currentPage = 1;
        if (scrollListener != null) {
            scrollListener.reset();
        }
        togglePullToRefreshTitleText(false);
    }

    public void loadMore() {
        Log.d("Dentaltown","DT_ListFragment: loadMore: " + currentPage);
    }

    public void setupScrollListener() {
        // The list in list_layout must be a DT_ListView, or this cast throws. The swipe layout is
        // also told which view it should check for scrolling.
        DT_ListView listView = (DT_ListView)getListView();
        swipeLayout.setMyScrollableView(listView);
        scrollListener = new DT_ScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // currentPage is set before loadMore runs, so loadMore reads the page the listener
                // asked for.
                currentPage = page;
                loadMore();
            }

            @Override
            public void onUpScrolling(int amount) {
                // Shows the footer only if it is enabled, set to auto-hide and currently hidden.
                // This stops the slide-in animation from restarting on every scroll event.
                if (footerViewResId > -1 && autoHideListFooter && footerView.getVisibility() == View.GONE) {
                    footerView.startAnimation(mSlideInBottom);
                    footerView.setVisibility(View.VISIBLE);
                }
                if (mListListener != null) {
                    mListListener.onListScroll(listView.computeVerticalScrollOffset());
                }
            }

            @Override
            public void onDownScrolling(int amount) {
                // This is the mirror of the up-scroll case. The slide-out animation runs only when
                // the footer is visible.
                if (footerViewResId > -1 && autoHideListFooter && footerView.getVisibility() == View.VISIBLE) {
                    footerView.startAnimation(mSlideOutBottom);
                    footerView.setVisibility(View.GONE);
                }
                if (mListListener != null) {
                    mListListener.onListScroll(listView.computeVerticalScrollOffset());
                }
            }
            @Override
            public void onListScroll(boolean scrolling) {
                // The scroll-to-top button shows only while scrolling and only when
                // autoShowFABButton is on. In every other case it is INVISIBLE, so it keeps its
                // space in the layout.
                if (autoShowFABButton) {
                    fabImageButton.setVisibility((scrolling) ? View.VISIBLE : View.INVISIBLE);
                } else {
                    fabImageButton.setVisibility(View.INVISIBLE);
                }
            }
        };
        // The flag is copied once, when the listener is built. Changing loadMoreOnScroll later has
        // no effect until setupScrollListener runs again.
        scrollListener.loadMoreOnScroll = loadMoreOnScroll;
        listView.setOnScrollListener(scrollListener);
    }

    public void scrollToTop() {
        // A zero-distance smooth scroll replaces any fling in progress. The jump to row 0 is
        // posted so that it runs after that.
        getListView().smoothScrollBy(0,0);
        getListView().post(new Runnable() {
            @Override
            public void run() {
                getListView().setSelection(0);
            }
        });
        fabImageButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The selection is posted so that it applies once the list has laid out its pending changes.
     */
    public void scrollToPosition(final int position) {
        getListView().post(new Runnable() {
            @Override
            public void run() {
                getListView().setSelection(position);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Because the instance is retained, the adapter is detached from the old view here. A new
        // view starts without an adapter until one is set again.
        setListAdapter(null);
    }

    /**
     * The empty text hides at once, but the spinner change is delayed: 10 ms to show it and 1000
     * ms to hide it. Each call cancels the change still pending, so setRefreshing(false) followed
     * by setRefreshing(true) within a second keeps the spinner on without a flicker.
     */
    public void setRefreshing(final boolean refreshing) {
        if (emptyView != null) {
            emptyView.setVisibility((refreshing) ? View.GONE : View.VISIBLE);
        }
        if (refreshHandler == null) {
            refreshHandler = new Handler();
        }
        if (pendingRefreshChange != null) {
            refreshHandler.removeCallbacks(pendingRefreshChange);
        }
        pendingRefreshChange = new Runnable() {
            @Override
            public void run() {
                if (emptySwipeLayout != null) {
                    emptySwipeLayout.setRefreshing(refreshing);
                }
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(refreshing);
                }
            }
        };
        refreshHandler.postDelayed(pendingRefreshChange, (refreshing) ? 10 : 1000);
    }

    private void togglePullToRefreshTitleText(boolean flip) {
    }

    /**
     * The host receives the list's vertical scroll offset on every up or down scroll event.
     */
    public interface ListListener {
        public void onListScroll(int scrollValue);
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }
}
