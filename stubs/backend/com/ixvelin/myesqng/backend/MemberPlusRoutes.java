package com.ixvelin.myesqng.backend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the portal server's stand-in (see Backend). The subscriber (MemberPlus) endpoints:
 * login, profile, appointments, payments, articles.
 */
class MemberPlusRoutes {


    static void register(final Backend backend) {
        // Login with the member's stored credentials: only members with a MemberPlus profile get a session.
        backend.route("/memberplus/login", request -> {
            String username = request.param("username");
            JSONObject user = backend.user(username);
            if (user == null || !user.getString("password").equals(request.param("password")) || !profiles(backend).has(username)) {
                return new JSONObject().put("success", "false").put("sid", "").put("ds", "");
            }
            return new JSONObject().put("success", "true").put("sid", backend.openSession(username)).put("ds", user.getString("ds"));
        });

        // The subscriber's details: profile, subscription dates, and the fields only an Individual has.
        backend.route("/memberplus/userDetails", request -> {
            String username = username(backend, request);
            if (username == null || !profiles(backend).has(username)) return "failed";
            JSONObject user = backend.user(username), profile = profiles(backend).getJSONObject(username);
            JSONObject details = new JSONObject().put("id", profile.getString("id")).put("myEsqUserId", user.getString("userId"))
                    .put("username", username).put("firstName", user.getString("firstName")).put("lastName", user.getString("lastName"))
                    .put("fullName", fullName(user)).put("email", user.getString("email")).put("phone", user.getString("phone"))
                    .put("userType", user.getString("userType")).put("myesqLocation", user.getString("workLocation"))
                    .put("memberPlusLocation", user.getString("memberPlusLocation")).put("profileImage", profile.getString("profileImage"));
            JSONObject subscription = subscription(backend, username);
            if (subscription != null) {
                details.put("subscriptionOnDate", subscription.getString("initialPaymentDate")).put("subscriptionEndDate", subscription.getString("subscriptionEndDate"));
            }
            if ("Individual".equalsIgnoreCase(user.getString("userType"))) {
                details.put("strDateOfBirth", profile.getString("dateOfBirth")).put("currentImmigrationStatus", profile.getString("immigrationStatus"))
                        .put("strpassportExpiryDate", profile.getString("passportExpiry")).put("strI94ExpiryDate", profile.getString("i94Expiry"))
                        .put("strvisaStickerExpDate", profile.getString("visaExpiry"));
                if (subscription != null) {
                    details.put("nextBillingDate", subscription.getString("nextBillingDate")).put("subscriptionAmount", subscription.getString("amount"));
                }
            }
            return details;
        });

        // Profile images: a small solid square in each profile's colour; any other name is not found.
        JSONObject stored = backend.data.optJSONObject("profiles");
        for (Iterator<String> names = stored == null ? Collections.<String>emptyIterator() : stored.keys(); names.hasNext(); ) {
            final String username = names.next();
            backend.route("/memberplus/profileImage/" + stored.optJSONObject(username).optString("profileImage"),
                    request -> png(Integer.parseInt(profiles(backend).getJSONObject(username).getString("imageColor"), 16), 48));
        }

        // Payment history of one kind (paymentAgainst), newest first, each with its payer, rows from startRow; subscriptions add their terms.
        backend.route("/memberplus/payments", request -> {
            String username = username(backend, request);
            if (username == null) return new JSONObject().put("result", "failed").put("message", MemberRoutes.TIMED_OUT);
            boolean subscriptions = "MemberPlus Subscription".equals(request.param("paymentAgainst"));
            List<JSONObject> found = new ArrayList<JSONObject>();
            JSONArray payments = payments(backend, username);
            for (int i = 0; i < payments.length(); i++) {
                JSONObject payment = payments.getJSONObject(i);
                if ("MemberPlus Subscription".equals(payment.getString("against")) == subscriptions) found.add(payment);
            }
            Collections.sort(found, (a, b) -> b.optString("date").compareTo(a.optString("date")));
            JSONArray data = new JSONArray();
            for (JSONObject payment : page(found, request)) {
                data.put(new JSONObject().put("id", payment.getString("id")).put("paymentFromUserFullName", fullName(backend.user(payment.optString("paidBy", username))))
                        .put("paymentsAgainst", payment.optString("appointment", payment.getString("against")))
                        .put("transactionNumber", payment.getString("transaction")).put("amount", payment.getString("amount"))
                        .put("paymentDate", payment.getString("date")).put("invoicePDF", payment.optBoolean("invoice", true) ? "Invoice_" + payment.getString("id") + ".pdf" : ""));
            }
            JSONObject answer = subscriptions ? subscription(backend, username) : null;
            return (answer == null ? new JSONObject() : answer).put("count", String.valueOf(found.size())).put("data", data);
        });

        // The invoice of one of the user's payments, as a one-page PDF.
        backend.route("/memberplus/invoice", request -> {
            String username = username(backend, request);
            if (username == null) return "failed";
            JSONArray payments = payments(backend, username);
            for (int i = 0; i < payments.length(); i++) {
                JSONObject payment = payments.getJSONObject(i);
                if (payment.getString("id").equals(request.param("paymentId")) && payment.optBoolean("invoice", true)) {
                    return pdf("Invoice " + payment.getString("id"), "Paid by: " + fullName(backend.user(payment.optString("paidBy", username))),
                            "For: " + payment.optString("appointment", payment.getString("against")), "Transaction: " + payment.getString("transaction"),
                            "Date: " + payment.getString("date"), "Amount: $" + payment.getString("amount"));
                }
            }
            return "failed";
        });

        // Articles or Archives: filter by id, ordered by posting date (newest first when desc=true), rows from start.
        backend.route("/memberplus/articles", request -> {
            if (backend.sessionUser(request) == null) return new JSONObject().put("result", "error").put("count", "0");
            boolean archives = "Archives".equals(request.param("archives"));
            String filter = request.param("filter");
            List<JSONObject> found = new ArrayList<JSONObject>();
            JSONArray articles = backend.list("articles");
            for (int i = 0; i < articles.length(); i++) {
                JSONObject article = articles.getJSONObject(i);
                if (article.optBoolean("archive") == archives && (filter.isEmpty() || filter.equals(article.getString("id")))) found.add(article);
            }
            if (found.isEmpty()) return new JSONObject().put("result", "failed").put("count", "0");
            final int order = "true".equals(request.param("desc")) ? -1 : 1;
            Collections.sort(found, (a, b) -> order * a.optString("postedOn").compareTo(b.optString("postedOn")));
            JSONArray data = new JSONArray();
            for (JSONObject article : page(found, request)) data.put(article(article));
            return new JSONObject().put("count", String.valueOf(found.size())).put("data", data);
        });

        // One article by id.
        backend.route("/memberplus/article", request -> {
            if (backend.sessionUser(request) == null) return new JSONObject().put("result", "error");
            JSONArray articles = backend.list("articles");
            for (int i = 0; i < articles.length(); i++) {
                if (articles.getJSONObject(i).getString("id").equals(request.param("id"))) return article(articles.getJSONObject(i));
            }
            return new JSONObject().put("result", "failed");
        });

        // Search suggestions: the titles of the articles (or archives) that contain the typed term.
        backend.route("/memberplus/suggest", request -> {
            if (backend.sessionUser(request) == null) return "failed";
            String term = request.param("term").toLowerCase();
            boolean archives = "Archives".equals(request.param("archives"));
            JSONArray found = new JSONArray();
            JSONArray articles = backend.list("articles");
            for (int i = 0; i < articles.length(); i++) {
                JSONObject article = articles.getJSONObject(i);
                if (article.optBoolean("archive") == archives && article.getString("title").toLowerCase().contains(term)) {
                    found.put(new JSONObject().put("id", article.getString("id")).put("name", article.getString("title")));
                }
            }
            return found;
        });
    }

    /** The username of the request's session, or null. */
    static String username(Backend backend, Backend.Request request) throws JSONException {
        if (backend.sessionUser(request) == null) return null;
        return backend.data.getJSONObject("sessions").getJSONObject(request.param("sid")).getString("username");
    }

    static JSONObject profiles(Backend backend) throws JSONException {
        if (!backend.data.has("profiles")) backend.data.put("profiles", new JSONObject());
        return backend.data.getJSONObject("profiles");
    }

    static JSONArray payments(Backend backend, String username) throws JSONException {
        if (!backend.data.has("payments")) backend.data.put("payments", new JSONObject());
        JSONObject all = backend.data.getJSONObject("payments");
        if (!all.has(username)) all.put(username, new JSONArray());
        return all.getJSONArray(username);
    }

    /** The user's subscription terms, counted from the subscription payments made so far; null without one. */
    static JSONObject subscription(Backend backend, String username) throws JSONException {
        JSONObject stored = backend.data.optJSONObject("subscriptions") == null ? null : backend.data.getJSONObject("subscriptions").optJSONObject(username);
        if (stored == null) return null;
        int paid = 0, cycles = stored.getInt("cycles");
        JSONArray payments = payments(backend, username);
        for (int i = 0; i < payments.length(); i++) {
            if ("MemberPlus Subscription".equals(payments.getJSONObject(i).getString("against"))) paid++;
        }
        LocalDate on = LocalDate.parse(stored.getString("onDate"));
        return new JSONObject().put("subscriptionReference", stored.getString("reference")).put("initialPaymentDate", on.toString())
                .put("nextBillingDate", paid < cycles ? on.plusMonths(paid).toString() : "").put("finalPaymentDate", on.plusMonths(cycles - 1).toString())
                .put("remainingCycles", String.valueOf(Math.max(0, cycles - paid))).put("billingCycle", stored.getString("billingCycle"))
                .put("subscriptionEndDate", on.plusMonths(cycles).toString()).put("amount", stored.getString("amount"));
    }

    /** The rows of a list the request asks for: from start (or startRow), rows of them; all when rows is absent. */
    static List<JSONObject> page(List<JSONObject> all, Backend.Request request) {
        String start = request.param("start").isEmpty() ? request.param("startRow") : request.param("start");
        int from = Math.min(all.size(), start.isEmpty() ? 0 : Integer.parseInt(start));
        int to = request.param("rows").isEmpty() ? all.size() : Math.min(all.size(), from + Integer.parseInt(request.param("rows")));
        return all.subList(from, to);
    }

    static JSONObject article(JSONObject article) throws JSONException {
        return new JSONObject().put("id", article.getString("id")).put("articleTitle", article.getString("title"))
                .put("articleContent", article.getString("content")).put("categoryId", article.getString("categoryId"))
                .put("categoryName", article.getString("categoryName")).put("articleTo", article.getString("articleTo"))
                .put("postedBy", article.getString("postedBy")).put("postedById", article.getString("postedById"))
                .put("strPostedOn", article.getString("postedOn")).put("archive", String.valueOf(article.optBoolean("archive")));
    }

    static String fullName(JSONObject user) throws JSONException {
        return user.getString("firstName") + " " + user.getString("lastName");
    }

    /** A size x size PNG of one RGB colour. */
    static byte[] png(int rgb, int size) throws Exception {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                deflater.write(0);
                for (int x = 0; x < size; x++) deflater.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).array());
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A one-page PDF showing the lines. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 72 760 Td");
        for (String line : lines) text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
