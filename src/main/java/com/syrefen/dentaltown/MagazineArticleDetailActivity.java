/*
 * Shows one magazine article. It starts from an Article passed in the launching intent, fetches
 * the full record from the jGetMagazineArticle endpoint, and renders the title and HTML body with
 * inline images and tappable links. The Article object is the shared state: onCreate fills it from
 * the intent or the saved bundle, the fetch callback overwrites its fields, and the text view,
 * menu titles, comment action and share link all read it. The options menu and the network reply
 * can arrive in either order, so both paths call updateMenu, which does nothing until both the
 * menu and the article exist.
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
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
import com.syrefen.dentaltown.models.Article;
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

public class MagazineArticleDetailActivity extends DT_Activity implements ShareActionProvider.OnShareTargetSelectedListener {

    /**
     * One key serves both the intent extra that carries the Article in and the saved-instance
     * bundle, so the same name finds the article on launch and after recreation.
     */
    public final static String ARTICLE = "com.syrefen.dentaltown.ARTICLE_ID";
    private Article article;
    private ShareActionProvider mShareActionProvider;
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magazine_article_detail);

        if(savedInstanceState != null) {
            article = savedInstanceState.getParcelable(ARTICLE);
        }

        // A restored article is reused once its body has arrived, so the ad counter runs only on a
        // fresh launch, and on rotation the fetch runs again only if it had not finished.
        if(article == null) {
            Intent intent = getIntent();
            article = intent.getParcelableExtra(ARTICLE);
            getArticle();
            checkArticleAd();
        } else if(article.mobileCopy == null || article.mobileCopy.isEmpty()) {
            getArticle();
        } else {
            updateArticleText();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_magazine_article_detail, menu);
        this.menu = menu;

        MenuItem menuItem = menu.findItem(R.id.menu_item_share);
        // The provider is fetched before createShareIntent so the intent can be attached to it.
        // The link uses only the article id and magazineId, which the fetch does not change, so
        // building it here before the reply arrives is enough.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);
        mShareActionProvider.setOnShareTargetSelectedListener(this);
        createShareIntent();

        menu.findItem(R.id.action_comment).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // For logged-in users the comment item is hidden while isTimeout is set. For logged-out
        // users it keeps its inflated visibility and acts as a login prompt.
        if(User.getInstance().isLoggedIn()) {
            menu.findItem(R.id.action_comment).setVisible(!User.getInstance().isTimeout);
        }
        updateMenu();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_comment) {
            if (User.getInstance().isLoggedIn()) {
                // A replyCount above zero, such as "3", opens the existing forum topic. An empty
                // or "0" count opens the new-topic screen tied to this article with media type "5"
                // and its id, title and forum.
                if (!article.replyCount.isEmpty() && Integer.parseInt(article.replyCount) > 0) {
                    Intent i = new Intent(MagazineArticleDetailActivity.this, TopicViewActivity.class);
                    i.putExtra("com.syrefen.dentaltown.TOPIC_ID", article.topicId);
                    i.putExtra("com.syrefen.dentaltown.FORUM_ID", article.forumId);
                    startActivity(i);
                } else {
                    Intent i = new Intent(MagazineArticleDetailActivity.this, PostNewTopicActivity.class);
                    i.putExtra("com.syrefen.dentaltown.USE_MEDIA_TYPE_ID", true);
                    i.putExtra("com.syrefen.dentaltown.MEDIA_TYPE_ID", "5");
                    i.putExtra("com.syrefen.dentaltown.MEDIA_ID", article.id);
                    i.putExtra("com.syrefen.dentaltown.MEDIA_TITLE", article.title);
                    i.putExtra("com.syrefen.dentaltown.FORUM_ID", article.forumId);
                    startActivity(i);
                }
            } else {
                AppCompatDialogFragment dialog = new LoginFragment();
                dialog.show(getSupportFragmentManager(), "login");
            }
            return true;
        } else if (itemId == android.R.id.home) {

            Intent upIntent = NavUtils.getParentActivityIntent(MagazineArticleDetailActivity.this);
            // When NavUtils reports that the parent must be recreated, a new task stack ending in
            // the parent is started; otherwise the activity just goes back.
            if (NavUtils.shouldUpRecreateTask(MagazineArticleDetailActivity.this, upIntent)) {
                TaskStackBuilder.create(MagazineArticleDetailActivity.this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                onBackPressed();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests the article by id and copies the first row of the reply into the existing Article
     * instead of replacing it, so fields the reply does not carry, such as magazineId, keep their
     * values from the intent.
     */
    public void getArticle() {
        Log.d("Dentaltown", "Get Magazine Article");
        RequestParams params = new RequestParams();
        params.put("articleID", article.id);

        // The dialog opened here is closed only by onFinish below.
        setStatusDialog(null, "Getting Article");
        new RestClient(this).get("jGetMagazineArticle", params, new RestClientResponseHandler() {

            @Override
            public void onSuccess(JsonObject json) {
                JsonArray articleArray = json.getAsJsonArray("Article");
                if (articleArray != null && articleArray.size() > 0) {
                    // Each row is a positional array: columns 1 to 20 map to fields, and columns
                    // 0, 4 and 5 are not read. A JSON null becomes "" for strings and false for
                    // flags, so later isEmpty checks see an empty value rather than null. Title
                    // and subtitle are decoded and flattened to plain text through
                    // Html.fromHtml(...).toString(). The mobileCopy field stays HTML with its
                    // image tags linkified for rendering.
                    JsonArray e = articleArray.get(0).getAsJsonArray();
                    article.author = e.get(1).isJsonNull() ? "" : e.get(1).getAsString();
                    article.title = e.get(2).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(e.get(2).getAsString())).toString();
                    article.subtitle = e.get(3).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(e.get(3).getAsString())).toString();
                    article.mobileCopy = e.get(6).isJsonNull() ? "" : HtmlUtility.linkifyImageTags(HtmlUtility.Decode(e.get(6).getAsString()));
                    article.pdfFilename = e.get(7).isJsonNull() ? "" : e.get(7).getAsString();
                    article.link = e.get(8).isJsonNull() ? "" : e.get(8).getAsString();
                    article.linkLabel = e.get(9).isJsonNull() ? "" : e.get(9).getAsString();
                    article.mainArticle = e.get(10).isJsonNull() ? false : e.get(10).getAsBoolean();
                    article.pageNumber = e.get(11).isJsonNull() ? "" : e.get(11).getAsString();
                    article.status = e.get(12).isJsonNull() ? false : e.get(12).getAsBoolean();
                    article.topicId = e.get(13).isJsonNull() ? "" : e.get(13).getAsString();
                    article.blogPostId = e.get(14).isJsonNull() ? "" : e.get(14).getAsString();
                    article.replyCount = e.get(15).isJsonNull() ? "" : e.get(15).getAsString();
                    article.blogComments = e.get(16).isJsonNull() ? "" : e.get(16).getAsString();
                    article.blogId = e.get(17).isJsonNull() ? "" : e.get(17).getAsString();
                    article.forumId = e.get(18).isJsonNull() ? "" : e.get(18).getAsString();
                    article.perioReport = e.get(19).isJsonNull() ? false : e.get(19).getAsBoolean();
                    article.featured = e.get(20).isJsonNull() ? false : e.get(20).getAsBoolean();
                    // If the menu is not created yet, updateMenu returns at once and
                    // onCreateOptionsMenu applies the titles later.
                    updateArticleText();
                    updateMenu();
                } else {
                    Log.d("Dentaltown", "Article Array is null");
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Article Failed");
            }

            @Override
            public void onFinish() {
                dismissStatusDialog(true);
            }
        });
    }

    @Override
    public void onResume() {
        // A screen view labelled with the article id is sent every time the screen comes to the
        // front.
        super.onResume();
        ((MainApplication) getApplication()).sendGAScreenName("Magazine Article - " + article.id);
    }

    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {

    }

    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog) {

    }

    private void updateArticleText() {
        // Does nothing until mobileCopy has content, which is why onCreate calls it directly only
        // for a restored article whose body is present. One URLImageParser bound to the body view
        // loads images for both title and body.
        if(article != null && article.mobileCopy != null && !article.mobileCopy.isEmpty()) {
            TextView titleView = findViewById(R.id.ArticleTitle);
            TextView textView = findViewById(R.id.ArticleText);

            URLImageParser p = new URLImageParser(textView, this);
            if(titleView != null) {
                titleView.setMovementMethod(DT_LinkMovementMethod.getInstance(this));
                titleView.setText(Html.fromHtml(article.title, p, new DT_TagHandler(this)));
            }

            if(textView != null) {
                textView.setMovementMethod(DT_LinkMovementMethod.getInstance(this));
                textView.setText(Html.fromHtml(article.mobileCopy, p, new DT_TagHandler(this)));
            }
        }
    }

    private void updateMenu() {
        // The first item of the inflated menu reads "Login to Comment" when logged out, or
        // "Comments (3)" for a replyCount of "3". With a zero or empty count the inflated title is
        // kept.
        if(menu != null && article != null) {
            if (!User.getInstance().isLoggedIn()) {
                // if not logged in
                menu.getItem(0).setTitle("Login to Comment");
            } else if (article.replyCount != null && !article.replyCount.isEmpty()) {
                if (Integer.parseInt(article.replyCount) > 0) {
                    // if logged in and at least one comment
                    menu.getItem(0).setTitle("Comments (" + article.replyCount + ")");
                }
            }
        }
    }

    /**
     * Counts fresh article openings in default shared preferences and sets the app-wide
     * interstitial flag on every fifth. A stored 4 becomes 5, reaches the threshold, is reset to 0
     * and sets the flag; a stored 2 just becomes 3.
     */
    private void checkArticleAd() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int numberOfArticlesViewed = settings.getInt(MainApplication.PREF_NUMBER_ARTICLES_VIEWED, 0);
        numberOfArticlesViewed++;
        if(numberOfArticlesViewed >= 5) {
            numberOfArticlesViewed = 0;
            MainApplication.setShowInterstitialAd(true);
        }
        settings.edit().putInt(MainApplication.PREF_NUMBER_ARTICLES_VIEWED, numberOfArticlesViewed).apply();
    }

    /**
     * Storing the Article under ARTICLE lets onCreate read it back on recreation and skip the
     * fetch when its body is already there.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save our own state now
        savedInstanceState.putParcelable(ARTICLE, article);

        // Call super so the default implementation saves the FragmentManager state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The plain-text send intent is returned either way, but it is attached only once the share
     * provider exists.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        String shareBody = buildArticleLink();
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this magazine article on " + AppProperties.property(this, "AppName"));

        if(mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
        return shareIntent;
    }

    /**
     * Puts the AppName property into the host (lowercased) and into the path segment (unchanged),
     * then adds the magazine id and article id as query parameters.
     */
    private String buildArticleLink() {
        return "http://www." + AppProperties.property(this, "AppName").toLowerCase() +
                ".com/" + AppProperties.property(this, "AppName") +
                "/Article.aspx?i=" + article.magazineId+"&aid=" + article.id;
    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
        return true;
    }

}
