/*
 * Loads one industry news release by the id in the RELEASE_ID extra, rewrites its HTML and shows
 * it, with sharing and commenting in the toolbar. onCreate seeds the article with that id, starts
 * getIndustryNews and bumps the persisted view counter behind the interstitial ad. getIndustryNews
 * fills the article from the response and passes the built HTML to updateArticleText. The comment
 * action reads topicId, forumId and replyCount from that same object, so it uses whatever the last
 * fetch stored.
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.MenuItemCompat;

import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.models.IndustryNews;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.DT_LinkMovementMethod;
import com.syrefen.dentaltown.utils.DT_TagHandler;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.syrefen.dentaltown.utils.URLImageParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IndustryNewsDetailActivity extends DT_Activity implements ShareActionProvider.OnShareTargetSelectedListener {
	/**
	 * Shared state for the screen: seeded with the release id in onCreate, overwritten field by
	 * field on each successful fetch, and read by the menu, the share link and screen-name
	 * reporting.
	 */
	private IndustryNews article;
	private ShareActionProvider mShareActionProvider;
	private Menu menu;

	public static final String RELEASE_ID = "com.syrefen.dentaltown.RELEASE_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_magazine_article_detail);

		if (article == null) {
			article = new IndustryNews();
			Intent intent = getIntent();
			article.releaseId = intent.getStringExtra(RELEASE_ID);
		}

		getIndustryNews();
		checkArticleAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_industry_news_detail, menu);
		this.menu = menu;
		// SRC_ATOP keeps the comment icon's shape while painting it solid white.
		this.menu.findItem(R.id.action_comment).getIcon().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);

		MenuItem item = this.menu.findItem(R.id.menu_item_share);
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
		if (mShareActionProvider != null)
			mShareActionProvider.setOnShareTargetSelectedListener(this);
		// The share link uses the release id known when the menu is created, which on first
		// display is the one from the intent.
		createShareIntent();

		// The comment item's visibility is only changed for logged-in users, who see it hidden
		// while isTimeout is set.
		if (User.getInstance().isLoggedIn()) {
			this.menu.findItem(R.id.action_comment).setVisible(!User.getInstance().isTimeout);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		int id = item.getItemId();
		if (id == R.id.action_comment) {
			// When the user is not logged in, the tap shows the login dialog.
			if (User.getInstance().isLoggedIn()) {
				// A non-empty reply count above zero means a discussion topic exists, so it is
				// opened; an empty or zero count, for example "0", leads to creating a new topic
				// tied to this release.
				if (!article.replyCount.isEmpty() && Integer.parseInt(article.replyCount) > 0 ) {
					intent = new Intent(this, TopicViewActivity.class);
					intent.putExtra("com.syrefen.dentaltown.TOPIC_ID", article.topicId);
					intent.putExtra("com.syrefen.dentaltown.FORUM_ID", article.forumId);
					startActivity(intent);
					return true;
				}
				else {  // There isn't a topic with a comments section for this article
					intent = new Intent(this, PostNewTopicActivity.class);
					intent.putExtra("com.syrefen.dentaltown.USE_MEDIA_TYPE_ID", true);
					// The media type id, release id and title tie the new topic to this article
					// rather than making a plain forum post.
					intent.putExtra("com.syrefen.dentaltown.MEDIA_TYPE_ID", "6");
					intent.putExtra("com.syrefen.dentaltown.MEDIA_ID", article.releaseId);
					intent.putExtra("com.syrefen.dentaltown.MEDIA_TITLE", article.title );
					intent.putExtra("com.syrefen.dentaltown.FORUM_ID", article.forumId);
					startActivity(intent);
					return true;
				}
			} else {
				new LoginFragment().show(getSupportFragmentManager(), "login");
				return true;
			}
		} else if (id == android.R.id.home) {
			// Respond to the action bar's Up/Home button
			intent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, intent)) {
				// This activity is NOT part of this app's task, so create a new task when navigating up.
				TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities();
			} else {
				// This activity is part of this app's task, so simply go back.
				onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void getIndustryNews() {
		Log.d("Dentaltown", "Get Industry News Article");

		getSharedPreferences("UserPreferences", MODE_PRIVATE);
		RequestParams param = new RequestParams();
		param.put("siteID", AppProperties.property(this, "SiteId"));
		param.put("releaseID", article.releaseId);

		setStatusDialog(null, "Getting Article");
		new RestClient(IndustryNewsDetailActivity.this).get("jGetIndustryNewsItem", param, new RestClientResponseHandler() {

			@Override
			public void onSuccess(JsonObject jobj) {
				// Only the first row of IndustryNewsItem is used; a missing or empty array leaves
				// the screen unchanged.
				JsonArray results = jobj.getAsJsonArray("IndustryNewsItem");
				if (results == null || results.size() <= 0) {
					Log.d("Dentaltown", "Industry News Article Array is null");
				} else {
					// Each row is a positional array read by index; a JSON null becomes an empty
					// string, or false for the status at index 6, and index 5, the date, is
					// handled below.
					JsonArray item = results.get(0).getAsJsonArray();

					article.title = item.get(0).isJsonNull() ? "" : HtmlUtility.Decode(item.get(0).getAsString());
					article.subtitle = item.get(1).isJsonNull() ? "" : HtmlUtility.Decode(item.get(1).getAsString());
					article.mainCopy = item.get(2).isJsonNull() ? "" : HtmlUtility.Decode(item.get(2).getAsString());
					article.company = item.get(3).isJsonNull() ? "" : item.get(3).getAsString();
					article.product = item.get(4).isJsonNull() ? "" : item.get(4).getAsString();
					article.status = item.get(6).isJsonNull() ? false : item.get(6).getAsBoolean();
					article.source = item.get(7).isJsonNull() ? "" : item.get(7).getAsString();
					article.newsTypeId = item.get(8).isJsonNull() ? "" : item.get(8).getAsString();
					article.forumId = item.get(9).isJsonNull() ? "" : item.get(9).getAsString();
					article.topicId = item.get(10).isJsonNull() ? "" : item.get(10).getAsString();
					article.replyCount = item.get(11).isJsonNull() ? "" : item.get(11).getAsString();
					article.releaseId = item.get(12).isJsonNull() ? "" : item.get(12).getAsString();
					article.mediaId = item.get(13).isJsonNull() ? "" : item.get(13).getAsString();
					article.locationType = item.get(14).isJsonNull() ? "" : item.get(14).getAsString();
					article.locationType1 = item.get(15).isJsonNull() ? "" : item.get(15).getAsString();
					article.filename = item.get(16).isJsonNull() ? "" : item.get(16).getAsString();
					article.mediaId1 = item.get(17).isJsonNull() ? "" : item.get(17).getAsString();
					article.imageUrl = item.get(18).isJsonNull() ? "" : item.get(18).getAsString();
					article.posterImage = item.get(19).isJsonNull() ? "" : item.get(19).getAsString();
					article.mediaTypeId = item.get(20).isJsonNull() ? "" : item.get(20).getAsString();
					article.memberId = item.get(21).isJsonNull() ? "" : item.get(21).getAsString();

					String dateString = item.get(5).isJsonNull() ? "" : item.get(5).getAsString();
					// Everything but digits and dots is stripped, so "/Date(1500)/" becomes
					// "1500", parsed as milliseconds since the epoch; a value with no digits
					// leaves releaseDate empty.
					dateString = dateString.replaceAll("[^\\d.]", "");
					article.releaseDate = "";
					if (!dateString.isEmpty()) {
						Long dateValue = Long.parseLong(dateString);
						Date date = new Date(dateValue);
						SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy");
						article.releaseDate = formatter.format(date);
					}

					// An article without a forum falls back to a fixed forum id so the comment
					// action has a forum to post into.
					if (article.forumId.isEmpty()) {
						article.forumId = "2573";   // Default ForumId for Industry News Articles
					}

					String articleText = "";
					if (!article.releaseDate.isEmpty()) {
						articleText += "<p><i>" + article.releaseDate + "</i></p>";
					}
					articleText += HtmlUtility.linkifyImageTags(article.mainCopy);

					TextView articleTextView = (TextView) findViewById(R.id.ArticleText);
					// Replace embedded media element divs with a video tag for the article's video
					if (article.filename != null && article.filename.length() > 0 && articleText != null && articleText.length() > 0) {
						// Matching runs on a lower-cased copy so the opening tag is found in any
						// letter case.
						int startTagIndex = articleText.toLowerCase().indexOf("<div id=\"mediaelement");
						if (startTagIndex != -1) {
							int endTagIndex = -1;
							// Text before the first media div is copied as is; the loop then
							// copies the text between consecutive divs and replaces each div, from
							// its opening tag through the next </div>, with generated markup or
							// with nothing.
							String newArticleText = articleText.substring(0, startTagIndex);
							while (startTagIndex != -1) {
								// endTagIndex still holds the end of the previous div, so this
								// copies the gap up to the next one.
								if (endTagIndex != -1) {
									newArticleText += articleText.substring(endTagIndex, startTagIndex);
								}
								endTagIndex = articleText.toLowerCase().indexOf("</div>", startTagIndex);
								if (endTagIndex != -1) {
									endTagIndex += 6;
									String mediaTag = articleText.substring(startTagIndex, endTagIndex);
									String mediaId = mediaTag;

									// startTagIndex is reused as a position inside mediaTag; it is
									// reassigned from the full text before the loop tests it
									// again.
									startTagIndex = mediaTag.toLowerCase().indexOf("id=\"");
									int srcEndIndex = mediaTag.toLowerCase().indexOf("\"", startTagIndex + 4);

									if ((startTagIndex != -1) && (srcEndIndex != -1) && (startTagIndex + 4 < srcEndIndex)) {
										mediaId = mediaTag.substring(startTagIndex + 4, srcEndIndex);
									}

									// The id is reduced to its digits, so id="mediaelement_42"
									// yields "42"; if no id attribute was found, the digits of the
									// whole tag are used.
									mediaId = mediaId.replaceAll("[^\\d.]", "");
									Log.d("Dentaltown", "Src: " + mediaId);
									Log.d("Dentaltown", "MediaId: " + article.mediaId);
									Log.d("Dentaltown", "MediaTypeId: " + article.mediaTypeId);

									// Only a div whose number equals the article's mediaId, with
									// mediaTypeId 2, is replaced; every other media div is dropped
									// from the text.
									if (!mediaId.isEmpty() && !article.mediaId.isEmpty() && !article.mediaTypeId.isEmpty()
											&& Integer.parseInt(mediaId) == Integer.parseInt(article.mediaId) && Integer.parseInt(article.mediaTypeId) == 2) {
										// The replacement is an acet element pointing at the
										// member's news file, holding an img of the poster image
										// whose src has a fixed marker string before the URL.
										newArticleText += "&zwj;<acet src=\"" + "https://media.example/UserMedia/" + article.memberId + "/News/" + article.filename + "\" title=\"" + article.title + "\">";
										newArticleText += "<img width=\"960px\" src=\"" + "!!!!!VIDEO!!!!!" + "https://media.example/UserMedia/" + article.memberId + "/News/" + article.posterImage + "\" />";
										newArticleText += "</acet>";
									}
									startTagIndex = articleText.toLowerCase().indexOf("<div id=\"mediaelement", endTagIndex);
								} else {
									// With no closing tag, the rest of the text from the opening
									// tag is kept and the loop ends; setting endTagIndex to the
									// text length stops that tail from being appended twice.
									newArticleText += articleText.substring(startTagIndex);
									endTagIndex = articleText.length();
									startTagIndex = -1;
								}
							}
							if (endTagIndex < articleText.length())
								articleText = newArticleText + articleText.substring(endTagIndex);
							else
								articleText = newArticleText;
						}
					}

					updateArticleText(articleText);
				}
			}

			@Override
			public void onFailure() {
				Log.d("Dentaltown", "Get Industry News Article Failed");
			}

			@Override
			public void onFinish() {
				dismissStatusDialog(true);
			}
		});
	}

	@Override
	public void onResume() {
		// The screen name uses the article's current release id, the intent's value until a fetch
		// replaces it.
		super.onResume();
		((MainApplication) getApplication()).sendGAScreenName("Industry News - " + this.article.releaseId);
	}

	@Override
	public void onDialogPositiveClick(AppCompatDialogFragment dialogFragment) {
		if (dialogFragment.getClass() == LoginFragment.class)
			getIndustryNews();
	}

	@Override
	public void onDialogNegativeClick(AppCompatDialogFragment dialogFragment) {
	}

	public void updateArticleText(String articleText) {

		TextView articleTitle = (TextView) findViewById(R.id.ArticleTitle);
		TextView tvArticleText = (TextView) findViewById(R.id.ArticleText);

		// The image getter is built for the body TextView and shared with the title.
		Html.ImageGetter imgGetter = new URLImageParser(tvArticleText, this);

		if (articleTitle != null) {
			articleTitle.setMovementMethod(DT_LinkMovementMethod.getInstance(this));
			Spanned html = Html.fromHtml(article.title, imgGetter, new DT_TagHandler(this));
			articleTitle.setText(html);
		}

		tvArticleText.setMovementMethod(DT_LinkMovementMethod.getInstance(this));
		Spanned html = Html.fromHtml(articleText, imgGetter, new DT_TagHandler(this));
		tvArticleText.setText(html);
	}

	private void checkArticleAd() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The count persists across launches; reaching 5 turns on the interstitial flag and resets
		// it, so a stored 4 becomes 5, triggers the ad and is saved as 0.
		int numArticlesViewed = preferences.getInt("number_articles_viewed", 0) + 1;
		if (numArticlesViewed >= 5) {
			MainApplication.setShowInterstitialAd(true);
			numArticlesViewed = 0;
		}

		preferences.edit().putInt("number_articles_viewed", numArticlesViewed).apply();
	}

	private Intent createShareIntent(){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, buildArticleLink());
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this article on " + AppProperties.property(this, "AppName"));

		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(shareIntent);
		}
		return shareIntent;
	}

	/**
	 * The AppName property is lower-cased for the host and used as written for the path, with the
	 * release id as the rid query value.
	 */
	private String buildArticleLink(){
		return
				"http://www." +
				AppProperties.property(this, "AppName").toLowerCase() +
				".com/" + AppProperties.property(this,"AppName") +
						"/IndustryNews.aspx?action=DETAILS&rid=" +
						article.releaseId;
	}

	@Override
	public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
		return true;
	}
}
