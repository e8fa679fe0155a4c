/*
 * Fetches the user's scheduled appointments with a form POST and shows them through
 * AppointmentListAdapter. onCreateView reads sid and ds and starts ScheduledAppointmentsTask. The
 * task shows the progress dialog, posts off the main thread, then dismisses the dialog and either
 * fills the list or writes a message into emptyText. A response may carry loginUserType, which the
 * adapter receives along with sid and ds. When the body cannot be handled as the expected JSON and
 * contains the session-timeout text, a dialog clears the stored login status and opens
 * LoginActivity.
 */
package com.ixvelin.myesqng;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvelin.myesqng.domain.Applicant;
import com.ixvelin.myesqng.ui.LoginActivity;
import com.ixvelin.myesqng.util.HttpHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduledAppointmentsFragment extends Fragment{

	ListView listView;
	TextView emptyText;
	String ds, sid;
	ProgressDialog progressDialog = null;
	private ScheduledAppointmentsTask scheduledTask;
	private ArrayList<Applicant> appointments = new ArrayList<Applicant>();
	AppointmentListAdapter adapter;
	String userType;
	AlertDialog alertDialog = null;

	/**
	 * alertDialog is assigned before show, so the OK handler can cancel it through the field.
	 */
	private void showSessionExpiredDialog(String errorMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(errorMessage);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancels through the field, which at this point holds the dialog built
						// below.
						alertDialog.cancel();
						PreferenceStore ps = new PreferenceStore(getContext());
						// Stores an empty login status before LoginActivity opens.
						ps.setLoginStatus("");
						Intent intent = new Intent(getContext(), LoginActivity.class);
						startActivity(intent);
					}
				});
		alertDialog = builder.create();
		alertDialog.show();
		// The message view exists only after show(), so the gravity is set after showing.
		TextView messageText = (TextView) alertDialog
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_myesqcalendarevents, container, false);
		listView = (ListView) view.findViewById(R.id.myesqcalendarlist);
		emptyText = (TextView) view.findViewById(R.id.detailsLayout);
		new NetworkChecker(getContext());
		PreferenceStore ps = new PreferenceStore(getContext());
		sid = ps.getUserId();
		ds = ps.getDs(); 
		try{
			// The body holds only sid and ds and begins with "&".
			String scheduledParams = "&sid=" + URLEncoder.encode(sid, "UTF-8") + "&ds="
			+ URLEncoder.encode(ds, "UTF-8");
			scheduledTask = new ScheduledAppointmentsTask();
			String schedulesUrl =(getResources().getString(R.string.SCHEDULED_APPOINTMENTS_URL));
			// Index 0 is the URL and index 1 the body, as requestScheduledAppointments reads them.
			scheduledTask.execute(new String[]{schedulesUrl, scheduledParams});
		}catch(Exception e){
			
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		// The request started with this view ends with it; onCreateView starts a new one.
		if (scheduledTask != null) {
			// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the
			// handler never runs on this view.
			scheduledTask.cancel(true);
		}
		dismissProgress();
		super.onDestroyView();
	}

	/**
	 * Nulling the field lets updateOrShowProgress know that a new dialog is needed.
	 */
	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void updateOrShowProgress(String message) {
		if (progressDialog != null) {
			progressDialog.setMessage(message);
		} else {
			showProgress(message);
		}
	}

	/**
	 * Closes any open dialog first so only one exists; it cannot be dismissed by the user.
	 */
	public void showProgress(String message) {
		dismissProgress();
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	class ScheduledAppointmentsTask extends AsyncTask{

		@Override
		protected void onPreExecute() {

			updateOrShowProgress("Loading....");

		}
		@Override
		protected Object doInBackground(Object[] params) {
			// Holds because execute received the String[] itself.
			String scheduledParams[] = (String[]) params;
			return requestScheduledAppointments(
					scheduledParams);
		}

		@Override
		protected void onPostExecute(Object response){
			// Runs on the main thread with the response, or null after a failed request.
			handleScheduledResponse(
					(String)response);
		}
		/**
		 * Returns null on any exception so the handler shows the failure text.
		 */
		protected String requestScheduledAppointments(String... params) {
			String response = null;
			try{
				response = HttpHelper.postForm(params[0],
						params[1]);
			}catch (Exception e) {
				e.printStackTrace();
				response = null;
			}
			return response;
		}

		protected void handleScheduledResponse(String response){

			// Closed first so every path below leaves no dialog open.
			dismissProgress();
			if(response!=null){
				try{
					JSONObject jsonResponse = new JSONObject(response);
					// Optional; when absent, userType keeps its earlier value, which is null on
					// the first response.
					if(jsonResponse.has("loginUserType")){
						userType = jsonResponse.getString("loginUserType");
					}
					// A missing array throws JSONException and goes to the catch, where the
					// session-timeout text is checked.
					JSONArray scheduledAppointmentsJson=jsonResponse.getJSONArray("scheduledAppointments");
					// The count comes from the array length, not from a count field.
					Integer listCount = scheduledAppointmentsJson.length();
					if(listCount>0){
						// An empty array skips this block, leaving appointments and the current
						// adapter as they were and only showing the message.
						appointments.clear();
						for(int i=0,length=scheduledAppointmentsJson.length();i<length;i++){
							JSONObject scheduledAppointment = (JSONObject)scheduledAppointmentsJson.get(i);
							Applicant appointment = new Applicant();
							// Each key is copied only when present, using the key spellings
							// exactly as the server sends them.
							if(scheduledAppointment.has("appointmentDate")){
								appointment.setId(scheduledAppointment.getString("appointmentDate"));
							}
							if(scheduledAppointment.has("time")){
								appointment.setName(scheduledAppointment.getString("time"));
							}
							if(scheduledAppointment.has("status")){
								appointment.setEmail(scheduledAppointment.getString("status"));
							}
							if(scheduledAppointment.has("appointentmentWith")){
								appointment.setPhone(scheduledAppointment.getString("appointentmentWith"));
							}
							if(scheduledAppointment.has("appointmentmentPurpose")){
								appointment.setCity(scheduledAppointment.getString("appointmentmentPurpose"));
							}
							if(scheduledAppointment.has("appointeeEmailId")){
								appointment.setState(scheduledAppointment.getString("appointeeEmailId"));
							}
							if(scheduledAppointment.has("appointeePhoneNumber")){
								appointment.setZip(scheduledAppointment.getString("appointeePhoneNumber"));
							}
							if(scheduledAppointment.has("appointmentmentFor")){
								appointment.setAddress(scheduledAppointment.getString("appointmentmentFor"));
							}
							if(scheduledAppointment.has("fromProject")){
								appointment.setNationality(scheduledAppointment.getString("fromProject"));
							}
							// getString throws for a missing key, so an absent
							// appointmentRefNumber becomes an empty string.
							try{
								if(scheduledAppointment.getString("appointmentRefNumber") != null){
									appointment.setBirthDate(scheduledAppointment.getString("appointmentRefNumber"));
								}else{
									appointment.setBirthDate("");
								}
							}catch(Exception e){
								appointment.setBirthDate("");
							}
							try{
								if(scheduledAppointment.getString("existingCaseNumber") != null){
									appointment.setCountry(scheduledAppointment.getString("existingCaseNumber"));
								}else{
									appointment.setCountry("");
								}
							}catch(Exception e){
								appointment.setCountry("");
							}
							try{
								if(scheduledAppointment.getString("beneficiaryName") != null){
									appointment.setGender(scheduledAppointment.getString("beneficiaryName"));
								}else{
									appointment.setGender("");
								}
							}catch(Exception e){
								appointment.setGender("");
							}
							appointments.add(appointment);
						}
						emptyText.setVisibility(View.GONE);
						// A new adapter per response gets sid, ds and the userType read above.
						adapter = new AppointmentListAdapter(getContext(), appointments, sid, ds,userType);
						listView.setAdapter(adapter);
					}else{
						emptyText.setVisibility(View.VISIBLE);
						emptyText.setText("No booked appointments to display");
					}
				}catch(Exception ex){
					ex.printStackTrace();
					// Checked only after parsing fails; for example a plain-text body with this
					// sentence fails at new JSONObject and opens the dialog.
					if(response.contains("Session timed out.Please login again")){
						showSessionExpiredDialog("Session timed out.Please login again");
					}
				}
			}else{
				// Reached when the request returned null.
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText("Failed to load appointments");
			}
		}
	}
}
