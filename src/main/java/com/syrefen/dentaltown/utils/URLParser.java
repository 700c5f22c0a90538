/*
 * Recognizes web links to the site named by the "AppName" property and opens the matching in-app
 * screen for them. Each isUrlFor* predicate lowercases the URL, checks its host with isAppUrl,
 * then tests path segments and query parameters. The paired *FromUrl extractor repeats the path
 * test without the host check and copies the ids into a model object. parseUrl and
 * parseIntentReceiverUrl try the predicates in a fixed order, and the first match wins. They then
 * call the extractor, put its ids into an Intent and start the activity; no state is kept between
 * calls.
 */
package com.syrefen.dentaltown.utils;

import static com.syrefen.dentaltown.utils.AppProperties.property;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.syrefen.dentaltown.CECourseDetailActivity;
import com.syrefen.dentaltown.CESeriesDetailActivity;
import com.syrefen.dentaltown.ForumTopicsActivity;
import com.syrefen.dentaltown.IndustryNewsDetailActivity;
import com.syrefen.dentaltown.MagazineArticleDetailActivity;
import com.syrefen.dentaltown.MainActivity;
import com.syrefen.dentaltown.ManageSubscriptionsActivity;
import com.syrefen.dentaltown.TopicViewActivity;
import com.syrefen.dentaltown.models.Article;
import com.syrefen.dentaltown.models.BlogPost;
import com.syrefen.dentaltown.models.ClassifiedAd;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.Forum;
import com.syrefen.dentaltown.models.IndustryNews;
import com.syrefen.dentaltown.models.Series;
import com.syrefen.dentaltown.models.Topic;

import java.util.List;

/**
 * Stateless holder of static helpers. Every host check reads "AppName" again through property, so
 * a change to that property takes effect on the next call.
 */
public class URLParser {

    /**
     * Matches when the first path segment is "classifieds", with or without an id after it. For
     * example, /classifieds/123 gives segments [classifieds, 123] and returns true.
     */
    static public Boolean isUrlForClassifiedAd(Context context, String url) {
        String lurl = url.toLowerCase();
        if (isAppUrl(context, lurl.toLowerCase())) {
            Uri baseUrl = Uri.parse(lurl);
            List<String> segments = baseUrl.getPathSegments();
            Log.d("CHUNKS", segments.toString());
            // The isEmpty test keeps get(0) from throwing on a bare host URL, whose segment list
            // is empty.
            if (!segments.isEmpty() && segments.get(0).equals("classifieds")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both segments may sit anywhere in the path and in either order, and both "t" and "f" must be
     * present as query parameters. Its test matches the one forumTopicFromUrl uses, so a true
     * result here means that extractor returns a topic.
     */
    static public Boolean isUrlForThread(Context context, String url) {
        String lurl = url.toLowerCase();
        if (isAppUrl(context, lurl.toLowerCase())) {
            Uri baseUrl = Uri.parse(lurl);
            List<String> segments = baseUrl.getPathSegments();
            if (segments.contains("messageboard") && segments.contains("thread.aspx")) {
                if (baseUrl.getQueryParameter("t") != null && baseUrl.getQueryParameter("f") != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accepts either a path whose first segment is "blog", or a "blogs.aspx" URL that carries both
     * "b" and "bp".
     */
    static public Boolean isUrlForBlog(Context context, String url) {
        String lurl = url.toLowerCase();
        if (isAppUrl(context, lurl.toLowerCase())) {
            Uri baseUrl = Uri.parse(lurl);
            List<String> segments = baseUrl.getPathSegments();
            if (!segments.isEmpty() && segments.get(0).equals("blog")) {
                return true;
            }
            // This tests the whole lowercased string, not the segments, so "blogs.aspx" found in
            // the query or fragment also reaches the parameter check.
            if (lurl.contains("blogs.aspx")) {
                if (baseUrl.getQueryParameter("b") != null && baseUrl.getQueryParameter("bp") != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Two forms are accepted: article.aspx with both "aid" and "i", or a path containing
     * "magazine" and "articles". In the path form the id is the third segment, whatever the first
     * two are; for example, /magazine/articles/987 gives "987".
     */
    static public Boolean isUrlForArticle(Context context, String url) {
        String lurl = url.toLowerCase();
        if (isAppUrl(context, lurl)) {
            Uri baseUrl = Uri.parse(lurl);
            List<String> segments = baseUrl.getPathSegments();
            if (segments.contains("article.aspx")) {
                if (baseUrl.getQueryParameter("aid") != null && baseUrl.getQueryParameter("i") != null) {
                    return true;
                }
            } else if (segments.contains("magazine") && segments.contains("articles")) {
                if (segments.size() >= 3) {
                    String article_id = segments.get(2);
                    if (article_id != null && !article_id.isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return  false;
    }

    /**
     * Matches the CE listing: onlinece.aspx without "cid" or "sid", or an "onlinece" path containing
     * "viewall", or "details" with no id after it. It must be tested before isUrlForCECourse in the dispatchers.
     */
    static public Boolean isUrlForCE(Context context, String url) {
        String lurl = url.toLowerCase();
        if (isAppUrl(context, lurl)) {
            Uri baseUrl = Uri.parse(lurl);
            List<String> segments = baseUrl.getPathSegments();
            if (segments.contains("onlinece.aspx")) {
                if (baseUrl.getQueryParameter("cid") == null && baseUrl.getQueryParameter("sid") == null) {
                    return true;
                }
            } else if (segments.contains("onlinece")) {
                // "details" counts as the listing only while the path has fewer than three
                // segments. For example, /onlinece/details matches, but /onlinece/details/42 has
                // three segments and is left for isUrlForCECourse.
                if (segments.contains("viewall") || (segments.contains("details") && segments.size() < 3)) {
                    return true;
                }
            }
        }

        return  false;

    }

    /**
     * Matches onlinece.aspx with "cid", or an "onlinece" path with "details" or "view" and a third
     * segment. A URL with both "cid" and "sid" fails isUrlForCE and so lands here in the
     * dispatchers, before the series check.
     */
    static public Boolean isUrlForCECourse(Context context, String url) {
        String lurl = url.toLowerCase();
        if (isAppUrl(context, lurl)) {
            Uri baseUrl = Uri.parse(lurl);
            List<String> segments = baseUrl.getPathSegments();
            if (segments.contains("onlinece.aspx")) {
                if (baseUrl.getQueryParameter("cid") != null) {
                    return true;
                }
            } else if (segments.contains("onlinece")) {
                // contains compares whole segments, so "viewall" does not count as "view". Such
                // paths are caught earlier by isUrlForCE anyway.
                if (segments.contains("details") || segments.contains("view")) {
                    if (segments.size() >= 3) {
                        String course_id = segments.get(2);
                        if (course_id != null && !course_id.isEmpty()) {
                            return true;
                        }
                    }
                }
            }
        }

        return  false;

    }

    /**
     * Reached in the dispatchers only after the CE listing and course checks fail. It takes
     * onlinece.aspx with "sid", or a path holding both "onlinece" and "series" whose third segment
     * is the id, such as /onlinece/series/7.
     */
    static public Boolean isUrlForCESeries(Context context, String url) {
        String lurl = url.toLowerCase();
        if (isAppUrl(context, lurl)) {
            Uri baseUrl = Uri.parse(lurl);
            List<String> segments = baseUrl.getPathSegments();
            if (segments.contains("onlinece.aspx")) {
                if (baseUrl.getQueryParameter("sid") != null) {
                    return true;
                }
            } else if (segments.contains("onlinece") && segments.contains("series")) {
                if (segments.size() >= 3) {
                    String series_id = segments.get(2);
                    if (series_id != null && !series_id.isEmpty()) {
                        return true;
                    }
                }
            }
        }

        return  false;

    }

    /**
     * Two forms are accepted. The first has a path segment equal to the lowercased AppName plus
     * "industrynews.aspx" and a "rid" parameter. The second is a path with "news" and "details"
     * whose third segment is the release id.
     */
    static public Boolean isUrlForIndustryNews(Context context, String url) {
        String lurl = url.toLowerCase();
        if (isAppUrl(context, lurl)) {
            Uri baseUrl = Uri.parse(lurl);
            List<String> segments = baseUrl.getPathSegments();
            // When the AppName segment is present, only the .aspx form is tried. The news/details
            // path form is not checked in that case.
            if (segments.contains(property(context, "AppName").toLowerCase())) {
                if (segments.contains("industrynews.aspx")) {
                    if (baseUrl.getQueryParameter("rid") != null) {
                        return true;
                    }
                }
            } else if (segments.contains("news") && segments.contains("details")) {
                if (segments.size() >= 3) {
                    String release_id = segments.get(2);
                    if (release_id != null && !release_id.isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Both "s" and "f" must be present for a match, although forumFromUrl keeps only "f".
     */
    static public Boolean isUrlForForum(Context context, String url) {
        String lurl = url.toLowerCase();
        if (isAppUrl(context, lurl)) {
            Uri baseUrl = Uri.parse(lurl);
            List<String> segments = baseUrl.getPathSegments();
            if (segments.contains("messageboard") && segments.contains("forum.aspx")) {
                if (baseUrl.getQueryParameter("s") != null && baseUrl.getQueryParameter("f") != null) {
                    return true;
                }
            }
        }

        return false;
    }

     /**
      * Matches on the two path segments alone; no query parameter is needed. Only
      * parseIntentReceiverUrl tests this form.
      */
     static public Boolean isUrlForUserSubscriptions(Context context, String url) {
        String lurl = url.toLowerCase();
        if (isAppUrl(context, lurl)) {
            Uri baseUrl = Uri.parse(lurl);
            List<String> chunks = baseUrl.getPathSegments();
            if (chunks.contains("messageboard") && chunks.contains("usersubscriptions.aspx")) {
                return true;
            }
        }

        return false;
    }

    /**
     * The host is not checked here, so callers test isUrlForThread first. The ids come from the
     * lowercased URL, so any letters in them reach the Topic in lower case.
     */
    static public Topic forumTopicFromUrl(Context context, String url) {
        Uri baseUrl = Uri.parse(url.toLowerCase());
        List<String> chunks = baseUrl.getPathSegments();
        if (chunks.contains("messageboard") && chunks.contains("thread.aspx")) {
            if (baseUrl.getQueryParameter("t") != null && baseUrl.getQueryParameter("f") != null) {
                Topic topic = new Topic();
                topic.topicId = baseUrl.getQueryParameter("t");
                topic.forumId = baseUrl.getQueryParameter("f");
                return topic;
            }
        }
        return null;
    }

    /**
     * A URL with the AppName segment but no article.aspx returns null at once and never tries the
     * magazine path form. Only "aid" is stored; "i" is required but dropped.
     */
    static public Article articleFromUrl(Context context, String url) {
        Uri baseUrl = Uri.parse(url.toLowerCase());
        List<String> chunks = baseUrl.getPathSegments();
        if (chunks.contains(property(context, "AppName").toLowerCase()) || chunks.contains("article.aspx")) {
            if (chunks.contains("article.aspx")) {
                if (baseUrl.getQueryParameter("aid") != null && baseUrl.getQueryParameter("i") != null) {
                    Article article = new Article();
                    article.id = baseUrl.getQueryParameter("aid");
                    return article;
                }
            }
        } else if (chunks.contains("magazine") && chunks.contains("articles")) {
            if (chunks.size() >= 3) {
                String article_id = chunks.get(2);
                if (article_id != null && !article_id.isEmpty()) {
                    Article article = new Article();
                    article.id = article_id;
                    return article;
                }
            }
        }

        return null;
    }

    /**
     * Needs at least two segments; the second one becomes the ad id. For example, /classifieds/123
     * gives adId "123". A lone /classifieds passes isUrlForClassifiedAd but yields null here.
     */
    static public ClassifiedAd ClassifiedAdFromUrl(Context context, String url) {
        Uri baseUrl = Uri.parse(url.toLowerCase());
        List<String> chunks = baseUrl.getPathSegments();
        Log.d("pathsegments", chunks.toString());
        if (chunks.size() > 1 && chunks.get(0).equals("classifieds")) {
            ClassifiedAd classifiedAd = new ClassifiedAd();
            classifiedAd.adId = chunks.get(1);
            return classifiedAd;
        }

        return null;
    }

    static public BlogPost BlogPostFromUrl(Context context, String url) {
        Uri baseUrl = Uri.parse(url.toLowerCase());
        List<String> chunks = baseUrl.getPathSegments();
        Log.d("pathsegments", chunks.toString());

        // Because of the short-circuit, a URL containing "blogs.aspx" skips the get(0) test. Every
        // other URL must have "blog" as its first segment.
        if (!(url.toLowerCase().contains("blogs.aspx")) && !(chunks.get(0).equals("blog"))) {
            return null;
        }

        // The query form fills both ids. The path form below keeps only the third segment as
        // blogPostId and leaves blogId unset. For example, /blog/someblog/55 gives post id "55".
        if ((baseUrl.getQueryParameter("bp") != null) && (baseUrl.getQueryParameter("b") != null)) {
            BlogPost blogPost = new BlogPost();
            blogPost.blogId = baseUrl.getQueryParameter("b");
            blogPost.blogPostId = baseUrl.getQueryParameter("bp");
            return blogPost;
        }
        else {
            if (chunks.size() < 3) {
                return null;
            }
            BlogPost blogPost = new BlogPost();
            blogPost.blogPostId = chunks.get(2);
            return blogPost;
        }

    }


    /**
     * An id that is not a plain integer yields null. That applies to the "cid" value and the path
     * segment alike, for example "42abc", and to the series id.
     */
    static public Course ceFromUrl(Context context, String url) {
        Uri baseUrl = Uri.parse(url.toLowerCase());
        List<String> segments = baseUrl.getPathSegments();
        // These branches mirror isUrlForCECourse, so the dispatchers call this only after that
        // predicate has passed.
        if (segments.contains("onlinece.aspx")) {
            if (baseUrl.getQueryParameter("cid") != null) {
                Course course = new Course();
                try {
                    // For example, cid=42 gives courseId 42. Both cid= (an empty string) and a
                    // value too large for an int throw NumberFormatException, and the method
                    // returns null.
                    course.courseId = Integer.parseInt(baseUrl.getQueryParameter("cid"));
                } catch (NumberFormatException e) {
                    return null;
                }
                return course;
            }
        } else if (segments.contains("onlinece")) {
            if (segments.contains("details") || segments.contains("view")) {
                if (segments.size() >= 3) {
                    String course_id = segments.get(2);
                    if (course_id != null && !course_id.isEmpty()) {
                        Course course = new Course();
                        try {
                            course.courseId = Integer.parseInt(course_id);
                        } catch (NumberFormatException e) {
                            return null;
                        }
                        return course;
                    }
                }
            }
        }

        return  null;
    }


    /**
     * Follows the same two forms as isUrlForCESeries. The id must parse as an int, otherwise the
     * result is null; for example, sid=15 gives seriesId 15.
     */
    static public Series ceSeriesFromUrl(Context context, String url) {
        Uri baseUrl = Uri.parse(url.toLowerCase());
        List<String> segments = baseUrl.getPathSegments();
        if (segments.contains("onlinece.aspx")) {
            if (baseUrl.getQueryParameter("sid") != null) {
                Series series = new Series();
                try {
                    series.seriesId = Integer.parseInt(baseUrl.getQueryParameter("sid"));
                } catch (NumberFormatException e) {
                    return null;
                }
                return series;
            }
        } else if (segments.contains("onlinece") && segments.contains("series")) {
            if (segments.size() >= 3) {
                String series_id = segments.get(2);
                if (series_id != null && !series_id.isEmpty()) {
                    Series series = new Series();
                    try {
                        series.seriesId = Integer.parseInt(series_id);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                    return series;
                }
            }
        }

        return  null;
    }

    /**
     * Only the "f" value becomes the forum id. childId and name are set to empty strings, so the
     * FORUM_NAME extra the dispatchers send is always "".
     */
    static public Forum forumFromUrl(Context context, String url) {
        Uri baseUrl = Uri.parse(url.toLowerCase());
        List<String> chunks = baseUrl.getPathSegments();
        if (chunks.contains("messageboard") && chunks.contains("forum.aspx")) {
            if (baseUrl.getQueryParameter("s") != null && baseUrl.getQueryParameter("f") != null) {
                Forum forum = new Forum();
                forum.forumId = baseUrl.getQueryParameter("f");
                forum.childId = "";
                forum.name = "";
                return forum;
            }
        }

        return null;
    }

    /**
     * The branch structure mirrors isUrlForIndustryNews, including that the news/details path is
     * not tried once the AppName segment is present. The release id is kept as a lowercased string
     * and is not parsed as a number.
     */
    static public IndustryNews industryNewsFromUrl(Context context, String url) {
        Uri baseUrl = Uri.parse(url.toLowerCase());
        List<String> segments = baseUrl.getPathSegments();
        if (segments.contains(property(context, "AppName").toLowerCase())) {
            if (segments.contains("industrynews.aspx")) {
                String rid = baseUrl.getQueryParameter("rid");
                if (rid != null) {
                    IndustryNews news = new IndustryNews();
                    news.releaseId = baseUrl.getQueryParameter("rid");
                    return news;
                }
            }
        } else if (segments.contains("news") && segments.contains("details")) {
            if (segments.size() >= 3) {
                String release_id = segments.get(2);
                if (release_id != null && !release_id.isEmpty()) {
                    IndustryNews news = new IndustryNews();
                    news.releaseId = release_id;
                    return news;
                }
            }
        }

        return null;
    }

    static public Boolean isAppUrl(Context context, String url) {
        String app_name = property(context, "AppName").toLowerCase();
        return  (startsWithHost(url, "http://www." + app_name + ".com") ||
                startsWithHost(url, "www." + app_name + ".com") ||
                startsWithHost(url, app_name + ".com") ||
                startsWithHost(url, "https://www." + app_name + ".com") ||
                startsWithHost(url, "http://" + app_name + ".com") ||
                startsWithHost(url, "https://" + app_name + ".com")
        );
    }

    /**
     * Requires an exact host boundary, not just a shared prefix. The URL must equal the prefix or
     * continue with '/', '?' or '#'. A port, a longer host name or a further domain label right
     * after ".com" gives false; for example, ".com:443/" fails on ':'.
     */
    private static boolean startsWithHost(String url, String prefix) {
        if (url == null || !url.startsWith(prefix)) {
            return false;
        }
        if (url.length() == prefix.length()) {
            return true;
        }
        char next = url.charAt(prefix.length());
        return next == '/' || next == '?' || next == '#';
    }


/**
 * Reads the "url" query parameter, which Uri returns decoded, and returns it only when it points
 * at the app host. That value is not lowercased here, so a scheme or host in upper case fails
 * isAppUrl and the result is null.
 */
static public String bannerAdRedirectUrl(Context context, String url) {
    Uri baseUrl = Uri.parse(url);
    if (baseUrl.getQueryParameter("url") != null) {
        String proposedUrl = baseUrl.getQueryParameter("url");
        if (isAppUrl(context, proposedUrl)) {
            return proposedUrl;
        }

    }

    return null;
}

    /**
     * Returns true only when an activity was started. It returns false when no predicate matched
     * or when the extractor rejected the URL, for example a non-numeric course id. Classified ad,
     * blog and subscription links are not handled here.
     */
    static public boolean parseUrl(Context context, String url) {
        Intent i = null;

        if (isUrlForThread(context, url)) {
            Topic topic = forumTopicFromUrl(context, url);
            if (topic != null) {
                i = new Intent(context, TopicViewActivity.class);
                i.putExtra("com.syrefen.dentaltown.TOPIC_ID", topic.topicId);
                i.putExtra("com.syrefen.dentaltown.FORUM_ID", topic.forumId);
                i.putExtra("com.syrefen.dentaltown.TOPIC_SUBJECT", topic.subject);
                // Page 1 opens the topic at its first page.
                i.putExtra("com.syrefen.dentaltown.PAGE_NUMBER", 1);
            }
        } else if (isUrlForArticle(context, url)) {
          Article article = articleFromUrl(context, url);
            if (article != null) {
                i = new Intent(context, MagazineArticleDetailActivity.class);
                // The whole Article object goes under the ARTICLE_ID key, not just its id string.
                i.putExtra("com.syrefen.dentaltown.ARTICLE_ID", article);
            }
        } else if (isUrlForForum(context, url)) {
            Forum forum = forumFromUrl(context, url);
            if (forum != null) {
                i = new Intent(context, ForumTopicsActivity.class);
                i.putExtra("com.syrefen.dentaltown.FORUM_ID", forum.forumId);
                i.putExtra("com.syrefen.dentaltown.FORUM_NAME", forum.name);
            }
        } else if (isUrlForIndustryNews(context, url)) {
            IndustryNews news = industryNewsFromUrl(context, url);
            if (news != null) {
                i = new Intent(context, IndustryNewsDetailActivity.class);
                i.putExtra("com.syrefen.dentaltown.RELEASE_ID", news.releaseId);
            }
        } else if (isUrlForCE(context, url)) {
            i = new Intent(context, MainActivity.class);
            i.putExtra("com.syrefen.dentaltown.START_WITH_TAB", 3);
            // setFlags replaces any flags already on the Intent. CLEAR_TOP closes activities
            // stacked above an existing MainActivity rather than opening a second one.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (isUrlForCECourse(context, url)) {
            Course course = ceFromUrl(context, url);
            if (course != null) {
                i = new Intent(context, CECourseDetailActivity.class);
                i.putExtra("com.syrefen.dentaltown.COURSE", course);
            }
        } else if (isUrlForCESeries(context, url)) {
            Series series = ceSeriesFromUrl(context, url);
            if (series != null) {
                i = new Intent(context, CESeriesDetailActivity.class);
                // Only the int id is passed here, while the course branch passes the whole Course
                // object.
                i.putExtra("com.syrefen.dentaltown.SERIES_ID", series.seriesId);
            }
        }


        if (i != null) {
            context.startActivity(i);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Uses the same predicate order as parseUrl but starts the activity inside each branch and
     * reports nothing back. It also handles the user subscription page, tested last. An unmatched
     * URL, or an id the extractor rejects, simply starts nothing.
     */
    static public void parseIntentReceiverUrl(Context context, String url) {
        Intent i = null;

        if (isUrlForThread(context, url)) {
            Topic topic = forumTopicFromUrl(context, url);
            if (topic != null) {
                i = new Intent(context, TopicViewActivity.class);
                i.putExtra("com.syrefen.dentaltown.TOPIC_ID", topic.topicId);
                i.putExtra("com.syrefen.dentaltown.FORUM_ID", topic.forumId);
                i.putExtra("com.syrefen.dentaltown.TOPIC_SUBJECT", topic.subject);
                i.putExtra("com.syrefen.dentaltown.PAGE_NUMBER", 1);
                context.startActivity(i);
            }
        } else if (isUrlForArticle(context, url)) {
            Article article = articleFromUrl(context, url);
            if (article != null) {
                i = new Intent(context, MagazineArticleDetailActivity.class);
                i.putExtra("com.syrefen.dentaltown.ARTICLE_ID", article);
                context.startActivity(i);
            }
        } else if (isUrlForForum(context, url)) {
            Forum forum = forumFromUrl(context, url);
            if (forum != null) {
                i = new Intent(context, ForumTopicsActivity.class);
                i.putExtra("com.syrefen.dentaltown.FORUM_ID", forum.forumId);
                i.putExtra("com.syrefen.dentaltown.FORUM_NAME", forum.name);
                context.startActivity(i);
            }
        } else if (isUrlForIndustryNews(context, url)) {
            IndustryNews news = industryNewsFromUrl(context, url);
            if (news != null) {
                i = new Intent(context, IndustryNewsDetailActivity.class);
                i.putExtra("com.syrefen.dentaltown.RELEASE_ID", news.releaseId);
                context.startActivity(i);
            }
        } else if (isUrlForCE(context, url)) {
            // The listing check again comes before the course check, for the same reason as in
            // parseUrl.
            i = new Intent(context, MainActivity.class);
            i.putExtra("com.syrefen.dentaltown.START_WITH_TAB", 3);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        } else if (isUrlForCECourse(context, url)) {
            Course course = ceFromUrl(context, url);
            if (course != null) {
                i = new Intent(context, CECourseDetailActivity.class);
                i.putExtra("com.syrefen.dentaltown.COURSE", course);
                context.startActivity(i);
            }
        } else if (isUrlForCESeries(context, url)) {
            Series series = ceSeriesFromUrl(context, url);
            if (series != null) {
                i = new Intent(context, CESeriesDetailActivity.class);
                i.putExtra("com.syrefen.dentaltown.SERIES_ID", series.seriesId);
                context.startActivity(i);
            }
        } else if (isUrlForUserSubscriptions(context, url)) {
            // Opens the subscriptions screen with no extras, since that URL carries no id.
            i = new Intent(context, ManageSubscriptionsActivity.class);
            context.startActivity(i);
        }
    }
}
