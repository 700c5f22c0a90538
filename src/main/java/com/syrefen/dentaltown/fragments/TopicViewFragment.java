/*
 * Shows one page of a forum topic as a list and keeps that page's paging, poll, video, share,
 * follow and reply controls in step with it. getTopicThread asks the
 * jGetTopicThreadWithPostPerPage endpoint for currentPage, then parses several positional JSON
 * arrays (thread info, tags, banners, media, topic, replies) into fields and into the shared items
 * list that TopicViewListAdapter renders. After each response the header, footer and menu state
 * are refreshed, and loadAds inserts ad placeholders into items at slots computed from adIndex and
 * bannerFrequency. The footer buttons, the page picker, refresh, blocking a user and a successful
 * reply all change currentPage or the list and call getTopicThread again, usually clearing the
 * list first.
 */
package com.syrefen.dentaltown.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.syrefen.dentaltown.DT_Activity;
import com.syrefen.dentaltown.MainActivity;
import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.PostReplyActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.TopicViewActivity;
import com.syrefen.dentaltown.VideoActivity;
import com.syrefen.dentaltown.listadapters.TopicViewListAdapter;
import com.syrefen.dentaltown.models.Media;
import com.syrefen.dentaltown.models.Member;
import com.syrefen.dentaltown.models.MemberTag;
import com.syrefen.dentaltown.models.NativeCustomVideoAd;
import com.syrefen.dentaltown.models.Poll;
import com.syrefen.dentaltown.models.PollAnswer;
import com.syrefen.dentaltown.models.ThreadPost;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.PicassoVideoIconTransformation;
import com.syrefen.dentaltown.utils.PointerPopupWindow;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * items, currentPage, the five footer buttons, footerView, footerViewResId, loadMoreOnScroll and
 * menu are used here but not declared in this class, so they come from DT_ListFragment. The page
 * picker interface lets PagePickerFragment report the chosen page, and the share listener is
 * attached to the menu's ShareActionProvider.
 */
public class TopicViewFragment extends DT_ListFragment implements PagePickerFragment.PagePickerDialogListener, ShareActionProvider.OnShareTargetSelectedListener {

	private static final String LOG_TAG = "TopicViewFragment";
	/**
	 * Intent extra keys handed to PostReplyActivity. PAGE_NUMBER is also the fragment argument key
	 * that newInstance writes and onCreate reads.
	 */
	public static final String TOPIC_ID = "com.syrefen.dentaltown.TOPIC_ID";
	public static final String POST_ID = "com.syrefen.dentaltown.POST_ID";
	public static final String PAGE_NUMBER = "com.syrefen.dentaltown.PAGE_NUMBER";
	public static WebView prerenderedWebView;
	public String topicId;
    public TopicViewListAdapter adapter;
	public String forumId;
	public String forumPath;
	public String subject;
	/**
	 * Total posts in the topic, taken from ThreadInfo column 1. With postsPerPage it yields
	 * totalPages, and it is incremented locally after a successful reply.
	 */
	public int postCount = 0;
	/**
	 * Starts at 1 so the footer shows a single page until the first response has been parsed.
	 */
	private int totalPages = 1;
	private Boolean isPoll = false;
	private Boolean isCase = false;
	private ShareActionProvider mShareActionProvider;
	private Boolean isFollowed = false;
	/**
	 * Starts true so the comment action stays disabled until ThreadInfo reports the real closed
	 * flag.
	 */
	private Boolean isClosed = true;
	private Poll poll;
	/**
	 * Topic-level media type as a string from ThreadInfo column 13. A value of 2 on page 1 is what
	 * lets a video header be built.
	 */
	private String mediaTypeId = "";
	/**
	 * Kept as a string because it is sent to the server unchanged. calculateTotalPages parses it
	 * as an int.
	 */
	private String postsPerPage;
	/**
	 * Replaced on every load. Its postId is used by replies, share links and edit checks even on
	 * pages where it is not in items.
	 */
	public com.syrefen.dentaltown.models.Thread mainThread = new com.syrefen.dentaltown.models.Thread();
	/**
	 * Button of the most recent poll choice. Single-choice polls use it to deselect the previous
	 * choice.
	 */
	private Button lastSelectedPollAnswer = null;

	//Banner Ad
	public static String adHTML;
	/**
	 * Both values are reset before each banner scan. bannerFrequency is the gap between ad slots
	 * after the first one at adIndex, and 0 means only the first slot is used.
	 */
	private String bannerUrl = "";
	private int bannerFrequency = 0;
	/**
	 * Read from ThreadInfo columns 25 and 26 and passed on when a post is edited.
	 */
	public String locationID;
	public String locality;
	/**
	 * Every tag on the current page in one flat list. getTagsForThreadPostById filters it for each
	 * post.
	 */
	public ArrayList<MemberTag> allTaggedMembers;

	/**
	 * Kept in a field so the header is inflated once per fragment instance and reused when the
	 * view is created again.
	 */
	private View headerView;

	/**
	 * The topic and forum ids travel under the keys "param1" and "param2", which onCreate reads
	 * back.
	 */
	public static TopicViewFragment newInstance(String topicid, String forumid, int pageNumber) {
		TopicViewFragment fragment = new TopicViewFragment();
        Bundle args = new Bundle();
        args.putString("param1", topicid);
        args.putString("param2", forumid);
        args.putInt(PAGE_NUMBER, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public TopicViewFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();

        // Absent ids fall back to empty strings. An absent page number reads as 0, because getInt
        // defaults to 0.
        topicId = args.getString("param1","");
        forumId = args.getString("param2","");
		currentPage = args.getInt(PAGE_NUMBER);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Set before super.onViewCreated so they are already in place when the superclass builds
		// the list. Loading on scroll is off because pages change only through the footer buttons.
		footerViewResId = R.layout.list_footer_topic_view;
		loadMoreOnScroll = false;
		super.onViewCreated(view, savedInstanceState);

        // Ad slots start empty with each new view, so loadAds recomputes them against the new
        // list.
        loadedAdSections = new ArrayList<>();
		allTaggedMembers = new ArrayList<>();

		if (headerView == null)
			headerView = getActivity().getLayoutInflater().inflate(R.layout.list_topic_subject_header, null);

		// Add header/footer to the list view
		getListView().addHeaderView(headerView, null, false);

        // The adapter survives view recreation and wraps the same items list, so posts that are
        // already parsed are shown again without a request.
        if (adapter == null)
            adapter = new TopicViewListAdapter(getActivity(), R.layout.list_topic_view, items, this);

        setListAdapter(adapter);
		getListView().setDividerHeight(0);

		// A stored user preference wins. Otherwise the "TopicsPerPage" app property is the page
		// size.
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		this.postsPerPage = sharedPreferences.getString("PostsPerPage",null);
		if (this.postsPerPage == null)
			this.postsPerPage = AppProperties.property(getActivity(),"TopicsPerPage");


		// Fresh start
		if (savedInstanceState == null) {
			getTopicThread(false);
		}
		else {
			updateHeader();
			updateFooter();
		}

	}

	/**
	 * Sends the page request and, in the callback, rebuilds fields and items from the response.
	 * With clearList false the new rows are appended to whatever items already hold, which is what
	 * the first load does. Every button, refresh and post-reply reload passes true, so the page
	 * replaces the list. onFinish then inserts ads and notifies the adapter.
	 */
	public void getTopicThread(final boolean clearList) {

		Log.d("Dentaltown", "Get Topic Thread (" + currentPage + "): " + topicId);

		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

		RequestParams params = new RequestParams();
		params.put("postsPerPage", this.postsPerPage);
		params.put("pageNumber", "" + currentPage);
		params.put("incrementViewCount", "true");
		params.put("userId", sharedPreferences.getString("memberId",""));
		params.put("topicID", topicId);

		// The spinner turns on here and turns off only in onFinish.
		setRefreshing(true);
		// Ads are placed again after every load, so the record of used slots is emptied before the
		// list changes.
		if(loadedAdSections != null){
            loadedAdSections.clear();
        }
		// Tags are cleared before the request and refilled in onSuccess before any post is built,
		// so each post only sees tags from this response.
		allTaggedMembers.clear();
		// A one-element array, because the anonymous handler can only capture effectively final
		// locals. onSuccess sets it and onFinish reads it.
		final boolean[] dataLoaded = {false};
		RestClient restClient = new RestClient(getActivity());
		restClient.get("jGetTopicThreadWithPostPerPage", params, new RestClientResponseHandler() {

			@Override
			public void onSuccess(JsonObject response) {
				Log.d(" response? ", response.toString());
				// A detached fragment has no activity, so the response is dropped. dataLoaded
				// stays false, so onFinish adds no ads.
				if (getActivity() == null)
					return;
				dataLoaded[0] = true;

				if (clearList == true)
					items.clear();


				// Thread info
				JsonArray threadInfo = response.getAsJsonArray("ThreadInfo");
				// ThreadInfo holds one positional row. Indices 1, 2, 4, 10, 13, 16, 19, 23, 25 and
				// 26 are read for count, subject, closed, case, media type, forum path, poll,
				// followed, location id and locality.
				if (threadInfo != null && threadInfo.size() > 0) {
					JsonArray threadInfoPost = threadInfo.get(0).getAsJsonArray();

					// Defaults to "0" so a missing count parses to 0 posts and not to an error.
					String postCount = JsonUtility.parseString(threadInfoPost, 1, "0");
					TopicViewFragment.this.postCount = Integer.parseInt(postCount);

					TopicViewFragment.this.subject = JsonUtility.parseHtml(threadInfoPost, 2);
					TopicViewFragment.this.isClosed = JsonUtility.parseBoolean(threadInfoPost, 4);
					TopicViewFragment.this.isCase = JsonUtility.parseBoolean(threadInfoPost, 10);
					TopicViewFragment.this.mediaTypeId = JsonUtility.parseString(threadInfoPost, 13);
					TopicViewFragment.this.isPoll = JsonUtility.parseBoolean(threadInfoPost, 19);
					TopicViewFragment.this.isFollowed = JsonUtility.parseBoolean(threadInfoPost, 23);
					TopicViewFragment.this.locationID = JsonUtility.parseString(threadInfoPost, 25);
					TopicViewFragment.this.locality = JsonUtility.parseString(threadInfoPost, 26);

					// The forum path is a comma-separated list whose last entry becomes forumId,
					// replacing the argument. For example "3,17,42" yields "42". An empty path
					// leaves forumId as passed in.
					forumPath = JsonUtility.parseString(threadInfoPost, 16);
					if (!forumPath.isEmpty()) {
						List<String> forumPathList = Arrays.asList(forumPath.split(","));
						if (forumPathList.size() > 0)
							TopicViewFragment.this.forumId = forumPathList.get(forumPathList.size() - 1);

						String[] numbers = forumPath.split(",");
						if (numbers.length > 0)
							TopicViewFragment.this.forumId = numbers[numbers.length - 1];
					}
					// A case takes priority over a poll when the action bar title is chosen.
					if (isCase) {
						((DT_Activity) getActivity()).getSupportActionBar().setTitle("Case");
					} else if (isPoll) {
						((DT_Activity) getActivity()).getSupportActionBar().setTitle("Poll");
					} else {
						((DT_Activity) getActivity()).getSupportActionBar().setTitle("Topic");
					}
					// totalPages must be recomputed before updateFooter, because the footer label
					// and the next and last buttons read it.
					calculateTotalPages();
					updateHeader();
					updateFooter();

					// If the menu is not built yet, these calls only store the flags.
					// onCreateOptionsMenu applies them later.
					updateFollowButton(isFollowed);
					updateCommentButton(isClosed);
				}


				/**
				 * get Members tagged per thread post
				 */
				JsonArray userTag = response.getAsJsonArray("UserTags");
				// Each UserTags row is positional: tag id, user id, display name, topic id, post
				// id.
				if (userTag != null && userTag.size() > 0) {
					for (int p = 0; p < userTag.size(); p++) {
						JsonArray arr = userTag.get(p).getAsJsonArray();
						MemberTag mt = new MemberTag();
						mt.tagID = arr.get(0).getAsString();
						mt.userID = arr.get(1).getAsString();
						mt.displayName = arr.get(2).getAsString();
						mt.topicID = arr.get(3).getAsString();
						mt.postID = arr.get(4).getAsString();
						allTaggedMembers.add(mt);
					}
				}
				/**
				 * Get banner url html
				 */
				TopicViewFragment.this.bannerFrequency = 0;
				TopicViewFragment.this.bannerUrl = "";
				JsonArray banners = response.getAsJsonArray("BannerInfo");
				if(banners != null && banners.size() > 0) {
					for(int b = 0; b < banners.size(); b++){
						JsonArray banner = banners.get(b).getAsJsonArray();

						// Banner row columns are URL 0, frequency 1, type 2 and ad index 3.
						// adIndex is taken from every row, so the last row wins; it defaults to 1
						// when null. URL and frequency come only from rows whose type matches the
						// device: 10 when R.bool.isTablet is true, 9 when it is false.
						int bannerTypeId = banner.get(2).isJsonNull() ? -1 : banner.get(2).getAsInt();
						int adIndex = banner.get(3).isJsonNull() ? 1 : banner.get(3).getAsInt();
						TopicViewFragment.this.adIndex = adIndex;

						if (bannerTypeId == 10 && TopicViewFragment.this.getResources().getBoolean(R.bool.isTablet) ||
								bannerTypeId == 9 && !TopicViewFragment.this.getResources().getBoolean(R.bool.isTablet)) {
							TopicViewFragment.this.bannerUrl = JsonUtility.parseStringAndDecode(banner, 0);
							TopicViewFragment.this.bannerFrequency = banner.get(1).isJsonNull() ? 0 : banner.get(1).getAsInt();
						}
					}
				}

				Log.d("Dentaltown", "BannerURL: " + TopicViewFragment.this.bannerUrl);
				Log.d("Dentaltown", "BannerFrequency: " + TopicViewFragment.this.bannerFrequency);

				//Media Item
				mediaItems.clear();
				JsonArray mediaInfoItem = response.getAsJsonArray("MediaContent");

				if (mediaInfoItem != null && mediaInfoItem.size() > 0) {
					for (int p = 0; p < mediaInfoItem.size(); p++) {
						JsonArray row = mediaInfoItem.get(p).getAsJsonArray();
						int mediaTypeId = row.get(0).isJsonNull() ? -1 : row.get(0).getAsInt();
						// Only MediaContent rows whose type in column 0 is between 1 and 4 are
						// kept. Each one gets locationType "2", which is one of the two values the
						// video-header search checks.
						if(mediaTypeId > 0 && mediaTypeId < 5){
							Media media = new Media();
                            media.locationType = "2";
							media.mediaId = row.get(1).isJsonNull() ? "" : row.get(1).getAsString();
							media.memberId = row.get(3).isJsonNull() ? "" : row.get(3).getAsString();
							media.mediaTypeId = row.get(4).isJsonNull() ? "" : row.get(4).getAsString();

							media.image = row.get(7).isJsonNull() ? "" : row.get(7).getAsString();
							media.filename = row.get(10).isJsonNull() ? "" : row.get(10).getAsString();
							media.posterImage = row.get(21).isJsonNull() ? "" : row.get(21).getAsString();
							media.status = row.get(9).isJsonNull() ? 0 : row.get(9).getAsInt();

							mediaItems.add(media);
						}
					}
				}
				/**
				 * Media Files in Topic
				 */
				JsonArray topicMediaInfos = response.getAsJsonArray("TopicMediaInfo");
				// TopicMediaInfo rows are taken without a type filter, and their location type
				// comes from the row itself.
				if (topicMediaInfos != null && topicMediaInfos.size() > 0) {
					for (int i = 0; i < topicMediaInfos.size(); i++) {
						JsonArray row = topicMediaInfos.get(i).getAsJsonArray();
						Media media = new Media();
						media.mediaId = row.get(0).isJsonNull() ? "" : row.get(0).getAsString();
						media.locationType = row.get(1).isJsonNull() ? "" : row.get(1).getAsString();
						media.locationType1 = row.get(2).isJsonNull() ? "" : row.get(2).getAsString();
						media.filename = row.get(3).isJsonNull() ? "" : row.get(3).getAsString();
						media.mediaId1 = row.get(4).isJsonNull() ? "" : row.get(4).getAsString();
						media.image = row.get(5).isJsonNull() ? "" : row.get(5).getAsString();
						media.posterImage = row.get(6).isJsonNull() ? "" : row.get(6).getAsString();
						media.mediaTypeId = row.get(7).isJsonNull() ? "" : row.get(7).getAsString();
						media.memberId = row.get(8).isJsonNull() ? "" : row.get(8).getAsString();
						media.status = row.get(9).isJsonNull() ? 0 : row.get(9).getAsInt();

						mediaItems.add(media);
					}
				}

				Log.d(" media items? ", mediaItems.toString());

				// Counts the posts this response adds to items. It becomes each reply's
				// rowPosition and drives the analytics events below.
				int position = 0;
				// Only the case branch sets this flag. So mainThread is added to items only for a
				// case topic on page 1; for every other topic it is built but kept only as a
				// field.
				Boolean didLoadMainPost = false;

				// add the topic as the first thread
				JsonArray topicArray = response.getAsJsonArray("Topic");
				if (topicArray != null && topicArray.size() > 0) {

					JsonArray postArray = topicArray.get(0).getAsJsonArray();

					String postMessage = "";
					// Case HTML is built from OpenAndCloseComments rows of [step, order, text].
					// Step 1 is the introduction, 2 the progression and 99 the conclusion. Order 0
					// is an opening paragraph and 255 a closing one that also carries the closing
					// div. The three image sections add rows of comment (column 2) and image file
					// name (column 3).
					if (isCase) {

						JsonArray intro = response.getAsJsonArray("OpenAndCloseComments");

						JsonArray sectionBegin = response.getAsJsonArray("CaseBeginSection");
						JsonArray sectionProgress = response.getAsJsonArray("CaseProgressSection");
						JsonArray sectionEnd = response.getAsJsonArray("CaseEndSection");

						// INTRO //
						String introSection = "<div class=\"intro\"><h2>Introduction: </h2>";
						String introSectionEnd = "";
						String progressSection = "";

						// INTRO
						if (intro != null && intro.size() > 0) {
							introSection = "<div class=\"intro\"><h2>Introduction: </h2>";

							for (int i = 0; i < intro.size(); ++i) {

								JsonArray t = intro.get(i).getAsJsonArray();

								int step = Integer.parseInt(t.get(0).getAsString());
								int order = Integer.parseInt(t.get(1).getAsString());
								String comments = t.get(2).getAsString();

								if (step == 1 && order == 0)
									introSection += "<p>" + comments + "</p>";
								else if (step == 1 && order == 255) {
									introSectionEnd = "<p>" + comments + "</p>" + "</div>";
								}
							}
						}

						// INTRO BEGIN SECTION
						if (sectionBegin != null) {
							for (int i = 0; i < sectionBegin.size(); i++) {
								JsonArray rows = sectionBegin.get(i).getAsJsonArray();
								String img = rows.get(3).getAsString();
								String comment = rows.get(2).getAsString();
								// Images load from the CaseImageStoreUrl property plus the topic
								// id, using the "_mid" file variant. For example "a.jpg" becomes
								// "<store>/<topicId>/a_mid.jpg".
								introSection += "<img class=\"CaseImage\" src=\"" + AppProperties.property(TopicViewFragment.this.getActivity(), "CaseImageStoreUrl") + TopicViewFragment.this.topicId + "/" + img.replace(".jpg", "_mid.jpg") + "\" /><br/><p>" + comment + "</p>";
							}
						}
						// The closing paragraph and div are appended after the images, so the
						// introduction reads text, images, closing text.
						introSection += introSectionEnd;


						// PROGRESS //
						String progressSectionHeader = "<div class=\"progression\"><h2>Progression: </h2>";
						String progressStart = "";
						String progressEnd = "";
						// The progression heading is added at most once, by whichever step-2
						// comment or progress image comes first. With neither, the section is
						// omitted entirely.
						Boolean displayProgressHeader = true;

						// PROGRESS_START
						if (intro != null) {
							for (int i = 0; i < intro.size(); ++i) {
								JsonArray t = intro.get(i).getAsJsonArray();

								int step = Integer.parseInt(t.get(0).getAsString());
								int order = Integer.parseInt(t.get(1).getAsString());
								String comments = t.get(2).getAsString();

								if (step == 2 && order == 0) {
									if (displayProgressHeader) {
										progressStart += progressSectionHeader;
										displayProgressHeader = false;
									}
									progressStart += "<p>" + comments + "</p>";
								} else if (step == 2 && order == 255) {
									if (displayProgressHeader) {
										progressStart += progressSectionHeader;
										displayProgressHeader = false;
									}
									progressEnd = "<p>" + comments + "</p>" + "</div>";
								}
							}
						}

						if (sectionProgress != null) {
							for(int i = 0; i < sectionProgress.size(); i++){
								JsonArray t = sectionProgress.get(i).getAsJsonArray();

								if(displayProgressHeader){
									displayProgressHeader = false;
									progressStart += progressSectionHeader;
								}
								String img1 = t.get(3).getAsString();
								String comment1 = t.get(2).getAsString();
								progressStart += "<img class=\"CaseImage\" src=\"" + AppProperties.property(TopicViewFragment.this.getActivity(), "CaseImageStoreUrl") + TopicViewFragment.this.topicId + "/" + img1.replace(".jpg", "_mid.jpg") + "\" /><br/><p>" + comment1 + "</p>";

							}
						}


						progressSection = progressStart + progressEnd;


						// CONCLUSION // ------------------------
						String endSection = "";
						String endSectionStart = "";
						String endSectionEnd = "";


						// CONCLUSION START
						if (intro != null) {
							for (int i = 0; i < intro.size(); ++i) {
								JsonArray t = intro.get(i).getAsJsonArray();

								int step = Integer.parseInt(t.get(0).getAsString());
								int order = Integer.parseInt(t.get(1).getAsString());
								String comments = t.get(2).getAsString();

								if (step == 99 && order == 0) {
									endSectionStart += "<p>" + comments + "</p>";
								} else if (step == 99 && order == 255) {
									endSectionEnd = "<p>" + comments + "</p>" + "</div>";
								}
							}
						}

						// PROGRESS_END
						if (sectionEnd != null) {
							for (int i = 0; i < sectionEnd.size(); i++) {
								JsonArray t = sectionEnd.get(i).getAsJsonArray();
								String img1 = t.get(3).getAsString();
								String comment1 = t.get(2).getAsString();
								endSectionStart += "<img class=\"CaseImage\" src=\"" + AppProperties.property(TopicViewFragment.this.getActivity(), "CaseImageStoreUrl") + TopicViewFragment.this.topicId + "/" + img1.replace(".jpg", "_mid.jpg") + "\" /><br/><p>" + comment1 + "</p>";

							}
						}

						endSection = endSectionStart + endSectionEnd;


						// POST MESSAGE
						postMessage = introSection + progressSection + endSection;

						didLoadMainPost = currentPage == 1;


					} else if (isPoll) {

						// A new Poll is created on every load, but its info and answers are read
						// only on page 1. On other pages setupPoll shows nothing anyway.
						TopicViewFragment.this.poll = new Poll();
						TopicViewFragment.this.poll.answers = new ArrayList<>();

						if (currentPage == 1) {

							JsonArray pollInfo = response.getAsJsonArray("PollInfo");
							if (pollInfo != null && pollInfo.size() > 0) {
								// If several PollInfo rows arrive, each overwrites the fields, so
								// the last row wins.
								for (int p = 0; p < pollInfo.size(); p++) {
									JsonArray row = pollInfo.get(p).getAsJsonArray();
									TopicViewFragment.this.poll.topicId = row.get(0).isJsonNull() ? "" : row.get(0).getAsString();
									TopicViewFragment.this.poll.subject = row.get(1).isJsonNull() ? "" : HtmlUtility.Decode(row.get(1).getAsString());
									TopicViewFragment.this.poll.isMultiChoice = row.get(2).isJsonNull() ? false : row.get(2).getAsBoolean();
									TopicViewFragment.this.poll.totalVotes = row.get(3).isJsonNull() ? 0 : row.get(3).getAsInt();
									TopicViewFragment.this.poll.userHasVoted = row.get(4).isJsonNull() ? false : row.get(4).getAsBoolean();
								}
							}

							JsonArray pollAnswer = response.getAsJsonArray("PollAnswers");
							if (pollAnswer != null && pollAnswer.size() > 0) {
								for (int p = 0; p < pollAnswer.size(); p++) {
									JsonArray row = pollAnswer.get(p).getAsJsonArray();
									PollAnswer answer = new PollAnswer();
									answer.answerId = row.get(0).isJsonNull() ? "" : row.get(0).getAsString();
									answer.pollDescription = row.get(1).isJsonNull() ? "" : HtmlUtility.Decode(row.get(1).getAsString());
									answer.votes = row.get(2).isJsonNull() ? 0 : row.get(2).getAsInt();
									answer.percentage = row.get(3).isJsonNull() ? 0 : row.get(3).getAsInt();

									TopicViewFragment.this.poll.answers.add(answer);
								}

							}
						}

						setupPoll();
					} else {
						Media media = null;
						// A video header is sought only on page 1 when the topic's media type is
						// 2. Among the media items with type 2 and location type 2, the last one
						// in the list wins. With no match, media stays null.
						if(currentPage == 1 && mediaTypeId != null && !mediaTypeId.isEmpty() && Integer.parseInt(mediaTypeId) == 2 && mediaItems.size() > 0) {
							for (int i = 0; i< mediaItems.size(); i++ ) {
								Media mItem = mediaItems.get(i);
								if (!mItem.mediaTypeId.isEmpty() && !mItem.locationType.isEmpty() && Integer.parseInt(mItem.mediaTypeId) == 2 && Integer.parseInt(mItem.locationType) == 2){
									media = mItem;
								}
							}
						}
						// Called even with null so that a video header from an earlier load is
						// removed.
						setupVideo(media);
					}

					// Everything but digits and dots is stripped, and the rest is read as
					// milliseconds since the epoch. For example "/Date(123)/" becomes 123.
					String postDateStr = postArray.get(6).isJsonNull() ? "" : postArray.get(6).getAsString();
					postDateStr = postDateStr.replaceAll("[^\\d.]", "");
					Date postDate = new Date(Long.parseLong(postDateStr));
					// A new formatter is made per post because SimpleDateFormat is not
					// thread-safe. The "MST" time zone id is used in place of the device zone.
					SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm a");
					sdf.setTimeZone(TimeZone.getTimeZone("MST"));

					TopicViewFragment.this.mainThread = new com.syrefen.dentaltown.models.Thread();

					TopicViewFragment.this.mainThread.topicId = topicId;
					TopicViewFragment.this.mainThread.place = postArray.get(0).isJsonNull() ? "" : postArray.get(0).getAsString();
					TopicViewFragment.this.mainThread.postId = postArray.get(1).isJsonNull() ? "" : postArray.get(1).getAsString();
					TopicViewFragment.this.mainThread.userId = postArray.get(2).isJsonNull() ? "" : postArray.get(2).getAsString();
					// The subject is decoded and then passed through Html.fromHtml, so the stored
					// subject is plain text without markup.
					TopicViewFragment.this.mainThread.subject = postArray.get(3).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(postArray.get(3).getAsString())).toString();
					TopicViewFragment.this.mainThread.message = HtmlUtility.linkifyImageTags(HtmlUtility.cleanupBlockquotes(HtmlUtility.Decode(postMessage)));
					TopicViewFragment.this.mainThread.blockquoteCount = 0;
					TopicViewFragment.this.mainThread.revCount = postArray.get(5).isJsonNull() ? "" : postArray.get(5).getAsString();
					TopicViewFragment.this.mainThread.postDate = sdf.format(postDate);
					TopicViewFragment.this.mainThread.icon = postArray.get(7).isJsonNull() ? "" : postArray.get(7).getAsString();
					TopicViewFragment.this.mainThread.ipAddress = postArray.get(8).isJsonNull() ? "" : postArray.get(8).getAsString();
					TopicViewFragment.this.mainThread.isTopic = postArray.get(9).isJsonNull() ? false : postArray.get(9).getAsBoolean();
					TopicViewFragment.this.mainThread.displayName = postArray.get(10).isJsonNull() ? "" : postArray.get(10).getAsString();
					TopicViewFragment.this.mainThread.postCount = postArray.get(11).isJsonNull() ? "" : postArray.get(11).getAsString();
					TopicViewFragment.this.mainThread.location = postArray.get(14).isJsonNull() ? "" : postArray.get(14).getAsString();
					TopicViewFragment.this.mainThread.avatar = postArray.get(15).isJsonNull() ? "" : postArray.get(15).getAsString();
					TopicViewFragment.this.mainThread.signatureImage = postArray.get(17).isJsonNull() ? "" : postArray.get(17).getAsString();
					TopicViewFragment.this.mainThread.signatureImageUrl = postArray.get(18).isJsonNull() ? "" : postArray.get(18).getAsString();
					TopicViewFragment.this.mainThread.attachment = postArray.get(19).isJsonNull() ? "" : postArray.get(19).getAsString();
					TopicViewFragment.this.mainThread.allowEmail = postArray.get(20).isJsonNull() ? "" : postArray.get(20).getAsString();
					TopicViewFragment.this.mainThread.isBlocked = postArray.get(21).isJsonNull() ? false : postArray.get(21).getAsBoolean();
					TopicViewFragment.this.mainThread.roleType = postArray.get(22).isJsonNull() ? "" : postArray.get(22).getAsString();
					TopicViewFragment.this.mainThread.meritBadges = postArray.get(23).isJsonNull() ? "" : postArray.get(23).getAsString();
					TopicViewFragment.this.mainThread.voted_tca = postArray.get(24).isJsonNull() ? "" : postArray.get(24).getAsString();
					TopicViewFragment.this.mainThread.thumbCount = postArray.get(25).isJsonNull() ? "" : postArray.get(25).getAsString();
					TopicViewFragment.this.mainThread.userthumbcount = postArray.get(26).isJsonNull() ? "" : postArray.get(26).getAsString();
					TopicViewFragment.this.mainThread.is_supporter = postArray.get(27).isJsonNull() ? false : postArray.get(27).getAsBoolean();
					TopicViewFragment.this.mainThread.followers = postArray.get(28).isJsonNull() ? "" : postArray.get(28).getAsString();
					TopicViewFragment.this.mainThread.thumbStatus = postArray.get(30).isJsonNull() ? "" : postArray.get(30).getAsString();
					TopicViewFragment.this.mainThread.thumbCountDown = postArray.get(31).isJsonNull() ? "" : postArray.get(31).getAsString();
					TopicViewFragment.this.mainThread.userThumbCountDown = postArray.get(32).isJsonNull() ? "" : postArray.get(32).getAsString();
					TopicViewFragment.this.mainThread.hideHeaderAndFooter = false;
					TopicViewFragment.this.mainThread.forumId = TopicViewFragment.this.forumId;

					// A non-null signature is prefixed with an underscore rule and a line break
					// before decoding. A null one becomes an empty string.
					TopicViewFragment.this.mainThread.signature = HtmlUtility.linkifyImageTags(HtmlUtility.cleanupBlockquotes(HtmlUtility.Decode(postArray.get(16).isJsonNull() ? "" : "_________________________________<br/>" + postArray.get(16).getAsString())));
					TopicViewFragment.this.mainThread.taggedMembers = getTagsForThreadPostById(TopicViewFragment.this.mainThread.postId);

					// On the first page the main post becomes row 0 and shifts every reply's
					// rowPosition up by one.
					if (didLoadMainPost){
						position++;
						items.add(mainThread);
					}

				}


				// Reply rows share the Topic row's column layout. Column 4, the message, goes
				// through BasicDecode rather than Decode, and then through parseVideo.
				JsonArray replies = response.getAsJsonArray("Reply");
				if (replies != null && replies.size() > 0) {
					for (int i = 0; i < replies.size(); i++) {
						JsonArray postArray = replies.get(i).getAsJsonArray();

						String postDateStr = postArray.get(6).isJsonNull() ? "" : postArray.get(6).getAsString();
						postDateStr = postDateStr.replaceAll("[^\\d.]", "");
						Date postDate = new Date(Long.parseLong(postDateStr));
						SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm a");
						sdf.setTimeZone(TimeZone.getTimeZone("MST"));

						com.syrefen.dentaltown.models.Thread thread = new com.syrefen.dentaltown.models.Thread();
						thread.topicId = topicId;
						thread.place = postArray.get(0).isJsonNull() ? "" : postArray.get(0).getAsString();
						thread.postId = postArray.get(1).isJsonNull() ? "" : postArray.get(1).getAsString();
						thread.userId = postArray.get(2).isJsonNull() ? "" : postArray.get(2).getAsString();
						thread.subject = postArray.get(3).isJsonNull() ? "" : Html.fromHtml( HtmlUtility.Decode(postArray.get(3).getAsString())).toString();
						thread.message = postArray.get(4).isJsonNull() ? "" : HtmlUtility.linkifyImageTags(HtmlUtility.cleanupBlockquotes(HtmlUtility.BasicDecode(postArray.get(4).getAsString())));
						thread.message = parseVideo(thread.message, mediaItems);
						thread.blockquoteCount = 0;
						thread.revCount = postArray.get(5).isJsonNull() ? "" : postArray.get(5).getAsString();
						thread.postDate = sdf.format(postDate);
						thread.icon = postArray.get(7).isJsonNull() ? "" : postArray.get(7).getAsString();
						thread.ipAddress = postArray.get(8).isJsonNull() ? "" : postArray.get(8).getAsString();
						thread.isTopic = postArray.get(9).isJsonNull() ? false : postArray.get(9).getAsBoolean();
						thread.displayName = postArray.get(10).isJsonNull() ? "" : postArray.get(10).getAsString();
						thread.postCount = postArray.get(11).isJsonNull() ? "" : postArray.get(11).getAsString();
						thread.location = postArray.get(14).isJsonNull() ? "" : postArray.get(14).getAsString();
						thread.avatar = postArray.get(15).isJsonNull() ? "" : postArray.get(15).getAsString();
						thread.signatureImage = postArray.get(17).isJsonNull() ? "" : postArray.get(17).getAsString();
						thread.signatureImageUrl = postArray.get(18).isJsonNull() ? "" : postArray.get(18).getAsString();
						thread.signature = HtmlUtility.linkifyImageTags(HtmlUtility.cleanupBlockquotes(HtmlUtility.Decode(postArray.get(16).isJsonNull() ? "" : "_________________________________<br/>" + postArray.get(16).getAsString())));
						thread.attachment = postArray.get(19).isJsonNull() ? "" : postArray.get(19).getAsString();
						thread.allowEmail = postArray.get(20).isJsonNull() ? "" : postArray.get(20).getAsString();
						thread.isBlocked = postArray.get(21).isJsonNull() ? false : postArray.get(21).getAsBoolean();
						thread.roleType = postArray.get(22).isJsonNull() ? "" : postArray.get(22).getAsString();
						thread.meritBadges = postArray.get(23).isJsonNull() ? "" : postArray.get(23).getAsString();
						thread.voted_tca = postArray.get(24).isJsonNull() ? "" : postArray.get(24).getAsString();
						thread.thumbCount = postArray.get(25).isJsonNull() ? "" : postArray.get(25).getAsString();
						thread.userthumbcount = postArray.get(26).isJsonNull() ? "" : postArray.get(26).getAsString();
						thread.is_supporter = postArray.get(27).isJsonNull() ? false : postArray.get(27).getAsBoolean();
						thread.followers = postArray.get(28).isJsonNull() ? "" : postArray.get(28).getAsString();
						thread.thumbStatus = postArray.get(30).isJsonNull() ? "" : postArray.get(30).getAsString();
						thread.thumbCountDown = postArray.get(31).isJsonNull() ? "" : postArray.get(31).getAsString();
						thread.userThumbCountDown = postArray.get(32).isJsonNull() ? "" : postArray.get(32).getAsString();
						thread.hideHeaderAndFooter = false;
						thread.forumId = TopicViewFragment.this.forumId;
						// The index this reply takes in items when it is added. Ads inserted later
						// by loadAds move items without changing this value.
						thread.rowPosition = position;
						thread.taggedMembers = getTagsForThreadPostById(thread.postId);
						items.add(thread);
						position++;
					}
				} else {
	                Log.d("Dentaltown","Topic Array is null");
					Log.d("Dentaltown",response.toString());
	            }
				// Sends analytics events by post count. For each of 5, 10, 15 and 20, a count at
				// or above it sends (count / n) + 1 events. For example 12 posts give {3, 2, 0,
				// 0}: three events in the "_5" category and two in "_10". The category prefix is
				// "PAI_TABLET" or "PAI_PHONE".
				String deviceCategory = "PAI_" + (getResources().getBoolean(R.bool.isTablet) ? "TABLET" : "PHONE");
				int[] thresholds = {0, 0, 0, 0};
				if (position >= 20) {
					thresholds[3] = (position / 20) + 1;
				}

				if (position >= 15) {
					thresholds[2] = (position / 15) + 1;
				}

				if (position >= 10) {
					thresholds[1] = (position / 10) + 1;
				}

				if (position >= 5) {
					thresholds[0] = (position / 5) + 1;
				}

				Bundle bundle = new Bundle();

				for (int i = 0; i < thresholds.length; i++) {
					for (int k = 0; k < thresholds[i]; k++) {
						((MainApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory(deviceCategory + "_" + ((i + 1) * 5)).setAction(User.getInstance().userId).setLabel(position + "").build());
						bundle.putString(deviceCategory + "_" + ((i + 1) * 5), User.getInstance().userId);
						((MainApplication) getActivity().getApplication()).getFirebase().logEvent(position + "", bundle);
					}
				}

				// After a successful reply the activity flag asks for the last row; otherwise the
				// list starts at the top. The flag is cleared so the next load goes to the top
				// again.
				if(TopicViewActivity.shouldScrollToLastTopic()) {
					TopicViewFragment.this.scrollToPosition(TopicViewFragment.this.items.size());
				}
				else {
					TopicViewFragment.this.scrollToTop();
				}
				TopicViewActivity.setScrollToLastTopic(false);


				// The share intent is rebuilt because the link uses forumId and mainThread.postId,
				// which this response has just set.
				TopicViewFragment.this.createShareIntent();
            }

			@Override
			public void onFailure() {
                // A failure only logs. Items keep their previous contents, and onFinish still
                // stops the spinner.
                Log.d("Dentaltown", "Get Topic Thread Failed");
			}

			@Override
			public void onFinish() {
				// Runs after success and failure alike, so the spinner always stops. Ads are laid
				// out only when a response has rebuilt the list.
				if (dataLoaded[0])
					loadAds();
                // Runs even after a failure or a dropped response, so the list always shows what
                // items currently hold.
                TopicViewFragment.this.adapter.notifyDataSetChanged();
				setRefreshing(false);
            }


        });
    }

    /**
     * Header rows come before the posts in list positions, so clicks on them return early. Post
     * rows have no click action here either.
     */
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (position - getListView().getHeaderViewsCount() < 0)
			return;
    }


	/**
	 * Pull-to-refresh reloads the current page and replaces the list.
	 */
	@Override
	public void onRefresh() {
		if(loadedAdSections != null){
            loadedAdSections.clear();
        }
		getTopicThread(true);
	}


	/**
	 * The buttons are first page (1), previous (2), a "current/total" label that opens the picker
	 * (3), next (4) and last (5). For example page 1 of 3 shows only 4 and 5, and page 3 of 3
	 * shows only 1 and 2. A single page hides the whole footer.
	 */
	private void updateFooter() {

		// hide all the navigation buttons
		button1.setVisibility(View.INVISIBLE);
		button2.setVisibility(View.INVISIBLE);
		button3.setText(currentPage + "/" + totalPages);

		button4.setVisibility(View.INVISIBLE);
		button5.setVisibility(View.INVISIBLE);

		Log.d("Dentaltown", "Total Pages: " + totalPages);
		if (totalPages > 1)
			footerView.setVisibility(View.VISIBLE);
		else
			footerView.setVisibility(View.GONE);

		// previous page

        if (currentPage > 1) {
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
        }

        // next page
		if (currentPage < totalPages) {
            button4.setVisibility(View.VISIBLE);
            button5.setVisibility(View.VISIBLE);
        }
    }


	@Override
	public void button1Pressed() {
		// move to first page
		currentPage = 1;
        getTopicThread(true);
    }

	/**
	 * Decrements currentPage and reloads. updateFooter shows this button only when currentPage is
	 * above 1.
	 */
	@Override
	public void button2Pressed() {
		// move to the previous page
		Math.max(--currentPage, 1);
        getTopicThread(true);
	}

	/**
	 * The picker gets the page range and current page as arguments. Its listener is set directly
	 * so its positive click reaches onPagePickerDialogPositiveClick.
	 */
	@Override
	public void button3Pressed() {

		DialogFragment dialog = new PagePickerFragment();

		Bundle args = new Bundle();
		args.putInt("max",totalPages);
		args.putInt("current",currentPage);
		dialog.setArguments(args);

		((PagePickerFragment)dialog).mListener = this;
		dialog.show(this.getActivity().getFragmentManager(), "picker");

	}

	/**
	 * Increments currentPage and reloads. updateFooter shows this button only when currentPage is
	 * below totalPages.
	 */
	@Override
	public void button4Pressed() {
		// move to the next page
		Math.min(++currentPage,totalPages);
        getTopicThread(true);
	}

	@Override
	public void button5Pressed() {
		// move to last page
		currentPage = totalPages;
        getTopicThread(true);
	}


	@Override
	public void onPagePickerDialogPositiveClick(DialogFragment dialog) {
		// The chosen page is read from the picker view inside the dialog, then the list is
		// replaced with that page.
		NumberPicker np = (NumberPicker)dialog.getDialog().findViewById(R.id.numberPicker);
        currentPage = np.getValue();
        getTopicThread(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This makes the actions menu work and fire the methods below
		this.setHasOptionsMenu(true);



	}

	@Override
	public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {

		// The menu is stored in the inherited field so updateFollowButton and updateCommentButton
		// can reach its items once it exists.
		menu = optionsMenu;
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_fragment_topic_view, menu);

		// Locate MenuItem with ShareActionProvider
		MenuItem item = menu.findItem(R.id.menu_item_share);

		// Fetch and store ShareActionProvider
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

		if (mShareActionProvider != null)
			mShareActionProvider.setOnShareTargetSelectedListener(this);


		// Set the color icon of the reply and follow button
		menu.getItem(1).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		menu.getItem(2).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

		updateCommentButton(isClosed);
		updateFollowButton(isFollowed);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle presses on the action bar items
		switch (item.getItemId()) {

			case R.id.action_follow:
				toggleFollowed();
				return true;

			case R.id.action_comment:
				// isReply is false, so this always opens a new comment on the topic. The item id
				// passed as pos is never used as an index, because the condition short-circuits.
				startReplyActivity(false,item.getItemId());


				return true;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * With isReply false, or with a null entry at pos, this opens a new reply to the topic.
	 * Otherwise it edits the post at index pos in items, packing it into a ThreadPost together
	 * with its tags. Both paths use TOPIC_COMMENT, so onActivityResult reloads after a successful
	 * save.
	 */
	public void startReplyActivity(boolean isReply,int pos){

		if (!isReply || items.get(pos) == null) {

			Intent i = new Intent(getActivity(), PostReplyActivity.class);
			// POST_ID is always the main post's id. In the edit path the post being edited travels
			// separately inside the THREAD extra.
			i.putExtra(POST_ID, TopicViewFragment.this.mainThread.postId);
			i.putExtra(TOPIC_ID, TopicViewFragment.this.topicId);
			i.putExtra("com.syrefen.dentaltown.FORUM_ID", TopicViewFragment.this.forumId);
			i.putExtra("com.syrefen.dentaltown.SUBJECT", TopicViewFragment.this.subject);
			i.putExtra("com.syrefen.dentaltown.FORUM_PATH", forumPath);
			startActivityForResult(i, MainActivity.TOPIC_COMMENT);

		} else {

			Intent i = new Intent(getActivity(), PostReplyActivity.class);
			i.putExtra(POST_ID, TopicViewFragment.this.mainThread.postId);
			i.putExtra(TOPIC_ID, TopicViewFragment.this.topicId);
			i.putExtra("com.syrefen.dentaltown.FORUM_ID", TopicViewFragment.this.forumId);
			i.putExtra("com.syrefen.dentaltown.SUBJECT", TopicViewFragment.this.subject);

			i.putExtra("com.syrefen.dentaltown.EDITING_MESSAGE", true);
			com.syrefen.dentaltown.models.Thread thread = (com.syrefen.dentaltown.models.Thread) items.get(pos);
			ThreadPost tp = new ThreadPost();
			tp.postId = ((com.syrefen.dentaltown.models.Thread) items.get(pos)).postId;
			tp.topicId = topicId;
			tp.forumId = forumId;
			tp.subject = subject;
			tp.message = ((com.syrefen.dentaltown.models.Thread) items.get(pos)).message;
			// Null Boolean flags on the thread become false, and null location values become empty
			// strings.
			tp.isPinned = thread.isPinned == null ? false : thread.isPinned;
			tp.isLocal = thread.isLocal == null ? false : thread.isLocal;
			tp.locationID = locationID == null ? "" : locationID;
			tp.locality = locality == null ? "" : locality;
			i.putExtra("com.syrefen.dentaltown.THREAD", tp);
			i.putExtra("com.syrefen.dentaltown.LOCATIONID", locationID);

			//if the editor is editing the first post
			boolean isEditTopic = false;
			// Editing the main post is flagged because the editor receives it as the topic rather
			// than as a reply.
			if (((com.syrefen.dentaltown.models.Thread) items.get(pos)).postId.equals(mainThread.postId))
				isEditTopic = true;
			i.putExtra("com.syrefen.dentaltown.EDITING_TOPIC", isEditTopic);

			// Tags are converted to Member objects holding only the user id and display name, for
			// the editor's tag list.
			ArrayList<Member> tMembers = new ArrayList<>();
			Member m = null;
			for(int member = 0; member < thread.taggedMembers.size(); member++){
				MemberTag t = thread.taggedMembers.get(member);
				m = new Member();
				m.userID = t.userID;
				m.displayName = t.displayName;
				tMembers.add(m);
			}
			i.putExtra("memberTags",tMembers);

			i.putExtra("com.syrefen.dentaltown.FORUM_PATH", forumPath);
			startActivityForResult(i, MainActivity.TOPIC_COMMENT);
		}
	}
	/**
	 * Offers the same topic link that createShareIntent uses, through a chooser and not the menu
	 * provider.
	 */
	public void shareFromList()
	{

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, buildTopicLink());
		shareIntent.setType("text/plain");
		startActivity(Intent.createChooser(shareIntent, "Share Via..."));
	}
	/**
	 * Posts a form field "args" holding JSON like
	 * {"args":{"blockedUserID":id,"isBlocked":"True"}}. An "error" key or a false "Success" shows
	 * an error toast. On success the current page is reloaded so posts show the new blocked state.
	 */
	public void toggleBlocked(String id, boolean blocked){
		Log.d("dentaltown", "toggle blocked " + id);
		RequestParams params = new RequestParams();
		JsonObject args = new JsonObject();
		args.addProperty("blockedUserID",id);
		args.addProperty("isBlocked",blocked ? "True" : "False");
		JsonObject body = new JsonObject();
		body.add("args",args);
		RestClient restClient = new RestClient(getActivity());
		params.put("args",body.toString());

		restClient.post("jBlockUser", params, new RestClientResponseHandler() {

			@Override
			public void onSuccess(JsonObject response) {
				JsonPrimitive t = response.getAsJsonPrimitive("error");
				if (t != null) {
					Toast.makeText(getActivity(), "There was an error trying to complete this action. Please try again later or contact support@company.example if the problem persists.", Toast.LENGTH_SHORT).show();
					return;
				}
				JsonPrimitive responseValue = response.getAsJsonPrimitive("Success");
				if(responseValue.getAsBoolean()){
					String blocking = blocked ? "blocked" : "unblocked";
					Toast.makeText(getActivity(), "User successfully " + blocking,Toast.LENGTH_SHORT).show();
					getTopicThread(true);
				} else {
					Toast.makeText(getActivity(), "There was an error trying to complete this action. Please try again later or contact support@company.example if the problem persists.", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure()
			{
				Log.d("Dentaltown", "block/unblock failed");
				Toast.makeText(getActivity(), "There was an error trying to complete this action. Please try again later or contact support@company.example if the problem persists.", Toast.LENGTH_SHORT).show();
			}


		});

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful TOPIC_COMMENT result acts: it counts the new post, moves to the last
		// page and asks the next load to scroll to the end.
		switch (requestCode){
			case MainActivity.TOPIC_COMMENT:
				if(resultCode == Activity.RESULT_OK){
					TopicViewActivity.setScrollToLastTopic(true);
					incrementPostCountAndGoToLastPage();
					getTopicThread(true);
				}
				break;
		}
	}
	/**
	 * Until onCreateOptionsMenu has run only the state is kept; it applies it then.
	 */
	public void updateFollowButton(Boolean f)
	{
		TopicViewFragment.this.isFollowed = f;
		if (menu == null)
			return;
		MenuItem item = menu.findItem(R.id.action_follow);
		// The unsubscribe icon is shown while the topic is followed, and the subscribe icon while
		// it is not.
		item.setIcon(TopicViewFragment.this.isFollowed ? R.drawable.unsubscribe3_50 : R.drawable.subscribe3_50);
	}
	public void updateCommentButton(Boolean closed)
	{
		isClosed = closed;
		if (menu == null)
			return;
		// The comment action is disabled when the topic is closed and hidden while the user's
		// isTimeout flag is set.
		menu.findItem(R.id.action_comment).setEnabled(!closed);
		menu.findItem(R.id.action_comment).setVisible(!User.getInstance().isTimeout);
	}
	/**
	 * Chooses subscribe or unsubscribe from the current isFollowed value. The flag and icon change
	 * only in onSuccess, so a failed call leaves them as they were.
	 */
	public void toggleFollowed() {

		// Get a shared preferences object for saving and retrieving settings from the disk
		SharedPreferences sharedPreferences = TopicViewFragment.this.getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);


		// Take this topic id and subscribe/unsubscribe the logged in user
		RequestParams params = new RequestParams();
		params.put("userID", sharedPreferences.getString("memberId",""));
		params.put("subscribedID", TopicViewFragment.this.mainThread.topicId);

		RestClient restClient = new RestClient(TopicViewFragment.this.getActivity());

		final Boolean updateToFollow = !TopicViewFragment.this.isFollowed;

		// Toggle the subscription
		if (updateToFollow) {

			params.put("subType", "T");
			params.put("email", "1");

			restClient.get("jSubscribe", params, new RestClientResponseHandler() {
				@Override
				public void onSuccess(JsonObject response) {
					TopicViewFragment.this.updateFollowButton(updateToFollow);
					if (TopicViewFragment.this.getActivity() != null) {
						Toast.makeText(TopicViewFragment.this.getActivity(), "You are now subscribed to this topic." , Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onFailure() {
					if (TopicViewFragment.this.getActivity() != null) {
						Toast.makeText(TopicViewFragment.this.getActivity(), "There was an error trying to follow this topic. Please try again later or contact support@company.example if the problem persists." , Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {

			params.put("subscriptionType", "T");

			restClient.get("jSubsDeleteSubscriptionBySubscribedID", params, new RestClientResponseHandler() {
				@Override
				public void onSuccess(JsonObject response) {
					TopicViewFragment.this.updateFollowButton(updateToFollow);
					if (TopicViewFragment.this.getActivity() != null) {
						Toast.makeText(TopicViewFragment.this.getActivity(), "You are no longer subscribed to this topic." , Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onFailure() {
					if (TopicViewFragment.this.getActivity() != null) {
						Toast.makeText(TopicViewFragment.this.getActivity(), "There was an error trying to unsubscribe from this topic. Please try again later or contact support@company.example if the problem persists." , Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

	}
	/**
	 * Returns the tags whose post id or topic id equals the given id, in list order. An empty tag
	 * list gives an empty result. Repeats are skipped through contains, which depends on
	 * MemberTag's equals.
	 */
	public ArrayList<MemberTag> getTagsForThreadPostById(String postID){
		ArrayList<MemberTag> tagsById = new ArrayList<>();

		if(allTaggedMembers.size() > 0){
			for(int t = 0; t < allTaggedMembers.size(); t++){
				MemberTag tag = allTaggedMembers.get(t);

				if(tag.postID.equals(postID) || tag.topicID.equals(postID)) {
					if(!tagsById.contains(tag)) {
						tagsById.add(tag);
					}
				}
			}
		}
		return tagsById;
	}
	/**
	 * report Abuse
	 * @param thread
	 * @param message
	 */
	public void reportAbuse(com.syrefen.dentaltown.models.Thread thread, String message){

		RestClient restClient = new RestClient(getActivity());
		RequestParams params = new RequestParams();
		JsonObject object = new JsonObject();
		// When the reported post is the topic itself, its topic and post ids match, so the reply
		// id is sent as "0".
		String replyId = thread.topicId.equals(thread.postId) ? "0" : thread.postId;
		if (thread != null) {
			Log.d("Dentaltown", "Report abuse: " + thread.topicId);
			object.addProperty("tID",thread.topicId);
			object.addProperty("rID",replyId);
			object.addProperty("fID",forumId);
			object.addProperty("reason",message);
		}
		JsonObject body = new JsonObject();
		body.add("args",object);
		params.put("args",body.toString());
		Log.d("params? ", params.toString());
		restClient.post("jReportAbuse", params, new RestClientResponseHandler() {

			@Override
			public void onSuccess(JsonObject response) {
				Log.d(" response? ", response.toString());
				if (getActivity() == null)
					return;
				Toast.makeText(getContext(), "Report Successfully Submitted." , Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onFailure()
			{
				Toast.makeText(getContext(), "There was an error submitting this report. Please try again later." , Toast.LENGTH_LONG).show();
				Log.d("Dentaltown", "Report Abuse Failed");
			}


		});
	}

	private void updateHeader() {
		TextView subjectHeader = (TextView) headerView.findViewById(R.id.topic_subject_header);
		subjectHeader.setText(subject);
	}

	/**
	 * Removes any earlier poll view and clears the selection, then builds a new one only on page
	 * 1. A user who has voted sees animated results. Otherwise choice buttons and a vote button
	 * are shown.
	 */
	private void setupPoll() {
		View polView = headerView.findViewById(R.id.topicPollView);
		ViewGroup subjectHeader = (ViewGroup)headerView.findViewById(R.id.subjectHeader);

		if (polView != null) {
			subjectHeader.removeView(polView);
		}

		lastSelectedPollAnswer = null;
		clearPollSelection();

		if (currentPage == 1) {

			// Load the standard info
			LayoutInflater li = getActivity().getLayoutInflater();
			View innerView = li.inflate(R.layout.list_topic_poll_header, null);
			subjectHeader.addView(innerView);

			TextView headerTV = (TextView)innerView.findViewById(R.id.pollHeader);

			if (poll.userHasVoted) {
				// Load poll results data
				headerTV.setText("Total Votes: " + poll.totalVotes);

				ViewGroup pollAnswers = (ViewGroup) innerView.findViewById(R.id.pollAnswers);
				pollAnswers.setVisibility(View.VISIBLE);

				for (int i = 0; i < poll.answers.size(); i++) {
					final PollAnswer answer = poll.answers.get(i);
					View innermostView = li.inflate(R.layout.view_topic_poll_answer, null);

					// Set the # of votes for the answer
					final TextView pollAnswerVotes = (TextView)innermostView.findViewById(R.id.pollAnswerVotes);

					// The label starts at 0%. The value animator below counts it up to the
					// answer's percentage.
					pollAnswerVotes.setText("0% (" + answer.votes + " " + (answer.votes == 1 ? "Vote" : "Votes") + ")");

					TextView tv = (TextView)innermostView.findViewById(R.id.pollAnswerDescription);
					tv.setText(answer.pollDescription);

					pollAnswers.addView(innermostView);

					ProgressBar pollProgressBar = (ProgressBar)innermostView.findViewById(R.id.pollAnswerProgressBar);
					// Both animators share the same duration, delay and interpolator, so the bar
					// and the percentage text rise together. An answer with no votes keeps its bar
					// at 0.
					ObjectAnimator animation = ObjectAnimator.ofInt (pollProgressBar, "progress", answer.votes == 0 ? 0 : answer.percentage); // animate the bar towards the answer's percentage
					animation.setDuration (1500); //in milliseconds
					animation.setInterpolator (new DecelerateInterpolator());
					animation.setStartDelay(500);
					animation.start ();
					ValueAnimator valueAnimator = new ValueAnimator();
					valueAnimator.setObjectValues(0, answer.percentage);
					valueAnimator.setDuration(1500);
					valueAnimator.setInterpolator(new DecelerateInterpolator());
					valueAnimator.setStartDelay(500);
					valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override public void onAnimationUpdate(ValueAnimator vAnimator) {
							pollAnswerVotes.setText(vAnimator.getAnimatedValue()+"% (" + answer.votes + " " + (answer.votes == 1 ? "Vote" : "Votes") + ")");
						}
					});
					valueAnimator.start();
				}
			}
			else {

				// Show the voting choices
				View innermostView = innerView.findViewById(R.id.pollVote);
				ViewGroup pollChoices = (ViewGroup) innermostView.findViewById(R.id.pollChoices);
				innermostView.setVisibility(View.VISIBLE);


				headerTV.setText(poll.isMultiChoice ? "Pick All That Apply" : "Pick One");

				for (int x = 0; x < poll.answers.size(); x++) {

					final PollAnswer answer = poll.answers.get(x);
					View buttonView = li.inflate(R.layout.view_topic_poll_choice, null);
					final Button choice = (Button)buttonView.findViewById(R.id.pollChoiceButton);
					choice.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// In a single-choice poll, the previously pressed button and every
							// answer's flag are cleared before the new choice toggles. In a
							// multi-choice poll each answer toggles on its own.
							if (poll.isMultiChoice == false && lastSelectedPollAnswer != null) {
								lastSelectedPollAnswer.setSelected(false);
								clearPollSelection();
							}

							answer.isSelected = !answer.isSelected;
							choice.setSelected(answer.isSelected);
							lastSelectedPollAnswer = (Button) v;
						}
					});
					choice.setText(answer.pollDescription);
					pollChoices.addView(buttonView);


				}


				Button vote = (Button)innermostView.findViewById(R.id.pollVoteButton);
				vote.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						vote();
					}
				});
			}

		}
	}

	/**
	 * Removes any earlier video header. With media present on page 1 it shows the poster image,
	 * and a tap opens VideoActivity with the file URL and the topic subject as title.
	 */
	private void setupVideo(final Media media) {
		View videoView = headerView.findViewById(R.id.topicVideoView);
		ViewGroup subjectHeader = (ViewGroup)headerView.findViewById(R.id.subjectHeader);

		if (videoView != null)
			subjectHeader.removeView(videoView);
		if(media == null){
			return;
		}
		if(currentPage == 1) {

			// Load the standard info
			LayoutInflater li = getActivity().getLayoutInflater();
			View innerView = li.inflate(R.layout.list_topic_video_header, null);
			subjectHeader.addView(innerView);

			final ImageView topicVideoImage = (ImageView) innerView.findViewById(R.id.topicVideoImage);

			Picasso.get().load("https://media.forum.example/UserMedia/" + media.memberId + "/" + media.posterImage).transform(new PicassoVideoIconTransformation(getActivity())).into(topicVideoImage);
			topicVideoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(getActivity(), VideoActivity.class);
					i.putExtra("com.syrefen.dentaltown.VIDEO_URL", "https://media.forum.example/UserMedia/" + media.memberId + "/" + media.filename);
					i.putExtra("com.syrefen.dentaltown.VIDEO_TITLE", mainThread.subject != null && !mainThread.subject.isEmpty() ? mainThread.subject : "");
					startActivity(i);
				}
			});
		}
	}

	private void clearPollSelection(){
		if(poll != null && poll.answers != null && poll.answers.size() > 0){
			for (int i = 0; i < poll.answers.size(); i++) {
				poll.answers.get(i).isSelected = false;
			}
		}
	}

	/**
	 * Works in two passes. First, each div whose id contains "mediaElement" is matched by the
	 * digits in its id against mediaItems. For example "mediaElement57" matches media id 57. A
	 * status of 1 swaps in an acet element around the poster image, whose src starts with a marker
	 * prefix; any other status shows a pending image. Second, YouTube embeds are replaced by the
	 * same acet pattern.
	 */
	private String parseVideo(String message, ArrayList<Media> mediaList){
		Document doc = Jsoup.parse(message);

		Elements mediaElements = doc.select("div[id*='mediaElement']");

		Log.d("BEFORE PARSE", message);

		for (Element source : mediaElements) {
			Log.d(" element id" , source.id());
			String ID = source.id().replaceAll("[^\\d.]", "");
			Log.d("source" , ID);
			Media item;
			for(int i = 0; i < mediaList.size(); i++){
				item = mediaList.get(i);
				// Integer.parseInt needs digits on both sides. Items with an empty media id are
				// skipped before the id is parsed.
				if(!item.mediaId.isEmpty() && Integer.parseInt(ID) == Integer.parseInt(item.mediaId)) {
					if (item.status == 1) {
						String posterUrl = "https://media.forum.example/UserMedia/" + item.memberId + "/" + item.posterImage;
						String imgTag = "<img src=\"!!!!!VIDEO!!!!!" + posterUrl + "\" width=\"150\" height=\"100\" />";
						String videoHref = "https://media.forum.example/UserMedia/" + item.memberId + "/" + item.filename;
						source.html("&zwj;<acet src=\"" + videoHref + "\" title=\"" + source.text() + "\">" + imgTag + "</acet><br/>" + source.text());
					}
					else {
						Log.d("STATUS", "PENDING");
						source.html("<img src=\"https://www.forum.example/UserUploads/232825/galleries/1095/blank_video_pending_20161114.113423.png\" />" + "<br/>" + source.text());
					}
				}
			}
		}
		// The second pass edits this string rather than the document. It replaces each element's
		// serialized HTML, which matches because both come from the same Jsoup output.
		message = doc.html();


		if(doc != null){
			Elements els = doc.select("iframe[src~=youtube\\.com], object[data~=youtube\\.com], embed[src~=youtube\\.com]");
			List<String> pathSegments = null;
			if(els != null && els.size() > 0) {
				for (Element el : els) {
					Log.d("Element ", el.toString());
					// An object tag keeps its URL in data, while iframe and embed use src.
					Uri uri = Uri.parse(el.tagName().equals("object") ? el.attr("data") : el.attr("src"));
					pathSegments = uri.getPathSegments();
					Log.d(" path segments.. ", pathSegments.toString());
					// The last path segment is taken as the video id. For example a path of
					// /embed/abc gives segments embed and abc, so the id is abc.
					String videoID = pathSegments.get(pathSegments.size() - 1);
					if (videoID != null) {
						String imgSrc = "<img src=\"!!!!!VIDEO!!!!!http://img.youtube.com/vi/" + videoID + "/0.jpg \" />";
						String href = "&zwj;<acet src=\"" + uri.toString() + "\" title=\"video\">" + imgSrc + "</acet><br/>" + el.text();
						Log.d(" video href.. ", href);

						message = message.replace(el.toString(), href);
					}
				}
			}
		}
	    Log.d("AFTER PARSE", message);

		return message;
	};

	/**
	 * Collects the selected answers. A multi-choice poll joins them as answer elements inside
	 * <poll>, encoded with EncodeLTGT. A single-choice poll sends the id of the last selected
	 * answer. With nothing selected, only a toast is shown.
	 */
	public void vote() {
        String selectedAnswerId = "";
        int voteCount = 0;
        for (int i = 0; i < poll.answers.size(); i++) {
            PollAnswer answer = poll.answers.get(i);
            if (answer.isSelected) {
                voteCount++;
                if (poll.isMultiChoice) {
                    selectedAnswerId += "<answer id=\"" + answer.answerId + "\" />";
                }
                else {
                    selectedAnswerId = answer.answerId + "";
                }
            }
        }

        if (voteCount > 0) {

            // Get a shared preferences object for saving and retrieving settings from the disk
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

            RequestParams params = new RequestParams();
            params.put("topicID", mainThread.topicId);

            String rpcCallName = "";
            if (poll.isMultiChoice) {
                params.put("answerXML", HtmlUtility.EncodeLTGT("<poll>"+selectedAnswerId+"</poll>"));
                rpcCallName = "jSavePollMultipleAnswer";
            }
            else {
                params.put("answerID", selectedAnswerId);
                rpcCallName = "jSavePollSingleAnswer";
            }
            RestClient restClient = new RestClient(getActivity());

            final int numVotes = voteCount;
            restClient.post(rpcCallName, params, new RestClientResponseHandler() {

                @Override
                public void onSuccess(JsonObject response) {
                    // The poll is updated locally rather than fetched again. The total grows by
                    // the number of selections, each selected answer gains one vote, and every
                    // percentage is recomputed with truncation. For example 3 votes out of 8 gives
                    // 37.5, stored as 37.
                    poll.userHasVoted = true;
                    poll.totalVotes += numVotes;

                    // Calculate the percentages for each answer
                    for (int i = 0; i < poll.answers.size(); i++) {
                        PollAnswer answer = poll.answers.get(i);
                        if (answer.isSelected) {
                            answer.votes++;
                            answer.isSelected = false;
                        }
                        answer.percentage = (int)((double) answer.votes / (double) poll.totalVotes * 100);
                    }

                    setupPoll();
                    Toast.makeText(getActivity(), "Your vote has been cast!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure() {
                    Toast.makeText(getActivity(), "There was an error attempting to cast your vote. Please try again later or contact support@company.example if the problem persists.", Toast.LENGTH_SHORT).show();
                }
            });

        }
        else
            Toast.makeText(getActivity(), poll.isMultiChoice ? "You must make at least one selection before voting." : "You must make a selection before voting.", Toast.LENGTH_SHORT).show();
    }

	/**
	 * The new reply is counted before the pages are recomputed. For example 20 posts at 10 per
	 * page become 21, giving 3 pages, so currentPage becomes 3.
	 */
	public void incrementPostCountAndGoToLastPage() {
		this.postCount++;
		calculateTotalPages();
		currentPage = totalPages;
	}

	private void calculateTotalPages() {
		double postCountDouble = this.postCount;
		double postsPerPageDouble = Integer.parseInt(this.postsPerPage);
		// Rounds up: 21 posts at 10 per page give 3 pages. A postsPerPage that is not numeric
		// makes Integer.parseInt throw.
		totalPages = (int) Math.ceil(postCountDouble / postsPerPageDouble);
	}

	private void showOverLay(){

		TextView contentView = new TextView(getActivity());
		contentView.setText("test");

		PointerPopupWindow mPointerPopupWindow = new PointerPopupWindow(getActivity(),200);

		mPointerPopupWindow.setContentView(contentView);

		mPointerPopupWindow.setBackgroundDrawable(new ColorDrawable(0xB3111213));

		mPointerPopupWindow.setPointerImageRes(R.drawable.ic_popup_pointer);

		mPointerPopupWindow.showAsPointer(button3);

	}

	// Call to update the share intent
	public Intent createShareIntent() {

		// A case wins over a poll, and otherwise the word "topic" goes into the share subject.
		String type = "topic";
		if(isCase)
			type = "case";
		else if(isPoll)
			type = "poll";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, buildTopicLink());
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Check out this " + type + " on " + AppProperties.property(getActivity(),"AppName"));


		// Set the share provider as well
		if (mShareActionProvider != null) {
			// The provider exists only after onCreateOptionsMenu. Before that, only the returned
			// intent carries the link.
			mShareActionProvider.setShareIntent(shareIntent);
		}

		return shareIntent;
	}
	private String buildTopicLink() {
		return "https://www." + AppProperties.property(getActivity(),"AppName").toLowerCase() + ".com" + "/MessageBoard/thread.aspx?s=" + AppProperties.property(getActivity(),"SiteId") + "&f=" + forumId + "&t=" + topicId + "&r=" + mainThread.postId + "&v=1";

	}
    @Override
    public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {

        // When the intent is selected, "sent".
        return true;
    }


	/**
	 * adIndex is the first ad slot, -1 until a banner row sets it. numberOfAdsToLoad is computed
	 * by loadAds and read by determineNextSectionToInsertAd. loadedAdSections holds the slot
	 * indices, as strings, that already have an ad, so a slot is never filled twice.
	 */
	private int adIndex = -1;
	private int numberOfAdsToLoad = 0;
	private ArrayList<String> loadedAdSections;
    private ArrayList<Media> mediaItems = new ArrayList<>();
	/**
	 * Counts the free slots at adIndex, adIndex + bannerFrequency and so on, for i from 0 up to
	 * and including items.size(). For example adIndex 3, frequency 5 and 14 items give slots 3, 8
	 * and 13, so three ads. With frequency 0 only slot 3 qualifies. requestAd then runs once per
	 * counted ad.
	 */
	private void loadAds() {
		int i;
		ArrayList<Object> ads = new ArrayList<>();
		// Determine the # of ads needed
		numberOfAdsToLoad = 0;
		int totalCount = adIndex;
		int itemSize = items.size();
		for (i = 0; i <= itemSize; i++) {
			if (i == adIndex || i == totalCount) {
				if (loadedAdSections.contains("" + i) == false) {
					ads.add(i);
					numberOfAdsToLoad++;
					adapter.loadad();
				}
				totalCount += bannerFrequency;
			}
		}
		// A list shorter than the frequency but longer than adIndex gets exactly one ad. An
		// adIndex beyond the list gets none.
		if (itemSize < bannerFrequency && itemSize > adIndex)
			numberOfAdsToLoad = 1;
		if(adIndex > itemSize)
			numberOfAdsToLoad = 0;

		for(i = 0; i < numberOfAdsToLoad; i++){
			requestAd(i);
		}
	}

	/**
	 * Picks a template id uniformly at random from the string array. An empty array makes
	 * Random.nextInt throw IllegalArgumentException.
	 */
	private String getCustomAdTemplateId() {
		String[] customAdTemplateArray = getContext().getResources().getStringArray(R.array.ad_template_id_array);
		int index = new Random().nextInt(customAdTemplateArray.length);
		return customAdTemplateArray[index];
	}

	/**
	 * Inserts one new NativeCustomVideoAd at the next free slot. Each insertion grows items, so
	 * the next call computes its slot on the longer list.
	 */
	private void requestAd(int ctr) {

		NativeCustomVideoAd nativeCustomVideoAd = new NativeCustomVideoAd();

		final int index = determineNextSectionToInsertAd();

		Log.d("ads received", "loaded ad sections" + loadedAdSections.toString());
		insertAd(nativeCustomVideoAd, index);

	}

	/**
	 * Falls back to adIndex when the list has at most one item, or adIndex or the frequency is not
	 * positive. A short list that needs a single ad puts it at the end. Otherwise it returns the
	 * first slot not yet in loadedAdSections, following the same adIndex-plus-frequency walk as
	 * loadAds.
	 */
	private int determineNextSectionToInsertAd() {
		int totalCount = adIndex;
		int itemSize = items.size();

		if (itemSize <= 1 || adIndex <= 0 || bannerFrequency <= 0)
			return adIndex;

		if (numberOfAdsToLoad == 1 && itemSize < bannerFrequency && itemSize > adIndex)
			return itemSize;

		for (int i = 0; i < itemSize; i++) {

			if (i == adIndex || i == totalCount) {
				if (loadedAdSections.contains("" + i) == false) {
					return i;
				}
				totalCount += bannerFrequency;
			}
		}

		return adIndex;
	}

	private void insertAd(Object ad, int atIndex) {

		int totalCount = adIndex;
		// The recorded key is the requested index before clamping. An index past the end is then
		// clamped to items.size(), so the ad is appended. A key already recorded adds nothing.
		String index = "" + atIndex;
		if(atIndex > items.size()) atIndex = items.size();
		if(!loadedAdSections.contains(index)) {
			loadedAdSections.add(index);
			items.add(atIndex, ad);
			adapter.notifyDataSetChanged();
		}
	}
}
