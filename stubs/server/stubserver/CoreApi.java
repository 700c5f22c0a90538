package stubserver;

import static stubserver.ApiServer.str;
import static stubserver.ApiServer.bool;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.UUID;

/**
 * The replacement server's core calls: login (password check, one token per member), member
 * profiles, unread message count, device registration, password reminders, feedback, and the
 * post image upload service. Members: data/members.json (keys named as the app's UserProfile
 * fields, plus password, token, status, isAdmin, isTimeout); devices, reminders and feedback:
 * data/core.json.
 */
public class CoreApi {

    public static void register(ApiServer api) {

        // Login. Failures send the member's status (-5 .. -1) or 0 for a wrong name or password,
        // always with memberID 0.
        api.on("jLoginMember", r -> {
            String login = r.get("login", "").trim();
            String password = r.get("pswd", "");
            JsonObject m = null;
            for (JsonElement e : ApiServer.members()) {
                JsonObject c = e.getAsJsonObject();
                if (login.equalsIgnoreCase(str(c, "username")) || login.equalsIgnoreCase(str(c, "email")))
                    m = c;
            }
            JsonObject out = new JsonObject();
            if (m == null || !password.equals(str(m, "password"))) {
                out.addProperty("status", 0);
                out.addProperty("memberID", 0);
            } else if (m.get("status").getAsInt() <= 0) {
                out.addProperty("status", m.get("status").getAsInt());
                out.addProperty("memberID", 0);
            } else {
                // A member keeps one token, so a second login (the upload host's) doesn't end the first.
                if (m.get("token").getAsString().isEmpty())
                    m.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
                String token = m.get("token").getAsString();
                m.addProperty("lastVisitedDate", System.currentTimeMillis());
                out.addProperty("status", 1);
                out.addProperty("memberID", m.get("id").getAsInt());
                out.addProperty("token", token);
                out.addProperty("isAdmin", bool(m, "isAdmin"));
                out.addProperty("isVerified", bool(m, "isVerified"));
                out.addProperty("isTimeout", bool(m, "isTimeout"));
                out.addProperty("message", "");
            }
            JsonObject reply = new JsonObject();
            reply.add("login", out);
            return reply;
        });

        // A member's profile as one positional row of 44 values; none for an unknown id.
        api.on("jGetUserByID", r -> {
            JsonArray rows = new JsonArray();
            JsonObject m = ApiServer.member(r.getInt("userID", 0));
            if (m != null)
                rows.add(memberRow(m, r.member()));
            JsonObject out = new JsonObject();
            out.add("MemberInfo", rows);
            return out;
        });

        api.on("jGetNewMessageCount", r -> {
            JsonObject me = r.member();
            JsonObject out = new JsonObject();
            out.addProperty("messageCnt", me == null ? 0 : MessagesApi.unreadCount(me.get("id").getAsInt()));
            return out;
        });

        // Registers (or updates) this device for the member.
        api.on("jAddUpdateDevice", r -> {
            JsonArray devices = store("devices");
            String deviceId = r.get("deviceID", "");
            int memberId = r.getInt("memberID", 0);
            JsonObject d = null;
            for (JsonElement e : devices) {
                JsonObject c = e.getAsJsonObject();
                if (str(c, "deviceID").equals(deviceId) && str(c, "deviceName").equals(r.get("deviceName", "")))
                    d = c;
            }
            if (d == null) {
                d = new JsonObject();
                devices.add(d);
            }
            d.addProperty("deviceID", deviceId);
            d.addProperty("memberID", memberId);
            d.addProperty("siteID", r.get("siteID", ""));
            d.addProperty("deviceType", r.get("deviceType", ""));
            d.addProperty("deviceName", r.get("deviceName", ""));
            d.addProperty("deviceLanguage", r.get("deviceLanguage", ""));
            JsonObject out = new JsonObject();
            out.addProperty("result", 1);
            return out;
        });

        // Password reminder (or activation mail): 1 when a member has that address, else 0.
        api.on("jSendPswdReminderOrActivationEmail", r -> {
            String email = r.get("email", "").trim();
            int result = 0;
            for (JsonElement e : ApiServer.members()) {
                JsonObject m = e.getAsJsonObject();
                if (!email.isEmpty() && email.equalsIgnoreCase(str(m, "email"))) {
                    JsonObject mail = new JsonObject();
                    mail.addProperty("memberId", m.get("id").getAsInt());
                    mail.addProperty("email", str(m, "email"));
                    mail.addProperty("reminder", "true".equalsIgnoreCase(r.get("sendReminder", "")));
                    mail.addProperty("activation", "true".equalsIgnoreCase(r.get("sendActivation", "")));
                    mail.addProperty("date", System.currentTimeMillis());
                    store("passwordEmails").add(mail);
                    result = 1;
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("result", result);
            return out;
        });

        api.on("jFeedbackSendEmail", r -> {
            JsonObject me = r.member();
            JsonObject f = new JsonObject();
            f.addProperty("memberId", me == null ? 0 : me.get("id").getAsInt());
            f.addProperty("siteID", r.get("siteID", ""));
            f.addProperty("subject", r.get("subject", ""));
            f.addProperty("htmlBody", r.get("htmlBody", ""));
            f.addProperty("date", System.currentTimeMillis());
            store("feedback").add(f);
            JsonObject out = new JsonObject();
            out.addProperty("result", 1);
            return out;
        });

        // The image upload service for posts: UserID, OrigImgExt and EncodedImage (Base64). The
        // image is kept at <UserUploadsUrl><UserID>/<imageName>.
        api.on("UploadPostImageAsJpeg", r -> {
            JsonObject m = ApiServer.member(r.getInt("UserID", 0));
            String image = r.get("EncodedImage", "");
            String name = "";
            if (m != null && !image.isEmpty()) {
                String ext = r.get("OrigImgExt", "jpeg").replaceAll("[^A-Za-z0-9]", "");
                name = "post_" + System.currentTimeMillis() + "." + (ext.isEmpty() ? "jpeg" : ext);
                ApiServer.putFile("useruploads/" + m.get("id").getAsInt() + "/" + name, Base64.getMimeDecoder().decode(image));
            }
            JsonObject out = new JsonObject();
            out.addProperty("imageName", name);
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://www.main-site.example/\">"
                    + out + "</string>";
        });
    }

    /** MemberInfo row: the order of the app's UserProfile fields. */
    static JsonArray memberRow(JsonObject m, JsonObject viewer) {
        int id = m.get("id").getAsInt();
        boolean self = viewer != null && viewer.get("id").getAsInt() == id;
        int viewerId = viewer == null ? 0 : viewer.get("id").getAsInt();
        JsonArray row = new JsonArray();
        row.add(String.valueOf(id));
        row.add(str(m, "username"));
        row.add(self || bool(m, "allowEmail") ? str(m, "email") : "");
        for (String k : new String[] {"displayName", "name", "location", "occupation", "homePage", "graduationSchool",
                "companyName", "signature", "signatureImage"})
            row.add(str(m, k));
        row.add(str(m, "signatureImage").isEmpty() ? "" : "/files/useruploads/" + id + "/" + str(m, "signatureImage"));
        row.add(bool(m, "showSignatureText"));
        row.add(bool(m, "showSignatureImage"));
        row.add(str(m, "avatar"));
        row.add(str(m, "postsPerPage"));
        row.add(bool(m, "isDecending"));
        row.add(bool(m, "allowEmail"));
        row.add(str(m, "meritBadges"));
        row.add(bool(m, "isBanned"));
        row.add(bool(m, "isActive"));
        row.add(ForumsApi.shortDate(m, "lastPostDate"));
        row.add(ForumsApi.shortDate(m, "joinDate"));
        row.add(date(m, "lastVisitedDate"));
        row.add(bool(m, "isBanned") ? date(m, "lastVisitedDate") : "");
        row.add(str(m, "postCount"));
        row.add(bool(m, "pm_email"));
        row.add(bool(m, "showImageTab"));
        row.add(str(m, "hasDirectory"));
        row.add(bool(m, "isVerified"));
        row.add(viewerId != 0 && !self && MessagesApi.isFollowing(viewerId, id));
        for (String k : new String[] {"movies", "books", "music", "tv", "sports", "additionalInterests"})
            row.add(str(m, k));
        row.add(viewerId != 0 && !self && MessagesApi.blocks(viewerId, id));
        row.add("");
        row.add("");
        row.add("");
        row.add(str(m, "locationID"));
        row.add(str(m, "actualLocation"));
        return row;
    }

    static JsonArray store(String key) {
        JsonObject d = ApiServer.data("core");
        if (!d.has(key))
            d.add(key, new JsonArray());
        return d.getAsJsonArray(key);
    }

    static String date(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? ApiServer.date(o.get(k).getAsLong()) : "";
    }
}
