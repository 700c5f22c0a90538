/*
 * Shows blog posts and the podcasts attached to them in one list, in one of several modes chosen
 * by the public boolean flags: recent posts, one blog, posts for a tag, a single post's detail, or
 * the all-podcasts feed, with a "now playing" footer driven by the app's shared media service.
 * Each loader posts to RestClient and parses the positional JSON arrays in its handler into
 * BlogPost and Podcast objects in the inherited items list. It then attaches tag and media rows to
 * their posts through getBlogPostById and tells the PodcastsListAdapter to redraw. The flags must
 * be set before the view is created, because onViewCreated, onResume, onSectionSelected, onRefresh
 * and loadMore all branch on them. In post-detail mode two requests run in order: getBlogList
 * loads the blog info, and its onFinish then calls getBlogDetail. While audio plays, a Handler
 * re-posts a Runnable every second to refresh the seek bar and time labels.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.syrefen.dentaltown.BlogListViewActivity;
import com.syrefen.dentaltown.MainActivity;
import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.PodcastListViewActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.PodcastsListAdapter;
import com.syrefen.dentaltown.models.Blog;
import com.syrefen.dentaltown.models.BlogCategory;
import com.syrefen.dentaltown.models.BlogPost;
import com.syrefen.dentaltown.models.Podcast;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.DT_DataSource;
import com.syrefen.dentaltown.utils.DateUtility;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements the adapter's playback listener so that a row's play control calls back into
 * onPlayPodcast here.
 */
public class BlogListViewFragment extends DT_ListFragment implements PodcastsListAdapter.PodcastsPlaybackListener {
	
	/**
	 * Tag constant; the log calls below pass their own literal tags instead.
	 */
	private static final String LOG_TAG = "BlogListViewFragment";
	private ShareActionProvider mShareActionProvider;


	public final static String CATEGORY = "com.syrefen.dentaltown.CATEGORY";
	public final static String PAGE_NUMBER = "com.syrefen.dentaltown.PAGE_NUMBER";

	/**
	 * Argument key under which onCreate expects the Parcelable Blog to show.
	 */
	private static final String ARG_PARAM1 = "param1";

	private ArrayList<BlogCategory> blogCategories;

	/**
	 * Mode flags, public so the host can set them before the fragment is created. When more than
	 * one is true, the order of the checks in each method decides the winner: categories first,
	 * then post detail, then recent posts, then a plain blog.
	 */
	public boolean handlingRecentBlogPosts = false;
	public boolean handlingBlogCategories = false;
	public boolean handlingBlogDetail = false;
	public boolean handlingBlogPostDetail = false;
	/**
	 * The post shown in post-detail mode; getBlogDetail writes the parsed fields into this same
	 * object and adds it as the list's only row.
	 */
	public BlogPost blogpost;
	/**
	 * Tag shown in category mode; updateHeader reads its tagName and numberOfPosts, so it must be
	 * set whenever handlingBlogCategories is true.
	 */
	public BlogCategory category;

	/**
	 * Tag id sent as tagID by getBlogPostsByTag; together with blog it also decides which endpoint
	 * that method calls.
	 */
	public String categoryID;
	public String blogID;
	public static final String BLOG = "com.syrefen.dentaltown.BLOG";


	private View headerView;
	/**
	 * Static, so every instance of this fragment shares one Blog: onCreate overwrites it from the
	 * arguments, the loaders mutate it, and toggleFollowed may create an empty one.
	 */
	public static Blog blog;
	private Podcast currentPodcast;
	private BlogPost currentBlogPost;
	private PodcastsListAdapter adapter;
	private ArrayList<Podcast> podCasts;
	/**
	 * Current follow state; toggleFollowed sends the opposite of it, and updateFollowButton keeps
	 * the menu icon in step with it.
	 */
	private boolean userIsSubscribed;
	private Handler handler;
	private Runnable timer;
	/**
	 * Seek target in whole seconds chosen by dragging the seek bar; -1 means a touch began but the
	 * bar has not moved yet.
	 */
	private int seekTo;

	private SeekBar seekBar = null;
	private ImageButton playPausebutton = null;
	/**
	 * Opened in onViewCreated and handed to the adapter, which shares it.
	 */
	private DT_DataSource dataSource;

	/**
	 * When false, onResume and onSectionSelected load the all-podcasts feed through getPodcasts;
	 * getBlogList also uses it to pick its endpoint and the blogID/showID key.
	 */
	public boolean handlingBlogPosts;

	public BlogListViewFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstance) {

		super.onCreate(savedInstance);
		Bundle args = this.getArguments();
		// Recent-posts mode skips the argument, so the static blog keeps whatever value it already
		// had.
		if (!handlingRecentBlogPosts && args != null) {
			// Get this fragment set up with the correct blog object

			blog = args.getParcelable(ARG_PARAM1);


		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Both inherited settings are assigned before super.onViewCreated runs; footerView is read
		// only after that call.
		footerViewResId = R.layout.list_footer_podcasts;
		if (!handlingBlogDetail)
			loadMoreOnScroll = true; //Load more blogs when we reach the end

		super.onViewCreated(view, savedInstanceState);

		dataSource = new DT_DataSource(getActivity());
		dataSource.open();


		// Paging restarts at the first page each time the view is created, even if items still
		// holds rows from earlier pages.
		currentPage = 1; //Set our starting page

		// Inflated once per fragment instance and reused when the view is recreated.
		if (headerView == null) {
			headerView = getActivity().getLayoutInflater().inflate(R.layout.list_blog_subject_header, null);
		}

		// Recent posts get no header row; updateHeader also hides the view in that mode.
		if (!handlingRecentBlogPosts) {
			getListView().addHeaderView(headerView, null, false);
		}
		// The adapter is built over the same items list, so the loaders change items and then only
		// need notifyDataSetChanged to redraw.
		adapter = new PodcastsListAdapter(getActivity(), R.layout.list_podcast, items);

		// Set on the adapter whatever this fragment's own handlingBlogPosts flag holds.
		adapter.handlingBlogPosts = true;
		adapter.mListener = this;
		adapter.dataSource = this.dataSource;
		setListAdapter(adapter);

		handler = new Handler();

		// updatePodcastPosition re-posts this Runnable after one second while audio plays or
		// prepares, so the result is a one-second refresh loop.
		timer = new Runnable() {
			@Override
			public void run() {
				updatePodcastPosition();
			}
		};

		// The seek bar is null-checked because the footer layout may not contain it; the
		// play/pause button below is not checked.
		seekBar = (SeekBar)footerView.findViewById(R.id.nowPlayingSeekBar);
		if(null != seekBar)
		{
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags are recorded; the setProgress calls from updatePodcastPosition
					// arrive with fromUser false and are ignored.
					if(fromUser) //Was this user input?
					{
						seekTo = progress; //record this
						// Progress counts seconds because setMax is given seconds. For example,
						// progress 125 gives 2 minutes and 125 - 120 = 5 seconds, shown as
						// "02:05".
						int currentDurationMinutes = seekTo < 60 ? 0 : ((int) Math.floor(seekTo / 60));

						TextView currentTextView = (TextView)footerView.findViewById(R.id.nowPlayingCurrent);
						currentTextView.setText(String.format("%02d", currentDurationMinutes) + ":" + String.format("%02d", seekTo - (currentDurationMinutes * 60)));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// The timer stops during the drag so its periodic setProgress does not pull
					// the thumb back; the -1 marks that nothing was chosen yet.
					stopUpdateTimer();
					seekTo = -1;
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					//Kinda hacky, but do this to prevent us from seeking when we haven't changed the seek bar
					if(seekTo != -1)
					{
						// Seconds from the bar are turned into the milliseconds the service
						// expects; 125 becomes 125000.
						MainApplication app = (MainApplication)getActivity().getApplication();
						app.musicSrv.seek(seekTo * 1000); //We pass this from the seekbar progress update
						if(app.musicSrv.isPlaying())
						{
							Log.d("Dentaltown","Starting Timer after Seek");
							startUpdateTimer();
						}
					}
					else if(((MainApplication) getActivity().getApplication()).musicSrv.isPlaying()) {
						// A touch that never moved the bar restarts the timer stopped in
						// onStartTrackingTouch, but only if audio is still playing.
						startUpdateTimer();
					}
				}
			});
		}

		// The button's selected state is kept equal to "playing": pausing clears it and stops the
		// timer, resuming sets it and starts the timer.
		playPausebutton = (ImageButton)footerView.findViewById(R.id.nowPlayingPlayPauseButton);
		playPausebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageButton btn = (ImageButton)view;
				MainApplication app = (MainApplication)getActivity().getApplication();
				if(app.musicSrv.isPlaying())
				{
					app.pausePodcast();
					stopUpdateTimer();
					btn.setSelected(false);
				}
				else {
					app.restartPodcast();
					startUpdateTimer();
					btn.setSelected(true);
				}
			}
		});

		//Turn on the podcast overlay
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From Android M on, the overlay icon is set up only when the overlay permission is
			// already granted; older versions have no runtime check.
			if (Settings.canDrawOverlays(getActivity())) {
				setupPodcastIcon();
			}

		} else {
			setupPodcastIcon();
		}


		// Placeholder text; updateHeader or a failure handler replaces it once a response arrives.
		emptyView.setText("Loading.. Please Wait");

		// A post opened without its blog gets a Blog built from the post's blogId alone, so
		// getBlogList can load the blog info; that call's onFinish then chains to getBlogDetail.
		if(handlingBlogPostDetail)
		{
			if(blog == null)
			{
				if(blogpost != null)
				{
					blog = new Blog();
					blog.blogId = blogpost.blogId;
					getBlogList(true);
				}
			}
		}

		// The header is filled now only when its data exists: a blog for the normal modes, or the
		// category in tag mode.
		if ((!handlingRecentBlogPosts && blog != null) || handlingBlogCategories) {
			updateHeader();
		}

		// Draws the footer at once, so a podcast already playing in the app shows up without
		// waiting for the timer.
		updatePodcastPosition();
		updateFooter();
	}

	/**
	 * Loads one post by member and post id and rebuilds the list as that single row. It reads the
	 * first BlogPostInfo row into blogpost and, if the post has no podcasts yet, the first Table2
	 * row as its one podcast. It then wraps the description in an HTML template from the assets
	 * and strips markup. blogpost and menu must already be set.
	 */
	public void getBlogDetail(final boolean clearList) {
		RestClient client = new RestClient(getActivity());
		RequestParams params = new RequestParams();
		JsonObject args = new JsonObject();

		// The list is emptied before the request whatever clearList says, so it stays empty while
		// loading.
		items.clear(); // reset items

		args.addProperty("memberId", this.blogpost.memberId);
		args.addProperty("blogPostID", this.blogpost.blogPostId);


		JsonObject obj = new JsonObject();
		obj.add("args", args);
		params.put("args", obj.toString());

		Log.d("params? ", params.toString());
		client.post("jBlogsGetBlogPostByID", params, new RestClientResponseHandler() {
			@Override
			public void onSuccess(JsonObject response) {

				Log.d(" response? ", response.toString());
				// The response can arrive after the fragment has left its activity; returning
				// keeps getActivity and the views from being used then.
				if (getActivity() == null) return; // don't do anything if dettached

				if (clearList) {
					items.clear();
				}

				JsonArray blogArray = response.getAsJsonArray("BlogPostInfo");

				Log.d("Blog array?", blogArray.toString());
				Date date = new Date();
				// Only the first row of BlogPostInfo is used; it holds the post's columns by
				// position.
				JsonArray postObj = blogArray.get(0).getAsJsonArray();
				//Update the blog meta info, image etc
				if (postObj != null && postObj.size() > 0) {
					//Create a last updated date
					Long timestamp = Long.parseLong((postObj.get(4).isJsonNull() ? "0" : postObj.get(4).getAsString()).replaceAll("[^\\d.]", ""));
					date = new Date(timestamp);
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy");
					// Titles are decoded twice, first entities by HtmlUtility.Decode and then tags
					// by Html.fromHtml, and end as trimmed plain text.
					blogpost.blogPostTitle = postObj.get(2).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(postObj.get(2).getAsString())).toString().trim();
					blogpost.viewCount = postObj.get(5).isJsonNull() ? "" : postObj.get(5).getAsString();
					blogpost.commentCount = postObj.get(6).isJsonNull() ? "" : postObj.get(6).getAsString();
					blogpost.blogTitle = postObj.get(7).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(postObj.get(7).getAsString())).toString().trim();
					blogpost.blogImage = postObj.get(8).isJsonNull() ? "" : postObj.get(8).getAsString();
					blogpost.featuredImage = postObj.get(10).isJsonNull() ? "" : postObj.get(10).getAsString();
					blogpost.avatarImage = postObj.get(13).isJsonNull() ? "" : postObj.get(13).getAsString();
					blogpost.displayName = postObj.get(12).isJsonNull() ? "" : postObj.get(12).getAsString();
					// The description stays HTML, unlike the titles, because it is placed into the
					// HTML template below.
					blogpost.postDescription = postObj.get(3).isJsonNull() ? "" : HtmlUtility.linkifyImageTags(HtmlUtility.cleanupBlockquotes(HtmlUtility.BasicDecode(postObj.get(3).getAsString())));
					blogpost.postDate = simpleDateFormat.format(date).toString();

					// Column 19 is read with no null check, unlike the columns around it.
					userIsSubscribed = postObj.get(19).getAsBoolean();
					// updateFollowButton uses the menu field, so the options menu must have been
					// created before this response arrives.
					updateFollowButton(userIsSubscribed);

					// force an update
					updateHeader();
				}

				//For blog post details, we get podcasts from this call
				if (blogpost.podcasts == null) {

					// Podcasts are parsed only when the post has none yet, so running this again
					// on the same blogpost object adds no duplicates; only the first Table2 row is
					// read.
					blogpost.podcasts = new ArrayList<Podcast>();

					JsonArray podcastsArray = response.getAsJsonArray("Table2");


					JsonArray mediaObj = podcastsArray.get(0).getAsJsonArray();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy");

					Long timestamp = Long.parseLong((mediaObj.get(8).isJsonNull() ? "0" : mediaObj.get(8).getAsString()).replaceAll("[^\\d.]", ""));
					date = new Date(timestamp);

					Podcast podcast = new Podcast();
					podcast.blogPostId = mediaObj.get(0).isJsonNull() ? "" : mediaObj.get(0).getAsString();
					podcast.mediaTitle = mediaObj.get(1).isJsonNull() ? "" : mediaObj.get(1).getAsString();
					podcast.mediaId = mediaObj.get(2).isJsonNull() ? "" : mediaObj.get(2).getAsString();
					podcast.mediaUrlString = mediaObj.get(3).isJsonNull() ? "" : mediaObj.get(3).getAsString();
					podcast.mediaTypeId = mediaObj.get(4).isJsonNull() ? "" : mediaObj.get(4).getAsString();
					// Column 9 is read with no null check.
					podcast.viewedByMember = mediaObj.get(9).getAsBoolean();
					podcast.fileDuration = mediaObj.get(11).isJsonNull() ? "" : mediaObj.get(11).getAsString();
					podcast.fileSize = mediaObj.get(12).isJsonNull() ? "" : mediaObj.get(12).getAsString();
					podcast.postDate = simpleDateFormat.format(date).toString();
					blogpost.podcasts.add(podcast);
				}
				//Now, we do some post description cleanup (if available)
				if (blogpost.postDescription != null) {
					// The post's HTML is placed into the template read from the assets, at the
					// marker comment below.
					AssetManager assetManager = getActivity().getBaseContext().getAssets();
					try {
						InputStream is = assetManager.open("blogpost_content.html");
						// The buffer is sized by available() and filled by a single read; new
						// String decodes it with the platform's default charset.
						int size = is.available();

						// Read the entire asset into a local byte buffer.
						byte[] buffer = new byte[size];
						is.read(buffer);
						is.close();

						ArrayList<User> authorList = new ArrayList<User>();
						String blastDatastring = new String(buffer);

						//Now, let's replace the blog post placeholder content w/ our moodified content
						blogpost.postDescription = blastDatastring.replace("<!--[[replace_content]]-->", blogpost.postDescription);

						//Now get rid of newlines
						blogpost.postDescription = blogpost.postDescription.replace("\n", "");
						blogpost.postDescription = blogpost.postDescription.replace("\r", "");
						blogpost.postDescription = blogpost.postDescription.replace("&zwj;", ""); // remove these too
						blogpost.postDescription = blogpost.postDescription.replaceAll("(?i)Watch Video here", ""); //remove these text sometimes appearing that mean zero to the reader
						blogpost.postDescription = blogpost.postDescription.replaceAll("(?i)Stream Audio here", ""); //remove these text sometimes appearing that mean zero to the reader

						// The matcher walks the description as it stood before the loop, while
						// each replace removes every copy of the matched text. With "<br>",
						// "<br/>", "<br>" the second match removes the one "<br/>"; with three
						// identical "<br/>" tags the second match removes all three.
						Pattern brTag = Pattern.compile("<br ?/?>");
						Matcher match = brTag.matcher(blogpost.postDescription);
						//our parse pass
						int brIterator = 1;//set iterator to 1 since it is 1 based
						while (match.find()) {
							if (brIterator % 2 == 0) {
								String tObj = match.group(0);//grab first parse
								blogpost.postDescription = blogpost.postDescription.replace(tObj, "");//clear out second
							}

							//increase our iterator
							brIterator++;
						}
						//post-content cleanup
						Pattern acitTag = Pattern.compile("<(acit|acet)[^>]+>");
						match = acitTag.matcher(blogpost.postDescription);
						while (match.find()) {
							String tObj = match.group(0);
							blogpost.postDescription = blogpost.postDescription.replace(tObj, "");
						}//replace should remove html
						//clean up remnants
						blogpost.postDescription = blogpost.postDescription.replace("</acet>", "");   //remove these sometimes appearing that mean zero to the reader
						blogpost.postDescription = blogpost.postDescription.replace("</acit>", "");   //remove these sometimes appearing that mean zero to the reader

						//cleanup weird awkward layered blockquotes

						Document doc = Jsoup.parse(blogpost.postDescription);

						// Any div whose inline style contains that margin is removed along with
						// everything inside it.
						Elements blockQuoteDivs = doc.select("div[style*='margin: 15px auto']");
						for (Element element : blockQuoteDivs) {
							element.remove(); //Remove these objects entirely
						}


						//one last final effort to finish it off with
						blogpost.postDescription = HtmlUtility.stripWindowsChars(doc.outerHtml());

						Log.d("post description...", blogpost.postDescription);



						//Replace Youtube embeds with a linked thumbnail
						//This must use standard css selectors
						Elements embedIframes = doc.select("iframe[src~=youtube\\.com], object[data~=youtube\\.com], embed[src~=youtube\\.com]"); //~ selector denotes regex match
						for (Element element : embedIframes) {
							Log.d("Element ", element.toString());
							//Parse this string for the source
							Uri videoUri = Uri.parse(element.tagName().equals("object") ? element.attr("data") : element.attr("src"));
							List<String> pathSegments = videoUri.getPathSegments();
							Log.d(" path segments.. ", pathSegments.toString());
							// The last path segment is taken as the video id; for a path of
							// /embed/abc that is "abc".
							final String videoID = pathSegments.get(pathSegments.size() - 1);


							if (videoID != null) {
								//Now, use this ID to replace the embed with a thumbnail link
								String thumbURI = "<div style=\"position: relative\"><img src=\"http://img.youtube.com/vi/" + videoID + "/0.jpg \" /></div>";
								String ISDK_THUMB = "https://www.media-host.example/uploads/galleries/play.png";

								String linkToVideo = "<a href=\"" + videoUri.toString() + "\" title=\"video\">" + thumbURI + "<div style=\"position:relative; opacity: 0.3; overflow: hidden; top:-200px;left:0px;\"><img src=\"" + ISDK_THUMB + "\" /></div></a><br/>";
								blogpost.postDescription = blogpost.postDescription.replace(element.toString(), linkToVideo);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// The post itself becomes the only row; items was cleared before the request was
				// sent.
				items.add(blogpost);

				// menu is set in onCreateOptionsMenu; share and follow stay hidden by
				// onPrepareOptionsMenu until data has arrived.
				MenuItem shareItem = menu.findItem(R.id.action_share); // may be null before components are initialized
				if (shareItem != null) shareItem.setVisible(true);
				MenuItem followItem = menu.findItem(R.id.action_follow); // may be null before components are initialized
				if (followItem != null) followItem.setVisible(true);
				setRefreshing(false);

			}

			@Override
			public void onFailure() {
				Log.d("Dentaltown", "Get Blog Post By ID Failed");
				// Replaces the "Loading.." text so an empty list explains itself.
				emptyView.setText("We're sorry, this blog post is currently unavailable. Please check back again later.");
			}

			@Override
			public void onFinish() {
				// Redraws the list and stops the refresh indicator when the request ends.
				adapter.notifyDataSetChanged();
				setRefreshing(false);
			}

		});

	}

	/**
	 * Loads a page of posts for the tag categoryID, with their tags and media. With a blog set, it
	 * calls the blog-and-tag endpoint with show and site ids; without one, the tag-only endpoint.
	 * If categoryID is null, endPoint stays empty and args has no properties, yet the post is
	 * still sent.
	 */
	public void getBlogPostsByTag(final boolean clearList) {
		RestClient client = new RestClient(getActivity());
		RequestParams params = new RequestParams();
		JsonObject args = new JsonObject();

		String endPoint = "";
		setRefreshing(true);
		if (categoryID != null && blog != null) {
			Log.d("Dentaltown", "Get Blog List By Tag (" + currentPage + "): " + blog.blogId);
			endPoint = "jBlogsGetBlogPostsByBlogAndTag";
			// The page number is sent as a string, as in the other loaders.
			args.addProperty("pageNumber", "" + currentPage );
			args.addProperty("showID", blog.blogId);
			args.addProperty("displayCount", AppProperties.property(getActivity(), "TopicsPerPage"));
			args.addProperty("siteID", AppProperties.property(getActivity(), "SiteId") );
			args.addProperty("tagID", categoryID);
		} else if (categoryID != null && blog == null) {
			endPoint = "jBlogsGetBlogPostsByTag";

			args.addProperty("pageNumber", "" + currentPage );
			args.addProperty("displayCount", AppProperties.property(getActivity(), "TopicsPerPage"));
			args.addProperty("tagID", categoryID);
		}

		JsonObject obj = new JsonObject();
		obj.add("args", args);
		params.put("args", obj.toString());

		Log.d("params? ", params.toString());
		client.post(endPoint, params, new RestClientResponseHandler() {
			@Override
			public void onSuccess(JsonObject response) {

				Log.d(" response? ", response.toString());
				if (getActivity() == null) return; // don't do anything if dettached
				if (clearList) {
					items.clear();
				}

				JsonArray blogInfoArray = response.getAsJsonArray("TotalCount");
				// Only the first TotalCount row is checked, and only for being non-empty; it gates
				// the parsing of BlogPosts but its values are not read.
				JsonArray blogInfoObj = (JsonArray)blogInfoArray.get(0);
				Log.d("blog info?", blogInfoObj.toString());
				if (blogInfoObj != null && blogInfoObj.size() > 0) {
					JsonArray blogPostArray = response.getAsJsonArray("BlogPosts");

					Log.d("Blog array?", blogPostArray.toString());
					Date date = new Date();
					BlogPost blogPost;

					//Update the blog meta info, image etc
					if (blogPostArray != null && blogPostArray.size() > 0) {
						for (int i = 0; i < blogPostArray.size(); i++) {
							JsonArray obj = blogPostArray.get(i).getAsJsonArray();

							Long timestamp = Long.parseLong((obj.get(6).isJsonNull() ? "0" : obj.get(6).getAsString()).replaceAll("[^\\d.]", ""));
							date = new Date(timestamp);
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy");
							blogPost = new BlogPost();
							// A null blog id column falls back to the fixed value "54" here, not
							// to an empty string.
							blogPost.blogId = obj.get(0).isJsonNull() ? "54" : obj.get(0).getAsString();
							blogPost.blogPostId = obj.get(3).isJsonNull() ? "" : obj.get(3).getAsString();
							blogPost.postDate = simpleDateFormat.format(date).toString();
							blogPost.viewCount = obj.get(7).isJsonNull() ? "" : obj.get(7).getAsString();
							blogPost.blogTitle = obj.get(1).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(obj.get(1).getAsString())).toString().trim();
							blogPost.blogPostTitle = obj.get(4).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(obj.get(4).getAsString())).toString().trim();
							blogPost.commentCount = obj.get(8).isJsonNull() ? "" : obj.get(8).getAsString();
							blogPost.postDescription = obj.get(5).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(obj.get(5).getAsString())).toString().trim();
							blogPost.memberId = obj.get(2).isJsonNull() ? "" : obj.get(2).getAsString();
							// The URL is UserUploadsUrl + memberId + "/blog/" + file name, so
							// memberId must be assigned first, as it is on the line above.
							blogPost.featuredImage = obj.get(10).isJsonNull() ? "" : AppProperties.property(getActivity(), "UserUploadsUrl") + blogPost.memberId + "/blog/" + obj.get(10).getAsString();
							blogPost.displayName = obj.get(9).isJsonNull() ? "" : obj.get(9).getAsString();
							blogPost.postCategories = new ArrayList<BlogCategory>();
							// Snippet and description come from the same column and both end as
							// plain text.
							blogPost.postSnippet = obj.get(5).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(obj.get(5).getAsString())).toString().trim();
							blogPost.podcasts = new ArrayList<Podcast>();

							items.add(blogPost);
						}
					}
				}

				//Update the categories for each post
				JsonArray categoriesArray = response.getAsJsonArray("Tags");
				Log.d("Tag array?", categoriesArray.toString());
				if (categoriesArray != null && categoriesArray.size() > 0) {
					for (int i = 0; i < categoriesArray.size(); i++) {
						JsonArray obj = categoriesArray.get(i).getAsJsonArray();
						// set up the object
						BlogCategory tag = new BlogCategory();
						tag.blogPostId = obj.get(0).isJsonNull() ? "" : obj.get(0).getAsString();
						tag.tagId = obj.get(1).isJsonNull() ? "" : obj.get(1).getAsString();

						// getBlogPostById returns the first match or null; tags whose post is not
						// in the list are dropped.
						BlogPost blogPost = getBlogPostById(tag.blogPostId);
						if (blogPost != null) {
							blogPost.postCategories.add(tag);
						}

					}
				}

				//Now iterate through for media
				JsonArray showsArray = response.getAsJsonArray("Media");
				Log.d("Shows array?", showsArray.toString());
				if (showsArray != null && showsArray.size() > 0) {
					for (int i = 0; i < showsArray.size(); i++) {
						JsonArray obj = showsArray.get(i).getAsJsonArray();
						// Media rows keep their date in column 9; the same digits-only parsing as
						// the posts is used.
						Long timestamp = Long.parseLong((obj.get(9).isJsonNull() ? "0" : obj.get(9).getAsString()).replaceAll("[^\\d.]", ""));
						Date podcastDate = new Date(timestamp);
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy");
						// set up the object
						Podcast podcast = new Podcast();
						podcast.podcastId = obj.get(0).isJsonNull() ? "" : obj.get(0).getAsString();
						podcast.blogPostId = obj.get(1).isJsonNull() ? "" : obj.get(1).getAsString();
						podcast.mediaTitle = obj.get(8).isJsonNull() ? "" : obj.get(8).getAsString();
						podcast.mediaId = obj.get(3).isJsonNull() ? "" : obj.get(3).getAsString();
						podcast.mediaUrlString = obj.get(4).isJsonNull() ? "" : obj.get(4).getAsString();
						podcast.mediaTypeId = obj.get(5).isJsonNull() ? "" : obj.get(5).getAsString();
						podcast.viewedByMember = obj.get(10).isJsonNull() ? false : obj.get(10).getAsBoolean();
						podcast.fileDuration = obj.get(11).isJsonNull() ? "" : obj.get(11).getAsString();
						podcast.fileSize = obj.get(12).isJsonNull() ? "" : obj.get(12).getAsString();
						podcast.postDate = simpleDateFormat.format(podcastDate).toString();

						// match this object up with the correct blog
						BlogPost blogPost = getBlogPostById(podcast.blogPostId);

						// Raw durations are converted by DateUtility only when non-empty; empty
						// ones stay "".
						if (podcast.fileDuration != null && !podcast.fileDuration.isEmpty()) {
							podcast.fileDuration = DateUtility.fileDurationToTime(podcast.fileDuration);
						}

						// A matched podcast takes its post's date in place of its own; media with
						// no matching post is dropped.
						if (blogPost != null) {
							podcast.postDate = blogPost.postDate;
							blogPost.podcasts.add(podcast);
						}

					}
				}

				setRefreshing(false);
				adapter.notifyDataSetChanged();

			}

			@Override
			public void onFailure() {
				// Shown only if the list is empty; a failed page load leaves earlier rows in
				// place.
				emptyView.setText("There are currently no podcasts available for this category. We frequently update our content, check back again at a later time.");
				Log.d("Dentaltown", "Get Blog Posts by Tag Failed");
			}

			@Override
			public void onFinish() {
				adapter.notifyDataSetChanged();
				setRefreshing(false);
			}

		});

	}

	/**
	 * Builds one of three requests. Recent posts send flat paging params to
	 * jGetAllRecentBlogPosts. Other modes send JSON args to jBlogsGetBlogByBlogID or
	 * jPodcastGetPodcastPosts, depending on handlingBlogPosts. The handler updates the blog's
	 * info, then parses posts, tags and media unless in post-detail mode, where onFinish goes on
	 * to getBlogDetail.
	 */
	public void getBlogList(final boolean clearList) {
		RestClient client = new RestClient(getActivity());
		RequestParams params = new RequestParams();
		String searchEndPoint;
		if (!handlingRecentBlogPosts) {
			// needs this param formatting

			JsonObject args = new JsonObject();

			args.addProperty("pageNumber", "" + currentPage );
			if(blog != null)
				args.addProperty(handlingBlogPosts ? "blogID" : "showID", blog.blogId);

			// Post-detail mode asks for a single post, since only the blog info from this response
			// is used.
			if (!handlingBlogPostDetail) args.addProperty("displayCount", AppProperties.property(getActivity(), "TopicsPerPage"));
			else args.addProperty("displayCount", "1");

			args.addProperty("siteID", AppProperties.property(getActivity(), "SiteId") );

			JsonObject obj = new JsonObject();
			obj.add("args", args);
			params.put("args", obj.toString());
		} else {
			params.put("postsPerPage", AppProperties.property(getActivity(), "TopicsPerPage"));
			params.put("pagenbr", "" + currentPage );
			params.put("siteID", AppProperties.property(getActivity(), "SiteId") );
		}

		setRefreshing(true);
		Log.d("params? ", params.toString());

		searchEndPoint = handlingBlogPosts ? "jBlogsGetBlogByBlogID" : "jPodcastGetPodcastPosts";

		client.post(handlingRecentBlogPosts ? "jGetAllRecentBlogPosts" : searchEndPoint, params, new RestClientResponseHandler() {
			@Override
			public void onSuccess(JsonObject response) {

				Log.d(" response? ", response.toString());
				if (getActivity() == null) return; // don't do anything if dettached
				// A response carrying an "error" key counts as a failure and gets the same
				// empty-view text as onFailure.
				if (response.get("error") == null) {
					if (clearList) {
						items.clear();
					}
					//Update the blog meta info, image etc
					if (!handlingRecentBlogPosts) {
						//We don't get this stuff for Recent Blogs!
						JsonArray blogInfoArray = response.getAsJsonArray("BlogInfo");
						// A null first row becomes an empty array, so the size check below skips
						// the blog info.
						JsonArray blogInfoObj = blogInfoArray.get(0).isJsonNull() ? new JsonArray() : (JsonArray)blogInfoArray.get(0);
						Log.d("blog info?", blogInfoObj.toString());

						if (blogInfoObj != null && blogInfoObj.size() > 0) {

							// These writes change the static blog shared by every instance of this
							// fragment.
							blog.blogId = blogInfoObj.get(2).isJsonNull() ? "" : blogInfoObj.get(2).getAsString();
							blog.blogAvatarImage = blogInfoObj.get(6).isJsonNull() ? "" : AppProperties.property(getActivity(), "UserUploadsUrl") + blog.memberId + "/avatars/" + blogInfoObj.get(6).getAsString();
							blog.blogTitle = blogInfoObj.get(4).isJsonNull() ? "" : blogInfoObj.get(4).getAsString();
							blog.memberId = blogInfoObj.get(1).isJsonNull() ? "" : blogInfoObj.get(1).getAsString();
							blog.displayName = blogInfoObj.get(8).isJsonNull() ? "" : blogInfoObj.get(8).getAsString();
							blog.postCount = blogInfoObj.get(0).isJsonNull() ? "0" : blogInfoObj.get(0).getAsString();

							// The follow state from the server sets both the menu icon and
							// userIsSubscribed, which toggleFollowed uses next.
							blog.subscribed = blogInfoObj.get(9).isJsonNull() ? false : blogInfoObj.get(9).getAsBoolean();
							updateFollowButton(blog.subscribed);
							userIsSubscribed = blog.subscribed;
						}

					}
					//Post call for blog posts
					if (!handlingBlogPostDetail) {
						JsonArray blogArray = response.getAsJsonArray("BlogPosts");
						Log.d("Blog array?", blogArray.toString());
						Date date = new Date();
						BlogPost blogPost;
						// Recent-post rows lack one leading column, so every index written as "n -
						// offset" moves down by one, while blogId stays at column 0. For example,
						// the date is column 7 normally and column 6 for recent posts.
						int offset = (handlingRecentBlogPosts ? 1 : 0);



						//Update the blog meta info, image etc
						if (blogArray != null && blogArray.size() > 0) {
							for (int i = 0; i < blogArray.size(); i++) {
								JsonArray obj = blogArray.get(i).getAsJsonArray();

								Long timestamp = Long.parseLong((obj.get(7 - offset).isJsonNull() ? "0" : obj.get(7 - offset).getAsString()).replaceAll("[^\\d.]", ""));
								date = new Date(timestamp);
								// This list shows dates as MM/dd/yyyy, while the other loaders use
								// a month-name format.
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
								blogPost = new BlogPost();
								blogPost.blogId = obj.get(0).isJsonNull() ? "" : obj.get(0).getAsString();
								blogPost.blogPostId = obj.get(4 - offset).isJsonNull() ? "" : obj.get(4 - offset).getAsString();
								blogPost.postDate = simpleDateFormat.format(date).toString();
								blogPost.viewCount = obj.get(8 - offset).isJsonNull() ? "" : obj.get(8 - offset).getAsString();
								// The blog title is not HTML-decoded here, unlike the post title
								// below it.
								blogPost.blogTitle = obj.get(2 - offset).isJsonNull() ? "" : obj.get(2 - offset).getAsString();
								blogPost.commentCount = obj.get(9 - offset).isJsonNull() ? "" : obj.get(9 - offset).getAsString();
								blogPost.blogPostTitle = obj.get(5 - offset).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(obj.get(5 - offset).getAsString())).toString().trim();
								blogPost.postDescription = obj.get(6 - offset).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(obj.get(6 - offset).getAsString())).toString().trim();
								blogPost.memberId = obj.get(3 - offset).isJsonNull() ? "" : obj.get(3 - offset).getAsString();
								blogPost.featuredImage = obj.get(11 - offset).isJsonNull() ? "" : AppProperties.property(getActivity(), "UserUploadsUrl") + blogPost.memberId + "/blog/" + obj.get(11 - offset).getAsString();
								blogPost.displayName = obj.get(10 - offset).isJsonNull() ? "" : obj.get(10 - offset).getAsString();
								// Fresh lists are created so the tag and media loops below can
								// append to them.
								blogPost.postCategories = new ArrayList<BlogCategory>();
								blogPost.postSnippet = obj.get(6 - offset).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(obj.get(6 - offset).getAsString())).toString().trim();
								blogPost.podcasts = new ArrayList<Podcast>();

								items.add(blogPost);
							}
						}

						//Update the categories for each post
						JsonArray categoriesArray = response.getAsJsonArray("Tags");
						Log.d("Tag array?", categoriesArray.toString());
						if (categoriesArray != null && categoriesArray.size() > 0) {
							for (int i = 0; i < categoriesArray.size(); i++) {
								JsonArray obj = categoriesArray.get(i).getAsJsonArray();
								// set up the object
								BlogCategory tag = new BlogCategory();
								tag.blogPostId = obj.get(0).isJsonNull() ? "" : obj.get(0).getAsString();
								tag.tagId = obj.get(1).isJsonNull() ? "" : obj.get(1).getAsString();

								blogPost = getBlogPostById(tag.blogPostId);
								if (blogPost != null) {
									blogPost.postCategories.add(tag);
								}

							}
						}

						//Now iterate through for media
						JsonArray showsArray = response.getAsJsonArray("Media");
						Log.d("Shows array?", showsArray.toString());
						if (showsArray != null && showsArray.size() > 0) {
							for (int i = 0; i < showsArray.size(); i++) {
								JsonArray obj = showsArray.get(i).getAsJsonArray();
								Long timestamp = Long.parseLong((obj.get(9).isJsonNull() ? "0" : obj.get(9).getAsString()).replaceAll("[^\\d.]", ""));
								Date podcastDate = new Date(timestamp);
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy");
								// set up the object
								Podcast podcast = new Podcast();
								podcast.podcastId = obj.get(0).isJsonNull() ? "" : obj.get(0).getAsString();
								podcast.blogPostId = obj.get(1).isJsonNull() ? "" : obj.get(1).getAsString();
								podcast.mediaTitle = obj.get(8).isJsonNull() ? "" : obj.get(8).getAsString();
								podcast.mediaId = obj.get(3).isJsonNull() ? "" : obj.get(3).getAsString();
								podcast.mediaUrlString = obj.get(4).isJsonNull() ? "" : obj.get(4).getAsString();
								podcast.mediaTypeId = obj.get(5).isJsonNull() ? "" : obj.get(5).getAsString();
								podcast.viewedByMember = obj.get(10).isJsonNull() ? false : obj.get(10).getAsBoolean();
								podcast.fileDuration = obj.get(11).isJsonNull() ? "" : obj.get(11).getAsString();
								podcast.fileSize = obj.get(12).isJsonNull() ? "" : obj.get(12).getAsString();
								podcast.postDate = simpleDateFormat.format(podcastDate).toString();

								// match this object up with the correct blog
								blogPost = getBlogPostById(podcast.blogPostId);

								if (podcast.fileDuration != null && !podcast.fileDuration.isEmpty()) {
									podcast.fileDuration = DateUtility.fileDurationToTime(podcast.fileDuration);
								}

								if (blogPost != null) {
									podcast.postDate = blogPost.postDate;
									blogPost.podcasts.add(podcast);
								}

							}
						}


						MenuItem shareItem = menu.findItem(R.id.action_share); // may be null before components are initialized
						if (shareItem != null) shareItem.setVisible(true);
						MenuItem followItem = menu.findItem(R.id.action_follow); // may be null before components are initialized
						if (followItem != null) followItem.setVisible(true);


						setRefreshing(false);
						// In recent-posts mode this only hides the header.
						updateHeader();
					}
				} else {
					Log.d("Dentaltown", "Get Blog Posts Failed");
					if (!handlingRecentBlogPosts) {
						emptyView.setText("There are currently no posts available for this blog. We frequently update our content, check back again at a later time.");
					} else {
						emptyView.setText("Unable to load blog posts. Please try again later."); //if we recieve an error for this call, we will display without details
					}
				}
				// Runs for both the success and error branches above.
				setRefreshing(false);
			}

			@Override
			public void onFailure() {
				Log.d("Dentaltown", "Get Blog Posts Failed");
				if (!handlingRecentBlogPosts) {
					emptyView.setText("There are currently no posts available for this blog. We frequently update our content, check back again at a later time.");
				} else {
					emptyView.setText("Unable to load blog posts. Please try again later."); //if we recieve an error for this call, we will display without details
				}
				setRefreshing(false);
			}

			@Override
			public void onFinish() {
				// In post-detail mode the blog info is now loaded, so the list is cleared, the
				// adapter switched to detail rows, and the single post fetched.
				if (!handlingBlogPostDetail) {
					adapter.notifyDataSetChanged();
				} else {
					items.clear();
					adapter.handlingBlogDetail = true;
					adapter.notifyDataSetChanged();
					getBlogDetail(true);
				}

				setRefreshing(false);
			}

		});

	}
	/**
	 * Loads a page of all posts that have media, as a GET. memberID is the stored member id when
	 * the user is logged in, otherwise "0", so per-member fields such as viewedByMember depend on
	 * login.
	 */
	public void getPodcasts(final boolean clearList) {
		Log.d("Dentaltown", "Get Podcasts");
		SharedPreferences prefs = getActivity().getSharedPreferences("UserPreferences", Activity.MODE_PRIVATE);

		RequestParams params = new RequestParams();
		params.put("postsPerPage", AppProperties.property(getActivity(), "TopicsPerPage"));
		params.put("pagenbr", "" + currentPage );
		params.put("siteID", AppProperties.property(getActivity(), "SiteId") );

		params.put("memberID", User.getInstance().isLoggedIn() ? prefs.getString("memberId", "") : "0");

		setRefreshing(true);
		RestClient client = new RestClient(getActivity());
		client.get("jGetAllBlogPostsWithMedia", params, new RestClientResponseHandler() {
			@Override
			public void onSuccess(JsonObject response) {

				if (getActivity() == null) return; // don't do anything if dettached
				if (clearList) items.clear();

				//Process the blog posts first
				JsonArray postsList = response.getAsJsonArray("BlogPosts");
				BlogPost blogPost;
				// Only the date column shifts in recent-posts mode, from 8 to 7; every other index
				// is fixed.
				int offsetModifier = handlingRecentBlogPosts ? 1 :  0;
				if (postsList != null && postsList.size() > 0) {
					for (int i = 0; i < postsList.size(); i++) {
						JsonArray obj = postsList.get(i).getAsJsonArray();
						String dateStr = obj.get(8 - offsetModifier).isJsonNull() ? "" : obj.get(8 - offsetModifier).getAsString();
						Long timestamp = Long.parseLong(dateStr.replaceAll("[^\\d.]", ""));
						Date date = new Date(timestamp);
						// Dates here are formatted in the MST time zone; the other loaders use the
						// device's default zone.
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy");
						simpleDateFormat.setTimeZone(TimeZone.getTimeZone("MST"));
						// set up the object
						blogPost = new BlogPost();
						blogPost.blogId = obj.get(0).isJsonNull() ? "" : obj.get(0).getAsString();
						blogPost.blogImage = obj.get(1).isJsonNull() ? "" : obj.get(1).getAsString();
						blogPost.blogTitle = obj.get(2).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(obj.get(2).getAsString())).toString().trim();
						blogPost.memberId = obj.get(3).isJsonNull() ? "" : obj.get(3).getAsString();
						blogPost.displayName = obj.get(4).isJsonNull() ? "" : obj.get(4).getAsString();
						blogPost.blogPostId = obj.get(5).isJsonNull() ? "" : obj.get(5).getAsString();
						blogPost.blogPostTitle = obj.get(6).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(obj.get(6).getAsString())).toString().trim();
						// Plain text, stored in blogContent rather than postDescription, which
						// this loader leaves unset.
						blogPost.blogContent = obj.get(7).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(obj.get(7).getAsString())).toString().trim();
						blogPost.postDate = simpleDateFormat.format(date);
						blogPost.podcasts = new ArrayList<Podcast>();// Intitialize the array
						items.add(blogPost);
					}

				} else {
					Log.d("Dentaltown", "Blog Post Array is null");
				}

				// Now we parse for podcasts
				JsonArray podCastList = response.getAsJsonArray("BlogPostMediaItems");

				// Each media row is attached to its post by id; rows whose post is not in items
				// are dropped.
				if (podCastList != null && podCastList.size() > 0) {
					for (int i = 0; i < podCastList.size(); i++) {
						JsonArray obj = podCastList.get(i).getAsJsonArray();
						// set up the object
						Podcast podcast = new Podcast();
						podcast.podcastId = obj.get(0).isJsonNull() ? "" : obj.get(0).getAsString();
						podcast.blogPostId = obj.get(1).isJsonNull() ? "" : obj.get(1).getAsString();
						podcast.mediaTypeId = obj.get(2).isJsonNull() ? "" : obj.get(2).getAsString();
						podcast.mediaId = obj.get(3).isJsonNull() ? "" : obj.get(3).getAsString();
						podcast.mediaTitle = obj.get(4).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(obj.get(4).getAsString())).toString().trim();
						podcast.viewedByMember = obj.get(5).isJsonNull() ? false : obj.get(5).getAsBoolean();
						podcast.mediaUrlString = obj.get(6).isJsonNull() ? "" : obj.get(6).getAsString();
						podcast.fileDuration = obj.get(7).isJsonNull() ? "" : obj.get(7).getAsString();
						podcast.fileSize = obj.get(8).isJsonNull() ? "" : obj.get(8).getAsString();

						if (podcast.fileDuration != null && !podcast.fileDuration.isEmpty()) {
							podcast.fileDuration = DateUtility.fileDurationToTime(podcast.fileDuration);
						}
						BlogPost blogPostMatch = getBlogPostById(podcast.blogPostId);
						if (blogPostMatch != null) {
							podcast.postDate = blogPostMatch.postDate; // podcasts take the date of their post
							blogPostMatch.podcasts.add(podcast); // update the array
						}

					}

				} else {
					Log.d("Dentaltown", "Podcasts Array is null");
				}

			}

			@Override
			public void onFailure() {
				// Only logs, so the empty view keeps its "Loading.." text.
				Log.d("Dentaltown", "Get Podcasts Failed");

			}

			@Override
			public void onFinish() {
				adapter.notifyDataSetChanged();
				setRefreshing(false);
			}

		});
	}

	/**
	 * Fills the header: the title and avatar by mode, the meta label and the empty-view text.
	 * Category mode needs category, post-detail mode blogpost, and every other mode blog to be
	 * non-null.
	 */
	private void updateHeader() {
		// handle the header case for recent blog posts
		if (handlingRecentBlogPosts) {
			headerView.setVisibility(View.GONE);
			return;
		}
		TextView subjectTitle = (TextView) headerView.findViewById(R.id.BlogTitle);
		if (handlingBlogCategories) {
			subjectTitle.setText("Showing Posts for: " + category.tagName);
		} else if (handlingBlogPostDetail) {
			subjectTitle.setText(blogpost.blogPostTitle);
		} else {
			subjectTitle.setText(blog.blogTitle);
		}
		//Display the proper avatar
		ImageView avatarImageView = (ImageView) headerView.findViewById(R.id.avatarImageView);
		if (handlingBlogCategories || handlingBlogPostDetail) {
			avatarImageView.setVisibility(View.GONE);
		} else {
			// The == test matches only the "" literal the loaders assign; a null avatar matches
			// neither branch and leaves the view's visibility as it was.
			if (blog.blogAvatarImage == "") {
				avatarImageView.setVisibility(View.GONE);
			} else if (blog.blogAvatarImage != null && !blog.blogAvatarImage.equals("")) {
				Picasso.get().load(blog.blogAvatarImage).placeholder(R.drawable.user_100).into(avatarImageView);
				avatarImageView.setVisibility(View.VISIBLE);
			}
		}
		//Now, let's set the meta label
		TextView metaLabel = (TextView) headerView.findViewById(R.id.BlogMetaLabel);
		if (handlingBlogCategories) {
			// Counts are strings, so the plural test compares with "1": "1" gives "1 Post", "3"
			// gives "3 Posts".
			String pluralSuffix = "1".equals(category.numberOfPosts) ? "" : "s";
			metaLabel.setText(category.numberOfPosts + " Post" + pluralSuffix);
			emptyView.setText("No Posts Found For " + category.tagName + "...");
		} else {
			if (handlingBlogPostDetail && blogpost != null) {
				if (blogpost.viewCount == null) {
					blog.postCount = "0";
				}
				if (blogpost.commentCount == null) {
					blog.viewCount = "0";
				}
				String viewSuffix = "1".equals(blogpost.viewCount) ? "" : "s";
				String commentSuffix = "1".equals(blogpost.commentCount) ? "" : "s";
				// For example, viewCount "12" and commentCount "1" give "12 Views | 1 Comment".
				metaLabel.setText(blogpost.viewCount + " View" + viewSuffix + " | " + blogpost.commentCount + " Comment" + commentSuffix);
			} else {
				if (blog.postCount == null) {
					blog.postCount = "0";
				}
				if (blog.viewCount == null) {
					blog.viewCount = "0";
				}
				String postSuffix = "1".equals(blog.postCount) ? "" : "s";
				String viewSuffix = "1".equals(blog.viewCount) ? "" : "s";
				// For example, "Name | 4 Posts | 1 View"; null counts were turned into "0" just
				// above.
				metaLabel.setText(blog.displayName + " | " + blog.postCount + " Post" + postSuffix + " | " + blog.viewCount + " View" + viewSuffix);
				emptyView.setText("No Posts Found In " + blog.blogTitle + "...");
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// l.getAdapter() is the list's own adapter, which includes the header row when one was
		// added, so the position maps straight onto it.
		BlogPost post = (BlogPost) l.getAdapter().getItem(position);

		Intent intent;

		ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		// The top activity of the most recent task decides the target screen; on newer Android
		// versions getRunningTasks reports only the caller's own tasks.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentActivity = cn.getClassName();
		Log.d("CURRENT Activity ", currentActivity);

		// Inside the podcast screen, posts open in another podcast screen; anywhere else they open
		// in the blog screen.
		if(currentActivity.contains("PodcastListViewActivity")) {
			intent = new Intent(getActivity(), PodcastListViewActivity.class);
			intent.putExtra("com.syrefen.dentaltown.BLOGPOST", post);
			startActivity(intent);
		} else {
			Log.d(" current title..", currentActivity);


			String currentTitle = getActivity().getTitle().toString();
			intent = new Intent(getActivity(), BlogListViewActivity.class);

			// Compared with the activity's visible title; the extra is read by the blog screen.
			if(currentTitle.equals("Podcasts")) {
				intent.putExtra("previous", "podcasts"); //if you select from the podcasts fragment, we set you back here
			}

			intent.putExtra("com.syrefen.dentaltown.BLOGPOST", post);
			startActivity(intent);
		}

	}

	@Override
	public void onRefresh() {
		// The base refresh runs first, then the same mode order as elsewhere picks the loader,
		// each with clearList true.
		super.onRefresh();
		if(handlingBlogCategories) {
			getBlogPostsByTag(true);
		} else if (handlingBlogPostDetail) {
			getBlogList(true);
		} else if (blog != null) {
			if(handlingBlogDetail) getBlogDetail(true);
			else getBlogList(true);
		}
	}

	@Override
	public void loadMore() {
		// load the next page of posts
		Log.d("LOAD MORE", "Loading");
		// Post-detail mode never pages; every other non-category mode, the podcast feed included,
		// pages through getBlogList.
		if(handlingBlogCategories) {
			getBlogPostsByTag(false);
		} else if (!handlingBlogPostDetail) {
			getBlogList(false);
		}
	}

	/**
	 * Linear, case-insensitive scan of items, returning the first post whose id matches or null.
	 * Every item is cast to BlogPost, so items must hold only BlogPost objects.
	 */
	private BlogPost getBlogPostById(String blogPostId) {
		for (int i = 0; i < items.size(); i++) {
			BlogPost tempPost = (BlogPost) items.get(i);
			if (tempPost.blogPostId.equalsIgnoreCase(blogPostId)) return tempPost;
		}
		return null;
	}

	private void updatePodcastPosition()
	{
		// The timer can fire after the fragment has left its activity; returning here also ends
		// the timer chain.
		if(getActivity() == null || getActivity().getApplication() == null)
			return;

		MainApplication app = (MainApplication)getActivity().getApplication();
		// With no service, podcast or post loaded, updateFooter hides the footer and stops the
		// timer, and no new post is made.
		if(app.musicSrv == null || app.musicSrv.podcast == null || app.musicSrv.blogPost == null)
			updateFooter();
		else {

			int pos = app.musicSrv.getCurrentPosition();
			int duration = app.musicSrv.getDuration();

			// durationSeconds holds whole seconds and min whole minutes. For example, 3725000 ms
			// gives durationSeconds 3725 and min 62, shown as "62:05"; hours are never split out,
			// so long files show minutes above 59.
			int durationSeconds = (int)Math.floor(duration/1000);
			int min = durationSeconds < 60 ? 0 : ((int) Math.floor(durationSeconds/60));

			TextView textView = (TextView)footerView.findViewById(R.id.nowPlayingDuration);
			
			textView.setText(String.format("%02d", min) + ":" + String.format("%02d", durationSeconds - (min * 60)));

			// The maximum is in seconds, matching the ×1000 conversion in onStopTrackingTouch.
			seekBar.setMax(durationSeconds);//store in seconds...pos is milliseconds

			// Same conversion as the duration: 65400 ms gives 65 s, shown as "01:05".
			int currentSeconds = (int)Math.floor(pos/1000);
			int currentMin = currentSeconds < 60 ? 0 : ((int) Math.floor(currentSeconds/60));

			TextView currentTextView = (TextView)footerView.findViewById(R.id.nowPlayingCurrent);
			currentTextView.setText(String.format("%02d", currentMin) + ":" + String.format("%02d", currentSeconds - (currentMin * 60)));

			seekBar.setProgress(currentSeconds);

			if(app.musicSrv.isPlaying())
			{
				playPausebutton.setSelected(true);
			}
			else
			{
				playPausebutton.setSelected(false);
			}

			// Reschedules while playing, or while the service is still preparing so the duration
			// fills in once it is known; a paused, prepared player ends the loop.
			if(!app.musicSrv.isPrepared() || app.musicSrv.isPlaying())
				handler.postDelayed(timer,1000);
		}
	}

	private void startUpdateTimer()
	{
		// Each call adds one more pending post; removeCallbacks in stopUpdateTimer clears every
		// pending post of timer at once.
		handler.postDelayed(timer,1000);
	}

	private void stopUpdateTimer()
	{
		handler.removeCallbacks(timer);
	}

	/**
	 * Shows or hides the footer from the service's current podcast, loading the post image from
	 * UserUploadsUrl + memberId + "/blog/" + blogImage. The timer starts only when audio is
	 * playing.
	 */
	private void updateFooter()
	{
		MainApplication app = (MainApplication)getActivity().getApplication();
		if(app.musicSrv == null || app.musicSrv.podcast == null || app.musicSrv.blogPost == null)
		{
			footerView.setVisibility(View.GONE);//hide our footer
			stopUpdateTimer();
		}
		else {
			footerView.setVisibility(View.VISIBLE);//Show our footer
			ImageView image = (ImageView)footerView.findViewById(R.id.nowPlayingImage);
			Picasso.get().load(AppProperties.property(getActivity(), "UserUploadsUrl") + app.musicSrv.blogPost.memberId + "/blog/" + app.musicSrv.blogPost.blogImage).into(image);
			TextView text = (TextView)footerView.findViewById(R.id.nowPlayingTitle);
			text.setText(app.musicSrv.podcast.mediaTitle);
			// Selecting the title lets a marquee-style TextView scroll long titles.
			text.setSelected(true);
			if(app.musicSrv.isPlaying())
			{
				startUpdateTimer();
			}
		}
	}

	@Override
	public void onPlayPodcast(Podcast podcast, BlogPost blogPost) {
		//Kick off the media player with this podcast
		currentPodcast = podcast;
		// Kept in fields so onActivityResult can start this same podcast once the permission
		// screen returns.
		currentBlogPost = blogPost;

		//Check if we have the overlay permission, ask for it otherwise
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(getActivity())) {
				Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getApplication().getPackageName()));
				// OVERLAY_PERMISSION is matched in onActivityResult, which resumes playback once the
				// overlay permission is granted.
				startActivityForResult(myIntent, MainActivity.OVERLAY_PERMISSION);
				// Playback waits for the permission result; onActivityResult calls playPodcast
				// only if the permission was granted.
				return;
			}

		}

		playPodcast();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without this the fragment's options menu callbacks are not called.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Share and follow start hidden each time the menu is prepared; the loaders show them once
		// data has arrived.
		MenuItem shareItem = menu.findItem(R.id.action_share);
		if (shareItem != null) shareItem.setVisible(false);

		MenuItem followItem = menu.findItem(R.id.action_follow); // may be null before components are initialized
		if (followItem != null) followItem.setVisible(false);

	}

	@Override
	public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
		// We have a menu item to show in action bar.
		menu = m;
	    // menu is the inherited field that the loaders and updateFollowButton read later.
	    inflater.inflate(R.menu.menu_fragment_blog_list, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.action_share);

        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

		// The intent is built from whatever blog or post data exists now; with none, the shared
		// text is the empty link from buildBlogLink.
		mShareActionProvider.setShareIntent(createShareIntent());
	}

	/**
	 * Builds a plain-text share intent whose text is the blog or post link and whose subject names
	 * the app, and also installs it on the share provider when one exists.
	 */
	private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, buildBlogLink());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this blog on "+ AppProperties.property(getActivity(),"AppName"));
        // Fetch reference to the share action provider
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }

		return shareIntent;
    }
	
	private String buildBlogLink() {
		String urlLink = "https://www."+ AppProperties.property(getContext(), "AppName").toLowerCase() + ".com/"+ AppProperties.property(getActivity(),"AppName") +"/Blogs.aspx";
		// Post detail links to the post with both ids; other modes link to the blog. A missing
		// blog id gives the bare Blogs.aspx address.
		if(handlingBlogPostDetail && blogpost != null) {
			if(blogpost.blogId == null) 
				return urlLink; 
			
			urlLink += "?action=VIEWPOST&b="+ blogpost.blogId + "&bp="+ blogpost.blogPostId;
		} else if(!handlingBlogPostDetail && blog != null) {
			if(blog.blogId == null) 
				return urlLink; 
			
			urlLink += "?action=VIEWBLOG&b="+blog.blogId;
		} else {
			// we probably don't have enough info to generate a link, so we return an empty string
			urlLink = "";
		}
		return urlLink;
	}

	/**
	 * Swaps the follow icon to match isFollowed; menu must already exist, since findItem is called
	 * on it directly.
	 */
	public void updateFollowButton(Boolean isFollowed) {
		userIsSubscribed = isFollowed;

		MenuItem followItem = menu.findItem(R.id.action_follow);
		followItem.setIcon(userIsSubscribed ? R.drawable.unsubscribe3_50 : R.drawable.subscribe3_50);

	}
	
	// Call to update the share intent
    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		//Start playback once the overlay permission has been granted
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Continues the flow begun in onPlayPodcast: sets up the overlay icon and plays the
			// stored podcast once the permission is granted.
			if(requestCode == MainActivity.OVERLAY_PERMISSION) {
				if (Settings.canDrawOverlays(getActivity())) {
					setupPodcastIcon();
					playPodcast();
				}

			}

		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_share) {
			// The ShareActionProvider attached to this item handles the share itself, so there is
			// nothing to do here.
			return true;
		}else if (id == R.id.action_follow) {
			toggleFollowed();
			return true;
		}
    	
    	return super.onOptionsItemSelected(item);
    }

	/**
	 * Sends the opposite of userIsSubscribed to the subscription endpoint and updates the icon on
	 * success. If there is no blog, an empty one is created, and the post's blog id is used when
	 * the blog id is the empty literal.
	 */
	public void toggleFollowed() {
		if(blog == null) {
			blog = new Blog();
			blog.blogId = ""; //Initialize
		}
		RequestParams params = new RequestParams();
		JsonObject obj = new JsonObject();
		JsonObject args = new JsonObject();
		args.addProperty("subscribe", userIsSubscribed ? "0" : "1");
		// == compares references, so it matches the "" literal set just above or by the loaders,
		// not other empty strings.
		args.addProperty("blogID", (blog.blogId == "" && blogpost != null ? blogpost.blogId : blog.blogId));
		obj.add("args", args);
		params.put("args", obj.toString());

		RestClient client = new RestClient(getActivity());
		// Captured before the request so the callback applies the state as it was when the user
		// tapped.
		final Boolean follow = !userIsSubscribed;
		client.post("jBlogsSubscriptionSetStatus", params, new RestClientResponseHandler() {
			// Built when the handler is created, from the old state: a user who was subscribed
			// sees "You are now unsubscribed to this blog."
			String un = userIsSubscribed ? "un" : "";
			@Override
			public void onSuccess(JsonObject response) {
				updateFollowButton(follow);

				Toast.makeText(getActivity(), "You are now " + un + "subscribed to this blog.", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure() {
				Toast.makeText(getActivity(), "There was an error trying to " + un + "follow this blog. Please try again later or contact support@helpdesk.example if the problem persists.", Toast.LENGTH_SHORT).show();

			}
		});

	}

	public void setupPodcastIcon() {
        // Asks the shared media service to set up its overlay icon; does nothing while the service
        // is not bound.
        MainApplication application = (MainApplication) getActivity().getApplication();

        if (application.musicSrv != null) {
            application.musicSrv.initPodcastIcon();
        }
    }

	public void playPodcast()
	{
		MainApplication app = (MainApplication) getActivity().getApplication();
		// Plays the podcast stored by onPlayPodcast, then shows the footer, starts the timer and
		// marks the button as playing.
		app.playPodcast(currentPodcast, currentBlogPost);
		updateFooter();
		startUpdateTimer();
		playPausebutton.setSelected(true);
	}

	@Override
	public void onPause() {
		// Stops the timer so no update runs while paused; onResume starts it again.
		stopUpdateTimer();
		//Tell each of our adapter items to stop their downloads
		int firstPos = getListView().getFirstVisiblePosition();
		int lastPos     = getListView().getLastVisiblePosition();
		for(int i = firstPos; i <= lastPos; i++)
		{
			View thisView = getListView().getChildAt(i);
			if(thisView == null) continue;

			PodcastsListAdapter.ViewHolder holder = (PodcastsListAdapter.ViewHolder)thisView.getTag();

			if(holder == null || holder.downloadThread == null)
				continue;

			holder.downloadThread.interrupt();
			// Cleared so the thread is not interrupted again and the holder no longer refers to
			// it.
			holder.downloadThread = null;
		}


		super.onPause();
	}

	/**
	 * Loads the first page only when the list is empty, using the same mode order as onResume.
	 * Here post-detail mode calls getBlogList, which chains to the detail, while onResume calls
	 * getBlogDetail directly.
	 */
	public void onSectionSelected(boolean forceRefresh)
	{
		if(items.size() <= 0 ) {
			if(handlingBlogPosts) {
				if (handlingBlogCategories) {
					getBlogPostsByTag(true);
					adapter.handlingBlogCategories = true;
					adapter.notifyDataSetChanged();
				} else if (handlingBlogPostDetail) {
					getBlogList(true);
					Log.d("HANDLING", "Handling blog detail");
					adapter.handlingBlogDetail = true;
				} else if (handlingRecentBlogPosts) {
					getBlogList(true);
					adapter.notifyDataSetChanged();

				} else if (blog != null) { // blog must have been set by constructor, parse for posts in this blog
					if (handlingBlogDetail) {
						getBlogDetail(true);
						adapter.handlingBlogDetail = true;
					} else {
						getBlogList(true);
					}
					adapter.notifyDataSetChanged();
				}
			} else {
				getPodcasts(true);
			}
		}

		// With nothing playing, the first tick hides the footer and stops, so starting the timer
		// is harmless.
		startUpdateTimer();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Data survives pauses in items, so only an empty list triggers a load.
		if(items.size() <= 0 ) {
			if(handlingBlogPosts) {
				if (handlingBlogCategories) {
					getBlogPostsByTag(true);
					adapter.handlingBlogCategories = true;
				} else if (handlingBlogPostDetail) {
					getBlogDetail(true);
					Log.d("HANDLING", "Handling blog detail");
					adapter.handlingBlogDetail = true;
				} else if (handlingRecentBlogPosts) {
					getBlogList(true);
					adapter.notifyDataSetChanged();

				} else if (blog != null) { // blog must have been set by constructor, parse for posts in this blog
					if (handlingBlogDetail) {
						getBlogDetail(true);
						adapter.handlingBlogDetail = true;
					} else {
						getBlogList(true);
					}
				}
			} else {
				getPodcasts(true);
			}
		}

		// Restarts the footer updates that onPause stopped.
		startUpdateTimer();
	}

    public void onSectionUnselected() {
        // Redraws the rows and clears any refresh indicator left showing when the section is left.
        adapter.notifyDataSetChanged();
        setRefreshing(false);
    }
	
	public void reset() {
		// Calls the base onRefresh, not this class's override, so no request is sent; the list is
		// then emptied.
		super.onRefresh();
        items.clear();
        adapter.notifyDataSetChanged();
    }
}
