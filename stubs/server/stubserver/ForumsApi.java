package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.MessagesApi.decode;
import static stubserver.MessagesApi.id;
import static stubserver.MessagesApi.name;
import static stubserver.MessagesApi.result;
import static stubserver.MessagesApi.row;
import static stubserver.ApiServer.str;

/**
 * The replacement server's forums calls: forums and sub-forums, topic lists (by forum, by
 * location, active by date range, a member's activity), topic threads with pages, polls, cases
 * and videos, posting and editing, thumbs, member tags, abuse reports, forum preferences and
 * search. Store: data/forums.json (seed dates are "minutesAgo", turned into times at load);
 * follows and blocks live in the messages store, members in data/members.json.
 */
public class ForumsApi {

    static final int SITE_MEDIA = 2, PHONE_BANNER = 9, TABLET_BANNER = 10;

    public static void register(ApiServer api) {

        // Forums

        api.on("jGetForumsTopLevelBySiteID", r -> {
            JsonObject me = r.member();
            JsonObject out = new JsonObject();
            JsonArray rows = new JsonArray();
            for (JsonObject f : children(0)) {
                boolean leaf = children(id(f, "id")).isEmpty();
                rows.add(row(f.get("id"), str(f, "name"), str(f, "description"), children(id(f, "id")).size(), path(f),
                        leaf ? str(f, "id") : ""));
            }
            out.add("Forum", rows);
            String loc = me == null ? "" : str(me, "locationID");
            if (!loc.isEmpty() && !locality(loc).isEmpty()) {
                JsonArray t2 = new JsonArray();
                t2.add(row(loc, locality(loc), null, null, null, null, topicsAt(loc, "").size()));
                out.add("Table2", t2);
            }
            return out;
        });

        api.on("jGetForumByID", r -> {
            JsonObject me = r.member();
            JsonObject out = new JsonObject();
            JsonArray parent = new JsonArray(), childForums = new JsonArray(), childTopics = new JsonArray();
            out.add("ParentForum", parent);
            out.add("ChildForum", childForums);
            out.add("ChildTopic", childTopics);
            JsonObject f = forum(r.getInt("forumID", 0));
            if (f == null)
                return out;
            int fid = id(f, "id");
            List<JsonObject> topics = topicsIn(fid);
            parent.add(row(fid, str(f, "name"), str(f, "description"), postable(f), children(fid).size(), topics.size(),
                    bool(f, "isClosed"), path(f), id(f, "parentId"), id(f, "order"), replyTotal(topics),
                    me != null && MessagesApi.subscription(id(me, "id"), "F", fid) != null));
            for (JsonObject c : children(fid)) {
                List<JsonObject> ct = topicsIn(id(c, "id"));
                childForums.add(row(c.get("id"), str(c, "name"), str(c, "description"), children(id(c, "id")).size(), ct.size(),
                        replyTotal(ct), null, "1", id(c, "order"), path(c), postable(c), children(id(c, "id")).isEmpty() ? "0" : "1", "0"));
            }
            String loc = me == null ? "" : str(me, "locationID");
            topics.sort(Comparator.comparing((JsonObject t) -> !isLocal(t, loc)).thenComparing(t -> !bool(t, "isPinned"))
                    .thenComparing(Comparator.comparingLong(ForumsApi::lastDate).reversed()));
            for (JsonObject t : page(topics, r.getInt("pageNbr", 1), r.getInt("topicsPerPage", 20))) {
                childTopics.add(row(t.get("id"), str(t, "subject"), starter(t), id(t, "viewCount"), replies(t).size(),
                        ApiServer.date(lastDate(t)), "", bool(t, "isPinned"), bool(t, "isClosed"), bool(t, "isCase"),
                        str(t, "caseImage"), str(t, "mediaTypeId"), bool(t, "isPoll"), excerpt(t), null,
                        ApiServer.date(date(t)), isLocal(t, loc), str(t, "locationID"), locality(str(t, "locationID")), ups(t)));
            }
            return out;
        });

        // Topic lists

        api.on("jGetTopicsByLocation", r -> {
            JsonObject me = r.member();
            JsonObject a = args(r);
            String loc = str(a, "locationID");
            if (loc.isEmpty() && me != null)
                loc = str(me, "locationID");
            String forumId = str(a, "forumID");
            List<JsonObject> topics = topicsAt(loc, forumId);
            topics.sort(Comparator.comparingLong(ForumsApi::lastDate).reversed());
            JsonArray rows = new JsonArray();
            int n = 0;
            int per = parseInt(str(a, "postsPerPage"), 20), pageNo = parseInt(str(a, "pageNumber"), 1);
            for (JsonObject t : page(topics, pageNo, per)) {
                JsonObject last = lastPost(t);
                JsonObject f = forum(id(t, "forumId"));
                JsonArray row = row(++n + (pageNo - 1) * per, t.get("id"), lastReplyId(t), str(t, "subject"), excerpt(t),
                        replies(t).size(), id(t, "viewCount"), ApiServer.date(date(t)), ApiServer.date(lastDate(t)), "",
                        str(t, "caseImage"), t.get("forumId"), f == null ? "" : str(f, "name"), bool(t, "isPinned"),
                        bool(t, "isClosed"), bool(t, "isCase"), id(last, "memberId"), str(t, "mediaTypeId"),
                        // Column 18 is read as isPoll; the last post time (digits only) reads as false.
                        lastDate(t), starter(t));
                while (row.size() < 30)
                    row.add((JsonElement) null);
                row.add(ups(t));
                rows.add(row);
            }
            JsonObject out = new JsonObject();
            out.add("Topics", rows);
            return out;
        });

        api.on("jGetTopicsBySubscriptionsAndDate", r -> {
            JsonObject me = r.member();
            JsonObject a = args(r);
            String type = str(a, "displayType");
            int days = parseInt(str(a, "dayCount"), 1);
            long since = System.currentTimeMillis() - days * 86400000L;
            String loc = me == null ? "" : str(me, "locationID");
            List<JsonObject> picked = new ArrayList<>();
            for (JsonObject t : allTopics()) {
                if (lastDate(t) < since)
                    continue;
                if (type.equals("ac") && !bool(t, "isCase"))
                    continue;
                if (type.equals("al") && !isLocal(t, loc))
                    continue;
                if (type.equals("as") && (me == null || (MessagesApi.subscription(id(me, "id"), "T", id(t, "id")) == null
                        && MessagesApi.subscription(id(me, "id"), "F", id(t, "forumId")) == null)))
                    continue;
                picked.add(t);
            }
            picked.sort(Comparator.comparingLong(ForumsApi::lastDate).reversed());
            // All active topics: up to three of the member's local topics lead the list.
            List<JsonObject> local = new ArrayList<>();
            if (type.equals("at"))
                for (JsonObject t : picked)
                    if (local.size() < 3 && isLocal(t, loc))
                        local.add(t);
            picked.removeAll(local);
            picked.addAll(0, local);
            int per = parseInt(str(a, "PostsPerPage"), 20), pageNo = parseInt(str(a, "pageNbr"), 1);
            JsonArray rows = new JsonArray();
            int n = (pageNo - 1) * per;
            for (JsonObject t : page(picked, pageNo, per)) {
                JsonObject last = lastPost(t);
                JsonObject f = forum(id(t, "forumId"));
                boolean localRow = type.equals("al") || local.contains(t);
                rows.add(row(++n, localRow, t.get("id"), lastReplyId(t), str(t, "subject"), messageOf(t, last),
                        replies(t).size(), id(t, "viewCount"), ApiServer.date(date(t)), ApiServer.date(lastDate(t)), "",
                        t.get("forumId"), f == null ? "" : str(f, "name"), bool(t, "isCase"), str(t, "mediaTypeId"),
                        bool(t, "isPoll"), ups(t), null, starter(t), t.get("memberId"), null, null, null, null,
                        name(ApiServer.member(id(last, "memberId"))), null, null, null, null, null, null, null, null,
                        locality(str(t, "locationID")), str(t, "locationID"), null, id(last, "memberId")));
            }
            JsonObject out = new JsonObject();
            out.add("Topics", rows);
            if (!type.equals("ac"))
                out.add("BannerInfo", banners());
            return out;
        });

        api.on("jGetUserActivity", r -> {
            JsonObject who = r.getInt("userId", 0) > 0 ? ApiServer.member(r.getInt("userId", 0)) : r.member();
            JsonArray rows = new JsonArray();
            JsonObject out = new JsonObject();
            out.add("Activity", rows);
            if (who == null)
                return out;
            int uid = id(who, "id");
            long since = System.currentTimeMillis() - parseInt(r.get("days", "90"), 90) * 86400000L;
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject t : allTopics()) {
                boolean took = id(t, "memberId") == uid;
                for (JsonObject p : replies(t))
                    took |= id(p, "memberId") == uid;
                if (took && lastDate(t) >= since)
                    mine.add(t);
            }
            mine.sort(Comparator.comparingLong(ForumsApi::lastDate).reversed());
            int per = r.getInt("postsPerPage", 20), pageNo = r.getInt("pagenbr", 1);
            int n = (pageNo - 1) * per;
            for (JsonObject t : page(mine, pageNo, per)) {
                JsonObject last = lastPost(t);
                JsonObject f = forum(id(t, "forumId"));
                rows.add(row(++n, t.get("id"), lastReplyId(t), str(t, "subject"), messageOf(t, last), replies(t).size(),
                        id(t, "viewCount"), ApiServer.date(date(t)), ApiServer.date(lastDate(t)), "",
                        name(ApiServer.member(id(last, "memberId"))), t.get("forumId"), f == null ? "" : str(f, "name"),
                        bool(t, "isPinned"), bool(t, "isClosed"), bool(t, "isCase"), id(last, "memberId"),
                        str(t, "mediaTypeId"), bool(t, "isPoll"), starter(t), null, null, null, null, ups(t)));
            }
            return out;
        });

        // A topic thread

        api.on("jGetTopicThreadWithPostPerPage", r -> {
            JsonObject me = r.member();
            JsonObject out = new JsonObject();
            JsonObject t = topic(r.getInt("topicID", 0));
            if (t == null)
                return out;
            if ("true".equalsIgnoreCase(r.get("incrementViewCount")))
                t.addProperty("viewCount", id(t, "viewCount") + 1);
            int tid = id(t, "id");
            int viewer = me == null ? 0 : id(me, "id");
            int per = Math.max(1, r.getInt("postsPerPage", 20)), pageNo = Math.max(1, r.getInt("pageNumber", 1));
            JsonObject f = forum(id(t, "forumId"));
            List<JsonObject> replies = new ArrayList<>(replies(t));
            if (me != null && bool(me, "isDecending"))
                Collections.reverse(replies);
            int postCount = replies.size() + 1;

            JsonArray info = new JsonArray();
            info.add(row(tid, postCount, str(t, "subject"), t.get("forumId"), bool(t, "isClosed"), bool(t, "isPinned"),
                    id(t, "viewCount"), replies.size(), t.get("memberId"), starter(t), bool(t, "isCase"),
                    ApiServer.date(date(t)), ApiServer.date(lastDate(t)), str(t, "mediaTypeId"), str(t, "mediaId"),
                    f == null ? "" : str(f, "name"), f == null ? str(t, "forumId") : path(f), "", ups(t), bool(t, "isPoll"),
                    null, null, null, me != null && MessagesApi.subscription(viewer, "T", tid) != null, null,
                    str(t, "locationID"), locality(str(t, "locationID"))));
            out.add("ThreadInfo", info);

            JsonArray topicRow = new JsonArray();
            topicRow.add(postRow(t, t, 1, viewer));
            out.add("Topic", topicRow);

            // Page 1 starts with the opening post; a case shows it from the Topic table, every
            // other topic from the first Reply row.
            JsonArray replyRows = new JsonArray();
            int from = (pageNo - 1) * per;
            for (int i = from; i < Math.min(postCount, from + per); i++) {
                if (i == 0) {
                    if (!bool(t, "isCase"))
                        replyRows.add(postRow(t, t, 1, viewer));
                } else {
                    replyRows.add(postRow(t, replies.get(i - 1), i + 1, viewer));
                }
            }
            out.add("Reply", replyRows);

            JsonArray tags = new JsonArray();
            for (JsonElement e : list("tags")) {
                JsonObject tag = e.getAsJsonObject();
                if (id(tag, "topicId") != tid)
                    continue;
                boolean onTopic = id(tag, "postId") == tid;
                tags.add(row(str(tag, "id"), str(tag, "memberId"), name(ApiServer.member(id(tag, "memberId"))),
                        onTopic ? String.valueOf(tid) : "0", str(tag, "postId")));
            }
            out.add("UserTags", tags);
            out.add("BannerInfo", banners());

            if (bool(t, "isCase") && t.has("case")) {
                JsonObject c = t.getAsJsonObject("case");
                JsonArray comments = new JsonArray();
                for (JsonElement e : c.getAsJsonArray("comments")) {
                    JsonArray cm = e.getAsJsonArray();
                    comments.add(row(cm.get(0).getAsString(), cm.get(1).getAsString(), cm.get(2).getAsString()));
                }
                out.add("OpenAndCloseComments", comments);
                out.add("CaseBeginSection", caseSection(c, "begin"));
                out.add("CaseProgressSection", caseSection(c, "progress"));
                out.add("CaseEndSection", caseSection(c, "end"));
            }
            if (bool(t, "isPoll") && t.has("poll")) {
                JsonObject p = t.getAsJsonObject("poll");
                int total = 0;
                for (JsonElement e : p.getAsJsonArray("answers"))
                    total += id(e.getAsJsonObject(), "votes");
                boolean voted = false;
                for (JsonElement v : p.getAsJsonArray("voters"))
                    voted |= v.getAsInt() == viewer && viewer != 0;
                JsonArray pi = new JsonArray();
                pi.add(row(str(t, "id"), str(t, "subject"), bool(p, "multi"), total, voted));
                out.add("PollInfo", pi);
                JsonArray answers = new JsonArray();
                for (JsonElement e : p.getAsJsonArray("answers")) {
                    JsonObject ans = e.getAsJsonObject();
                    int votes = id(ans, "votes");
                    answers.add(row(str(ans, "id"), str(ans, "text"), votes, total == 0 ? 0 : votes * 100 / total));
                }
                out.add("PollAnswers", answers);
            }
            if (t.has("media")) {
                JsonArray content = new JsonArray(), topicMedia = new JsonArray();
                for (JsonElement e : t.getAsJsonArray("media")) {
                    JsonObject m = e.getAsJsonObject();
                    if (bool(m, "inTopic")) {
                        topicMedia.add(row(str(m, "mediaId"), String.valueOf(SITE_MEDIA), String.valueOf(SITE_MEDIA),
                                str(m, "filename"), str(m, "mediaId"), str(m, "image"), str(m, "posterImage"), "2",
                                str(m, "memberId"), id(m, "status")));
                    } else {
                        JsonArray cr = row(1, str(m, "mediaId"), null, str(m, "memberId"), "2", null, null, str(m, "image"),
                                null, id(m, "status"), str(m, "filename"));
                        while (cr.size() < 21)
                            cr.add((JsonElement) null);
                        cr.add(str(m, "posterImage"));
                        content.add(cr);
                    }
                }
                out.add("MediaContent", content);
                out.add("TopicMediaInfo", topicMedia);
            }
            return out;
        });

        // Posting

        api.on("jTopicPost", r -> {
            JsonObject me = r.member();
            JsonObject a = args(r);
            String subject = decode(str(a, "subject")).trim();
            String message = decode(str(a, "message"));
            String mediaType = str(a, "mediaTypeID");
            JsonObject f = forum(parseInt(str(a, "forumID"), 0));
            if (f == null && !mediaType.isEmpty())
                f = forum(mediaType.equals("6") ? 2573 : 2574);
            if (me == null || bool(me, "isTimeout") || f == null || !postable(f) || bool(f, "isClosed") || subject.isEmpty()
                    || plain(message).isEmpty())
                return result("topic", 0);
            JsonObject t = new JsonObject();
            int tid = nextId();
            t.addProperty("id", tid);
            t.addProperty("forumId", id(f, "id"));
            t.addProperty("memberId", id(me, "id"));
            t.addProperty("subject", subject);
            t.addProperty("message", message);
            t.addProperty("date", System.currentTimeMillis());
            t.addProperty("viewCount", 0);
            t.addProperty("isPinned", false);
            t.addProperty("isClosed", false);
            t.addProperty("isCase", false);
            t.addProperty("isPoll", false);
            t.addProperty("mediaTypeId", mediaType);
            t.addProperty("mediaId", str(a, "mediaID"));
            t.addProperty("locationID", knownLocation(str(a, "locationID")));
            t.addProperty("revCount", 0);
            t.add("thumbs", new JsonObject());
            t.add("replies", new JsonArray());
            t.addProperty("replyCount", 0);
            list("topics").add(t);
            setTags(tid, tid, str(a, "userTags"));
            return result("topic", tid);
        });

        api.on("jReplyPost", r -> {
            JsonObject me = r.member();
            JsonObject a = args(r);
            JsonObject t = topic(parseInt(str(a, "topicID"), 0));
            String message = decode(str(a, "message"));
            if (me == null || bool(me, "isTimeout") || t == null || bool(t, "isClosed") || plain(message).isEmpty())
                return result("error", "-1");
            JsonObject p = new JsonObject();
            int pid = nextId();
            p.addProperty("id", pid);
            p.addProperty("memberId", id(me, "id"));
            p.addProperty("message", message);
            p.addProperty("date", System.currentTimeMillis());
            p.addProperty("revCount", 0);
            p.addProperty("replyTo", parseInt(str(a, "replyToPostID"), id(t, "id")));
            p.add("thumbs", new JsonObject());
            t.getAsJsonArray("replies").add(p);
            t.addProperty("replyCount", replies(t).size());
            setTags(id(t, "id"), pid, str(a, "userTags"));
            JsonObject out = new JsonObject();
            JsonArray pr = new JsonArray();
            pr.add(row(replies(t).size() + 1, pid));
            out.add("PostResult", pr);
            return out;
        });

        api.on("jReplyEdit", r -> {
            JsonObject me = r.member();
            JsonObject a = args(r);
            JsonObject t = topic(parseInt(str(a, "topicID"), 0));
            JsonObject p = t == null ? null : reply(t, parseInt(str(a, "replyID"), 0));
            if (p == null && t != null && parseInt(str(a, "replyID"), 0) == id(t, "id"))
                p = t;
            String message = decode(str(a, "message"));
            if (me == null || p == null || !mayEdit(me, p) || plain(message).isEmpty())
                return result("updated", false);
            if (p == t)
                setTopicMessage(t, message);
            else
                p.addProperty("message", message);
            p.addProperty("revCount", id(p, "revCount") + 1);
            setTags(id(t, "id"), id(p, "id"), str(a, "userTags"));
            return result("updated", true);
        });

        api.on("jTopicEdit", r -> {
            JsonObject me = r.member();
            JsonObject a = args(r);
            JsonObject t = topic(parseInt(str(a, "topicID"), 0));
            String message = decode(str(a, "message"));
            if (me == null || t == null || !mayEdit(me, t) || plain(message).isEmpty())
                return result("updated", false);
            setTopicMessage(t, message);
            String subject = decode(str(a, "subject")).trim();
            if (!subject.isEmpty())
                t.addProperty("subject", subject);
            if (bool(me, "isAdmin"))
                t.addProperty("isPinned", "true".equalsIgnoreCase(str(a, "isPinned")));
            // An id that names no known location (an empty field) keeps the old one.
            String loc = knownLocation(str(a, "locationID"));
            if (!loc.isEmpty())
                t.addProperty("locationID", loc);
            t.addProperty("revCount", id(t, "revCount") + 1);
            setTags(id(t, "id"), id(t, "id"), str(a, "userTags"));
            return result("updated", true);
        });

        // Post actions

        api.on("jThumbPost", r -> {
            JsonObject me = r.member();
            JsonObject a = args(r);
            int postId = parseInt(str(a, "postID"), 0);
            JsonObject post = null;
            for (JsonObject t : allTopics()) {
                if (id(t, "id") == postId && "true".equalsIgnoreCase(str(a, "isTopic")))
                    post = t;
                else if (post == null && reply(t, postId) != null)
                    post = reply(t, postId);
            }
            JsonObject out = new JsonObject();
            JsonArray table = new JsonArray();
            out.add("Table", table);
            if (me == null || post == null || id(post, "memberId") == id(me, "id")) {
                table.add(row(-1));
                return out;
            }
            int dir = parseInt(str(a, "thumbDir"), 0);
            if (!post.has("thumbs"))
                post.add("thumbs", new JsonObject());
            if (dir == 0)
                post.getAsJsonObject("thumbs").remove(str(me, "id"));
            else
                post.getAsJsonObject("thumbs").addProperty(str(me, "id"), dir > 0 ? 1 : -1);
            table.add(row(ups(post), downs(post)));
            return out;
        });

        api.on("jSavePollSingleAnswer", r -> vote(r, Collections.singletonList(r.get("answerID", ""))));

        api.on("jSavePollMultipleAnswer", r -> {
            List<String> ids = new ArrayList<>();
            Matcher m = Pattern.compile("id=\\\\?\"(\\d+)").matcher(decode(r.get("answerXML", "")));
            while (m.find())
                ids.add(m.group(1));
            return vote(r, ids);
        });

        api.on("jReportAbuse", r -> {
            JsonObject me = r.member();
            JsonObject a = args(r);
            if (me == null || topic(parseInt(str(a, "tID"), 0)) == null || str(a, "reason").trim().isEmpty())
                return result("error", "-1");
            JsonObject rep = new JsonObject();
            rep.addProperty("memberId", id(me, "id"));
            rep.addProperty("topicId", parseInt(str(a, "tID"), 0));
            rep.addProperty("replyId", parseInt(str(a, "rID"), 0));
            rep.addProperty("forumId", str(a, "fID"));
            rep.addProperty("reason", str(a, "reason"));
            rep.addProperty("date", System.currentTimeMillis());
            list("reports").add(rep);
            return result("result", "success");
        });

        api.on("jRemoveUserTag", r -> {
            JsonObject me = r.member();
            int tag = r.getInt("tagID", 0);
            if (me == null)
                return result("error", "-1");
            MessagesApi.removeIf(list("tags"), g -> id(g, "id") == tag && (id(g, "memberId") == id(me, "id") || bool(me, "isAdmin")));
            return result("result", "success");
        });

        api.on("jUserForumSettingsUpdate", r -> {
            JsonObject me = r.member();
            JsonObject a = args(r);
            String per = str(a, "PostsPerPage");
            if (me == null || !per.matches("\\d+") || Integer.parseInt(per) < 1)
                return result("result", 0);
            me.addProperty("pm_email", "1".equals(str(a, "PmToEmail")));
            me.addProperty("showSignatureImage", "1".equals(str(a, "ShowSigImg")));
            me.addProperty("showSignatureText", "1".equals(str(a, "ShowSigTxt")));
            me.addProperty("isDecending", "1".equals(str(a, "NewestFirst")));
            me.addProperty("postsPerPage", per);
            return result("result", "success");
        });

        // Search: the message board (MB), CE courses (CE) and blog posts (BL); pageNumber is 0-based.

        api.on("jSearchGSAExtended", r -> {
            JsonObject a = args(r);
            String collection = str(a, "collection").toUpperCase();
            List<String> terms = new ArrayList<>();
            for (String w : str(a, "searchTerms").toLowerCase().split("\\s+"))
                if (!w.isEmpty())
                    terms.add(w);
            String app = "Dentaltown", base = "https://www.dentaltown.com";
            List<JsonArray> hits = new ArrayList<>();
            if (!terms.isEmpty() && collection.equals("CE")) {
                for (JsonElement e : other("ce", "courses")) {
                    JsonObject c = e.getAsJsonObject();
                    if (matches(terms, str(c, "name") + " " + str(c, "shortDescription") + " " + str(c, "speaker")))
                        hits.add(row(base + "/onlinece/details/" + str(c, "id"), null, app + " - " + str(c, "name"),
                                shortDate(c, "startDate"), 0, 0, "Continuing Education", plain(str(c, "shortDescription"))));
                }
            } else if (!terms.isEmpty() && collection.equals("BL")) {
                for (JsonElement e : other("blogs", "posts")) {
                    JsonObject p = e.getAsJsonObject();
                    if (matches(terms, str(p, "title") + " " + plain(str(p, "body"))))
                        hits.add(row(base + "/blog/post/" + str(p, "id"), null, app + " - " + str(p, "title"), shortDate(p, "date"),
                                id(p, "views"), id(p, "comments"), "Blogs", snippet(plain(str(p, "body")))));
                }
            } else if (!terms.isEmpty()) {
                List<JsonObject> topics = allTopics();
                topics.sort(Comparator.comparingLong(ForumsApi::lastDate).reversed());
                for (JsonObject t : topics) {
                    StringBuilder text = new StringBuilder(str(t, "subject")).append(' ').append(plain(excerpt(t)));
                    for (JsonObject p : replies(t))
                        text.append(' ').append(plain(str(p, "message")));
                    if (!matches(terms, text.toString()))
                        continue;
                    JsonObject f = forum(id(t, "forumId"));
                    hits.add(row(base + "/MessageBoard/thread.aspx?s=" + SITE_MEDIA + "&f=" + str(t, "forumId") + "&t=" + str(t, "id"),
                            null, app + " - " + str(t, "subject"), shortDate(t, "date"),
                            id(t, "viewCount"), replies(t).size(), f == null ? "" : str(f, "name"), snippet(plain(excerpt(t)))));
                }
            }
            int per = Math.max(1, parseInt(str(a, "displayCount"), 20)), pageNo = Math.max(0, parseInt(str(a, "pageNumber"), 0));
            JsonObject out = new JsonObject();
            if (hits.isEmpty() && pageNo == 0)
                return out;
            JsonArray rows = new JsonArray();
            for (int i = pageNo * per; i < Math.min(hits.size(), (pageNo + 1) * per); i++)
                rows.add(hits.get(i));
            out.add("R", rows);
            return out;
        });
    }

    // Rows

    /** A post in the thread layout (33 columns); for the opening post p is the topic itself. */
    static JsonArray postRow(JsonObject t, JsonObject p, int place, int viewer) {
        boolean isTopic = p == t;
        int uid = id(p, "memberId");
        JsonObject m = ApiServer.member(uid);
        String signature = str(m, "signature");
        JsonObject thumbs = p.has("thumbs") ? p.getAsJsonObject("thumbs") : new JsonObject();
        String status = viewer != 0 && thumbs.has(String.valueOf(viewer)) ? thumbs.get(String.valueOf(viewer)).getAsString() : "0";
        int[] totals = memberThumbs(uid);
        return row(place, isTopic ? id(t, "id") : id(p, "id"), uid, isTopic ? str(t, "subject") : "RE: " + str(t, "subject"),
                isTopic ? excerpt(t) : str(p, "message"), String.valueOf(id(p, "revCount")), ApiServer.date(date(p)), "", "",
                isTopic, name(m), postCount(uid), null, null, str(m, "location"), str(m, "avatar"),
                signature.isEmpty() ? null : signature, str(m, "signatureImage"), null, "", bool(m, "allowEmail") ? "1" : "0",
                viewer != 0 && MessagesApi.blocks(viewer, uid), bool(m, "isAdmin") ? "Admin" : "Member", str(m, "meritBadges"),
                null, ups(p), totals[0], false, followers(uid), null, status, downs(p), totals[1]);
    }

    static JsonArray caseSection(JsonObject c, String key) {
        JsonArray rows = new JsonArray();
        if (c.has(key))
            for (JsonElement e : c.getAsJsonArray(key)) {
                JsonArray s = e.getAsJsonArray();
                rows.add(row(null, null, s.get(0).getAsString(), s.get(1).getAsString()));
            }
        return rows;
    }

    static JsonArray banners() {
        JsonArray b = new JsonArray();
        String url = "http://127.0.0.1:8765/files/banners/forums.png?b=1&z=1";
        b.add(row(url, 10, TABLET_BANNER, 5));
        b.add(row(url, 10, PHONE_BANNER, 5));
        return b;
    }

    static Object vote(ApiServer.Req r, List<String> answerIds) {
        JsonObject me = r.member();
        JsonObject t = topic(r.getInt("topicID", 0));
        if (me == null || t == null || !t.has("poll") || answerIds.isEmpty())
            return result("error", "-1");
        JsonObject p = t.getAsJsonObject("poll");
        for (JsonElement v : p.getAsJsonArray("voters"))
            if (v.getAsInt() == id(me, "id"))
                return result("error", "-2");
        if (!bool(p, "multi"))
            answerIds = answerIds.subList(0, 1);
        int counted = 0;
        for (JsonElement e : p.getAsJsonArray("answers")) {
            JsonObject ans = e.getAsJsonObject();
            if (answerIds.contains(str(ans, "id"))) {
                ans.addProperty("votes", id(ans, "votes") + 1);
                counted++;
            }
        }
        if (counted == 0)
            return result("error", "-3");
        p.getAsJsonArray("voters").add(id(me, "id"));
        return result("result", "success");
    }

    // Store

    private static boolean loaded;

    /** The forums store, its seed "minutesAgo" turned into dates the first time it is used. */
    static synchronized JsonObject store() {
        JsonObject d = ApiServer.data("forums");
        if (!loaded) {
            long now = System.currentTimeMillis();
            for (JsonElement e : d.getAsJsonArray("topics")) {
                JsonObject t = e.getAsJsonObject();
                stamp(t, now);
                for (JsonElement p : t.getAsJsonArray("replies"))
                    stamp(p.getAsJsonObject(), now);
                t.addProperty("replyCount", t.getAsJsonArray("replies").size());
            }
            loaded = true;
        }
        return d;
    }

    private static void stamp(JsonObject o, long now) {
        if (o.has("minutesAgo")) {
            o.addProperty("date", now - o.get("minutesAgo").getAsLong() * 60000L);
            o.remove("minutesAgo");
        }
    }

    static JsonArray list(String key) {
        JsonObject d = store();
        if (!d.has(key))
            d.add(key, new JsonArray());
        return d.getAsJsonArray(key);
    }

    static int nextId() {
        JsonObject d = store();
        int id = d.has("nextId") ? d.get("nextId").getAsInt() : 60000;
        d.addProperty("nextId", id + 1);
        return id;
    }

    static JsonArray other(String area, String key) {
        try {
            JsonObject d = ApiServer.data(area);
            return d.has(key) && d.get(key).isJsonArray() ? d.getAsJsonArray(key) : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    static List<JsonObject> allTopics() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list("topics"))
            out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject topic(int id) {
        for (JsonObject t : allTopics())
            if (id(t, "id") == id)
                return t;
        return null;
    }

    static List<JsonObject> topicsIn(int forumId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : allTopics())
            if (id(t, "forumId") == forumId)
                out.add(t);
        return out;
    }

    /** Topics at a location, optionally of one forum. */
    static List<JsonObject> topicsAt(String loc, String forumId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : allTopics())
            if ((loc.isEmpty() ? !str(t, "locationID").isEmpty() : loc.equals(str(t, "locationID")))
                    && (forumId.isEmpty() || forumId.equals(str(t, "forumId"))))
                out.add(t);
        return out;
    }

    static JsonObject forum(int id) {
        for (JsonElement e : list("forums"))
            if (id(e.getAsJsonObject(), "id") == id)
                return e.getAsJsonObject();
        return null;
    }

    static List<JsonObject> children(int parentId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list("forums"))
            if (id(e.getAsJsonObject(), "parentId") == parentId)
                out.add(e.getAsJsonObject());
        out.sort(Comparator.comparingInt(f -> id(f, "order")));
        return out;
    }

    /** Topics can be posted only in forums without sub-forums. */
    static boolean postable(JsonObject f) {
        return children(id(f, "id")).isEmpty();
    }

    /** "a,b,c": the forum's ancestors and itself. */
    static String path(JsonObject f) {
        String p = str(f, "id");
        JsonObject parent = forum(id(f, "parentId"));
        while (parent != null) {
            p = str(parent, "id") + "," + p;
            parent = forum(id(parent, "parentId"));
        }
        return p;
    }

    static String locality(String loc) {
        for (JsonElement e : list("locations"))
            if (str(e.getAsJsonObject(), "id").equals(loc))
                return str(e.getAsJsonObject(), "name");
        return "";
    }

    static String knownLocation(String loc) {
        return locality(loc).isEmpty() ? "" : loc;
    }

    static boolean isLocal(JsonObject t, String viewerLoc) {
        return !viewerLoc.isEmpty() && viewerLoc.equals(str(t, "locationID"));
    }

    static List<JsonObject> replies(JsonObject t) {
        List<JsonObject> out = new ArrayList<>();
        if (t.has("replies"))
            for (JsonElement e : t.getAsJsonArray("replies"))
                out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject reply(JsonObject t, int id) {
        for (JsonObject p : replies(t))
            if (id(p, "id") == id)
                return p;
        return null;
    }

    static JsonObject lastPost(JsonObject t) {
        List<JsonObject> r = replies(t);
        return r.isEmpty() ? t : r.get(r.size() - 1);
    }

    static String lastReplyId(JsonObject t) {
        JsonObject last = lastPost(t);
        return last == t ? "0" : str(last, "id");
    }

    static long date(JsonObject o) {
        return o.has("date") ? o.get("date").getAsLong() : 0;
    }

    static long lastDate(JsonObject t) {
        return date(lastPost(t));
    }

    static int replyTotal(List<JsonObject> topics) {
        int n = 0;
        for (JsonObject t : topics)
            n += replies(t).size();
        return n;
    }

    static String starter(JsonObject t) {
        return name(ApiServer.member(id(t, "memberId")));
    }

    /** The opening text: a case's first section text, else the topic's message. */
    static String excerpt(JsonObject t) {
        if (bool(t, "isCase") && t.has("case") && t.getAsJsonObject("case").getAsJsonArray("comments").size() > 0)
            return t.getAsJsonObject("case").getAsJsonArray("comments").get(0).getAsJsonArray().get(2).getAsString();
        return str(t, "message");
    }

    static String messageOf(JsonObject t, JsonObject post) {
        return post == t ? excerpt(t) : str(post, "message");
    }

    /** A topic's edited opening post; a case's sections give way to the edited text. */
    static void setTopicMessage(JsonObject t, String message) {
        t.addProperty("message", message);
        if (t.has("case")) {
            JsonObject c = new JsonObject();
            JsonArray comments = new JsonArray();
            comments.add(row(1, 0, message));
            c.add("comments", comments);
            t.add("case", c);
        }
    }

    static boolean mayEdit(JsonObject me, JsonObject post) {
        return !bool(me, "isTimeout") && (id(post, "memberId") == id(me, "id") || bool(me, "isAdmin"));
    }

    /** Replaces the member tags of one post with the ids in "1,2,3". */
    static void setTags(int topicId, int postId, String ids) {
        MessagesApi.removeIf(list("tags"), g -> id(g, "postId") == postId && id(g, "topicId") == topicId);
        for (String s : ids.split(",")) {
            int uid = parseInt(s.trim(), 0);
            if (ApiServer.member(uid) == null)
                continue;
            JsonObject g = new JsonObject();
            g.addProperty("id", nextId());
            g.addProperty("memberId", uid);
            g.addProperty("topicId", topicId);
            g.addProperty("postId", postId);
            list("tags").add(g);
        }
    }

    static int ups(JsonObject post) {
        return countThumbs(post, 1);
    }

    static int downs(JsonObject post) {
        return countThumbs(post, -1);
    }

    static int countThumbs(JsonObject post, int dir) {
        int n = 0;
        if (post.has("thumbs"))
            for (String k : post.getAsJsonObject("thumbs").keySet())
                if (post.getAsJsonObject("thumbs").get(k).getAsInt() == dir)
                    n++;
        return n;
    }

    /** Thumbs up and down received by a member over all their posts. */
    static int[] memberThumbs(int uid) {
        int[] n = new int[2];
        for (JsonObject t : allTopics()) {
            List<JsonObject> posts = replies(t);
            posts.add(t);
            for (JsonObject p : posts)
                if (id(p, "memberId") == uid) {
                    n[0] += ups(p);
                    n[1] += downs(p);
                }
        }
        return n;
    }

    static int postCount(int uid) {
        int n = 0;
        for (JsonObject t : allTopics()) {
            if (id(t, "memberId") == uid)
                n++;
            for (JsonObject p : replies(t))
                if (id(p, "memberId") == uid)
                    n++;
        }
        return n;
    }

    static int followers(int uid) {
        int n = 0;
        for (JsonElement e : MessagesApi.list("subscriptions")) {
            JsonObject s = e.getAsJsonObject();
            if ("U".equals(str(s, "type")) && id(s, "subscribedId") == uid)
                n++;
        }
        return n;
    }

    // Helpers

    /** The call's "args" parameter, which the app wraps once more as {"args": {...}}. */
    static JsonObject args(ApiServer.Req r) {
        JsonObject a = r.args();
        return a.has("args") && a.get("args").isJsonObject() ? a.getAsJsonObject("args") : a;
    }

    static <T> List<T> page(List<T> all, int pageNo, int per) {
        per = Math.max(1, per);
        int from = (Math.max(1, pageNo) - 1) * per;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + per));
    }

    static boolean bool(JsonObject o, String k) {
        try {
            return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static String plain(String html) {
        return html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }

    static String snippet(String s) {
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }

    static boolean matches(List<String> terms, String text) {
        String t = text.toLowerCase();
        for (String w : terms)
            if (!t.contains(w))
                return false;
        return true;
    }

    /** A date field as M/d/yyyy when it holds milliseconds, else as it is. */
    static String shortDate(JsonObject o, String k) {
        try {
            return new SimpleDateFormat("M/d/yyyy", Locale.US).format(new Date(Long.parseLong(str(o, k).replaceAll("[^\\d]", ""))));
        } catch (RuntimeException e) {
            return str(o, k);
        }
    }
}
