package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The replacement server's classifieds calls: classified ads (search, categories, a member's
 * ads, one ad, saving an ad, the upload of its image or résumé), the digital magazine and
 * industry news. Answers are positional tables, as the app reads them.
 */
public class ClassifiedsApi {

    private static final String RESUME_CATEGORY = "5";

    public static void register(ApiServer api) {

        // Classified ads

        api.on("jGetClassifiedAdCategories", r -> {
            JsonArray rows = new JsonArray();
            for (JsonElement e : list("categories")) {
                JsonObject c = e.getAsJsonObject();
                rows.add(row(c.get("id"), c.get("name"), countAds("categoryId", i(c, "id"))));
            }
            return table("Table", rows);
        });

        api.on("jGetClassifiedAdSubCategories", r -> {
            int category = toInt(s(inner(r), "categoryID"), -1);
            JsonArray rows = new JsonArray();
            for (JsonElement e : list("subCategories")) {
                JsonObject c = e.getAsJsonObject();
                if (i(c, "categoryId") == category)
                    rows.add(row(c.get("id"), c.get("name"), countAds("subCategoryId", i(c, "id"))));
            }
            return table("Table", rows);
        });

        // GET from the ad lists (pageNumber an int), POST from search (pageNumber a string and the
        // keyword Uri-encoded).
        api.on("jSearchClassifiedAds", r -> {
            JsonObject a = inner(r);
            String keyword = s(a, "keyword");
            try {
                keyword = URLDecoder.decode(keyword.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // keep it as sent
            }
            keyword = keyword.trim().toLowerCase();
            String category = s(a, "categoryID"), sub = s(a, "subCategoryID"), state = s(a, "state").trim();
            long now = System.currentTimeMillis();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject ad : ads()) {
                if (ad.get("expires").getAsLong() < now
                        || (!category.isEmpty() && !category.equals(s(ad, "categoryId")))
                        || (!sub.isEmpty() && !sub.equals(s(ad, "subCategoryId")))
                        || (!state.isEmpty() && !state.equalsIgnoreCase(s(ad, "state"))))
                    continue;
                if (!keyword.isEmpty() && !(s(ad, "title") + " " + plain(s(ad, "description"))).toLowerCase().contains(keyword))
                    continue;
                found.add(ad);
            }
            JsonArray rows = new JsonArray();
            for (JsonObject ad : page(found, toInt(s(a, "pageNumber"), 1), toInt(s(a, "numRecs"), 20))) {
                JsonObject c = category(s(ad, "categoryId")), sc = subCategory(s(ad, "subCategoryId"));
                rows.add(row(ad.get("id"), ApiServer.date(ad.get("posted").getAsLong()), ad.get("title"), location(ad), price(ad), null,
                        listFile(ad), s(c, "name"), s(sc, "name"), s(ad, "categoryId"), s(ad, "subCategoryId"), null,
                        snippet(ad), null, null, s(ad, "ownerId")));
            }
            JsonObject out = table("Table", rows);
            out.add("NumRecs", rows(row(found.size())));
            return out;
        });

        api.on("jGetClassifiedAdsByMember", r -> {
            JsonObject a = inner(r);
            JsonObject me = r.member();
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject ad : me == null ? new ArrayList<JsonObject>() : ads())
                if (i(ad, "ownerId") == i(me, "id"))
                    mine.add(ad);
            JsonArray rows = new JsonArray();
            for (JsonObject ad : page(mine, toInt(s(a, "pageNumber"), 1), toInt(s(a, "displayCount"), 20))) {
                JsonObject c = category(s(ad, "categoryId")), sc = subCategory(s(ad, "subCategoryId"));
                rows.add(row(ad.get("id"), null, ApiServer.date(ad.get("posted").getAsLong()), ad.get("title"), price(ad), null, null,
                        nullIfEmpty(s(ad, "country")), nullIfEmpty(s(ad, "state")), nullIfEmpty(s(ad, "city")),
                        s(ad, "categoryId"), s(ad, "subCategoryId"), s(c, "name"), s(sc, "name"), listFile(ad), snippet(ad), s(ad, "ownerId")));
            }
            JsonObject out = table("Table", rows);
            out.add("Table1", rows(row(mine.size())));
            return out;
        });

        // Columns 4 (expiration date) and 11 (contact me) are read only by the ad edit form.
        api.on("jGetClassifiedAdByID", r -> {
            JsonObject a = inner(r);
            JsonObject ad = ad(toInt(s(a, "adID"), 0));
            if (ad == null)
                return new JsonObject();
            if ("true".equalsIgnoreCase(s(a, "incrementView")))
                ad.addProperty("views", i(ad, "views") + 1);
            JsonObject c = category(s(ad, "categoryId")), sc = subCategory(s(ad, "subCategoryId"));
            boolean resume = RESUME_CATEGORY.equals(s(ad, "categoryId"));
            return table("ClassifiedAD", rows(row(name(ApiServer.member(i(ad, "ownerId"))), s(ad, "city"), s(ad, "state"), s(ad, "country"),
                    ApiServer.date(ad.get("expires").getAsLong()), ad.get("title"), price(ad), s(ad, "priceDescriptor"),
                    ad.get("description"), resume ? s(ad, "attachment") : s(ad, "image"), ApiServer.date(ad.get("posted").getAsLong()),
                    ad.get("contactMe").getAsBoolean(), s(ad, "subCategoryId"), s(ad, "categoryId"), null, null, ad.get("views"),
                    s(sc, "name"), s(c, "name"), null, null, null, i(ad, "ownerId"), null, resume ? "" : s(ad, "image"))));
        });

        // Creates the ad (adID 0) or edits one of the member's own; answers the ad's id, or 0.
        api.on("jSaveClassifiedAd", r -> {
            JsonObject a = inner(r);
            JsonObject me = r.member();
            int adId = toInt(s(a, "adID"), 0);
            JsonObject ad = adId > 0 ? ad(adId) : null;
            String title = s(a, "title").trim();
            JsonObject sc = subCategory(s(a, "subCategoryID"));
            if (me == null || (adId > 0 && (ad == null || i(ad, "ownerId") != i(me, "id"))) || title.isEmpty()
                    || sc == null || !s(sc, "categoryId").equals(s(a, "categoryID")) || s(a, "description").trim().isEmpty())
                return table("Table", rows(row(0)));
            if (ad == null) {
                JsonObject store = ApiServer.data("classifieds");
                adId = store.get("nextAdId").getAsInt();
                store.addProperty("nextAdId", adId + 1);
                ad = new JsonObject();
                ad.addProperty("id", adId);
                ad.addProperty("ownerId", i(me, "id"));
                ad.addProperty("posted", System.currentTimeMillis());
                ad.addProperty("views", 0);
                ad.addProperty("siteId", toInt(s(a, "siteID"), 2));
                list("ads").add(ad);
            }
            long expires;
            try {
                expires = new SimpleDateFormat("M/d/yyyy").parse(s(a, "expirationDate")).getTime();
            } catch (Exception e) {
                expires = System.currentTimeMillis() + 30L * 86400000L;
            }
            ad.addProperty("title", title);
            ad.addProperty("categoryId", toInt(s(a, "categoryID"), 0));
            ad.addProperty("subCategoryId", toInt(s(a, "subCategoryID"), 0));
            ad.addProperty("price", Math.max(0, toDouble(s(a, "price"))));
            ad.addProperty("priceDescriptor", s(a, "priceDescriptor"));
            ad.addProperty("description", s(a, "description"));
            ad.addProperty("city", s(a, "city"));
            ad.addProperty("state", s(a, "state"));
            ad.addProperty("country", s(a, "country"));
            ad.addProperty("contactMe", "true".equalsIgnoreCase(s(a, "contactMe")));
            ad.addProperty("expires", expires);
            ad.addProperty("image", s(a, "imageFile"));
            ad.addProperty("attachment", s(a, "attachment"));
            return table("Table", rows(row(adId)));
        });

        // On the classified uploads host: an ad's image (kept with a _sm thumbnail) or résumé,
        // sent Base64-encoded with the member's upload token.
        api.on("UploadClassifiedAdFile", r -> {
            JsonObject me = r.member();
            JsonObject out = new JsonObject();
            String ext = r.get("OrigImgExt", "jpg").replaceAll("[^A-Za-z0-9]", "").toLowerCase();
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(r.get("EncodedImage", ""));
            } catch (IllegalArgumentException e) {
                bytes = new byte[0];
            }
            if (me == null || bytes.length == 0 || ext.isEmpty() || r.getInt("UserID", -1) != i(me, "id")) {
                out.addProperty("imageName", "");
                return out;
            }
            if (ext.equals("jpeg"))
                ext = "jpg";
            JsonObject store = ApiServer.data("classifieds");
            int n = store.has("nextUpload") ? store.get("nextUpload").getAsInt() : 1;
            store.addProperty("nextUpload", n + 1);
            String base = "ad" + System.currentTimeMillis() + "_" + n;
            String dir = "images/classifiedads/" + i(me, "id") + "/";
            ApiServer.putFile(dir + base + "." + ext, bytes);
            if (ext.equals("jpg"))
                ApiServer.putFile(dir + base + "_sm.jpg", bytes);
            out.addProperty("imageName", base + "." + ext);
            return out;
        });

        // Digital magazine

        api.on("jGetCurrentDigitalMagazine", r -> magazine(currentIssue()));

        api.on("jGetDigitalMagazineByIssueID", r -> {
            JsonObject issue = issue(r.getInt("issueID", 0));
            return magazine(issue == null ? currentIssue() : issue);
        });

        api.on("jGetMagazineArticle", r -> {
            JsonArray rows = new JsonArray();
            for (JsonElement ie : list("issues"))
                for (JsonElement ae : ie.getAsJsonObject().getAsJsonArray("articles")) {
                    JsonObject art = ae.getAsJsonObject();
                    if (i(art, "id") != r.getInt("articleID", 0))
                        continue;
                    JsonObject topic = commentTopic(art, "5", "id");
                    rows.add(row(art.get("id"), s(art, "author"), art.get("title"), art.get("subtitle"), null, null, art.get("copy"),
                            art.get("pdf"), s(art, "link"), "", art.get("mainArticle").getAsBoolean(), s(art, "pageNumber"), true,
                            topic.get("topicId"), "", topic.get("replyCount"), "", "", topic.get("forumId"), false, false));
                }
            return table("Article", rows);
        });

        // Industry news

        api.on("jGetIndustryNews", r -> {
            boolean videoOnly = "true".equalsIgnoreCase(r.get("videoOnly", "false"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : list("news"))
                if (!videoOnly || !s(e.getAsJsonObject(), "filename").isEmpty())
                    found.add(e.getAsJsonObject());
            found.sort((x, y) -> Long.compare(y.get("date").getAsLong(), x.get("date").getAsLong()));
            JsonArray rows = new JsonArray();
            for (JsonObject n : page(found, r.getInt("pagenbr", 1), r.getInt("postsPerPage", 20)))
                rows.add(row(n.get("memberId"), s(n, "imageUrl"), n.get("releaseId"), n.get("title"), n.get("subtitle"),
                        ApiServer.date(n.get("date").getAsLong()), s(n, "featuredImage")));
            return table("IndustryNews", rows);
        });

        api.on("jGetIndustryNewsItem", r -> {
            JsonArray rows = new JsonArray();
            for (JsonElement e : list("news")) {
                JsonObject n = e.getAsJsonObject();
                if (i(n, "releaseId") != r.getInt("releaseID", 0))
                    continue;
                JsonObject topic = commentTopic(n, "6", "releaseId");
                rows.add(row(n.get("title"), n.get("subtitle"), n.get("mainCopy"), n.get("company"), n.get("product"),
                        ApiServer.date(n.get("date").getAsLong()), n.get("status").getAsBoolean(), n.get("source"), n.get("newsTypeId"),
                        topic.get("forumId"), topic.get("topicId"), topic.get("replyCount"), n.get("releaseId"), s(n, "mediaId"), "1", "1",
                        s(n, "filename"), s(n, "mediaId"), s(n, "imageUrl"), s(n, "posterImage"), s(n, "mediaTypeId"), n.get("memberId")));
            }
            return table("IndustryNewsItem", rows);
        });
    }

    // Magazine helpers

    private static JsonObject currentIssue() {
        JsonObject best = null;
        for (JsonElement e : list("issues")) {
            JsonObject issue = e.getAsJsonObject();
            if (issue.get("active").getAsBoolean() && (best == null || i(issue, "id") > i(best, "id")))
                best = issue;
        }
        return best != null ? best : list("issues").get(0).getAsJsonObject();
    }

    private static JsonObject issue(int id) {
        for (JsonElement e : list("issues"))
            if (i(e.getAsJsonObject(), "id") == id)
                return e.getAsJsonObject();
        return null;
    }

    private static JsonObject magazine(JsonObject issue) {
        JsonObject out = table("Issue", rows(row(issue.get("id"), issue.get("cover"), issue.get("month"), issue.get("year"),
                issue.get("name"), issue.get("active").getAsBoolean())));
        JsonArray sections = new JsonArray();
        for (JsonElement e : issue.getAsJsonArray("sections")) {
            JsonObject sec = e.getAsJsonObject();
            sections.add(row(sec.get("id"), sec.get("title"), sec.get("order")));
        }
        out.add("Sections", sections);
        JsonArray articles = new JsonArray();
        for (JsonElement e : issue.getAsJsonArray("articles")) {
            JsonObject art = e.getAsJsonObject();
            articles.add(row(art.get("id"), art.get("title"), art.get("subtitle"), art.get("sectionId"), s(art, "link"),
                    art.get("image"), s(art, "author")));
        }
        out.add("Articles", articles);
        JsonArray archives = new JsonArray();
        for (JsonElement e : list("issues")) {
            JsonObject a = e.getAsJsonObject();
            archives.add(row(a.get("id"), a.get("month"), a.get("year"), a.get("name"), a.get("cover")));
        }
        out.add("Archives", archives);
        return out;
    }

    /**
     * The discussion of an article (media type 5) or news release (media type 6): a forum topic
     * started for it through the app's comment action, else the one seeded with the item.
     */
    private static JsonObject commentTopic(JsonObject item, String mediaTypeId, String idKey) {
        JsonObject t = new JsonObject();
        t.addProperty("topicId", s(item, "topicId"));
        t.addProperty("forumId", s(item, "forumId"));
        t.addProperty("replyCount", item.has("replyCount") ? item.get("replyCount").getAsInt() : 0);
        JsonObject found = linkedTopic(mediaTypeId, s(item, idKey));
        if (found != null)
            t = found;
        return t;
    }

    /**
     * A forum topic started for the media item, as {topicId, forumId, replyCount}, or null. The
     * count is of the item's comments, the post that started the topic included.
     */
    private static JsonObject linkedTopic(String mediaTypeId, String mediaId) {
        JsonObject forums;
        try {
            forums = ApiServer.data("forums");
        } catch (IllegalStateException e) {
            return null;
        }
        JsonArray topics = forums.has("topics") && forums.get("topics").isJsonArray() ? forums.getAsJsonArray("topics") : new JsonArray();
        for (JsonElement e : topics) {
            JsonObject topic = e.getAsJsonObject();
            if (!mediaTypeId.equals(either(topic, "mediaTypeId", "mediaTypeID")) || !mediaId.equals(either(topic, "mediaId", "mediaID")))
                continue;
            String id = either(topic, "id", "topicId");
            int replies = topic.has("replyCount") ? i(topic, "replyCount") : -1;
            if (replies < 0 && forums.has("posts") && forums.get("posts").isJsonArray())
                for (JsonElement p : forums.getAsJsonArray("posts"))
                    if (id.equals(s(p.getAsJsonObject(), "topicId")))
                        replies++;
            JsonObject t = new JsonObject();
            t.addProperty("topicId", id);
            t.addProperty("forumId", s(topic, "forumId"));
            t.addProperty("replyCount", replies + 1);
            return t;
        }
        return null;
    }

    private static String either(JsonObject o, String k1, String k2) {
        return o.has(k1) ? s(o, k1) : s(o, k2);
    }

    // Ad helpers

    private static List<JsonObject> ads() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list("ads"))
            out.add(e.getAsJsonObject());
        out.sort((x, y) -> Long.compare(y.get("posted").getAsLong(), x.get("posted").getAsLong()));
        return out;
    }

    private static JsonObject ad(int id) {
        for (JsonElement e : list("ads"))
            if (i(e.getAsJsonObject(), "id") == id)
                return e.getAsJsonObject();
        return null;
    }

    private static int countAds(String key, int id) {
        int n = 0;
        long now = System.currentTimeMillis();
        for (JsonObject ad : ads())
            if (i(ad, key) == id && ad.get("expires").getAsLong() >= now)
                n++;
        return n;
    }

    private static JsonObject category(String id) {
        for (JsonElement e : list("categories"))
            if (s(e.getAsJsonObject(), "id").equals(id))
                return e.getAsJsonObject();
        return null;
    }

    private static JsonObject subCategory(String id) {
        for (JsonElement e : list("subCategories"))
            if (s(e.getAsJsonObject(), "id").equals(id))
                return e.getAsJsonObject();
        return null;
    }

    /** The file the ad rows show: the résumé for the employment category, else the image. */
    private static String listFile(JsonObject ad) {
        return RESUME_CATEGORY.equals(s(ad, "categoryId")) ? s(ad, "attachment") : s(ad, "image");
    }

    private static JsonElement price(JsonObject ad) {
        double p = ad.get("price").getAsDouble();
        return p > 0 ? new JsonPrimitive(p) : JsonNull.INSTANCE;
    }

    private static String location(JsonObject ad) {
        String city = s(ad, "city"), state = s(ad, "state");
        return city + (!city.isEmpty() && !state.isEmpty() ? ", " : "") + state;
    }

    /** The start of the description as plain text, entity-encoded as the app decodes it. */
    private static String snippet(JsonObject ad) {
        String text = plain(s(ad, "description"));
        if (text.length() > 140)
            text = text.substring(0, 137).trim() + "...";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String plain(String encodedHtml) {
        String html = encodedHtml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return html.replaceAll("<[^>]*>", " ").replace("&eacute;", "\u00e9").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    private static List<JsonObject> page(List<JsonObject> all, int page, int size) {
        size = Math.max(1, size);
        int from = Math.max(0, (Math.max(1, page) - 1) * size);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + size));
    }

    // Small JSON helpers

    /** The real argument object of an args={"args":{...}} call. */
    private static JsonObject inner(ApiServer.Req r) {
        JsonObject a = r.args();
        return a.has("args") && a.get("args").isJsonObject() ? a.getAsJsonObject("args") : a;
    }

    private static JsonArray list(String key) {
        return ApiServer.data("classifieds").getAsJsonArray(key);
    }

    private static JsonObject table(String key, JsonArray rows) {
        JsonObject out = new JsonObject();
        out.add(key, rows);
        return out;
    }

    private static JsonArray rows(JsonArray... rows) {
        JsonArray out = new JsonArray();
        for (JsonArray row : rows)
            out.add(row);
        return out;
    }

    static JsonArray row(Object... cols) {
        JsonArray out = new JsonArray();
        for (Object c : cols) {
            if (c == null)
                out.add(JsonNull.INSTANCE);
            else if (c instanceof JsonElement)
                out.add((JsonElement) c);
            else if (c instanceof Number)
                out.add((Number) c);
            else if (c instanceof Boolean)
                out.add((Boolean) c);
            else
                out.add(c.toString());
        }
        return out;
    }

    private static String s(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    private static int i(JsonObject o, String k) {
        return toInt(s(o, k), 0);
    }

    private static int toInt(String v, int def) {
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static double toDouble(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static Object nullIfEmpty(String v) {
        return v.isEmpty() ? null : v;
    }

    private static String name(JsonObject member) {
        String n = s(member, "displayName");
        return n.isEmpty() ? s(member, "username") : n;
    }
}
