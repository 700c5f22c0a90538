package stubserver;

import static stubserver.ApiServer.str;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The replacement server's messages calls: private messages (each member's inbox and sent copies),
 * member search for tagging, blocks, follows and the other subscriptions, keyword subscriptions,
 * public profile edits and avatar uploads. Store: data/messages.json; members: data/members.json.
 */
public class MessagesApi {

    static final Gson GSON = new Gson();
    static final int MESSAGES_PER_PAGE = 10;
    static final int INBOX = 0, SENT = -1;

    public static void register(ApiServer api) {

        // Private messages

        api.on("jGetPrivateMessagesByFolder", r -> {
            JsonObject me = r.member();
            JsonArray rows = new JsonArray();
            JsonObject out = new JsonObject();
            out.add("Messages", rows);
            if (me == null)
                return out;
            int folder = r.getInt("folderID", INBOX) < 0 ? SENT : INBOX;
            List<JsonObject> mine = new ArrayList<>();
            for (JsonElement e : list("messages")) {
                JsonObject m = e.getAsJsonObject();
                if (id(m, "owner") == id(me, "id") && id(m, "folder") == folder)
                    mine.add(m);
            }
            mine.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
            int page = Math.max(1, r.getInt("pgNbr", 1));
            for (int i = (page - 1) * MESSAGES_PER_PAGE; i < Math.min(mine.size(), page * MESSAGES_PER_PAGE); i++) {
                JsonObject m = mine.get(i);
                JsonObject sender = ApiServer.member(id(m, "senderId"));
                JsonObject recipient = ApiServer.member(id(m, "recipientId"));
                JsonObject other = folder == INBOX ? sender : recipient;
                rows.add(row(i + 1, m.get("id"), ApiServer.date(m.get("date").getAsLong()), m.get("senderId"), m.get("recipientId"),
                        m.get("subject"), null, m.get("read").getAsBoolean(), folder, name(sender), name(recipient), name(other),
                        pmEmail(other), str(other, "avatar")));
            }
            return out;
        });

        api.on("jGetMessageByID", r -> {
            JsonObject me = r.member();
            JsonObject m = me == null ? null : message(r.getInt("messageID", 0), id(me, "id"));
            JsonArray rows = new JsonArray();
            JsonObject out = new JsonObject();
            out.add("Table", rows);
            if (m == null)
                return out;
            m.addProperty("read", true);
            JsonObject sender = ApiServer.member(id(m, "senderId"));
            JsonObject recipient = ApiServer.member(id(m, "recipientId"));
            int folder = id(m, "folder");
            rows.add(row(m.get("id"), ApiServer.date(m.get("date").getAsLong()), escape(m.get("subject").getAsString()), m.get("body"),
                    true, folder, m.get("senderId"), name(sender), name(recipient), m.get("recipientId"),
                    pmEmail(folder == INBOX ? sender : recipient)));
            return out;
        });

        api.on("jSendMessage", r -> {
            JsonObject me = r.member();
            JsonObject to = ApiServer.member(r.getInt("recipientID", 0));
            String subject = decode(r.get("subject", "")).trim();
            String body = decode(r.get("message", "")).trim();
            if (me == null || to == null || subject.isEmpty() || body.isEmpty() || blocks(id(to, "id"), id(me, "id")))
                return result("message", 0);
            long now = System.currentTimeMillis();
            JsonObject inbox = newMessage(id(to, "id"), INBOX, id(me, "id"), id(to, "id"), subject, body, now, false);
            newMessage(id(me, "id"), SENT, id(me, "id"), id(to, "id"), subject, body, now, true);
            return result("message", id(inbox, "id"));
        });

        api.on("jDeleteMessage", r -> {
            JsonObject me = r.member();
            JsonObject m = me == null ? null : message(r.getInt("messageID", 0), id(me, "id"));
            if (m == null)
                return result("error", "Message not found");
            list("messages").remove(m);
            return result("result", "success");
        });

        // Members: tagging search, blocks, profile edits, avatar

        api.on("jGetUserForTag", r -> {
            String q = r.get("userName", "").trim().toLowerCase();
            int tagger = r.getInt("taggerUserID", 0);
            JsonArray rows = new JsonArray();
            for (JsonElement e : ApiServer.members()) {
                JsonObject m = e.getAsJsonObject();
                if (q.isEmpty() || id(m, "id") == tagger || blocks(id(m, "id"), tagger))
                    continue;
                if (name(m).toLowerCase().contains(q) || str(m, "username").toLowerCase().contains(q))
                    rows.add(row(m.get("id"), name(m)));
            }
            JsonObject out = new JsonObject();
            if (rows.size() > 0)
                out.add("Table", rows);
            return out;
        });

        api.on("jBlockUser", r -> {
            JsonObject me = r.member();
            JsonObject a = r.args();
            if (a.has("args"))
                a = a.getAsJsonObject("args");
            int other = a.has("blockedUserID") ? a.get("blockedUserID").getAsInt() : 0;
            if (me == null || ApiServer.member(other) == null || other == id(me, "id"))
                return result("error", "-1");
            boolean block = a.has("isBlocked") && a.get("isBlocked").getAsString().equalsIgnoreCase("true");
            JsonArray blocks = list("blocks");
            removeIf(blocks, b -> id(b, "memberId") == id(me, "id") && id(b, "blockedId") == other);
            if (block) {
                JsonObject b = new JsonObject();
                b.addProperty("memberId", id(me, "id"));
                b.addProperty("blockedId", other);
                blocks.add(b);
            }
            return result("Success", true);
        });

        api.on("jProfileUpdatePublicInfo", r -> {
            JsonObject me = r.member();
            if (me == null)
                return result("error", "0");
            JsonObject info = JsonParser.parseString(r.get("profileInfo", "{}")).getAsJsonObject();
            if (info.has("profileInfo"))
                info = info.getAsJsonObject("profileInfo");
            String displayName = text(info, "DisplayName").trim();
            if (displayName.isEmpty())
                displayName = name(me);
            for (JsonElement e : ApiServer.members())
                if (e != me && name(e.getAsJsonObject()).equalsIgnoreCase(displayName))
                    return result("error", "-1");
            String home = text(info, "HomePage").trim();
            if (!home.isEmpty() && !home.matches("(?i)(https?://)?[a-z0-9-]+(\\.[a-z0-9-]+)+(:\\d+)?(/\\S*)?"))
                return result("error", "-2");
            me.addProperty("displayName", displayName);
            for (String[] f : PROFILE_FIELDS)
                me.addProperty(f[1], text(info, f[0]));
            return result("result", "success");
        });

        // The upload service; the app posts UserID, OrigImgExt and EncodedImage (Base64), and an
        // empty image deletes the avatar. It answers in the service's XML-wrapped form.
        ApiServer.Handler avatar = r -> {
            JsonObject m = ApiServer.member(r.getInt("UserID", 0));
            String image = r.get("EncodedImage", "");
            String name = "";
            if (m != null && image.isEmpty()) {
                m.addProperty("avatar", "");
            } else if (m != null) {
                byte[] bytes = Base64.getMimeDecoder().decode(image);
                name = "avatar_" + System.currentTimeMillis() + ".jpg";
                String dir = "useruploads/" + id(m, "id") + "/avatars/";
                ApiServer.putFile(dir + name, bytes);
                ApiServer.putFile(dir + name.replace(".jpg", "_mid.jpg"), bytes);
                m.addProperty("avatar", name);
            }
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://www.uploads-central.example/\">"
                    + result("imageName", name) + "</string>";
        };
        api.on("UploadAvatarImageAsPng", avatar);

        // Subscriptions: follows (U), forums (F), topics (T), monitored members (M), keywords (K)

        api.on("jSubscribe", r -> {
            JsonObject me = r.member();
            String type = r.get("subType", "").toUpperCase();
            int target = r.getInt("subscribedID", 0);
            if (me == null || !"UFTM".contains(type) || type.isEmpty() || target == 0
                    || ((type.equals("U") || type.equals("M")) && (ApiServer.member(target) == null || target == id(me, "id"))))
                return result("error", "-1");
            JsonObject s = subscription(id(me, "id"), type, target);
            if (s == null) {
                s = new JsonObject();
                s.addProperty("id", nextId());
                s.addProperty("memberId", id(me, "id"));
                s.addProperty("type", type);
                s.addProperty("subscribedId", target);
                s.addProperty("email", "1".equals(r.get("email")));
                s.addProperty("push", true);
                list("subscriptions").add(s);
            }
            JsonObject out = result("result", "success");
            out.add("subscriptionID", s.get("id"));
            return out;
        });

        api.on("jSubsDeleteSubscriptionBySubscribedID", r -> {
            JsonObject me = r.member();
            if (me == null)
                return result("error", "-1");
            String type = r.get("subscriptionType", "").toUpperCase();
            int target = r.getInt("subscribedID", 0);
            removeIf(list("subscriptions"), s -> id(s, "memberId") == id(me, "id") && str(s, "type").equals(type) && id(s, "subscribedId") == target);
            return result("result", "success");
        });

        api.on("jSubsGetSubscriptionsSummary", r -> {
            JsonObject me = r.member();
            JsonArray rows = new JsonArray();
            JsonObject out = new JsonObject();
            out.add("summary", rows);
            if (me == null)
                return out;
            int k = 0;
            for (JsonElement e : list("keywords"))
                if (id(e.getAsJsonObject(), "memberId") == id(me, "id"))
                    k++;
            rows.add(row(subscriptions(id(me, "id"), "U").size(), subscriptions(id(me, "id"), "F").size(),
                    subscriptions(id(me, "id"), "T").size(), k, subscriptions(id(me, "id"), "M").size()));
            return out;
        });

        api.on("jSubsGetSubscriptionsForUserByType", r -> {
            JsonObject me = r.member();
            String type = r.get("subType", "").toUpperCase();
            String key = type.equals("U") ? "users" : type.equals("F") ? "forums" : type.equals("T") ? "topics"
                    : type.equals("M") ? "monitors" : "keywords";
            JsonArray rows = new JsonArray();
            JsonObject out = new JsonObject();
            out.add(key, rows);
            if (me == null)
                return out;
            int count = Math.max(1, r.getInt("displayCount", 20));
            int from = (Math.max(1, r.getInt("pageNbr", 1)) - 1) * count;
            if (type.equals("K")) {
                JsonArray cats = new JsonArray();
                out.add("categories", cats);
                List<JsonObject> mine = new ArrayList<>();
                for (JsonElement e : list("keywords"))
                    if (id(e.getAsJsonObject(), "memberId") == id(me, "id"))
                        mine.add(e.getAsJsonObject());
                for (int i = from; i < Math.min(mine.size(), from + count); i++) {
                    JsonObject k = mine.get(i);
                    rows.add(row(k.get("keyword"), k.get("id"), null, k.get("frequency")));
                    for (JsonElement c : k.getAsJsonArray("categories"))
                        cats.add(row(k.get("id"), c));
                }
                return out;
            }
            List<JsonObject> mine = subscriptions(id(me, "id"), type);
            for (int i = from; i < Math.min(mine.size(), from + count); i++) {
                JsonObject s = mine.get(i);
                Object email = s.get("email").getAsBoolean(), push = s.get("push").getAsBoolean();
                int target = id(s, "subscribedId");
                if (type.equals("F")) {
                    JsonObject f = ForumsApi.forum(target);
                    rows.add(row(target, f == null ? "Forum " + target : text(f, "name"), null, null, null, null, null, null,
                            email, push, s.get("id")));
                } else if (type.equals("T")) {
                    JsonObject t = ForumsApi.topic(target);
                    JsonObject f = t == null ? null : ForumsApi.forum(id(t, "forumId"));
                    rows.add(row(null, null, null, target, null, t == null ? "Topic " + target : text(t, "subject"), null, null,
                            email, push, s.get("id"), t != null && t.has("isCase") && t.get("isCase").getAsBoolean(),
                            t == null ? null : t.get("forumId"), f == null ? "" : text(f, "name"), null, null,
                            t == null ? "" : ForumsApi.starter(t), t == null ? 0 : id(t, "viewCount"), t == null ? 0 : ForumsApi.replies(t).size()));
                } else {
                    JsonObject m = ApiServer.member(target);
                    rows.add(row(target, null, null, null, null, null, null, null, email, push, s.get("id"), name(m), str(m, "avatar")));
                }
            }
            return out;
        });

        api.on("jSubsUpdateSubscription", r -> {
            JsonObject me = r.member();
            int sub = r.getInt("subscriptionID", 0);
            for (JsonElement e : list("subscriptions")) {
                JsonObject s = e.getAsJsonObject();
                if (me != null && id(s, "id") == sub && id(s, "memberId") == id(me, "id")) {
                    s.addProperty("email", "1".equals(r.get("goEmail")));
                    s.addProperty("push", "1".equals(r.get("goPush")));
                    return result("result", "success");
                }
            }
            return result("error", "-1");
        });

        api.on("jSubsAddUpdateKeyword", r -> {
            JsonObject me = r.member();
            String word = r.get("keyword", "").trim();
            if (me == null || word.isEmpty())
                return result("error", "-1");
            JsonObject k = null;
            for (JsonElement e : list("keywords"))
                if (id(e.getAsJsonObject(), "id") == r.getInt("keywordID", 0) && id(e.getAsJsonObject(), "memberId") == id(me, "id"))
                    k = e.getAsJsonObject();
            if (k == null) {
                k = new JsonObject();
                k.addProperty("id", nextId());
                k.addProperty("memberId", id(me, "id"));
                list("keywords").add(k);
            }
            k.addProperty("keyword", word);
            k.addProperty("frequency", r.getInt("frequencyID", 1) == 2 ? 2 : 1);
            JsonArray cats = new JsonArray();
            for (String c : r.get("categories", "0").split("\\|"))
                if (c.trim().matches("[1-6]"))
                    cats.add(Integer.parseInt(c.trim()));
            k.add("categories", cats);
            JsonObject out = result("result", "success");
            out.add("keywordID", k.get("id"));
            return out;
        });

        api.on("jSubsDeleteKeyword", r -> {
            JsonObject me = r.member();
            if (me == null)
                return result("error", "-1");
            int keyword = r.getInt("keywordID", 0);
            removeIf(list("keywords"), k -> id(k, "id") == keyword && id(k, "memberId") == id(me, "id"));
            return result("result", "success");
        });

        api.on("jSubsDeleteSubscriptions", r -> {
            JsonObject me = r.member();
            if (me == null)
                return result("error", "-1");
            List<String> ids = List.of(r.get("subscriptionIDs", "").split("[,|]"));
            removeIf(list("subscriptions"), s -> id(s, "memberId") == id(me, "id") && ids.contains(str(s, "id")));
            return result("result", "success");
        });
    }

    /** Request key of jProfileUpdatePublicInfo and the member field it sets. */
    static final String[][] PROFILE_FIELDS = {{"FullName", "name"}, {"Location", "location"}, {"Occupation", "occupation"},
            {"GradSchool", "graduationSchool"}, {"Company", "companyName"}, {"HomePage", "homePage"}, {"Movies", "movies"},
            {"Books", "books"}, {"Music", "music"}, {"TV", "tv"}, {"Sports", "sports"}, {"Additional", "additionalInterests"}};

    // For the other areas' answers that show this store (profile flags, unread count).

    public static boolean isFollowing(int memberId, int otherId) {
        return subscription(memberId, "U", otherId) != null;
    }

    /** Whether memberId has blocked otherId. */
    public static boolean blocks(int memberId, int otherId) {
        for (JsonElement e : list("blocks"))
            if (id(e.getAsJsonObject(), "memberId") == memberId && id(e.getAsJsonObject(), "blockedId") == otherId)
                return true;
        return false;
    }

    public static int unreadCount(int memberId) {
        int n = 0;
        for (JsonElement e : list("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (id(m, "owner") == memberId && id(m, "folder") == INBOX && !m.get("read").getAsBoolean())
                n++;
        }
        return n;
    }

    // Store helpers

    static JsonArray list(String key) {
        JsonObject d = ApiServer.data("messages");
        if (!d.has(key))
            d.add(key, new JsonArray());
        return d.getAsJsonArray(key);
    }

    static int nextId() {
        JsonObject d = ApiServer.data("messages");
        int id = d.has("nextId") ? d.get("nextId").getAsInt() : 10000;
        d.addProperty("nextId", id + 1);
        return id;
    }

    static JsonObject newMessage(int owner, int folder, int sender, int recipient, String subject, String body, long date, boolean read) {
        JsonObject m = new JsonObject();
        m.addProperty("id", nextId());
        m.addProperty("owner", owner);
        m.addProperty("folder", folder);
        m.addProperty("senderId", sender);
        m.addProperty("recipientId", recipient);
        m.addProperty("subject", subject);
        m.addProperty("body", body);
        m.addProperty("date", date);
        m.addProperty("read", read);
        list("messages").add(m);
        return m;
    }

    static JsonObject message(int id, int owner) {
        for (JsonElement e : list("messages"))
            if (id(e.getAsJsonObject(), "id") == id && id(e.getAsJsonObject(), "owner") == owner)
                return e.getAsJsonObject();
        return null;
    }

    static JsonObject subscription(int memberId, String type, int target) {
        for (JsonObject s : subscriptions(memberId, type))
            if (id(s, "subscribedId") == target)
                return s;
        return null;
    }

    static List<JsonObject> subscriptions(int memberId, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list("subscriptions")) {
            JsonObject s = e.getAsJsonObject();
            if (id(s, "memberId") == memberId && str(s, "type").equals(type))
                out.add(s);
        }
        return out;
    }

    static void removeIf(JsonArray a, java.util.function.Predicate<JsonObject> p) {
        for (Iterator<JsonElement> it = a.iterator(); it.hasNext(); )
            if (p.test(it.next().getAsJsonObject()))
                it.remove();
    }

    static int id(JsonObject o, String k) {
        try {
            return o == null || !o.has(k) || o.get(k).isJsonNull() ? 0 : o.get(k).getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String text(JsonObject o, String k) {
        return str(o, k);
    }

    static String name(JsonObject m) {
        String n = str(m, "displayName");
        return n.isEmpty() ? str(m, "username") : n;
    }

    static boolean pmEmail(JsonObject m) {
        return m != null && m.has("pm_email") && m.get("pm_email").getAsBoolean();
    }

    static JsonObject result(String k, Object v) {
        JsonObject o = new JsonObject();
        o.add(k, GSON.toJsonTree(v));
        return o;
    }

    static JsonArray row(Object... cells) {
        JsonArray a = new JsonArray();
        for (Object c : cells)
            a.add(c instanceof JsonElement ? (JsonElement) c : GSON.toJsonTree(c));
        return a;
    }

    /** Reverses the app's entity encoding of outgoing text. */
    static String decode(String s) {
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16)))));
        m.appendTail(sb);
        return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&nbsp;", "\u00a0").replace("&amp;", "&");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
