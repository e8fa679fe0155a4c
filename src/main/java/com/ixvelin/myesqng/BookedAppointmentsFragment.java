/*
 * Fetches the member's booked appointments with a form POST and shows them in a list. onCreateView
 * reads sid and ds from PreferenceStore, URL-encodes them into the request body and starts
 * BookedAppointmentsTask. The task shows the progress dialog before the request and posts off the
 * main thread. It then dismisses the dialog and either fills the list through CaseListAdapter or
 * writes a message into emptyText. The fragment and its task share progressDialog, which is nulled
 * whenever it is dismissed.
 */
package com.ixvelin.myesqng;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvelin.myesqng.domain.Applicant;
import com.ixvelin.myesqng.domain.UserDetails;
import com.ixvelin.myesqng.util.HttpHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows booked appointments. One request is sent each time the view is created, and ends with the
 * view. Each response replaces the rows of the appointments field.
 */
public class BookedAppointmentsFragment extends Fragment {

	ListView appointmentList;
	/**
	 * Read from PreferenceStore in onCreateView and URL-encoded into the request body.
	 */
	String ds, sid;
	TextView emptyText;
	/**
	 * Null whenever no dialog is showing; updateOrShowProgress relies on that to decide between
	 * reusing and creating one.
	 */
	ProgressDialog progressDialog = null;
	String userType;
	CaseListAdapter adapter;
	private BookedAppointmentsTask bookedTask;
	/**
	 * Backing list handed to CaseListAdapter; it is reused across responses and only cleared once
	 * a non-empty data array has arrived.
	 */
	private ArrayList<Applicant> appointments = new ArrayList<Applicant>();
	AlertDialog alertDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_memberpluscalendarevents, container, false);
		appointmentList = (ListView) view.findViewById(R.id.mpcalendarlist);
		emptyText = (TextView) view.findViewById(R.id.detailsLayout);
		new NetworkChecker(getContext());
		PreferenceStore ps = new PreferenceStore(getContext());
		sid = ps.getUserId();
		ds = ps.getDs();
		try{
			// If sid or ds is null, URLEncoder.encode throws, the catch below swallows it, and no
			// request is sent, so neither the progress dialog nor any message appears.
			String bookedParams = "filter=MemberPlus Booked&sid=" + URLEncoder.encode(sid, "UTF-8") + "&ds="
					+ URLEncoder.encode(ds, "UTF-8");
			bookedTask = new BookedAppointmentsTask();
			String bookedURL = (getResources().getString(R.string.MEMBERPLUS_APPOINTMENTS_BOOKED));
			// The array reaches doInBackground as its params: index 0 is the URL, index 1 the form
			// body.
			bookedTask.execute(new String[]{bookedURL, bookedParams});
		}catch(Exception e){
			
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		if (bookedTask != null) {
			// After cancel, AsyncTask runs onCancelled instead of onPostExecute, so the handler
			// never writes into the views of a destroyed view.
			bookedTask.cancel(true);
		}
		// Closed before super.onDestroyView so the dialog does not outlive the view it was shown
		// for.
		dismissProgress();
		super.onDestroyView();
	}

	/**
	 * Nulling the field after dismissal lets showProgress and updateOrShowProgress tell that no
	 * dialog is open.
	 */
	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Reuses an open dialog and only changes its text, so repeated calls never stack dialogs.
	 */
	public void updateOrShowProgress(String message) {
		if (progressDialog != null) {
			progressDialog.setMessage(message);
		} else {
			showProgress(message);
		}
	}

	/**
	 * Any earlier dialog is closed first, so at most one is open; setCancelable(false) keeps the
	 * user from closing it while loading.
	 */
	public void showProgress(String message) {
		dismissProgress();
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	/**
	 * Raw AsyncTask: parameters and result travel as Object and are cast back to String[] and
	 * String.
	 */
	class BookedAppointmentsTask extends AsyncTask{

		@Override
		protected void onPreExecute() {

			// Runs on the main thread before doInBackground starts.
			updateOrShowProgress("Loading....");

		}
		@Override
		protected Object doInBackground(Object[] params) {
			// The cast holds because execute received the String[] itself as its varargs array.
			String bookedParams[] = (String[]) params;
			return requestAppointments(
					bookedParams);
		}
		@Override
		protected void onPostExecute(Object response){
			// Runs on the main thread, so the handler may touch views; response is null when the
			// request failed.
			handleBookedResponse((String)response);
		}
		/**
		 * Any failure is logged and returns null, which the handler reports in the empty text.
		 */
		protected String requestAppointments(String... params) {
			String response = null;
			try{
				response = HttpHelper.postForm(params[0],
						params[1]);
				Log.i("MemPlus Response is:", response);
			}catch (Exception e) {
				e.printStackTrace();
				response = null;
			}
			return response;
		}
		protected void handleBookedResponse(String response){

			// Dismissed first so the dialog closes on every path below, including parse errors.
			dismissProgress();
			if(response!=null){
				try{
					JSONObject jsonResponse = new JSONObject(response);
					// count is read as a string and parsed; for example "count":"3" gives 3. A
					// non-numeric value throws NumberFormatException and lands in the catch at the
					// end, which only logs it and leaves emptyText unchanged.
					Integer listCount = jsonResponse.has("count") ? Integer.parseInt(jsonResponse.getString("count")): null;
					if(listCount != null && listCount>0){
						userType = ((UserDetails) getActivity().getApplication()).getUserType();
						Log.i("User Type MEMPLUS is:", userType);
						// A missing "data" key throws JSONException and ends in the same catch,
						// with nothing shown.
						JSONArray bookedAppointmentsJson=jsonResponse.getJSONArray("data");
						int length = bookedAppointmentsJson.length();
						// An empty data array leaves the list untouched
						if(length<=0){
							return;
						}
						appointments.clear();
						for(int i=0;i<length;i++){
							JSONObject bookedAppointment = (JSONObject)bookedAppointmentsJson.get(i);
							Applicant appointment = new Applicant();
							// Each optional key is copied only when present; for example the date
							// goes into the id field and the time into name, and CaseListAdapter
							// receives them in these fields.
							if(bookedAppointment.has("appointmentDate")){
								appointment.setId(bookedAppointment.getString("appointmentDate"));
							}
							if(bookedAppointment.has("appointmentTime")){
								appointment.setName(bookedAppointment.getString("appointmentTime"));
							}
							if(bookedAppointment.has("appointmentBookedStatus")){
								appointment.setEmail(bookedAppointment.getString("appointmentBookedStatus"));
							}
							if(bookedAppointment.has("appointmentWithAttorney")){
								appointment.setPhone(bookedAppointment.getString("appointmentWithAttorney"));
							}
							if(bookedAppointment.has("appointmentPurpose")){
								appointment.setCity(bookedAppointment.getString("appointmentPurpose"));
							}
							if(bookedAppointment.has("appointeeEmailId")){
								appointment.setState(bookedAppointment.getString("appointeeEmailId"));
							}
							if(bookedAppointment.has("appointeeTelephoneNumber")){
								appointment.setZip(bookedAppointment.getString("appointeeTelephoneNumber"));
							}
							if(bookedAppointment.has("appointmentFor")){
								appointment.setAddress(bookedAppointment.getString("appointmentFor"));
							}
							if(bookedAppointment.has("fromProject")){
								appointment.setNationality(bookedAppointment.getString("fromProject"));
							}
							// getString throws for a missing key, so the catch turns an absent
							// appointmentId into an empty string.
							try{
								if(bookedAppointment.getString("appointmentId") != null){
									appointment.setBirthDate(bookedAppointment.getString("appointmentId"));
								}else{
									appointment.setBirthDate("");
								}
							}catch(Exception e){
								appointment.setBirthDate("");
							}
							try{
								if(bookedAppointment.getString("existingCaseNumber") != null){
									appointment.setCountry(bookedAppointment.getString("existingCaseNumber"));
								}else{
									appointment.setCountry("");
								}
							}catch(Exception e){
								appointment.setCountry("");
							}
							try{
								if(bookedAppointment.getString("beneficiaryName") != null){
									appointment.setGender(bookedAppointment.getString("beneficiaryName"));
								}else{
									appointment.setGender("");
								}
							}catch(Exception e){
								appointment.setGender("");
							}
							appointments.add(appointment);
						}
						emptyText.setVisibility(View.GONE);
						// A new adapter is built for every response, over the same appointments
						// list.
						adapter = new CaseListAdapter(getContext(),appointments,userType);
						appointmentList.setAdapter(adapter);
					}else{
						// Reached when count is absent, zero or negative.
						emptyText.setVisibility(View.VISIBLE);
						emptyText.setText("No booked appointments to display");
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else{
				// Reached when requestAppointments returned null after an exception.
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText("Failed to load appointments");
			}
		}
	}
}
