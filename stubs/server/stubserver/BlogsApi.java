package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The replacement server's blogs and podcasts calls. Blogs, posts, tags and media live in
 * data/blogs.json; a podcast show is a blog with "show": true, and a podcast is a media item of a
 * post. Rows are positional arrays in the column order the app reads.
 */
public class BlogsApi {

    static JsonObject d() {
        return ApiServer.data("blogs");
    }

    public static void register(ApiServer api) {
        api.on("jBlogsGetActive", r -> {
            JsonObject a = inner(r);
            return obj("Blogs", activeRows(blogs(false), num(a, "pageNumber", 1), num(a, "displayCount", 20)));
        });
        api.on("jPodcastGetShows", r -> {
            JsonObject a = inner(r);
            return obj("Shows", activeRows(blogs(true), num(a, "pageNumber", 1), num(a, "displayCount", 20)));
        });
        api.on("jBlogsGetPopularTags", r -> obj("Tags", tagRows(false, 1, Integer.MAX_VALUE)));
        api.on("jPodcastGetAllTags", r -> {
            JsonObject a = inner(r);
            return obj("Tags", tagRows(true, num(a, "pageNumber", 1), num(a, "displayCount", 100)));
        });
        api.on("jGetAllRecentBlogPosts", r -> {
            List<JsonObject> posts = page(posts(null, null, false), r.getInt("pagenbr", 1), r.getInt("postsPerPage", 20));
            JsonObject out = postTables(posts, memberId(r));
            out.add("BlogPosts", rows(posts, false));
            return out;
        });
        api.on("jBlogsGetBlogByBlogID", r -> blogPosts(r, "blogID", false));
        api.on("jPodcastGetPodcastPosts", r -> blogPosts(r, "showID", true));
        api.on("jBlogsGetBlogPostsByTag", r -> postsByTag(r, null));
        api.on("jBlogsGetBlogPostsByBlogAndTag", r -> postsByTag(r, str(inner(r), "showID")));
        api.on("jBlogsGetBlogPostByID", BlogsApi::postDetail);
        api.on("jGetAllBlogPostsWithMedia", r -> {
            int member = memberId(r);
            if (member == 0)
                member = r.getInt("memberID", 0);
            List<JsonObject> posts = page(posts(null, null, true), r.getInt("pagenbr", 1), r.getInt("postsPerPage", 20));
            JsonArray postRows = new JsonArray();
            JsonArray mediaRows = new JsonArray();
            for (JsonObject p : posts) {
                JsonObject b = blog(p.get("blogId").getAsInt());
                postRows.add(row(b.get("id"), orEmpty(b, "image"), b.get("title"), b.get("memberId"), author(b, "displayName"),
                        p.get("id"), p.get("title"), snippet(p), ApiServer.date(p.get("date").getAsLong())));
                for (JsonObject m : mediaOf(p))
                    mediaRows.add(row(m.get("id"), p.get("id"), m.get("type"), m.get("mediaId"), m.get("title"),
                            viewed(member, m), m.get("url"), m.get("duration"), m.get("size")));
            }
            JsonObject out = obj("BlogPosts", postRows);
            out.add("BlogPostMediaItems", mediaRows);
            return out;
        });
        api.on("jBlogsSubscriptionSetStatus", r -> {
            JsonObject member = r.member();
            if (member == null)
                throw new IllegalStateException("not logged in");
            JsonObject a = inner(r);
            JsonObject b = blog(num(a, "blogID", 0));
            if (b == null)
                throw new IllegalArgumentException("no blog " + str(a, "blogID"));
            JsonArray subs = memberList("subscriptions", member.get("id").getAsInt());
            boolean subscribe = "1".equals(str(a, "subscribe"));
            remove(subs, b.get("id").getAsInt());
            if (subscribe)
                subs.add(b.get("id").getAsInt());
            JsonObject out = new JsonObject();
            out.addProperty("result", 1);
            out.addProperty("subscribed", subscribe);
            return out;
        });
        api.on("jInsertMemberMediaView", r -> {
            JsonObject m = null;
            for (JsonElement e : d().getAsJsonArray("media"))
                if (e.getAsJsonObject().get("mediaId").getAsString().equals(r.get("mediaID", "")))
                    m = e.getAsJsonObject();
            if (m == null)
                throw new IllegalArgumentException("no media " + r.get("mediaID"));
            if ("true".equalsIgnoreCase(r.get("play")))
                m.addProperty("plays", m.get("plays").getAsInt() + 1);
            if ("true".equalsIgnoreCase(r.get("download")))
                m.addProperty("downloads", m.get("downloads").getAsInt() + 1);
            int member = memberId(r);
            if (member != 0) {
                JsonArray views = memberList("mediaViews", member);
                remove(views, m.get("mediaId").getAsInt());
                views.add(m.get("mediaId").getAsInt());
            }
            JsonObject out = new JsonObject();
            out.addProperty("result", 1);
            return out;
        });
    }

    /** A blog's (or show's) page of posts, with the blog's info row first. */
    static Object blogPosts(ApiServer.Req r, String idKey, boolean showsOnly) {
        JsonObject a = inner(r);
        JsonObject b = blog(num(a, idKey, 0));
        if (b == null || (showsOnly && !b.get("show").getAsBoolean())) {
            JsonObject err = new JsonObject();
            err.addProperty("error", "No such " + (showsOnly ? "show" : "blog"));
            return err;
        }
        int member = memberId(r);
        int pageNumber = num(a, "pageNumber", 1);
        int count = num(a, "displayCount", 20);
        if (pageNumber == 1 && count > 1)
            b.addProperty("views", b.get("views").getAsInt() + 1);
        List<JsonObject> all = posts(b.get("id").getAsInt(), null, showsOnly);
        List<JsonObject> posts = page(all, pageNumber, count);
        JsonObject out = postTables(posts, member);
        JsonArray info = new JsonArray();
        info.add(row(all.size(), b.get("memberId"), b.get("id"), null, b.get("title"), null, author(b, "avatar"), null,
                author(b, "displayName"), subscribed(member, b.get("id").getAsInt())));
        out.add("BlogInfo", info);
        out.add("BlogPosts", rows(posts, true));
        return out;
    }

    static Object postsByTag(ApiServer.Req r, String blogId) {
        JsonObject a = inner(r);
        Integer blog = blogId == null ? null : Integer.valueOf(num(a, "showID", 0));
        List<JsonObject> all = posts(blog, num(a, "tagID", 0), false);
        List<JsonObject> posts = page(all, num(a, "pageNumber", 1), num(a, "displayCount", 20));
        JsonObject out = postTables(posts, memberId(r));
        JsonArray total = new JsonArray();
        total.add(row(all.size()));
        out.add("TotalCount", total);
        out.add("BlogPosts", rows(posts, false));
        return out;
    }

    static Object postDetail(ApiServer.Req r) {
        JsonObject a = inner(r);
        JsonObject p = null;
        for (JsonElement e : d().getAsJsonArray("posts"))
            if (e.getAsJsonObject().get("id").getAsInt() == num(a, "blogPostID", 0))
                p = e.getAsJsonObject();
        if (p == null)
            throw new IllegalArgumentException("no blog post " + str(a, "blogPostID"));
        p.addProperty("views", p.get("views").getAsInt() + 1);
        int member = memberId(r);
        JsonObject b = blog(p.get("blogId").getAsInt());
        String date = ApiServer.date(p.get("date").getAsLong());
        JsonArray info = new JsonArray();
        info.add(row(p.get("blogId"), p.get("id"), p.get("title"), p.get("body"), date, p.get("views"), p.get("comments"),
                b.get("title"), b.get("image"), null, p.get("image"), null, author(b, "displayName"), author(b, "avatar"),
                null, null, null, null, null, subscribed(member, b.get("id").getAsInt())));
        JsonArray media = new JsonArray();
        for (JsonObject m : mediaOf(p))
            media.add(row(p.get("id"), m.get("title"), m.get("mediaId"), m.get("url"), m.get("type"), null, null, null,
                    date, viewed(member, m), null, m.get("duration"), m.get("size")));
        JsonObject out = obj("BlogPostInfo", info);
        out.add("Table2", media);
        return out;
    }

    /** The Tags and Media tables of a page of posts. */
    static JsonObject postTables(List<JsonObject> posts, int member) {
        JsonArray tags = new JsonArray();
        JsonArray media = new JsonArray();
        for (JsonObject p : posts) {
            for (JsonElement t : p.getAsJsonArray("tags"))
                tags.add(row(p.get("id"), t));
            for (JsonObject m : mediaOf(p))
                media.add(row(m.get("id"), p.get("id"), null, m.get("mediaId"), m.get("url"), m.get("type"), null, null,
                        m.get("title"), ApiServer.date(p.get("date").getAsLong()), viewed(member, m), m.get("duration"), m.get("size")));
        }
        JsonObject out = new JsonObject();
        out.add("Tags", tags);
        out.add("Media", media);
        return out;
    }

    /** Post rows: the blog layout has an extra column at index 1 that the recent and tag layouts lack. */
    static JsonArray rows(List<JsonObject> posts, boolean blogLayout) {
        JsonArray out = new JsonArray();
        for (JsonObject p : posts) {
            JsonObject b = blog(p.get("blogId").getAsInt());
            JsonArray row = row(p.get("blogId"), b.get("title"), b.get("memberId"), p.get("id"), p.get("title"), snippet(p),
                    ApiServer.date(p.get("date").getAsLong()), p.get("views"), p.get("comments"), author(b, "displayName"), p.get("image"));
            if (blogLayout) {
                JsonArray wide = new JsonArray();
                wide.add(row.get(0));
                wide.add(JsonNull.INSTANCE);
                for (int i = 1; i < row.size(); i++)
                    wide.add(row.get(i));
                row = wide;
            }
            out.add(row);
        }
        return out;
    }

    static JsonArray activeRows(List<JsonObject> blogs, int pageNumber, int count) {
        JsonArray out = new JsonArray();
        for (JsonObject b : page(blogs, pageNumber, count)) {
            List<JsonObject> posts = posts(b.get("id").getAsInt(), null, false);
            long updated = posts.isEmpty() ? 0 : posts.get(0).get("date").getAsLong();
            out.add(row(b.get("id"), posts.size(), b.get("title"), b.get("description"), b.get("image"), b.get("views"), null,
                    ApiServer.date(updated), b.get("memberId"), author(b, "displayName"), author(b, "avatar")));
        }
        return out;
    }

    /** Tags with their number of posts (only posts with media for podcasts), most used first. */
    static JsonArray tagRows(boolean withMedia, int pageNumber, int count) {
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (JsonObject p : posts(null, null, withMedia))
            for (JsonElement t : p.getAsJsonArray("tags"))
                counts.merge(t.getAsInt(), 1, Integer::sum);
        List<JsonObject> tags = new ArrayList<>();
        for (JsonElement e : d().getAsJsonArray("tags"))
            if (counts.containsKey(e.getAsJsonObject().get("id").getAsInt()))
                tags.add(e.getAsJsonObject());
        tags.sort(Comparator.comparing((JsonObject t) -> -counts.get(t.get("id").getAsInt()))
                .thenComparing(t -> t.get("name").getAsString()));
        JsonArray out = new JsonArray();
        for (JsonObject t : page(tags, pageNumber, count))
            out.add(row(t.get("id"), t.get("name"), counts.get(t.get("id").getAsInt())));
        return out;
    }

    /** Blogs by most recent post; only shows when shows is true. */
    static List<JsonObject> blogs(boolean shows) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : d().getAsJsonArray("blogs"))
            if (!shows || e.getAsJsonObject().get("show").getAsBoolean())
                out.add(e.getAsJsonObject());
        out.sort(Comparator.comparingLong((JsonObject b) -> {
            List<JsonObject> p = posts(b.get("id").getAsInt(), null, false);
            return p.isEmpty() ? 0 : -p.get(0).get("date").getAsLong();
        }));
        return out;
    }

    /** The blog author's displayName or avatar: the member's own when members.json has it, else the blog's. */
    static JsonElement author(JsonObject b, String key) {
        try {
            JsonObject m = ApiServer.member(b.get("memberId").getAsInt());
            if (m != null && m.has(key) && !m.get(key).isJsonNull())
                return m.get(key);
        } catch (RuntimeException e) {
            // no members file: the blog's own copy is used
        }
        return b.get(key);
    }

    static JsonObject blog(int id) {
        for (JsonElement e : d().getAsJsonArray("blogs"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    /** Posts, newest first, optionally of one blog, with one tag, or only those with media. */
    static List<JsonObject> posts(Integer blogId, Integer tagId, boolean withMedia) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : d().getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject();
            if (blogId != null && p.get("blogId").getAsInt() != blogId)
                continue;
            if (tagId != null && !contains(p.getAsJsonArray("tags"), tagId))
                continue;
            if (withMedia && mediaOf(p).isEmpty())
                continue;
            out.add(p);
        }
        out.sort(Comparator.comparingLong((JsonObject p) -> -p.get("date").getAsLong()));
        return out;
    }

    static List<JsonObject> mediaOf(JsonObject post) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : d().getAsJsonArray("media"))
            if (e.getAsJsonObject().get("postId").getAsInt() == post.get("id").getAsInt())
                out.add(e.getAsJsonObject());
        return out;
    }

    static boolean subscribed(int member, int blogId) {
        return member != 0 && contains(memberList("subscriptions", member), blogId);
    }

    static boolean viewed(int member, JsonObject media) {
        return member != 0 && contains(memberList("mediaViews", member), media.get("mediaId").getAsInt());
    }

    /** The member's list under key (subscriptions or mediaViews), created when missing. */
    static JsonArray memberList(String key, int member) {
        JsonObject all = d().getAsJsonObject(key);
        if (!all.has("" + member))
            all.add("" + member, new JsonArray());
        return all.getAsJsonArray("" + member);
    }

    static int memberId(ApiServer.Req r) {
        JsonObject m = r.member();
        return m == null ? 0 : m.get("id").getAsInt();
    }

    /** Plain text of the post body, cut short; the app adds "...". */
    static String snippet(JsonObject p) {
        String text = p.get("body").getAsString().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return text.length() > 160 ? text.substring(0, 160).trim() : text;
    }

    static <T> List<T> page(List<T> all, int pageNumber, int count) {
        int from = Math.max(0, (pageNumber - 1) * count);
        if (count <= 0 || from >= all.size())
            return new ArrayList<>();
        return new ArrayList<>(all.subList(from, (int) Math.min(all.size(), (long) from + count)));
    }

    /** The inner object of args={"args":{...}}, or the outer one when it is not wrapped. */
    static JsonObject inner(ApiServer.Req r) {
        JsonObject a = r.args();
        return a.has("args") && a.get("args").isJsonObject() ? a.getAsJsonObject("args") : a;
    }

    static String str(JsonObject a, String k) {
        return a.has(k) && !a.get(k).isJsonNull() ? a.get(k).getAsString() : null;
    }

    static int num(JsonObject a, String k, int def) {
        try {
            return Integer.parseInt(str(a, k).trim());
        } catch (Exception e) {
            return def;
        }
    }

    static JsonElement orEmpty(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? new com.google.gson.JsonPrimitive("") : e;
    }

    static boolean contains(JsonArray a, int v) {
        for (JsonElement e : a)
            if (e.getAsInt() == v)
                return true;
        return false;
    }

    static void remove(JsonArray a, int v) {
        for (int i = a.size() - 1; i >= 0; i--)
            if (a.get(i).getAsInt() == v)
                a.remove(i);
    }

    static JsonObject obj(String key, JsonArray rows) {
        JsonObject o = new JsonObject();
        o.add(key, rows);
        return o;
    }

    /** A positional row: JsonElements as they are, other values as JSON primitives, null as null. */
    static JsonArray row(Object... cols) {
        JsonArray a = new JsonArray();
        for (Object c : cols) {
            if (c == null)
                a.add(JsonNull.INSTANCE);
            else if (c instanceof JsonElement)
                a.add((JsonElement) c);
            else if (c instanceof Boolean)
                a.add((Boolean) c);
            else if (c instanceof Number)
                a.add((Number) c);
            else
                a.add(c.toString());
        }
        return a;
    }
}
