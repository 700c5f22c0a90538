/*
 * Serves continuing-education calls by registering one handler per call name on ApiServer. Every
 * handler reads and changes the one shared JSON object returned by d(), so a review, taken record,
 * evaluation, profile or purchase written by one call shows up in later calls. Records are found
 * by scanning the store's arrays through list(). Replies are built with row(), a fixed-length
 * array of nulls with values set at chosen indexes, and page() cuts the lists into pages. A member
 * id of 0 stands for a logged-out caller. Recording a view or an exam result first asks owes()
 * whether the member still has to pay.
 */
package stubserver;

import static stubserver.ApiServer.str;
import static stubserver.ApiServer.bool;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The replacement server's continuing-education calls: categories, courses and series, a course's
 * detail with the member's status, exams, evaluations, reviews, member demographics, and the
 * commerce calls (jComm*) of the purchase screen. Store: data/ce.json. Rows are positional arrays
 * in the column order the app reads.
 *
 * Billing: jCommProcessSale charges nothing. It checks the promotion code, the card number and the
 * amount, then declines the sale (error 4), so nothing is ever bought through it. Only test code may
 * set salesApproved to show the paid path.
 */
public class CeApi {

    /** Set only by test code, to show the paid path. Nothing in the app, settings or server start sets it. */
    public static boolean salesApproved = false;

    static final int COURSE_INFO_COLUMNS = 52;

    static JsonObject d() {
        return ApiServer.data("ce");
    }

    public static void register(ApiServer api) {
        api.on("jCEGetCategories", r -> {
            JsonArray rows = new JsonArray();
            for (JsonObject c : list("categories")) {
                int count = 0;
                for (JsonObject course : list("courses"))
                    if (num(course, "categoryId") == num(c, "id"))
                        count++;
                rows.add(row(3, 0, c.get("id"), 1, c.get("title"), 2, count));
            }
            return obj("Categories", rows);
        });
        api.on("jCESearchCourses", CeApi::search);
        api.on("jCEGetCoursesByMember", r -> {
            int m = memberId(r);
            List<JsonObject> taken = new ArrayList<>();
            for (JsonObject t : list("taken"))
                if (num(t, "memberId") == m && course(num(t, "courseId")) != null)
                    taken.add(t);
            taken.sort(Comparator.comparingLong((JsonObject t) -> t.get("viewDate").getAsLong()).reversed());
            JsonArray rows = new JsonArray();
            for (JsonObject t : page(taken, r.getInt("pageNumber", 1), r.getInt("displayCount", 20))) {
                JsonObject c = course(num(t, "courseId"));
                rows.add(row(19, 0, c.get("id"), 1, c.get("name"), 2, c.get("speaker"), 3, c.get("ceCredits"),
                        4, date(t.get("examDate")), 5, has(t, "examDate"), 6, bool(t, "examPassed"), 7, date(t.get("viewDate")),
                        8, c.get("formatType"), 9, c.get("formatTypeId"), 10, "1", 11, "Online",
                        12, str(memberData(m), "registrationNumber"), 13, "0", 14, "", 15, "" + m + c.get("id"),
                        16, c.get("image"), 18, c.get("image")));
            }
            return obj("Table1", rows);
        });
        api.on("jCEGetCourseDetail", r -> {
            JsonObject c = course(r.getInt("courseID", 0));
            if (c == null)
                return obj("CourseInfo", new JsonArray());
            int m = memberId(r);
            JsonObject s = series(num(c, "seriesId"));
            JsonObject out = new JsonObject();
            out.add("SeriesInfo", s == null ? new JsonArray() : one(seriesInfoRow(s, m)));
            out.add("CourseInfo", one(courseInfoRow(c, m)));
            out.add("Objectives", c.getAsJsonArray("objectives"));
            if (m > 0)
                out.add("MemberCourseStatus", one(courseStatusRow(c, m)));
            if (s != null)
                out.add("MemberSeriesStatus", one(seriesStatusRow(s, m)));
            return out;
        });
        api.on("jCEGetSeriesInfo", r -> {
            JsonObject s = series(r.getInt("seriesID", 0));
            if (s == null)
                return obj("SeriesInfo", new JsonArray());
            int m = memberId(r);
            JsonObject out = obj("SeriesInfo", one(seriesInfoRow(s, m)));
            out.add("MemberSeriesStatus", one(seriesStatusRow(s, m)));
            JsonArray rows = new JsonArray();
            for (JsonObject c : seriesCourses(s))
                rows.add(row(24, 0, c.get("id"), 1, c.get("name"), 2, c.get("shortDescription"), 3, c.get("speaker"),
                        4, c.get("runningTime"), 5, c.get("categoryId"), 6, categoryName(c), 10, c.get("image"),
                        11, c.get("ceCredits"), 12, mbLink(c), 13, "", 14, average(reviewsOf(c)), 15, recommendCount(reviewsOf(c)),
                        16, reviewsOf(c).size(), 17, c.get("formatType"), 18, c.get("formatTypeId"), 19, c.get("creditCost"),
                        20, c.get("viewCost"), 21, bool(s, "seriesOnly"), 22, paid(m, c, "view"), 23, paid(m, c, "credit")));
            out.add("SeriesCourses", rows);
            return out;
        });
        api.on("jCEGetRelatedCourses", r -> {
            JsonObject c = course(r.getInt("courseID", 0));
            List<JsonObject> related = new ArrayList<>();
            if (c != null) {
                for (JsonObject o : list("courses"))
                    if (o != c && num(o, "categoryId") == num(c, "categoryId"))
                        related.add(o);
                for (JsonObject o : list("courses"))
                    if (o != c && !related.contains(o) && related.size() < 5)
                        related.add(o);
            }
            JsonArray rows = new JsonArray();
            for (JsonObject o : related) {
                List<JsonObject> reviews = reviewsOf(o);
                rows.add(row(28, 0, o.get("id"), 1, o.get("seriesId"), 2, o.get("name"), 4, o.get("shortDescription"),
                        5, o.get("speaker"), 6, ApiServer.date(o.get("startDate").getAsLong()), 7, o.get("runningTime"),
                        8, categoryName(o), 9, o.get("ceCredits"), 10, o.get("views"), 11, o.get("viewCost"), 12, o.get("creditCost"),
                        16, o.get("image"), 17, average(reviews), 18, reviews.size(), 19, "", 20, mbLink(o), 21, "1",
                        22, o.get("formatType"), 23, "0", 24, o.get("formatTypeId"), 25, "0", 26, o.get("categoryId"), 27, "1"));
            }
            return obj("Related", rows);
        });
        api.on("jCEGetReviewsByCourseID", r -> {
            JsonObject c = course(r.getInt("courseID", 0));
            List<JsonObject> all = c == null ? new ArrayList<>() : reviewsOf(c);
            all.sort(Comparator.comparingLong((JsonObject v) -> v.get("date").getAsLong()).reversed());
            JsonArray over = new JsonArray();
            JsonArray sub = new JsonArray();
            for (JsonObject v : page(all, r.getInt("pageNbr", 1), r.getInt("displayCount", 20))) {
                over.add(row(9, 0, v.get("id"), 1, v.get("memberId"), 2, v.get("title"), 3, v.get("overall"), 4, v.get("comments"),
                        5, v.get("recommend"), 6, ApiServer.date(v.get("date").getAsLong()), 7, v.get("displayName"), 8, v.get("avatar")));
                for (JsonObject q : list("reviewQuestions"))
                    if (v.getAsJsonObject("ratings").has(str(q, "id")))
                        sub.add(row(4, 0, v.get("id"), 1, q.get("id"), 2, q.get("text"), 3, v.getAsJsonObject("ratings").get(str(q, "id"))));
            }
            JsonArray avgSub = new JsonArray();
            if (!all.isEmpty())
                for (JsonObject q : list("reviewQuestions")) {
                    int sum = 0, n = 0;
                    for (JsonObject v : all)
                        if (v.getAsJsonObject("ratings").has(str(q, "id"))) {
                            sum += v.getAsJsonObject("ratings").get(str(q, "id")).getAsInt();
                            n++;
                        }
                    if (n > 0)
                        avgSub.add(row(2, 0, q.get("text"), 1, Math.round((float) sum / n)));
                }
            JsonObject out = obj("OverReview", over);
            out.add("SubQuestionReviews", sub);
            out.add("AvgSubQuestionReviews", avgSub);
            out.add("AvgOverallReviews", one(row(2, 0, average(all), 1, recommendCount(all))));
            return out;
        });
        api.on("jCEGetReviewQuestionsByCourseID", r -> obj("SubQuestions", questionRows(list("reviewQuestions"))));
        api.on("jCEInsertCourseReview", r -> {
            int m = memberId(r);
            JsonObject c = course(r.getInt("courseID", 0));
            if (m == 0 || c == null || taken(m, c) == null)
                return new JsonObject();
            for (JsonObject v : reviewsOf(c))
                if (num(v, "memberId") == m)
                    return new JsonObject();
            JsonObject ratings = new JsonObject();
            Matcher x = Pattern.compile("questionid=\"(\\d+)\" response=\"(\\d+)\"").matcher(r.get("strXML", ""));
            while (x.find())
                ratings.addProperty(x.group(1), Math.max(1, Math.min(5, Integer.parseInt(x.group(2)))));
            JsonObject v = new JsonObject();
            v.addProperty("id", nextId("review"));
            v.addProperty("courseId", num(c, "id"));
            v.addProperty("memberId", m);
            v.addProperty("displayName", displayName(r.member()));
            v.addProperty("avatar", str(r.member(), "avatar"));
            v.addProperty("title", r.get("title", ""));
            v.addProperty("overall", Math.max(1, Math.min(5, r.getInt("overall", 1))));
            v.addProperty("comments", r.get("comments", ""));
            v.addProperty("recommend", "true".equals(r.get("recommend")));
            v.addProperty("date", System.currentTimeMillis());
            v.add("ratings", ratings);
            d().getAsJsonArray("reviews").add(v);
            return result(v.get("id").getAsInt());
        });
        api.on("jCEGetCourseExam", r -> {
            JsonArray questions = new JsonArray();
            JsonArray answers = new JsonArray();
            JsonArray exam = d().getAsJsonObject("exams").getAsJsonArray("" + r.getInt("courseID", 0));
            if (exam != null)
                for (JsonElement e : exam) {
                    JsonObject q = e.getAsJsonObject();
                    questions.add(row(2, 0, q.get("id"), 1, q.get("text")));
                    for (JsonElement a : q.getAsJsonArray("answers"))
                        answers.add(row(4, 0, q.get("id"), 1, a.getAsJsonObject().get("id"), 2, a.getAsJsonObject().get("text"),
                                3, a.getAsJsonObject().get("correct")));
                }
            JsonObject out = obj("ExamQuestions", questions);
            out.add("ExamAnswers", answers);
            return out;
        });
        api.on("jCEInsertCourseTaken", r -> {
            int m = memberId(r);
            JsonObject c = course(r.getInt("courseID", 0));
            if (m == 0 || c == null)
                return new JsonObject();
            boolean exam = "true".equals(r.get("isExam"));
            if (exam ? owes(m, c, "credit") : owes(m, c, "view"))
                return new JsonObject();
            JsonObject t = taken(m, c);
            if (t == null) {
                t = new JsonObject();
                t.addProperty("memberId", m);
                t.addProperty("courseId", num(c, "id"));
                t.addProperty("viewDate", System.currentTimeMillis());
                t.add("examDate", JsonNull.INSTANCE);
                t.addProperty("examPassed", false);
                d().getAsJsonArray("taken").add(t);
            } else if (!exam) {
                t.addProperty("viewDate", System.currentTimeMillis());
            }
            return result(1);
        });
        api.on("jCEUpdateCourseTakenWithExamResults", r -> {
            int m = memberId(r);
            JsonObject c = course(r.getInt("courseID", 0));
            if (m == 0 || c == null || owes(m, c, "credit") || !d().getAsJsonObject("exams").has(str(c, "id")))
                return new JsonObject();
            JsonObject t = taken(m, c);
            if (t == null)
                return new JsonObject();
            if ("true".equals(r.get("examPassed"))) {
                t.addProperty("examPassed", true);
                t.addProperty("examDate", System.currentTimeMillis());
            }
            return result(1);
        });
        api.on("jCEGetCourseEvaluation", r -> obj("Questions", questionRows(list("evaluationQuestions"))));
        api.on("jCESaveCourseEvaluation", r -> {
            int m = memberId(r);
            JsonObject c = course(r.getInt("courseID", 0));
            if (m == 0 || c == null)
                return new JsonObject();
            JsonObject answers = new JsonObject();
            Matcher x = Pattern.compile("id=\"(\\d+)\" answer=\"(\\d+)\"").matcher(r.get("answerXML", ""));
            while (x.find())
                answers.addProperty(x.group(1), Math.max(1, Math.min(5, Integer.parseInt(x.group(2)))));
            JsonArray evaluations = d().getAsJsonArray("evaluations");
            for (int i = evaluations.size() - 1; i >= 0; i--) {
                JsonObject e = evaluations.get(i).getAsJsonObject();
                if (num(e, "memberId") == m && num(e, "courseId") == num(c, "id"))
                    evaluations.remove(i);
            }
            JsonObject e = new JsonObject();
            e.addProperty("memberId", m);
            e.addProperty("courseId", num(c, "id"));
            e.add("answers", answers);
            e.addProperty("comments", r.get("comments", ""));
            e.addProperty("other", r.get("other", ""));
            e.addProperty("date", System.currentTimeMillis());
            evaluations.add(e);
            return result(1);
        });
        api.on("jCESaveAgdNumber", r -> {
            int m = memberId(r);
            if (m == 0)
                return new JsonObject();
            memberData(m).addProperty("agdNumber", r.get("agdNumber", "").trim());
            return result(1);
        });
        api.on("jCEGetMemberData", r -> {
            int m = memberId(r);
            if (m == 0 || !d().getAsJsonObject("memberData").has("" + m))
                return obj("Member Data", new JsonArray());
            JsonObject md = memberData(m);
            return obj("Member Data", one(row(43, 0, m, 3, md.get("email"), 7, md.get("firstName"), 8, md.get("middleInit"),
                    9, md.get("lastName"), 13, md.get("phone"), 18, md.get("title"), 20, md.get("address1"), 21, md.get("address2"),
                    22, md.get("city"), 23, md.get("state"), 25, md.get("zip"), 26, md.get("country"), 27, md.get("salutation"),
                    41, md.get("license"), 42, md.get("agdNumber"))));
        });
        api.on("jCESaveMemberData", r -> {
            int m = memberId(r);
            if (m == 0)
                return obj("error", new JsonPrimitive("Please log in and try again"));
            String[][] fields = {{"salutation", "salutation"}, {"firstName", "firstName"}, {"middleInit", "middleInit"},
                    {"lastName", "lastName"}, {"title", "title"}, {"address1", "address1"}, {"address2", "address2"}, {"city", "city"},
                    {"state", "state"}, {"country", "country"}, {"zipCode", "zip"}, {"workPhone", "phone"}, {"license", "license"},
                    {"agdNumber", "agdNumber"}, {"email", "email"}};
            for (String k : new String[] {"firstName", "lastName", "address1", "city", "state", "country", "zipCode", "workPhone", "email"})
                if (r.get(k, "").trim().isEmpty())
                    return obj("error", new JsonPrimitive(k + " is required"));
            JsonObject md = memberData(m);
            for (String[] f : fields)
                md.addProperty(f[1], r.get(f[0], "").trim());
            return result(1);
        });
        api.on("jCommGetMemberCommerceInfo", r -> {
            int m = memberId(r);
            if (m == 0 || !d().getAsJsonObject("memberData").has("" + m))
                return obj("Billing", new JsonArray());
            JsonObject md = memberData(m);
            return obj("Billing", one(row(11, 0, m, 1, md.get("firstName"), 2, md.get("lastName"), 3, md.get("address1"),
                    4, md.get("address2"), 5, md.get("city"), 6, md.get("state"), 8, md.get("zip"), 9, md.get("country"), 10, md.get("email"))));
        });
        api.on("jCommCheckPromoCode", r -> {
            int m = memberId(r);
            if (m == 0)
                return obj("Error", new JsonPrimitive(500));
            JsonObject p = promo(r.get("promoCode", ""));
            int error = promoError(p, m, r.getInt("saleItemID", 0), r.get("itemTypeID", ""));
            if (error != 0)
                return obj("Error", new JsonPrimitive(error));
            double amount = parseAmount(r.get("itemAmount"));
            return obj("CartItems", one(row(6, 0, true, 1, p.get("code"), 2, r.get("itemTypeID", ""),
                    3, String.format(Locale.US, "%.2f", -discount(p, amount)), 4, "1", 5, p.get("description"))));
        });
        api.on("jCommProcessSale", CeApi::processSale);
    }

    /** Validates the sale like a card processor would, then declines it unless test code has set salesApproved. */
    static Object processSale(ApiServer.Req r) {
        int m = memberId(r);
        String type = r.get("itemTypeID", "");
        int itemId = r.getInt("itemID", 0);
        JsonObject item = type.matches("[123]") ? course(itemId) : type.matches("[789]") ? series(itemId) : null;
        if (m == 0 || item == null)
            return error(0);
        boolean view = type.equals("1") || type.equals("2") || type.equals("7") || type.equals("8");
        boolean credit = type.equals("1") || type.equals("3") || type.equals("7") || type.equals("9");
        String code = r.get("promoCode", "").trim();
        JsonObject p = null;
        if (!code.isEmpty()) {
            p = promo(code);
            int e = promoError(p, m, itemId, type);
            if (e != 0)
                return error(e);
        }
        int price = (view ? num(item, "viewCost") : 0) + (credit ? num(item, "creditCost") : 0);
        double expected = Math.max(0, price - (p == null ? 0 : discount(p, price)));
        double amount = parseAmount(r.get("amount"));
        if (Math.abs(amount - expected) > 0.005)
            return error(0);
        if (expected > 0 && !cardNumberValid(r.get("cardNbr", "")))
            return error(5);
        if (!salesApproved)
            return error(4);
        JsonObject purchase = new JsonObject();
        purchase.addProperty("id", nextId("purchase"));
        purchase.addProperty("memberId", m);
        purchase.addProperty("type", type.matches("[123]") ? "course" : "series");
        purchase.addProperty("itemId", itemId);
        purchase.addProperty("view", view);
        purchase.addProperty("credit", credit);
        purchase.addProperty("amount", expected);
        purchase.addProperty("date", System.currentTimeMillis());
        d().getAsJsonArray("purchases").add(purchase);
        if (p != null)
            p.getAsJsonArray("redeemedBy").add(m);
        return obj("saleResults", one(row(4, 0, nextId("order"), 1, "Approved", 2, String.format(Locale.US, "%.2f", expected), 3, itemId)));
    }

    static Object search(ApiServer.Req r) {
        int cat = r.getInt("categoryID", 0);
        String kw = r.get("keyword", "").trim().toLowerCase(Locale.US);
        boolean free = kw.equals("free");
        List<JsonArray> rows = new ArrayList<>();
        for (JsonObject s : list("series"))
            if ((cat == 0 || num(s, "categoryId") == cat) && (free ? num(s, "viewCost") == 0
                    : matches(kw, s, "title", "shortDescription", "speaker", "description")))
                rows.add(seriesSearchRow(s));
        List<JsonObject> courses = new ArrayList<>(list("courses"));
        courses.sort(Comparator.comparingLong((JsonObject c) -> c.get("startDate").getAsLong()).reversed());
        for (JsonObject c : courses)
            if ((cat == 0 || num(c, "categoryId") == cat) && (free ? num(c, "viewCost") == 0
                    : matches(kw, c, "name", "shortDescription", "speaker", "description")))
                rows.add(courseSearchRow(c));
        JsonArray out = new JsonArray();
        for (JsonArray a : page(rows, r.getInt("pageNbr", 1), r.getInt("displayCount", 20)))
            out.add(a);
        return obj("Courses", out);
    }

    static boolean matches(String kw, JsonObject o, String... keys) {
        if (kw.isEmpty())
            return true;
        for (String k : keys)
            if (str(o, k).toLowerCase(Locale.US).contains(kw))
                return true;
        return false;
    }

    static JsonArray courseSearchRow(JsonObject c) {
        JsonObject s = series(num(c, "seriesId"));
        List<JsonObject> reviews = reviewsOf(c);
        JsonArray a = row(44, 0, c.get("id"), 1, false, 2, c.get("id"), 3, c.get("seriesId"), 4, "0", 5, c.get("name"),
                6, c.get("shortDescription"), 7, c.get("speaker"), 8, c.get("image"), 9, ApiServer.date(c.get("startDate").getAsLong()),
                10, "1", 11, c.get("runningTime"), 12, c.get("views"), 13, categoryName(c), 14, c.get("categoryId"), 15, c.get("ceCredits"),
                16, "", 17, c.get("viewCost"), 18, c.get("creditCost"), 19, "Online", 20, c.get("formatType"), 21, "1",
                22, c.get("formatTypeId"), 23, average(reviews), 24, recommendCount(reviews), 25, reviews.size(), 26, mbLink(c),
                28, s != null && bool(s, "seriesOnly"), 29, c.get("seriesId"), 36, "0", 43, c.get("image"));
        if (s != null) {
            a.set(31, s.get("viewCost"));
            a.set(32, s.get("creditCost"));
            a.set(34, new JsonPrimitive("" + seriesCourses(s).size()));
        }
        return a;
    }

    static JsonArray seriesSearchRow(JsonObject s) {
        List<JsonObject> reviews = seriesReviews(s);
        return row(44, 0, s.get("id"), 1, true, 2, 0, 3, s.get("id"), 5, s.get("title"), 6, s.get("shortDescription"),
                7, s.get("speaker"), 8, s.get("image"), 10, "" + seriesCourses(s).size(), 13, categoryName(s), 14, s.get("categoryId"),
                15, totalCredits(s), 17, s.get("viewCost"), 18, s.get("creditCost"), 23, average(reviews), 24, recommendCount(reviews),
                25, reviews.size(), 28, s.get("seriesOnly"), 35, s.get("forcePurchase"));
    }

    static JsonArray seriesInfoRow(JsonObject s, int m) {
        return row(27, 0, s.get("id"), 1, s.get("title"), 2, s.get("speaker"), 3, ApiServer.date(s.get("releaseDate").getAsLong()),
                4, ApiServer.date(s.get("expirationDate").getAsLong()), 5, categoryName(s), 6, s.get("categoryId"), 7, s.get("image"),
                8, s.get("description"), 9, s.get("shortDescription"), 10, "" + seriesCourses(s).size(), 11, totalCredits(s), 12, false,
                13, s.get("viewCost"), 14, s.get("creditCost"), 15, s.get("forceOrder"), 16, s.get("forcePurchase"), 17, false, 18, false,
                19, "0", 20, s.get("pricingType"), 21, s.get("seriesOnly"), 22, nextInSeries(s, m), 26, s.get("isExemptFromExemption"));
    }

    static JsonArray seriesStatusRow(JsonObject s, int m) {
        JsonObject md = m == 0 ? new JsonObject() : memberData(m);
        boolean view = seriesPaid(m, s, "view"), credit = seriesPaid(m, s, "credit");
        return row(8, 0, view, 1, credit, 2, view ? "1" : "", 3, credit ? "1" : "", 4, true, 5, num(md, "ceExclusionType"),
                6, str(md, "registrationNumber"), 7, bool(md, "subscribed"));
    }

    static JsonArray courseInfoRow(JsonObject c, int m) {
        List<JsonObject> reviews = reviewsOf(c);
        JsonObject s = series(num(c, "seriesId"));
        return row(COURSE_INFO_COLUMNS, 0, c.get("id"), 1, c.get("name"), 2, c.get("speaker"), 6, c.get("runningTime"),
                7, c.get("ceCredits"), 8, c.get("viewCost"), 9, c.get("creditCost"), 10, c.get("description"), 11, c.get("speakerBio"),
                13, c.get("image"), 14, categoryName(c), 16, url(str(c, "pdfUrl")), 17, mbLink(c), 19, c.get("image"),
                20, average(reviews), 22, reviews.size(), 23, c.get("formatType"), 24, c.get("formatTypeId"),
                25, url(str(c, "mobilePath")), 28, c.get("showADA"), 29, c.get("showAGD"), 43, s == null ? 0 : nextInSeries(s, m),
                49, c.get("image"), 50, c.get("courseText"), 51, false);
    }

    static JsonArray courseStatusRow(JsonObject c, int m) {
        JsonObject md = memberData(m);
        JsonObject t = taken(m, c);
        boolean passed = t != null && bool(t, "examPassed");
        boolean view = paid(m, c, "view"), credit = paid(m, c, "credit");
        boolean evaluated = false;
        for (JsonObject e : list("evaluations"))
            evaluated |= num(e, "memberId") == m && num(e, "courseId") == num(c, "id");
        boolean reviewed = false;
        for (JsonObject v : reviewsOf(c))
            reviewed |= num(v, "memberId") == m;
        return row(17, 0, view, 1, credit, 2, t != null, 3, reviewed, 4, passed,
                5, passed ? completed(t.get("examDate").getAsLong()) : null, 6, bool(c, "evaluation") && !evaluated && !passed,
                7, str(md, "agdNumber"), 8, view ? "1" : "", 9, credit ? "1" : "", 10, num(md, "ceExclusionType"),
                11, str(md, "registrationNumber"), 12, false, 13, false, 14, false, 15, false, 16, bool(md, "subscribed"));
    }

    /** The first course of a forced-order series the member has not passed; 0 when logged out or all are passed. */
    static int nextInSeries(JsonObject s, int m) {
        if (m == 0)
            return 0;
        for (JsonObject c : seriesCourses(s)) {
            JsonObject t = taken(m, c);
            if (t == null || !bool(t, "examPassed"))
                return num(c, "id");
        }
        return 0;
    }

    /** Whether the member has bought the view or credit part of a course, on its own or with its series. */
    static boolean paid(int m, JsonObject c, String part) {
        if (m == 0)
            return false;
        for (JsonObject p : list("purchases"))
            if (num(p, "memberId") == m && bool(p, part) && str(p, "type").equals("course") && num(p, "itemId") == num(c, "id"))
                return true;
        JsonObject s = series(num(c, "seriesId"));
        return s != null && seriesPaid(m, s, part);
    }

    static boolean seriesPaid(int m, JsonObject s, String part) {
        for (JsonObject p : list("purchases"))
            if (m != 0 && num(p, "memberId") == m && bool(p, part) && str(p, "type").equals("series") && num(p, "itemId") == num(s, "id"))
                return true;
        return false;
    }

    /** Whether the member still owes the view or credit price of a course (exemptions and subscriptions waive it). */
    static boolean owes(int m, JsonObject c, String part) {
        JsonObject s = series(num(c, "seriesId"));
        JsonObject priced = s != null && (bool(s, "forcePurchase") || bool(s, "seriesOnly")) ? s : c;
        int cost = num(priced, part.equals("view") ? "viewCost" : "creditCost");
        if (cost <= 0 || paid(m, c, part))
            return false;
        JsonObject md = memberData(m);
        int exclusion = num(md, "ceExclusionType");
        if (exclusion == 11 || exclusion == 13 || exclusion == 14 || (part.equals("view") && (exclusion == 12 || exclusion == 19)))
            return false;
        return !bool(md, "subscribed");
    }

    static JsonObject promo(String code) {
        for (JsonObject p : list("promoCodes"))
            if (str(p, "code").equalsIgnoreCase(code.trim()))
                return p;
        return null;
    }

    /** 0 when the code applies; 1 already redeemed by this member, 2 not for this item, 3 unknown code. */
    static int promoError(JsonObject p, int m, int itemId, String itemTypeId) {
        if (p == null)
            return 3;
        for (JsonElement e : p.getAsJsonArray("redeemedBy"))
            if (e.getAsInt() == m)
                return 1;
        if (num(p, "itemId") != 0 && num(p, "itemId") != itemId)
            return 2;
        JsonArray types = p.getAsJsonArray("itemTypeIDs");
        if (types.size() > 0 && !types.contains(new JsonPrimitive(itemTypeId)))
            return 2;
        return 0;
    }

    static double discount(JsonObject p, double amount) {
        double off = num(p, "percent") > 0 ? amount * num(p, "percent") / 100.0 : num(p, "amount");
        return Math.round(Math.min(off, amount) * 100) / 100.0;
    }

    static double parseAmount(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** Digits only, 13 to 19 of them, passing the Luhn check. */
    static boolean cardNumberValid(String number) {
        if (!number.matches("\\d{13,19}"))
            return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    static JsonObject error(int code) {
        return obj("error", new JsonPrimitive(code));
    }

    static JsonObject result(int value) {
        return obj("result", new JsonPrimitive(value));
    }

    static JsonArray questionRows(List<JsonObject> questions) {
        JsonArray rows = new JsonArray();
        for (JsonObject q : questions)
            rows.add(row(2, 0, q.get("id"), 1, q.get("text")));
        return rows;
    }

    static List<JsonObject> reviewsOf(JsonObject c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : list("reviews"))
            if (num(v, "courseId") == num(c, "id"))
                out.add(v);
        return out;
    }

    static List<JsonObject> seriesReviews(JsonObject s) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : seriesCourses(s))
            out.addAll(reviewsOf(c));
        return out;
    }

    static double average(List<JsonObject> reviews) {
        if (reviews.isEmpty())
            return 0;
        double sum = 0;
        for (JsonObject v : reviews)
            sum += num(v, "overall");
        return Math.round(sum / reviews.size() * 10) / 10.0;
    }

    static int recommendCount(List<JsonObject> reviews) {
        int n = 0;
        for (JsonObject v : reviews)
            if (bool(v, "recommend"))
                n++;
        return n;
    }

    static List<JsonObject> seriesCourses(JsonObject s) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : list("courses"))
            if (num(c, "seriesId") == num(s, "id"))
                out.add(c);
        out.sort(Comparator.comparingInt(c -> num(c, "seriesOrder")));
        return out;
    }

    static String totalCredits(JsonObject s) {
        double sum = 0;
        for (JsonObject c : seriesCourses(s))
            sum += Double.parseDouble(str(c, "ceCredits"));
        return sum == Math.floor(sum) ? "" + (int) sum : "" + sum;
    }

    static String categoryName(JsonObject o) {
        for (JsonObject c : list("categories"))
            if (num(c, "id") == num(o, "categoryId"))
                return str(c, "title");
        return "";
    }

    static String mbLink(JsonObject c) {
        return url("/messageboard/thread.aspx?f=" + num(c, "forumId") + "&t=" + num(c, "topicId"));
    }

    static String url(String path) {
        return path.isEmpty() ? "" : "http://127.0.0.1:" + ApiServer.port() + path;
    }

    static String completed(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("M/d/yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("America/Phoenix"));
        return f.format(new Date(ms));
    }

    static JsonElement date(JsonElement ms) {
        return ms == null || ms.isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(ApiServer.date(ms.getAsLong()));
    }

    static JsonObject course(int id) {
        for (JsonObject c : list("courses"))
            if (num(c, "id") == id)
                return c;
        return null;
    }

    static JsonObject series(int id) {
        for (JsonObject s : list("series"))
            if (num(s, "id") == id)
                return s;
        return null;
    }

    static JsonObject taken(int m, JsonObject c) {
        for (JsonObject t : list("taken"))
            if (num(t, "memberId") == m && num(t, "courseId") == num(c, "id"))
                return t;
        return null;
    }

    /** The member's CE profile (address, AGD number, exemptions), created from the member record when missing. */
    static JsonObject memberData(int m) {
        JsonObject all = d().getAsJsonObject("memberData");
        if (!all.has("" + m)) {
            JsonObject md = new JsonObject();
            JsonObject member = ApiServer.member(m);
            md.addProperty("email", str(member, "email"));
            md.addProperty("agdNumber", "");
            md.addProperty("ceExclusionType", 0);
            md.addProperty("subscribed", false);
            md.addProperty("registrationNumber", "R-" + m);
            if (m != 0)
                all.add("" + m, md);
            return md;
        }
        return all.getAsJsonObject("" + m);
    }

    static String displayName(JsonObject member) {
        for (String k : new String[] {"displayName", "username"})
            if (!str(member, k).isEmpty())
                return str(member, k);
        return "Member";
    }

    static int memberId(ApiServer.Req r) {
        JsonObject m = r.member();
        return m == null ? 0 : m.get("id").getAsInt();
    }

    static int nextId(String key) {
        JsonObject ids = d().getAsJsonObject("nextId");
        int id = ids.get(key).getAsInt();
        ids.addProperty(key, id + 1);
        return id;
    }

    static List<JsonObject> list(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : d().getAsJsonArray(key))
            out.add(e.getAsJsonObject());
        return out;
    }

    static <T> List<T> page(List<T> all, int page, int count) {
        if (count <= 0)
            count = 20;
        int from = Math.max(0, (page - 1) * count);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + count));
    }

    /** A positional row of the given length, nulls except at the (index, value) pairs. */
    static JsonArray row(int size, Object... pairs) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < size; i++)
            a.add(JsonNull.INSTANCE);
        for (int i = 0; i < pairs.length; i += 2)
            a.set((Integer) pairs[i], el(pairs[i + 1]));
        return a;
    }

    static JsonElement el(Object v) {
        if (v == null)
            return JsonNull.INSTANCE;
        if (v instanceof JsonElement)
            return (JsonElement) v;
        if (v instanceof Number)
            return new JsonPrimitive((Number) v);
        if (v instanceof Boolean)
            return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static JsonArray one(JsonArray row) {
        JsonArray a = new JsonArray();
        a.add(row);
        return a;
    }

    static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static int num(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? 0 : o.get(k).getAsInt();
    }

    static boolean has(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull();
    }
}
