/*
 * Runs a keyword search against one of two web methods and shows the hits in a pull-to-refresh
 * list. Classified-ad searches ("CL") go to a classifieds method, and every other Category goes to
 * a general search method as its collection. getSearchResults builds a JSON "args" body and posts
 * it. Its callback maps each positional result row into a SearchGSA and appends it to the shared
 * items list, which the SearchListAdapter shows. A tap sends the user to a detail screen chosen
 * from the pattern of the result's link.
 */
package com.syrefen.dentaltown.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.syrefen.dentaltown.BlogListViewActivity;
import com.syrefen.dentaltown.CECourseDetailActivity;
import com.syrefen.dentaltown.ClassifiedAdDetailActivity;
import com.syrefen.dentaltown.IndustryNewsDetailActivity;
import com.syrefen.dentaltown.MagazineArticleDetailActivity;
import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.TopicViewActivity;
import com.syrefen.dentaltown.listadapters.SearchListAdapter;
import com.syrefen.dentaltown.models.Article;
import com.syrefen.dentaltown.models.BlogPost;
import com.syrefen.dentaltown.models.ClassifiedAd;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.IndustryNews;
import com.syrefen.dentaltown.models.SearchGSA;
import com.syrefen.dentaltown.models.Topic;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.syrefen.dentaltown.utils.URLParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

public class SearchFragment extends DT_ListFragment {

	private static final String LOG_TAG = "SearchFragment";

	private SearchListAdapter adapter;

	/**
	 * query is the text sent with each request; search() replaces it, and newInstance supplies its
	 * first value through the "param1" argument.
	 */
	private String query = "";
	/**
	 * "CL" selects the classifieds method and its column layout; any other value is passed through
	 * unchanged as the search "collection".
	 */
	public String Category = "MB";

	/**
	 * param1 becomes the initial query; onCreate reads it back with an empty-string default.
	 */
	public static SearchFragment newInstance(String param1) {
		SearchFragment fragment = new SearchFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			query = args.getString("param1","");
		}
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The adapter wraps the inherited items list, so any change to items appears only after
		// notifyDataSetChanged is called in onFinish.
		adapter = new SearchListAdapter(getActivity(), R.layout.list_search_result, items);
		setListAdapter(adapter);
		emptyView.setText("Enter your search query in the field above to find topics, cases, articles, and more that might interest you...");
	}

	
	/**
	 * clearList true replaces the list, as on refresh or a new search; false appends the next
	 * page, as for loadMore. Paging relies on the inherited currentPage.
	 */
	public void getSearchResults(final boolean clearList) {
		RequestParams params = new RequestParams();
		JsonObject jsearchargs = new JsonObject();
		jsearchargs.addProperty("siteID",AppProperties.property(getActivity(), "SiteId"));
		String webMethod;
		if (Category.equals("CL")) {
			webMethod="jSearchClassifiedAds";
			jsearchargs.addProperty("pageNumber",""+currentPage);
			// Only the classifieds method gets a URI-encoded keyword; the general method below
			// receives the raw query.
			jsearchargs.addProperty("keyword", Uri.encode(query));
			jsearchargs.addProperty("categoryID","");
			jsearchargs.addProperty("subCategoryID","");
			jsearchargs.addProperty("state","");
			jsearchargs.addProperty("numRecs",AppProperties.property(getActivity(), "TopicsPerPage"));
		} else {
			webMethod="jSearchGSAExtended";
			// The two methods count pages differently: when currentPage is 1, this sends "0",
			// while the classifieds branch sends "1".
			jsearchargs.addProperty("pageNumber", ""+ (currentPage-1));
			jsearchargs.addProperty("searchTerms", query);
			jsearchargs.addProperty("displayCount",AppProperties.property(getActivity(), "TopicsPerPage"));
			jsearchargs.addProperty("collection",Category);
		}
		// The server expects one form field "args" whose value is the JSON text {"args":{...}},
		// hence the double wrapping.
		JsonObject jArgs = new JsonObject();
		jArgs.add("args",jsearchargs);
		params.put("args", jArgs.toString());
		Log.d("params? ", params.toString());

		RestClient client = new RestClient(getActivity());
		// The spinner is switched on here and switched off only in onFinish.
		setRefreshing(true);
		client.post(webMethod, params, new RestClientResponseHandler() {

			@Override
			public void onSuccess(JsonObject results) {
				// No need to run when Activity no longer exists
				if (getActivity() == null)
					return;

				// The list is cleared only once a response arrives, so on failure the old results
				// stay on screen.
				if (clearList) {
					items.clear();
				}

				// The classifieds response keeps its rows under "Table" and the general search
				// under "R"; each row is a positional array, not an object.
				JsonArray searchResults = results.getAsJsonArray(Category.equals("CL")?"Table" : "R");

				// A missing array shows a toast, but an empty one returns silently. With clearList
				// set, that leaves an empty list.
				if (searchResults == null || searchResults.size() <= 0) {
					Log.d("Dentaltown", "Search Results Array is null");
					if (searchResults == null) {
						Toast.makeText(getActivity(), "No Search Results Found", Toast.LENGTH_LONG).show();
					}
					return;
				}

				for (int i = 0; i < searchResults.size(); i++) {
					JsonArray myArray = searchResults.get(i).getAsJsonArray();
					SearchGSA resultItem = new SearchGSA();
					if (!Category.equals("CL")) {
						// Column 0 holds a full link for general results. Each text column is
						// entity-decoded and then HTML-stripped, and null becomes "".
						resultItem.link = myArray.get(0).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(myArray.get(0).getAsString())).toString();
					} else {
						resultItem.link = "http://www." + AppProperties.property(getContext(),"AppName") + ".com/classifieds/";
						resultItem.link += (myArray.get(0).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(myArray.get(0).getAsString())).toString());
					}
					resultItem.title = myArray.get(2).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(myArray.get(2).getAsString())).toString();
					if (Category.equals("CL")) {
						// Column 4 is formatted in US style with two decimals and appended to the
						// title; for example, 1234.5 gives " $1,234.50".
						String price = myArray.get(4).isJsonNull() ? "" : (" $" + String.format(Locale.US,"%,.2f",myArray.get(4).getAsFloat()));
						resultItem.title += price;
						resultItem.content = myArray.get(12).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(myArray.get(12).getAsString())).toString();
					} else {
						resultItem.content = myArray.get(7).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(myArray.get(7).getAsString())).toString();
						resultItem.forumName = myArray.get(6).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(myArray.get(6).getAsString())).toString();
						resultItem.postDate = myArray.get(3).isJsonNull() ? "0" : myArray.get(3).getAsString();
						// Columns 4 and 5 arrive as strings and are parsed as ints and grouped;
						// for example, "12345" becomes "Views: 12,345". A null column counts as 0.
						resultItem.viewCount = "Views: " + String.format("%,d", myArray.get(4).isJsonNull() ? 0 : Integer.parseInt(myArray.get(4).getAsString()));
						resultItem.replyCount = "Replies: " + String.format("%,d", myArray.get(5).isJsonNull() ? 0 : Integer.parseInt(myArray.get(5).getAsString()));
					}
					// For example, an AppName of "Abc" gives the header "abc -", which is also
					// reused in the resultType labels below.
					String notificationHeader = AppProperties.property(getActivity(),"AppName").toLowerCase() + " -";
					// Strip a leading "<app name> -" prefix from the title
					if (resultItem.title.toLowerCase().startsWith(notificationHeader)) {
						// Drops the header plus one more character; for example, "Abc - Topic"
						// becomes "Topic". The test is startsWith, and it
						// ignores case.
						resultItem.title = resultItem.title.substring(Math.min(notificationHeader.length() + 1, resultItem.title.length()));

					}
					// The first matching link pattern sets the label: a thread, then an article,
					// then industry news. Other links keep the default resultType.
					if (URLParser.isUrlForThread(getActivity(), resultItem.link)) {
						resultItem.displayTitle = resultItem.title;
						resultItem.resultType = "Message Board";
					} else if (URLParser.isUrlForArticle(getActivity(), resultItem.link)) {
						resultItem.displayTitle = resultItem.title;
						resultItem.resultType = notificationHeader + " Magazine";
					} else if (URLParser.isUrlForIndustryNews(getActivity(), resultItem.link)) {
						resultItem.displayTitle = resultItem.title;
						resultItem.resultType = notificationHeader + " News";
					} else {
						resultItem.displayTitle = resultItem.title;
					}

					// Rows are appended in server order after any earlier pages still in items.
					items.add(resultItem);
				}
			}

			@Override
			public void onFailure() {
				Log.d("Dentaltown", "Get Search Results Failed");
			}
			
			// Runs after success and after failure, including the early returns above, so the list
			// is always redrawn and the spinner stopped.
			@Override
			public void onFinish() {
				adapter.notifyDataSetChanged();
				setRefreshing(false);
			}
			
		});
		
		// This runs as soon as the request is posted, not when results arrive, so it needs the
		// fragment to be attached at call time.
		final MainApplication application = (MainApplication) getActivity().getApplication();
		application.sendGAScreenName("Search Results - " + query);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The item comes from the adapter, so position indexes the same items list that onSuccess
		// fills.
		SearchGSA item = (SearchGSA) l.getAdapter().getItem(position);
		
		// The link patterns are tested in this order and the first match wins. If the parser
		// returns null, or no pattern matches, the tap does nothing.
		if (URLParser.isUrlForThread(getActivity(), item.link)) {
			Topic topic = URLParser.forumTopicFromUrl(getActivity(), item.link);
			if (topic != null) {
				Intent intent = new Intent(getActivity(), TopicViewActivity.class);
				intent.putExtra("com.syrefen.dentaltown.TOPIC_ID", topic.topicId);
				intent.putExtra("com.syrefen.dentaltown.FORUM_ID", topic.forumId);
				intent.putExtra("com.syrefen.dentaltown.TOPIC_SUBJECT", item.title);
				startActivity(intent);
			}
		}
		else if (URLParser.isUrlForArticle(getActivity(), item.link)) {
			Article article = URLParser.articleFromUrl(getActivity(), item.link);
			if (article != null) {
				Intent intent = new Intent(getActivity(), MagazineArticleDetailActivity.class);
				// The whole parsed Article is passed under the ARTICLE_ID key, not only an id.
				intent.putExtra("com.syrefen.dentaltown.ARTICLE_ID", article);
				startActivity(intent);
			}
		}
		else if (URLParser.isUrlForIndustryNews(getActivity(), item.link)) {
			IndustryNews industryNews = URLParser.industryNewsFromUrl(getActivity(), item.link);
			if (industryNews != null) {
				Intent intent = new Intent(getActivity(), IndustryNewsDetailActivity.class);
				intent.putExtra("com.syrefen.dentaltown.RELEASE_ID", industryNews.releaseId);
				startActivity(intent);
			}
		}
		else if (URLParser.isUrlForBlog(getActivity(), item.link)) {
			BlogPost blog = URLParser.BlogPostFromUrl(getActivity(), item.link);
			if (blog != null) {
				Intent intent = new Intent(getActivity(), BlogListViewActivity.class);
				intent.putExtra("com.syrefen.dentaltown.BLOGPOST", blog);
				startActivity(intent);
			}
		}else if (URLParser.isUrlForCECourse(getActivity(), item.link)) {
			Course Course = URLParser.ceFromUrl(getActivity(), item.link);
			if (Course != null) {
				Intent intent = new Intent(getActivity(), CECourseDetailActivity.class);
				intent.putExtra("com.syrefen.dentaltown.COURSE", Course);
				startActivity(intent);
			}
		}else if (URLParser.isUrlForClassifiedAd(getActivity(), item.link)) {
			ClassifiedAd ad = URLParser.ClassifiedAdFromUrl(getActivity(), item.link);
			if (ad != null) {
				Intent intent = new Intent(getActivity(), ClassifiedAdDetailActivity.class);
				intent.putExtra("com.syrefen.dentaltown.AD", ad);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onRefresh() {
		// The superclass runs first; the search then reloads with the list cleared.
		super.onRefresh();
		getSearchResults(true);
	}

	@Override
	public void loadMore() {
		getSearchResults(false);
	}
	
	/**
	 * Starts a fresh search with q. Together with getSearchResults, this reports two screen names,
	 * "Search - " and "Search Results - ", for one call.
	 */
	public void search(String q) {
		query = q;
		// A new search restarts paging at page 1 as a refresh does, not at the page the last
		// results were scrolled to.
		onRefresh();
		
		final MainApplication application = (MainApplication) getActivity().getApplication();
		application.sendGAScreenName("Search - " + query);
	}
}
