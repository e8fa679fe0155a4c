/*
 * Loads the signed-in member's booked appointments from the server and shows them as a list, or
 * shows a message when there are none or the load fails. onCreate checks the network, builds a
 * form body from the stored session values and starts LoadAppointmentsTask. The task posts the
 * form in the background and parses the JSON reply on the UI thread. Each appointment becomes an
 * Applicant, and the list goes to a ContactListAdapter. A progress dialog covers the request, and
 * the back key, home button and call action each finish this screen before starting the next one.
 */
package com.ixvelin.myesqng.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvelin.myesqng.ContactListAdapter;
import com.ixvelin.myesqng.NetworkChecker;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.domain.Applicant;
import com.ixvelin.myesqng.domain.UserDetails;
import com.ixvelin.myesqng.util.HttpHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberPlusCalendarActivity extends Activity {

	ListView calendarList;
	TextView messageView;
	/**
	 * Filled only by parseAppointments and never cleared, so it holds one load per activity
	 * instance.
	 */
	ArrayList<Applicant> appointments = new ArrayList<Applicant>();
	ContactListAdapter adapter;
	NetworkChecker networkChecker;
	private LoadAppointmentsTask loadTask;
	/**
	 * Null means no progress dialog is showing; updateProgress, showProgress and dismissProgress
	 * all keep to that rule.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Set from PreferenceStore.getUserId and getDs and used only in the request body.
	 */
	String sessionId;
	String dataSourceId;
	String userType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_plus_calendar);

		// Network calls are allowed on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		ActionBar ab = getActionBar();
		ab.setTitle("Appointments");
		ab.setHomeButtonEnabled(true);
		ab.setIcon(R.drawable.memlogo);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setBackgroundDrawable(HttpHelper.primaryColorDrawable());

		messageView = (TextView) findViewById(R.id.displayMessage);
		calendarList = (ListView) findViewById(R.id.mpcalendarlist);
		networkChecker = new NetworkChecker(this);

		if (networkChecker.isNetworkAvailable()) {
			PreferenceStore prefStore = new PreferenceStore(getApplicationContext());
			sessionId = prefStore.getUserId();
			dataSourceId = prefStore.getDs();
			try {
				// Builds a form body such as filter=MemberPlus Booked&sid=<encoded>&ds=<encoded>;
				// only sid and ds are URL-encoded, and the URL itself carries no query string.
				String params = "filter=" + "MemberPlus Booked" + "&sid=" + URLEncoder.encode(sessionId, "UTF-8") + "&ds=" + URLEncoder.encode(dataSourceId, "UTF-8");
				loadTask = new LoadAppointmentsTask();

				String bookedUrl = getResources().getString(R.string.MEMBERPLUS_APPOINTMENTS_BOOKED);


				Log.i("Booked  url:", bookedUrl);
				// The two-element array reaches fetchAppointments as params[0] (URL) and params[1]
				// (body).
				loadTask.execute(new String[]{bookedUrl, params});

			} catch (Exception e) {

			}
		} else{
			showMessage("Network unavailable");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The call menu is inflated only for the "Individual" user type (case-insensitive), so
		// action_call is reachable only for those users.
		if(((UserDetails)getApplication()).getUserType().equalsIgnoreCase("Individual")){
			Log.i("Usertype is***:", ((UserDetails)getApplication()).getUserType());
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.schedulecall, menu);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is handled here; other keys get default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{  
			// Back starts a fresh dashboard instead of popping the back stack, and returning true
			// stops the default back handling.
			Intent dashboardIntent = new Intent(this, MemberPlusDashboardActivity.class);
			finish();
			startActivity(dashboardIntent);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_call:
			if(networkChecker.isNetworkAvailable()){
				// The booking screen gets empty article fields and "Appointments" as fromModule.
				Intent bookAppointmentIntent = new Intent(this, MemberPlusBookAppointment.class);
				bookAppointmentIntent.putExtra("articleTitle", "");
				bookAppointmentIntent.putExtra("articleContent", "");
				bookAppointmentIntent.putExtra("fromModule", "Appointments");
				finish();
				startActivity(bookAppointmentIntent);
			}else{
				showNetworkError("Network unavailable");
			}

			break;

		case android.R.id.home:
			Intent dashboardIntent = new Intent(this, MemberPlusDashboardActivity.class);
			finish();
			startActivity(dashboardIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * A raw AsyncTask: onPreExecute shows progress, doInBackground posts the form, and
	 * onPostExecute hands the reply string, or null, to parseAppointments.
	 */
	class LoadAppointmentsTask extends AsyncTask {

		protected String fetchAppointments(String... params) {
			String response = null;

			try{
				// Any failure becomes a null response, which the handler reports in the message
				// view.
				response = HttpHelper.postForm(params[0],params[1]);
				Log.i("Response memeberplus " , response);
			}catch (Exception e) {
				e.printStackTrace();
				response = null;
			}

			return response;			
		};

		/**
		 * The cast works only because execute is passed a String[]; separate Object arguments
		 * would cause a ClassCastException.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return fetchAppointments((String[]) params);
		};

		@Override
		protected void onPostExecute(Object result) {
			parseAppointments((String)result);	
		};

		protected void parseAppointments(String result){
			// Dismissing first means every outcome below closes the progress dialog.
			dismissProgress();
			if(result!=null){
				try{

					JSONObject responseJSON = new JSONObject(result);
					Integer count = null;
					if (responseJSON.has("count")) {
						// count arrives as a string; a non-numeric value throws here and ends up
						// in the catch below.
						count = Integer.parseInt(responseJSON.getString("count"));
					}
					// With count "3" the list is built; with "0" or no count key the
					// no-appointments message is shown. If count is positive but data is empty,
					// neither a list nor a message appears.
					if(count != null && count > 0){
						Log.i("Count is there:", "*******");
						userType = ((UserDetails)getApplication()).getUserType();
						Log.i("User Type is:", userType);
						JSONArray appointmentArray = responseJSON.getJSONArray("data");
						int appLen = appointmentArray.length();
						if(appLen > 0){

							for(int i=0;i<appLen;i++) {
								JSONObject appObject = (JSONObject) appointmentArray.get(i);
								Applicant applicant = new Applicant();
								// Appointment fields are stored in Applicant setters by slot:
								// date→id, time→name, status→email, attorney→phone, purpose→city,
								// appointee email→state, appointee phone→zip,
								// appointmentFor→address, fromProject→nationality.
								if (appObject.has("appointmentDate")) {
									applicant.setId(appObject.getString("appointmentDate"));
								}
								if (appObject.has("appointmentTime")) {
									applicant.setName(appObject.getString("appointmentTime"));
								}
								if (appObject.has("appointmentBookedStatus")) {
									applicant.setEmail(appObject.getString("appointmentBookedStatus"));
								}
								if (appObject.has("appointmentWithAttorney")) {
									applicant.setPhone(appObject.getString("appointmentWithAttorney"));
								}
								if (appObject.has("appointmentPurpose")) {
									applicant.setCity(appObject.getString("appointmentPurpose"));
								}
								if (appObject.has("appointeeEmailId")) {
									applicant.setState(appObject.getString("appointeeEmailId"));
								}
								if (appObject.has("appointeeTelephoneNumber")) {
									applicant.setZip(appObject.getString("appointeeTelephoneNumber"));
								}
								if (appObject.has("appointmentFor")) {
									applicant.setAddress(appObject.getString("appointmentFor"));
								}
								if (appObject.has("fromProject")) {
									applicant.setNationality(appObject.getString("fromProject"));
								}

								// Missing keys fall back to empty values.
								try {
								// A missing key makes getString throw, so the catch, not the else,
								// usually supplies the empty value; the same holds for the next
								// two fields.
								if (appObject.getString("appointmentId") != null) { 
									applicant.setBirthDate(appObject.getString("appointmentId"));
								}else{
									applicant.setBirthDate("");
								}}catch (Exception e) {
									applicant.setBirthDate("");
								}

								try{
								if (appObject.getString("existingCaseNumber") != null) {
									applicant.setCountry(appObject.getString("existingCaseNumber"));
								}else{
									applicant.setCountry("");
								}}catch (Exception e) {
									applicant.setCountry("");
								}

								try{
								if (appObject.getString("beneficiaryName") != null) {
									applicant.setGender(appObject.getString("beneficiaryName"));
								}else{
									applicant.setGender("");
								}}catch (Exception e) {
									applicant.setGender("");
								}

								appointments.add(applicant);
							} 

							// The adapter is built once after the loop and is also given the user
							// type read above.
							adapter = new ContactListAdapter(MemberPlusCalendarActivity.this, appointments,userType);
							calendarList.setAdapter(adapter);
						}
					}else {

						Log.i("No Appointments1111:", "*******");
						messageView.setVisibility(View.VISIBLE);
						messageView.setText("No booked appointments to display");
					}

				}catch (Exception e) {
					e.printStackTrace();
					// A reply that is not JSON, for example plain timeout text, fails to parse;
					// only a reply containing this exact phrase gets a dialog, and anything else
					// just leaves the screen empty.
					if(result.contains("Session timed out.Please login again")){
						showSessionTimeoutDialog("Session timed out.Please login again");
					}
				}

			}else{
				// A null result means the request threw in fetchAppointments.
				messageView.setVisibility(View.VISIBLE);
				messageView.setText("Failed to load appointments");
			}

		};

		@Override
		protected void onPreExecute() {
			updateProgress("Loading....");
		};
	}

	@SuppressWarnings("deprecation")
	public void updateProgress(String message) {
		// Reuses the open dialog by changing its text and creates one only when none exists.
		if (progressDialog != null) {
			progressDialog.setMessage(message);
		} else {
			showProgress(message);
		}
	}

	public void showProgress(String message) {
		// Closing any earlier dialog first keeps at most one progress dialog tied to
		// progressDialog.
		dismissProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Shared by all three dialog methods; each OK handler cancels whichever dialog this field
	 * holds when OK is pressed.
	 */
	AlertDialog alertDialog=null;
	private void showMessage(String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(msg)	  
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {		 
				alertDialog.cancel();
			}
		});
		
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
	}

	private void showSessionTimeoutDialog(String msg){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(msg)	  
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {		 
				alertDialog.cancel();
				// Clears the stored login status before going back to the dashboard.
				PreferenceStore prefstore = new PreferenceStore(getApplicationContext());
				prefstore.setLoginStatus("");
				Intent dashboardIntent = new Intent(getApplicationContext(), MemberPlusDashboardActivity.class);
				finish();
				startActivity(dashboardIntent);
			}
		});
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
	}

	private void showNetworkError(String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(msg)	  
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {		 
				alertDialog.cancel();
			}
		});
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
	}

}
