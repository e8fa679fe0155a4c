/*
 * Member-area dashboard: opens a screen for each tile and loads user details and then the
 * appointment count into the shared UserDetails application object. onCreate starts
 * UserDetailsTask, which GETs the details. On success, handleUserDetails copies the fields into
 * UserDetails and then calls loadAppointmentCount, which starts AppointmentCountTask. That order
 * matters because the count request reads the user type and subscription dates that the details
 * step writes. Each tile click checks the network, then finishes this activity and starts its
 * target screen.
 */
package com.ixvelin.myesqng.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvelin.myesqng.NetworkChecker;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.domain.UserDetails;
import com.ixvelin.myesqng.util.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

public class MemberPlusDashboardActivity extends Activity implements View.OnClickListener{
	/**
	 * sessionId and dataSourceId come from getMuserId and getMds and are used for the user-details
	 * request; sid and ds come from getUserId and getDs and are used for the count request.
	 */
	String sessionId;
	String dataSourceId;
	String userName;
	String password;
	String deviceId;
	LinearLayout profileLayout;
	LinearLayout articleLayout;
	LinearLayout appLayout;
	LinearLayout  payLayout;
	NetworkChecker connectivityChecker;
	String sid;
	String ds;
	/**
	 * Raw details JSON kept for the profile screen; it stays null until the details request
	 * succeeds.
	 */
	String userDetailsResponse;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_member_plus_dashboard);

		PreferenceStore prefStore = new PreferenceStore(getApplicationContext());
		sessionId = prefStore.getMuserId();
		dataSourceId = prefStore.getMds();
		sid = prefStore.getUserId();
		ds = prefStore.getDs();
		userName = prefStore.getUserName();
		password = prefStore.getPassword();
		deviceId = prefStore.getDeviceGcmId();
		
		connectivityChecker = new NetworkChecker(getApplicationContext());

		profileLayout = (LinearLayout)findViewById(R.id.myProfileLayout);
		articleLayout = (LinearLayout)findViewById(R.id.articleLayout);
		payLayout = (LinearLayout) findViewById(R.id.payLayout);
		appLayout = (LinearLayout)findViewById(R.id.appLayout);
		profileLayout.setOnClickListener(this);
		articleLayout.setOnClickListener(this);
		payLayout.setOnClickListener(this);
		appLayout.setOnClickListener(this);
		
		// Without a network nothing is requested and no message is shown.
		if(connectivityChecker.isNetworkAvailable()){
			try{
				String urlParameters=  "sid=" + URLEncoder.encode(sessionId, "UTF-8") + "&ds=" + URLEncoder.encode(dataSourceId, "UTF-8");
		 		String userDetailsUrl = getResources().getString(R.string.MEMBERPLUS_USERDETAILS);
		 		// Parameters go in the query string of a GET, unlike the calendar screen's form
		 		// post.
		 		userDetailsUrl = userDetailsUrl+"?"+urlParameters;
		 		new UserDetailsTask().execute(new String[]{userDetailsUrl});
			}catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Runs only from handleUserDetails, so the UserDetails fields it reads are already filled from
	 * the reply.
	 */
	void loadAppointmentCount(){
		
		
		boolean isNetwork=false;
		isNetwork = connectivityChecker.isNetworkAvailable();
		try{
			if(isNetwork){
				String startDate = ((UserDetails)getApplication()).getSubscriptionOnDate();
				String endDate = ((UserDetails)getApplication()).getSubscriptionEndDate();
				Log.i("Statrt date******** is:", startDate);
				Log.i("End date******** is:", endDate);
				String params;
				String countUrl;
				// For "Individual" users the subscription dates are sent as received, while other
				// users send the literal "undefined" for both. Both cases ask for start=0 and
				// rows=6.
				if(((UserDetails)getApplication()).getUserType().equalsIgnoreCase("Individual")){
					params =  "start=0&rows=6&filter=MemberPlus&startDate=" + startDate + "&endDate=" + endDate + "&sid=" + URLEncoder.encode(sid, "UTF-8") + "&ds=" + URLEncoder.encode(ds, "UTF-8");
					countUrl = getResources().getString(R.string.MEMBERPLUS_APPOINTMENTS_COUNT);
					
				}else{
					params =  "start=0&rows=6&filter=MemberPlus&sid=" + URLEncoder.encode(sid, "UTF-8") + "&ds=" + URLEncoder.encode(ds, "UTF-8")+ "&startDate=" + "undefined" + "&endDate=" + "undefined";
					countUrl = getResources().getString(R.string.MEMBERPLUS_APPOINTMENTS_COUNT);
					
				}
				
				String urlStr= "";
				urlStr = countUrl+"?"+params;
				new AppointmentCountTask().execute(new String[]{urlStr});
				}
			
		}catch (Exception e) {

		}
	}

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
	
	/**
	 * Fetches user details off the UI thread; a failed request returns null, and in that case no
	 * count request follows.
	 */
	public class UserDetailsTask extends AsyncTask {

		protected String fetchUserDetails(String... params) {
			String response = null;

			try{
				response = HttpHelper.httpGet(params[0]);
				Log.i("Member plus request***:", response);
			}catch (Exception e) {
				e.printStackTrace();
				response = null;
			}

			return response;
		};

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchUserDetails((String[]) params);
		};

		@Override
		protected void onPostExecute(Object result) {
			handleUserDetails((String)result);
		};

		@Override
		protected void onPreExecute() {};

		/**
		 * Each key is optional, and an absent key leaves the earlier value in UserDetails
		 * untouched.
		 */
		protected void handleUserDetails(String result){
			if(result!=null){
				try{
					userDetailsResponse = result;
					
					JSONObject responseObject = new JSONObject(userDetailsResponse);
									
					if (responseObject.has("myEsqUserId")) {
						((UserDetails)getApplication()).setMyEsqUserId(responseObject.getString("myEsqUserId"));
					} 
					if (responseObject.has("email")) {
						((UserDetails)getApplication()).setEmail(responseObject.getString("email"));
					} 
					if (responseObject.has("phone")) {
						((UserDetails)getApplication()).setPhone(responseObject.getString("phone"));
					}
					if (responseObject.has("fullName")) {
						((UserDetails)getApplication()).setFullName(responseObject.getString("fullName"));
					}
					if (responseObject.has("subscriptionOnDate")) {
						((UserDetails)getApplication()).setSubscriptionOnDate(responseObject.getString("subscriptionOnDate"));
					}
					if (responseObject.has("subscriptionEndDate")) {
						((UserDetails)getApplication()).setSubscriptionEndDate(responseObject.getString("subscriptionEndDate"));
					}
					if (responseObject.has("userType")) {
						((UserDetails)getApplication()).setUserType(responseObject.getString("userType"));
					}
					// Reached only when the reply parsed as JSON; a parse error skips the count
					// request.
					loadAppointmentCount();
				}catch(Exception e){
				e.printStackTrace();
				}
			}
		}		
	}
	
	
	public class AppointmentCountTask extends AsyncTask {

		protected String fetchAppointmentCount(String... params) {
			String response = null;

			try{
				response = HttpHelper.httpGet(params[0]);
				Log.i("Member Appointment***:", response);
			}catch (Exception e) {
				e.printStackTrace();
				response = null;
			}

			return response;
		};

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchAppointmentCount((String[]) params);
		};

		@Override
		protected void onPostExecute(Object result) {
			handleCountResponse((String)result);
		};

		@Override
		protected void onPreExecute() {};

		/**
		 * A reply without a count key stores "0"; a null or unparseable reply leaves the stored
		 * count unchanged.
		 */
		protected void handleCountResponse(String result){
			if(result!=null){
				try{
					Log.i("Appointment Response**:", result);
				JSONObject responseObject = new JSONObject(result);
				if (responseObject.has("count")) {
					((UserDetails)getApplication()).setAppointmentCount(responseObject.getString("count"));
					Log.i("Appointment setting:", ((UserDetails)getApplication()).getAppointmentCount());
				}else{
					((UserDetails)getApplication()).setAppointmentCount("0");
				}
				
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {

		// Each tile finishes this screen before starting its target, so returning here always
		// makes a new dashboard.
		switch (view.getId()) {
		case R.id.myProfileLayout:
			
				if(connectivityChecker.isNetworkAvailable()){
			Intent profileIntent = new Intent(this, MyProfileActivity.class);
			// Passes null when the details request has not yet succeeded.
			profileIntent.putExtra("detailsResponse", userDetailsResponse);
			finish();
			startActivity(profileIntent);
				}else{
					showMessage("Network unavailable");
				}
			break;

		case R.id.appLayout:
			if(connectivityChecker.isNetworkAvailable()){
			Intent calendarIntent = new Intent(this, MemberPlusCalendarActivity.class);
			finish();
			startActivity(calendarIntent);
			}else{
				showMessage("Network unavailable");
			}		
			break;

		case R.id.articleLayout:
			if(connectivityChecker.isNetworkAvailable()){
			Intent articlesIntent = new Intent(this, ArticlesActivity.class);
			finish();
			startActivity(articlesIntent);
			}else{
				showMessage("Network unavailable");
			}
			break;

		case R.id.payLayout:
			if(connectivityChecker.isNetworkAvailable()){
			Intent payHistoryIntent = new Intent(this, PaymentsHistoryActivity.class);
			finish();
			startActivity(payHistoryIntent);
			}else{
				showMessage("Network unavailable");
			}
			break;
			default:
				break;

		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back leads to DashboardActivity; other keys get the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			Intent dashIntent = new Intent(this, DashboardActivity.class);
			finish();
			startActivity(dashIntent);
		}
	    
	    // Returns true for back so the default handling does not also run on the screen that was
	    // just finished.
	    return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
