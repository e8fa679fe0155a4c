/*
 * Home screen for a signed-in user: it opens feature screens, refreshes account details from the
 * server, and logs the user into the Member Plus area. onCreate reads the saved session id, data
 * source and credentials from PreferenceStore, then starts UserDetailsTask and RefreshTask against
 * the server. Their JSON replies update the shared UserDetails application object, decide whether
 * the Member Plus button shows, or force a logout. The Member Plus button first asks for external
 * storage permission, going through a rationale dialog, a plain request or the app settings
 * screen. Once the permission is granted, loginMemberPlus posts the saved credentials. Each
 * navigation finishes this activity before starting the next one, so it does not stay on the back
 * stack.
 */
package com.ixvelin.myesqng.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.NetworkChecker;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.database.MessageDatabase;
import com.ixvelin.myesqng.domain.Category;
import com.ixvelin.myesqng.domain.KeyValue;
import com.ixvelin.myesqng.domain.UserDetails;
import com.ixvelin.myesqng.util.HttpHelper;
import com.ixvelin.myesqng.util.SharedState;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends Activity  implements View.OnClickListener {

	/**
	 * Tile views wired to onClick in onCreate; locationLayout is looked up but gets no click
	 * listener.
	 */
	LinearLayout bookAppointmentLayout, shareLayout, petitionsLayout, locationLayout, settingsLayout, calendarLayout;
	RelativeLayout locationRelativeLayout;
	ImageView rocketImage;
	NetworkChecker connectivity;
	/**
	 * Session id and data source from PreferenceStore, URL-encoded into every GET this screen
	 * sends.
	 */
	String sessionId, dataSource;
	Button memberPlusButton;
	/**
	 * Saved credentials; loginMemberPlus posts them only when both are non-null and non-empty.
	 */
	String username, password;
	String deviceId;
	/**
	 * Holds the last dialog built by showMessageDialog or showLogoutDialog, replaced on each call.
	 */
	AlertDialog alertDialog = null;
	/**
	 * The single progress dialog; null means none is showing, and hideProgress resets it to null
	 * so showProgress knows to build a fresh one.
	 */
	ProgressDialog pd = null;
	/**
	 * Number of stored messages for the saved user name, counted once in onCreate.
	 */
	int count = 0;
	/**
	 * Set only just before opening the app settings screen with request code 101, and cleared in
	 * onActivityResult for that code.
	 */
	private boolean returningFromSettings = false;
	AnimationDrawable rocketAnimation;


	/**
	 * If sessionId or dataSource is null, URLEncoder.encode throws, the catch swallows it, and
	 * that request is never started. Both tasks run in the background and may finish in any order.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dashboard);
		
		// allow network calls on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		bookAppointmentLayout = (LinearLayout)findViewById(R.id.bookAppointment);
		settingsLayout = (LinearLayout)findViewById(R.id.settings);
		shareLayout = (LinearLayout)findViewById(R.id.share);
		calendarLayout = (LinearLayout)findViewById(R.id.calendar);
		petitionsLayout = (LinearLayout)findViewById(R.id.petitonsDisplay);
		locationLayout =(LinearLayout)findViewById(R.id.location); 
		rocketImage = (ImageView) findViewById(R.id.launch_websitenew);
		memberPlusButton = (Button) findViewById(R.id.headerMemberPlus);
		locationRelativeLayout = (RelativeLayout) findViewById(R.id.locationRelative);
		// Shows the two words of the label in two colours through HTML font tags.
		memberPlusButton.setText(Html.fromHtml("<font color='#0177f5'>Member</font><font color='#a1cd76'>Plus</font>"));
		locationRelativeLayout.setVisibility(View.GONE);
		
		bookAppointmentLayout.setOnClickListener(this);
		settingsLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		calendarLayout.setOnClickListener(this);
		petitionsLayout.setOnClickListener(this);
		rocketImage.setOnClickListener(this);
		memberPlusButton.setOnClickListener(this);

		//code to animate rocket
		rocketImage.setBackgroundResource(R.drawable.rocket_thrust);
		rocketAnimation = (AnimationDrawable) rocketImage.getBackground();
		rocketAnimation.start();
		
		PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
		sessionId = preferenceStore.getUserId();
		dataSource = preferenceStore.getDs();
		username = preferenceStore.getUserName();
		password = preferenceStore.getPassword();
		deviceId  = preferenceStore.getDeviceGcmId();
		// Clears any Category left by an earlier visit; ContactDetailsTask sets it again before
		// opening the booking screen.
		SharedState.appModel = null;
		
		connectivity = new NetworkChecker(getApplicationContext());
		try {
			if (connectivity.isNetworkAvailable())
			{
				String urlParameters = "sid="+ URLEncoder.encode(sessionId, "UTF-8")+ "&ds=" + URLEncoder.encode(dataSource, "UTF-8");
				String url = getResources().getString(R.string.MYESQ_DETAILS_URL) + "?" + urlParameters;
				new UserDetailsTask().execute(url);	
				
			}
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		MessageDatabase messageDatabase = new MessageDatabase(this);
		// Counts messages for the saved user name; the database is closed right after, so it stays
		// open only for this call.
		count = messageDatabase.countMessages(preferenceStore.getUserName());
		messageDatabase.close();
		
		// refresh the session state and check for a changed password
		try {
			if (connectivity.isNetworkAvailable())
			{
				String urlParameters = "sid="+ URLEncoder.encode(sessionId, "UTF-8")+ "&ds=" + URLEncoder.encode(dataSource, "UTF-8");
				String url = getResources().getString(R.string.REFRESH_URL) + "?" + urlParameters;
				new RefreshTask().execute(url);		
			}
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
	

	/**
	 * Back finishes the activity and returns true to consume the key; every other key goes to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{    			
			this.finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	

	/**
	 * Fetches the user's profile with the GET URL from onCreate and copies each field into the
	 * UserDetails application object, which other screens read.
	 */
	public class UserDetailsTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// params comes from the execute() call: params[0] is the url.
			String response = null;
			try {
				response = HttpHelper.httpGet(params[0]);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}


		@Override
		// onPostExecute displays the results of the AsyncTask.
		protected void onPostExecute(String response) {
			// Closes any progress dialog still open, whichever task opened it.
			hideProgress();
			try
			{
				if (response != null) {
					try {
						// getString throws JSONException for a missing key, so setters already
						// called keep their new values and the ones after it are skipped. Only
						// paidOrUnpaid is optional.
						JSONObject json = new JSONObject(response);
						((UserDetails)getApplication()).setMemberPlusLocation(json.getString("memberPlusLocation"));
						((UserDetails) getApplication()).setIsAdmin(json.getString("isAdmin"));
						((UserDetails) getApplication()).setUserType(json.getString("userType"));
						((UserDetails) getApplication()).setUsername(
								json.getString("userName"));
						((UserDetails) getApplication()).setUserId(json.getString("userId"));
						((UserDetails) getApplication()).setWorkLocation(json
								.getString("workLocation"));
						((UserDetails) getApplication()).setSubscribed(
								json.getString("subscribed"));
						((UserDetails) getApplication()).setUserOrgAccessType(
								json.getString("UserOrgAccessType"));
						((UserDetails) getApplication()).setFullName(
								json.getString("userFullname"));
						((UserDetails) getApplication()).setUserOrgId(json.getString("userOrgId"));
						if(json.has("paidOrUnpaid"))
							((UserDetails) getApplication()).setPaidOrUnpaid(json.getString("paidOrUnpaid"));
						String role = ((UserDetails)getApplication()).getUserType() ;
						String adminType = ((UserDetails)getApplication()).getIsAdmin() ;
						// Case-insensitive check: userType "owner" or isAdmin "YES" both show the
						// button, and anything else hides it.
						if(role.equalsIgnoreCase("Owner")|| adminType.equalsIgnoreCase("Yes"))
						{
							memberPlusButton.setVisibility(View.VISIBLE);
						}
						else
						{
							memberPlusButton.setVisibility(View.GONE);
						}
						
					}
					catch (JSONException j)
					{
						j.printStackTrace();
						// A reply that is not valid JSON is checked for the server's timeout text;
						// if found, the user is sent to log in again.
						if(response.contains("Session timed out.Please login again") ) {
							showLogoutDialog("Session timed out.Please login again");
						}
					}
				}
			}catch (Exception c) {
				c.printStackTrace();
			}
		}
	}


	/**
	 * Booking, calendar and the rocket tile need a network; petitions, share and settings open
	 * without a check. Each finish() call before startActivity removes this screen from the back
	 * stack.
	 */
	@Override
	public void onClick(View v){
		switch(v.getId())
		{
		case R.id.bookAppointment :
		if(connectivity.isNetworkAvailable()) {

			try {
				String url = getResources().getString(R.string.CONTACT_DETAILS_URL);
				String urlParameters = "sid=" + URLEncoder.encode(sessionId, "UTF-8") + "&ds=" + URLEncoder.encode(dataSource, "UTF-8");
				url = url + "?" + urlParameters;
				// ContactDetailsTask opens the booking screen only after the contact data parses.
				new ContactDetailsTask().execute(url);
			}catch (Exception e){
				e.printStackTrace();
			}
		}else{
			showMessageDialog("Network unavailable");
		}
		break;
		case R.id.calendar :
		if(connectivity.isNetworkAvailable()) {
			Intent calendarIntent=new Intent(DashboardActivity.this,CalendarActivity.class);
			finish();
			startActivity(calendarIntent);
		}else{
			showMessageDialog("Network unavailable");
		}
		break;
		case R.id.petitonsDisplay:
		Intent petitionsIntent = new Intent(DashboardActivity.this, PetitionsActivity.class);
		finish();
		startActivity(petitionsIntent);
		break;
		case R.id.launch_websitenew:
		if(connectivity.isNetworkAvailable())
		{
			Intent rocketIntent = new Intent(DashboardActivity.this, LaunchWebSiteActivity.class);
			finish();
			startActivity(rocketIntent);
		}
		else
		{
			showMessageDialog("Network unavailable");
		}
		break;
		case R.id.share :
		Intent connectIntent=new Intent(DashboardActivity.this,ConnectActivity.class);
		finish();
		startActivity(connectIntent);
		break;   	          

		case R.id.settings : Intent settingsIntent=new Intent(DashboardActivity.this,SettingsActivity.class);
		finish();
		startActivity(settingsIntent);
		break;

		case R.id.headerMemberPlus:
			if (connectivity.isNetworkAvailable()) {
				// Default preferences hold a boolean keyed by the permission name that records
				// whether the permission has been requested before.
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DashboardActivity.this);
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// Permission is not granted
					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						// Show an explanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
						dialogBuilder.setTitle("Need Storage Permission");
						dialogBuilder.setMessage("This app needs storage permission.");
						//If user clicks on positive button, just request for the permissions again
						dialogBuilder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								ActivityCompat.requestPermissions(DashboardActivity.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										100);
							}
						});
						dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						dialogBuilder.show();
					} else if (sharedPreferences.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
						//Previously Permission Request was cancelled with 'Dont Ask Again',
						// Redirect to Settings after showing Information about why you need the permission
						final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
						dialogBuilder.setTitle("Need Storage Permission IN ELSE IF");
						dialogBuilder.setMessage("This app needs storage permission.");
						dialogBuilder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Marks the return from settings. onActivityResult, which runs
								// before onPostResume, logs in then and clears it, so later
								// resumes do not log in again.
								returningFromSettings = true;
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								// Points the settings screen at this app's own details page.
								Uri uri = Uri.fromParts("package", "com.ixvelin.myesqng", null);
								intent.setData(uri);
								// Request code 101 routes the return to onActivityResult.
								startActivityForResult(intent, 101);
							}
						});
						dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						dialogBuilder.show();

					} else {
						//just request the permission
						ActivityCompat.requestPermissions(DashboardActivity.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								100);
					}
					// Runs on every tap while the permission is missing, whichever branch ran. On
					// the first tap the flag is still false, so the plain request runs; on later
					// taps with no rationale, the settings branch runs.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
					editor.commit();
				} else {
					loginMemberPlus();
				}
			}else{
				showMessageDialog("Network unavailable");
			}
			break;
			
			
		}  
    }
	
	/**
	 * Polls the session with the GET URL from onCreate and logs the user out when the server
	 * reports a changed password.
	 */
	public class RefreshTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// params comes from the execute() call: params[0] is the url.
			String response = null;
			try {
				response = HttpHelper.httpGet(params[0]);
				Log.i("Refresh Response is:", response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		protected void onPostExecute(String response) {
			hideProgress();
			if (response != null) {
				try {

					JSONObject json = null;
					try {
						json = new JSONObject(response);
						int credits = 0;
						
						  // Only for owners: two optional counts, each defaulting to 0, are
						  // summed, for example "3" and "2" give 5. A non-numeric count throws
						  // NumberFormatException, caught by the outer catch, which skips the
						  // password check below.
						  if( ((UserDetails)getApplication()).getUserType().equalsIgnoreCase("Owner")) {
						   if( json.has("myESQAppointmentsCount"))
						   { 
							   String ts = json.getString("myESQAppointmentsCount");
							   credits  = Integer.parseInt(ts);
						   }
						   
						   int appcredits = 0;
						   if( json.has("memberPlusAppointmentsCount"))
						   {
							   String appcount = json.getString("memberPlusAppointmentsCount");
							   appcredits  = Integer.parseInt(appcount);
						   }
						   
						   int totalcredits = credits + appcredits;
						   
						  
						  }
						  
						if( json.has("appointmentCount"))
						{
						   String appointmentCountstr = json.getString("appointmentCount");

						   if(appointmentCountstr != null && appointmentCountstr.length()>0)
						   {
						   }
						}  
                        
                        // pwdchanged is required: if it is missing, a JSONException is raised and
                        // only the timeout text check runs.
                        String pwdChanged= json.getString("pwdchanged");
                        if(pwdChanged!=null && pwdChanged.equalsIgnoreCase("yes"))
                        { 
            				String message = "The password has changed, please login again";
                            showLogoutDialog(message);
                        }
						
					} catch (JSONException e) {

						e.printStackTrace();
						
						if(response.contains("Session timed out.Please login again") )
                            {
                                    showLogoutDialog("Session timed out.Please login again");
                            }
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			
		}
	}

	 /**
	  * Fetches the appointment contact and attorney options, packs them into a Category in
	  * SharedState.appModel, and then opens the booking screen.
	  */
	 public class ContactDetailsTask extends AsyncTask<String, Void, String> {

	        @Override
	        protected void onPreExecute() {
	            // Shows the spinner for the whole request; onPostExecute hides it before parsing.
	            showProgress("Loading...");
	        }

	        @Override
	        protected String doInBackground(String... params) {
	            //  params[0] is the url.
	            String response = null;
	            try {
	                response = HttpHelper.httpGet(params[0]);
	                System.out.println("COntact List"+response);
	                Log.i("COntact List", response);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            return response;
	        }


	        // onPostExecute displays the results of the AsyncTask.
	        protected void onPostExecute(String response) {
	            hideProgress();
	            if (response != null) {
	                try
	                {
	                    List<KeyValue> attorneyOptions = new ArrayList<KeyValue>();
	                    JSONObject json = null;
	                    try {

	                        json = new JSONObject(response);

	                        // Getting appointeeEmailId
	                        String email = json.getString("appointeeEmailId");

	                        // Getting appointeeTelephoneNumber
	                        String telNo = json.getString("appointeeTelephoneNumber");

	                        // Getting appointeeName
	                        String name = json.getString("appointeeName");

	                        // The fields are mapped as the booking screen reads them: email into
	                        // name, appointee name into code, phone number into id.
	                        Category category = new Category();
	                        category.setName(email);
	                        category.setCode(name);
	                        category.setId(telNo);

	                        // Getting Array of Details
	                        JSONArray attorneyArray = json.getJSONArray("appointmentWithAttorneyOptions");
	                        int length = attorneyArray.length();
	                        // Each array entry becomes a KeyValue of its id and name. An empty
	                        // array gives an empty list, and booking still opens.
	                        for (int i = 0; i < length; ++i) {

	                            JSONObject attorneyJson = (JSONObject) attorneyArray.get(i);

	                            // Storing each json item in variable
	                            KeyValue attorneyOption = new KeyValue();
	                            attorneyOption.setKey(attorneyJson.getString("id"));
	                            attorneyOption.setValue(attorneyJson.getString("name"));
	                            attorneyOptions.add(attorneyOption);
	                        }
	                        category.setItems(attorneyOptions);
	                        // Must be set before startActivity, because the booking screen takes
	                        // its data from this shared field, not from the intent.
	                        SharedState.appModel = category;
	                        Intent bookAppointmentsIntent=new Intent(DashboardActivity.this,BookAppointmentActivity.class);
	        				finish();
	        				startActivity(bookAppointmentsIntent);

	                    } catch (JSONException e) {
	                        e.printStackTrace();
	                        if (response.contains("Session timed out.Please login again")) {
	                            showLogoutDialog("Session timed out.Please login again");
	                        }
	                    }
	                }catch (Exception c) {
	                    c.printStackTrace();
	                }
	            }
	        }
	    }
         	 	    
	    /**
	     * Reuses an open dialog by changing only its text, so back-to-back tasks do not stack
	     * dialogs.
	     */
	    public void showProgress(String message) {
	    	if (pd != null) {
	    		pd.setMessage(message);
	    	} else {
	    		showProgressDialog(message);
	    	}
	    }

	    public void showProgressDialog(String message) {
	    	// Dismisses any earlier dialog first, so pd only ever refers to one shown dialog.
	    	hideProgress();
	    	pd = new ProgressDialog(this);
	    	pd.setMessage(message);
	    	pd.setCancelable(true);
	    	pd.show();    	
	    }

	    public void hideProgress() {
	    	// hiding the spinning wheel progress dialog
	    	if (pd != null) {
	    		pd.dismiss();
	    		pd = null;
	    	}
	    }
	    
		/**
		 * Posts the form built in loginMemberPlus and, on success, saves the Member Plus session
		 * before switching to its dashboard.
		 */
		public class MemberPlusLoginTask extends AsyncTask<String, Void, String> {

			@Override
			protected void onPreExecute() {
				 showProgress("Loading...");

			}
			// params comes from the execute() call: params[0] is the url, params[1] the form body.
			@Override
			protected String doInBackground(String... params) {
				String response = null;
				try {
					response = HttpHelper.postForm(params[0], params[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return response;
			}
        
			protected void onPostExecute(String response) {
				hideProgress();
				if (response != null) {
					try {
						JSONObject json = new JSONObject(response);
						String success = json.getString("success");
						// sid and ds are read before success is checked, so a reply missing either
						// key fails in the catch and neither navigation happens.
						String sid = json.getString("sid");
						String ds = json.getString("ds");

						if(success.equalsIgnoreCase("true"))
						{
							PreferenceStore preferenceStore=new PreferenceStore(getApplicationContext());
							// Stored in the Member Plus session slots, separate from the user id
							// and data source read in onCreate.
							preferenceStore.setMuserId(sid);
							preferenceStore.setMds(ds);
							
							Intent memberPlusIntent=new Intent(DashboardActivity.this, MemberPlusDashboardActivity.class);
							finish();
							startActivity(memberPlusIntent);
						}
						else if(success.equalsIgnoreCase("false"))
						{
							Intent dashBoardIntent=new Intent(DashboardActivity.this, DashboardActivity.class);
							finish();
							startActivity(dashBoardIntent);	
						}
					}catch (Exception c) {
						c.printStackTrace();
					}
				}
			}  
		}

		/**
		 * Simple OK-only notice used for network errors.
		 */
		private void showMessageDialog(String message) 
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DashboardActivity.this);
			dialogBuilder.setMessage(message);
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();							
				}
			});				
			alertDialog = dialogBuilder.create();
			alertDialog.show();	    	
			// The message view exists only after show(), so the centering must come after it.
			TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
		}
		
		/**
		 * Does nothing when either credential is null or empty. Any encoding error is swallowed
		 * and no request is sent.
		 */
		private void loginMemberPlus() {
			boolean loggedIn = false;
			
			if(username!=null && password!=null) {
				if (username.length() > 0 && password.length() > 0) 
					loggedIn = true;			
			}
			
			if (loggedIn) {
				try 
				{				
					// String.valueOf turns a null deviceId into the text "null", so encoding never
					// gets null here.
					String loginForm = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&deviceId=" + URLEncoder.encode(String.valueOf(deviceId), "UTF-8")+"&deviceOs=Android";
					MemberPlusLoginTask memberPlusLoginTask = new MemberPlusLoginTask();
					memberPlusLoginTask.execute(getResources().getString(R.string.MEMBERPLUS_LOGIN_URL), loginForm);
				} catch (Exception e) {
				}
			} 
		}
		
		/**
		 * Even with the flag set, the login also needs the permission to be granted at the moment
		 * of resume.
		 */
		@Override
		protected void onPostResume() {
			super.onPostResume();
			// The flag is set only for the settings redirect, and onActivityResult, which runs
			// first on the return, clears it.
			if (returningFromSettings)
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					loginMemberPlus();
				}
		}

		//Handle permissions result
		@Override
		public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
			super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

			// Only request code 100, used by every storage permission request in this class, is
			// handled.
			switch(permsRequestCode){

				case 100:
					//check response if 0(granted)
					if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
						loginMemberPlus();
					}else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						// Show an explanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
						// Shown when the user denied the request but the system still allows
						// asking again; Grant re-requests with the same code.
						dialogBuilder.setTitle("Need Storage Permission IN Onrequest");
						dialogBuilder.setMessage("This app needs storage permission");
						//If user clicks on positive button, just request for the permissions again
						dialogBuilder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								ActivityCompat.requestPermissions(DashboardActivity.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										100);
							}
						});
						dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						dialogBuilder.show();
					} else{
						//Permission Denied
						Toast.makeText(this, "Unable to get Permission", Toast.LENGTH_LONG)
								.show();
					}
					break;

			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Code 101 is the return from the app settings screen; the flag is cleared whether or
			// not the permission was granted there.
			if (requestCode == 101){
				returningFromSettings = false;
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					// permission was granted in the settings screen
					loginMemberPlus();
				}
			}
		}

		/**
		 * The OK button clears the stored login status, removes notification id 2, and replaces
		 * this screen with the login screen. The dialog keeps the default cancelable setting, so
		 * dismissing it without OK logs nothing out.
		 */
		private void showLogoutDialog(String message) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DashboardActivity.this);
			dialogBuilder.setMessage(message);
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
					preferenceStore.setLoginStatus("");
                    try {
                            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);
                    } catch (Exception e){
                            e.printStackTrace();
                    }
					Intent exitAppIntent = new Intent(getApplicationContext(),LoginActivity.class);
					finish();
					startActivity(exitAppIntent);
				}
			});
			alertDialog = dialogBuilder.create();
			alertDialog.show();
			TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
		}
             
}
