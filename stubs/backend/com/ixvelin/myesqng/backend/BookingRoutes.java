package com.ixvelin.myesqng.backend;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the portal server's stand-in (see Backend). Appointments: contact details, free times,
 * terms, booking and payment, the calendars.
 */
class BookingRoutes {

    /** The row keys each calendar reads, in the order of the values row() gives. */
    static final String[] SCHEDULED = {"appointmentDate", "time", "status", "appointentmentWith", "appointmentmentPurpose",
            "appointeeEmailId", "appointeePhoneNumber", "appointmentmentFor", "fromProject", "appointmentRefNumber",
            "existingCaseNumber", "beneficiaryName"};
    static final String[] BOOKED = {"appointmentDate", "appointmentTime", "appointmentBookedStatus", "appointmentWithAttorney",
            "appointmentPurpose", "appointeeEmailId", "appointeeTelephoneNumber", "appointmentFor", "fromProject", "appointmentId",
            "existingCaseNumber", "beneficiaryName"};

    static void register(final Backend backend) {
        // The appointee's details (the session user's, or the owner's picked client's) and the attorneys.
        backend.route("/contactDetails", request -> {
            String username = MemberPlusRoutes.username(backend, request);
            if (username == null) return MemberRoutes.TIMED_OUT;
            JSONObject user = backend.user(request.param("clientId").isEmpty() ? username : request.param("clientId"));
            JSONArray options = new JSONArray();
            JSONArray attorneys = backend.list("attorneys");
            for (int i = 0; i < attorneys.length(); i++) {
                options.put(new JSONObject().put("id", attorneys.getJSONObject(i).getString("id")).put("name", attorneys.getJSONObject(i).getString("name")));
            }
            return new JSONObject().put("appointeeName", user.optString("firstName") + " " + user.optString("lastName"))
                    .put("appointeeEmailId", user.optString("email")).put("appointeeTelephoneNumber", user.optString("phone"))
                    .put("appointmentWithAttorneyOptions", options);
        });

        // Existing-case search: the open petitions of the user (or of the owner's client) whose name has the typed text.
        backend.route("/petitionDetails", request -> {
            String username = MemberPlusRoutes.username(backend, request);
            if (username == null) return MemberRoutes.TIMED_OUT;
            JSONObject user = backend.user(request.params.containsKey("appointmentToClient") ? request.param("appointmentToClient") : username);
            JSONArray found = new JSONArray();
            for (JSONObject petition : user == null ? new ArrayList<JSONObject>() : MemberRoutes.petitions(backend, user)) {
                String name = petition.getString("petitionType") + " - " + petition.getString("beneficiaryName") + " (" + petition.getString("serviceRequestNumber") + ")";
                if (!"Closed".equals(petition.getString("serviceRequestStatus")) && name.toLowerCase().contains(request.param("name").toLowerCase())) {
                    found.put(new JSONObject().put("id", petition.getString("id")).put("name", name)
                            .put("attorneyIdToAssign", backend.data.getJSONObject("caseAttorneys").optString(petition.getString("id"))));
                }
            }
            if (found.length() == 0) found.put(new JSONObject().put("id", "").put("name", "No opened cases available").put("attorneyIdToAssign", ""));
            return found;
        });

        // The owner's client search: the owner's clients whose name has the typed text.
        backend.route("/petitionerDetails", request -> {
            String username = MemberPlusRoutes.username(backend, request);
            if (username == null) return MemberRoutes.TIMED_OUT;
            JSONArray clients = backend.data.getJSONObject("clients").optJSONArray(username);
            JSONArray found = new JSONArray();
            for (int i = 0; clients != null && i < clients.length(); i++) {
                JSONObject client = backend.user(clients.getString(i));
                String name = client.optString("firstName") + " " + client.optString("lastName");
                if (name.toLowerCase().contains(request.param("name").toLowerCase())) {
                    found.put(new JSONObject().put("id", clients.getString(i)).put("name", name).put("userType", client.optString("userType")));
                }
            }
            return found;
        });

        // Free times: the attorney's hours on that weekday less what is booked with them that day.
        backend.route("/availableTimes", request -> {
            if (MemberPlusRoutes.username(backend, request) == null) return MemberRoutes.TIMED_OUT;
            JSONArray times = new JSONArray();
            for (String time : freeTimes(backend, request.param("appointmentWithAttorney"), request.param("appointmentDate"))) {
                times.put(new JSONObject().put("time", time));
            }
            return times.length() > 0 ? new JSONObject().put("availableTimes", times) : new JSONObject().put("message", "No free times on this date");
        });

        backend.route("/terms", request -> MemberPlusRoutes.username(backend, request) == null ? MemberRoutes.TIMED_OUT
                : new JSONObject().put("agreement", backend.data.getString("terms")));

        // A booking: the chosen slot is the key sent with "on"; a paid client's new case (not booked by an owner) asks for payment.
        backend.route("/bookAppointment", request -> {
            String username = MemberPlusRoutes.username(backend, request);
            if (username == null) return MemberRoutes.TIMED_OUT;
            String time = "";
            JSONArray keys = request.json.names();
            for (int i = 0; keys != null && i < keys.length(); i++) {
                if ("on".equals(request.json.optString(keys.getString(i)))) time = keys.getString(i);
            }
            String client = request.param("clientId").isEmpty() ? username : request.param("clientId");
            boolean existing = "ExistingCase".equals(request.param("forExistingCase"));
            boolean paidClient = "Paid".equalsIgnoreCase(backend.user(client).optString("paidOrUnpaid"));
            boolean owner = "Owner".equalsIgnoreCase(backend.user(username).optString("userType"));
            return book(backend, request, username, client, "MyESQ", time, existing ? "Existing Case" : request.param("appointmentPurpose"),
                    existing ? request.param("petitionId") : "", paidClient && !existing && !owner)
                    .put("isPaidClient", paidClient ? "YES" : "NO").put("isAppointmentBookingForExistingCase", existing ? "YES" : "NO");
        });

        // A subscriber's call: free for the first four in the subscription, paid after.
        backend.route("/memberplus/book", request -> {
            String username = MemberPlusRoutes.username(backend, request);
            if (username == null) return MemberRoutes.TIMED_OUT;
            JSONObject subscription = MemberPlusRoutes.subscription(backend, username);
            boolean paid = (subscription == null ? visible(backend, username, "MemberPlus")
                    : memberPlus(backend, username, subscription.getString("initialPaymentDate"), subscription.getString("subscriptionEndDate"))).size() >= 4;
            return book(backend, request, username, username, "MemberPlus", request.param("time").replace('-', ':').replace('_', ' '),
                    request.param("appointmentPurpose"), "", paid).put("isPaidClient", paid ? "YES" : "NO");
        });

        // The outcome of the checkout: paid, or cancelled (the booking is dropped and its slot freed).
        backend.route("/paymentUpdate", request -> {
            if (MemberPlusRoutes.username(backend, request) == null) return MemberRoutes.TIMED_OUT;
            JSONObject booking = find(backend, request.param("appointmentid"));
            if (booking == null) return new JSONObject().put("result", "error").put("message", "No such appointment");
            if ("YES".equalsIgnoreCase(request.param("iscancelled"))) {
                booking.put("status", "Cancelled");
                return new JSONObject().put("result", "error").put("message", "Payment cancelled, the appointment is not booked");
            }
            JSONObject response = request.json.optJSONObject("confirmation") == null ? null : request.json.getJSONObject("confirmation").optJSONObject("response");
            booking.put("status", "Paid").put("confirmation", request.json.opt("confirmation"));
            MemberPlusRoutes.payments(backend, MemberPlusRoutes.username(backend, request)).put(new JSONObject().put("id", backend.newId())
                    .put("against", "Appointment").put("appointment", "APT-" + booking.getString("id"))
                    .put("transaction", response == null ? "" : response.optString("id")).put("amount", booking.getString("amount")).put("date", LocalDate.now().toString()));
            return new JSONObject().put("result", "success");
        });

        backend.route("/scheduledAppointments", request -> {
            String username = MemberPlusRoutes.username(backend, request);
            if (username == null) return MemberRoutes.TIMED_OUT;
            JSONArray rows = new JSONArray();
            for (JSONObject booking : visible(backend, username, null)) rows.put(row(backend, booking, SCHEDULED));
            return new JSONObject().put("loginUserType", backend.user(username).optString("userType")).put("scheduledAppointments", rows);
        });

        backend.route("/memberplus/appointments", request -> {
            String username = MemberPlusRoutes.username(backend, request);
            if (username == null) return MemberRoutes.TIMED_OUT;
            JSONArray rows = new JSONArray();
            for (JSONObject booking : visible(backend, username, "MemberPlus")) rows.put(row(backend, booking, BOOKED));
            return new JSONObject().put("count", String.valueOf(rows.length())).put("data", rows);
        });

        // The subscriber's calls within the dates sent (an individual's subscription), or all the owner sees ("undefined").
        backend.route("/memberplus/appointmentsCount", request -> {
            String username = MemberPlusRoutes.username(backend, request);
            if (username == null) return MemberRoutes.TIMED_OUT;
            return new JSONObject().put("count", String.valueOf(memberPlus(backend, username, request.param("startDate"), request.param("endDate")).size()));
        });

        // The petition an existing-case booking was made for.
        backend.route("/existingDetails", request -> {
            if (MemberPlusRoutes.username(backend, request) == null) return MemberRoutes.TIMED_OUT;
            JSONObject booking = find(backend, request.param("id"));
            JSONObject petition = booking == null ? null : petition(backend, booking.getString("username"), booking.getString("petitionId"));
            if (petition == null) return new JSONObject().put("message", "No petition details found");
            return new JSONObject().put("existingCaseNumber", petition.getString("serviceRequestNumber")).put("beneficiaryName", petition.getString("beneficiaryName"))
                    .put("customerName", petition.getString("customerName")).put("petitionType", petition.getString("petitionType"))
                    .put("petitionDate", petition.getString("petitionDate"));
        });
    }

    /** Stores the booking if its time is still free; the answer carries its id and the attorney's fee. */
    static JSONObject book(Backend backend, Backend.Request request, String username, String client, String project, String time,
                           String purpose, String petitionId, boolean asksPayment) throws JSONException {
        String attorneyId = request.param("appointmentWithAttorney");
        String date = request.param("strAppointmentDate");
        if (!freeTimes(backend, attorneyId, date).contains(time)) {
            return new JSONObject().put("result", "error").put("message", "The chosen time is not free, please choose another");
        }
        JSONObject booking = new JSONObject().put("id", backend.newId()).put("username", client).put("bookedBy", username)
                .put("project", project).put("date", date).put("time", time).put("attorneyId", attorneyId).put("purpose", purpose)
                .put("petitionId", petitionId).put("appointeeName", request.param("appointeeName"))
                .put("appointeeEmailId", request.param("appointeeEmailId")).put("appointeeTelephoneNumber", request.param("appointeeTelephoneNumber"))
                .put("amount", attorney(backend, attorneyId).getString("fee")).put("status", asksPayment ? "Payment Pending" : "Booked");
        backend.list("appointments").put(booking);
        return new JSONObject().put("result", "success").put("id", booking.getString("id")).put("amount", booking.getString("amount"));
    }

    static List<String> freeTimes(Backend backend, String attorneyId, String date) throws JSONException {
        List<String> free = new ArrayList<String>();
        JSONObject attorney = attorney(backend, attorneyId);
        String day;
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            format.setLenient(false);
            day = new SimpleDateFormat("EEE", Locale.US).format(format.parse(date)).toUpperCase();
        } catch (Exception e) {
            return free;
        }
        if (attorney == null || !attorney.getJSONArray("days").toString().contains("\"" + day + "\"")) return free;
        JSONArray hours = attorney.getJSONArray("hours");
        for (int i = 0; i < hours.length(); i++) free.add(hours.getString(i));
        JSONArray bookings = backend.list("appointments");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (attorneyId.equals(booking.getString("attorneyId")) && date.equals(booking.getString("date"))
                    && !"Cancelled".equals(booking.getString("status"))) free.remove(booking.getString("time"));
        }
        return free;
    }

    /** The live bookings the user sees, by date and time: their own, those they made, and their clients' (an owner's). */
    static List<JSONObject> visible(Backend backend, String username, String project) throws JSONException {
        JSONArray clients = backend.data.getJSONObject("clients").optJSONArray(username);
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray bookings = backend.list("appointments");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            String of = booking.getString("username");
            if (!"Cancelled".equals(booking.getString("status")) && (project == null || project.equals(booking.getString("project")))
                    && (of.equals(username) || booking.getString("bookedBy").equals(username) || (clients != null && clients.toString().contains("\"" + of + "\"")))) {
                found.add(booking);
            }
        }
        found.sort((a, b) -> Long.compare(when(a.optString("date"), a.optString("time")), when(b.optString("date"), b.optString("time"))));
        return found;
    }

    /** The MemberPlus bookings the user sees, within start and end when both are dates. */
    static List<JSONObject> memberPlus(Backend backend, String username, String start, String end) throws JSONException {
        List<JSONObject> found = visible(backend, username, "MemberPlus");
        long from = when(start, "12:00 AM"), to = when(end, "11:59 PM");
        if (from > 0 && to > 0) found.removeIf(booking -> when(booking.optString("date"), "12:00 AM") < from || when(booking.optString("date"), "12:00 AM") > to);
        return found;
    }

    /** The moment of a date (MM/dd/yyyy as the app sends, or yyyy-MM-dd) and time, or 0 when it is neither. */
    static long when(String date, String time) {
        for (String pattern : new String[] {"MM/dd/yyyy hh:mm a", "yyyy-MM-dd hh:mm a"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(date + " " + time).getTime();
            } catch (Exception e) {
                // not this pattern: try the next
            }
        }
        return 0;
    }

    static JSONObject row(Backend backend, JSONObject booking, String[] keys) throws JSONException {
        JSONObject petition = petition(backend, booking.getString("username"), booking.getString("petitionId"));
        JSONObject attorney = attorney(backend, booking.getString("attorneyId"));
        String[] values = {booking.getString("date"), booking.getString("time"), booking.getString("status"),
                attorney == null ? "" : attorney.getString("name"), booking.getString("purpose"), booking.getString("appointeeEmailId"),
                booking.getString("appointeeTelephoneNumber"), booking.getString("appointeeName"), booking.getString("project"),
                booking.getString("id"), petition == null ? "" : petition.getString("serviceRequestNumber"),
                petition == null ? "" : petition.getString("beneficiaryName")};
        JSONObject row = new JSONObject();
        for (int i = 0; i < keys.length; i++) row.put(keys[i], values[i]);
        return row;
    }

    static JSONObject attorney(Backend backend, String id) throws JSONException {
        JSONArray attorneys = backend.list("attorneys");
        for (int i = 0; i < attorneys.length(); i++) {
            if (attorneys.getJSONObject(i).getString("id").equals(id)) return attorneys.getJSONObject(i);
        }
        return null;
    }

    static JSONObject find(Backend backend, String id) throws JSONException {
        JSONArray bookings = backend.list("appointments");
        for (int i = 0; i < bookings.length(); i++) {
            if (bookings.getJSONObject(i).getString("id").equals(id)) return bookings.getJSONObject(i);
        }
        return null;
    }

    static JSONObject petition(Backend backend, String username, String id) throws JSONException {
        return MemberRoutes.petition(backend, backend.user(username), id);
    }
}
