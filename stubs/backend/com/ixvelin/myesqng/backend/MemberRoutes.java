package com.ixvelin.myesqng.backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the portal server's stand-in (see Backend). The member portal's endpoints: account,
 * dashboard, petitions.
 */
class MemberRoutes {

    /** The text the app looks for when a session is unknown or has expired. */
    static final String TIMED_OUT = "Session timed out.Please login again";

    static void register(final Backend backend) {
        // Login: the stored password must match; the answer carries the new session and the
        // first-login code ("0" until the agreement is accepted).
        backend.route("/login", request -> {
            JSONObject user = backend.user(request.param("username"));
            if (user == null || !user.getString("password").equals(request.param("password"))) {
                return new JSONObject().put("success", "false").put("sid", "").put("ds", "").put("firstTimeLogin", "")
                        .put("message", "Invalid username or password");
            }
            user.put("deviceId", request.param("deviceId"));
            return new JSONObject().put("success", "true").put("sid", backend.openSession(request.param("username")))
                    .put("ds", user.getString("ds")).put("firstTimeLogin", user.getString("firstTimeLogin"));
        });

        backend.route("/forgotPassword", request -> {
            JSONObject user = backend.user(request.param("username"));
            if (user == null) {
                return new JSONObject().put("result", "failed").put("message", "No account found for " + request.param("username"));
            }
            return new JSONObject().put("result", "success")
                    .put("message", "Password reset instructions have been sent to " + user.getString("email"));
        });

        // Sign up: a new user with a temporary password, who goes through the agreement at first login.
        backend.route("/register", request -> {
            String username = request.param("username");
            if (username.isEmpty() || backend.user(username) != null) {
                return new JSONObject().put("success", "false").put("message", "Username " + username + " is not available");
            }
            String id = backend.newId();
            String password = "Temp#" + id;
            backend.data.getJSONObject("users").put(username, new JSONObject().put("password", password).put("ds", "myesq")
                    .put("firstName", request.param("firstName")).put("lastName", request.param("lastName"))
                    .put("email", request.param("email")).put("phone", request.param("mobileNumber"))
                    .put("userType", request.param("organizationType")).put("organizationName", request.param("organizationName"))
                    .put("jobTitle", request.param("jobTitle")).put("country", request.param("countrySelectBox"))
                    .put("firstTimeLogin", "0").put("isAdmin", "No").put("userId", "U" + id).put("userOrgId", "ORG" + id)
                    .put("userOrgAccessType", "Full").put("subscribed", "No").put("paidOrUnpaid", "Unpaid")
                    .put("workLocation", "").put("memberPlusLocation", ""));
            return new JSONObject().put("success", "true")
                    .put("message", "Registration successful. Your temporary password is " + password);
        });

        backend.route("/agreement", request -> {
            if (backend.sessionUser(request) == null) return TIMED_OUT;
            return new JSONObject().put("portalServiceAgreement", backend.data.getString("agreement"));
        });

        // Accepting the agreement ends the first-login state.
        backend.route("/agreement/accept", request -> {
            JSONObject user = backend.sessionUser(request);
            if (user == null) return new JSONObject().put("result", "failed").put("message", TIMED_OUT);
            if (!backend.data.getString("agreement").equals(request.param("portalServiceAgreement"))) {
                return new JSONObject().put("result", "failed").put("message", "The agreement was not loaded");
            }
            user.put("firstTimeLogin", "1");
            return new JSONObject().put("result", "success");
        });

        backend.route("/userDetails", request -> {
            JSONObject user = backend.sessionUser(request);
            if (user == null) return TIMED_OUT;
            return new JSONObject().put("memberPlusLocation", user.getString("memberPlusLocation"))
                    .put("isAdmin", user.getString("isAdmin")).put("userType", user.getString("userType"))
                    .put("userName", session(backend, request).getString("username")).put("userId", user.getString("userId"))
                    .put("workLocation", user.getString("workLocation")).put("subscribed", user.getString("subscribed"))
                    .put("UserOrgAccessType", user.getString("userOrgAccessType"))
                    .put("userFullname", user.getString("firstName") + " " + user.getString("lastName"))
                    .put("userOrgId", user.getString("userOrgId")).put("paidOrUnpaid", user.getString("paidOrUnpaid"));
        });

        // Refresh: tells the dashboard whether the password changed since this session began.
        backend.route("/refresh", request -> {
            JSONObject user = backend.sessionUser(request);
            if (user == null) return TIMED_OUT;
            JSONObject answer = new JSONObject().put("pwdchanged", session(backend, request).optString("pwdchanged", "no"));
            if (user.has("myESQAppointmentsCount")) answer.put("myESQAppointmentsCount", user.getString("myESQAppointmentsCount"));
            if (user.has("memberPlusAppointmentsCount")) answer.put("memberPlusAppointmentsCount", user.getString("memberPlusAppointmentsCount"));
            return answer;
        });

        // A new password: the user's other open sessions then report the change on refresh.
        backend.route("/changePassword", request -> {
            JSONObject user = backend.sessionUser(request);
            if (user == null) return new JSONObject().put("result", "failed").put("message", TIMED_OUT);
            user.put("password", request.param("pwd"));
            String username = session(backend, request).getString("username");
            JSONObject sessions = backend.data.getJSONObject("sessions");
            for (Iterator<String> sids = sessions.keys(); sids.hasNext(); ) {
                String sid = sids.next();
                JSONObject session = sessions.getJSONObject(sid);
                if (session.getString("username").equals(username) && !sid.equals(request.param("sid"))) session.put("pwdchanged", "yes");
            }
            return new JSONObject().put("result", "success").put("message", "Password changed successfully");
        });

        // Petitions of the user's organisation: a page of `rows` from `start`, matching `filter`,
        // and the count of all that match.
        backend.route("/petitions", request -> {
            JSONObject user = backend.sessionUser(request);
            if (user == null) return TIMED_OUT;
            String filter = request.param("filter").toLowerCase();
            int start = Integer.parseInt(request.param("start")), rows = Integer.parseInt(request.param("rows"));
            JSONArray page = new JSONArray();
            int count = 0;
            for (JSONObject petition : petitions(backend, user)) {
                String text = (petition.getString("id") + " " + petition.getString("beneficiaryName") + " " + petition.getString("customerName")
                        + " " + petition.getString("petitionType") + " " + petition.getString("serviceRequestNumber")).toLowerCase();
                if (!text.contains(filter)) continue;
                if (count >= start && count < start + rows) {
                    JSONObject row = new JSONObject();
                    for (String key : new String[]{"id", "beneficiaryName", "customerName", "petitionType", "serviceRequestNumber", "petitionDate", "petitionDecision"}) {
                        row.put(key, petition.getString(key));
                    }
                    page.put(row);
                }
                count++;
            }
            return new JSONObject().put("count", String.valueOf(count)).put("data", page);
        });

        backend.route("/petitions/detail/", request -> {
            JSONObject user = backend.sessionUser(request);
            if (user == null) return TIMED_OUT;
            JSONObject petition = petition(backend, user, request.path.substring("/petitions/detail/".length()));
            if (petition == null) return "Petition not found";
            return new JSONObject().put("serviceRequestStatus", petition.getString("serviceRequestStatus"))
                    .put("beneficiaryEmail", petition.getString("beneficiaryEmail"));
        });

        backend.route("/petitions/steps/", request -> {
            JSONObject user = backend.sessionUser(request);
            if (user == null) return TIMED_OUT;
            JSONObject petition = petition(backend, user, request.path.substring("/petitions/steps/".length()));
            if (petition == null) return "Petition not found";
            return new JSONObject().put("processSteps", petition.getJSONArray("processSteps"));
        });

        backend.route("/petitions/files", request -> {
            JSONObject user = backend.sessionUser(request);
            if (user == null) return TIMED_OUT;
            JSONObject petition = petition(backend, user, request.param("id"));
            if (petition == null) return "Petition not found";
            return new JSONObject().put("lawOfficeFiles", petition.getJSONArray("lawOfficeFiles"));
        });

        // Share or unshare a file (found by its path): showToBen is stored as sent, an email share
        // is recorded on the file.
        backend.route("/shareDocument", request -> {
            JSONObject user = backend.sessionUser(request);
            if (user == null) return new JSONObject().put("result", "failed").put("message", TIMED_OUT);
            for (JSONObject petition : petitions(backend, user)) {
                JSONArray files = petition.getJSONArray("lawOfficeFiles");
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.getJSONObject(i);
                    if (!file.optString("path").equals(request.param("path"))) continue;
                    if ("YES".equals(request.param("sendEmail"))) {
                        if (!request.param("beneficiaryEmail").contains("@")) {
                            return new JSONObject().put("result", "failed").put("message", "Please input a valid email");
                        }
                        file.append("emailedTo", request.param("beneficiaryEmail"));
                    }
                    if (!request.param("showToBen").isEmpty()) file.put("showToBen", request.param("showToBen"));
                    String done = "NO".equals(request.param("showToBen")) ? "unshared" : "shared";
                    return new JSONObject().put("result", "success").put("message", file.getString("fileName") + " has been " + done);
                }
            }
            return new JSONObject().put("result", "failed").put("message", "File not found");
        });
    }

    /** The stored session the request names (check it with sessionUser first). */
    static JSONObject session(Backend backend, Backend.Request request) throws JSONException {
        return backend.data.getJSONObject("sessions").getJSONObject(request.param("sid"));
    }

    /** The petitions of the user's organisation, in stored order. */
    static List<JSONObject> petitions(Backend backend, JSONObject user) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray all = backend.list("petitions");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("userOrgId").equals(user.getString("userOrgId"))) found.add(all.getJSONObject(i));
        }
        return found;
    }

    /** The user's petition with this id, or null. */
    static JSONObject petition(Backend backend, JSONObject user, String id) throws JSONException {
        for (JSONObject petition : petitions(backend, user)) {
            if (petition.getString("id").equals(id)) return petition;
        }
        return null;
    }
}
