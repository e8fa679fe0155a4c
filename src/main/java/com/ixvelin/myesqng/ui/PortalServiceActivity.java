/*
 * Shows the portal service agreement and records the user's acceptance. On creation it reads the
 * session ID and data source from stored preferences and, when a network is available, fetches the
 * agreement JSON in AgreementLoadTask, renders its HTML in the web view and keeps the text in
 * agreementText. Pressing accept posts that same text with the session ID and data source through
 * AgreementPostTask; a "success" reply clears the first-time-login flag and moves to the
 * dashboard. Both tasks share one progress dialog and one error dialog, and leaving by back or
 * home returns to the login screen.
 */
package com.ixvelin.myesqng.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvelin.myesqng.NetworkChecker;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.util.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PortalServiceActivity extends Activity implements View.OnClickListener {

	/**
	 * The accept control is a whole RelativeLayout; its id R.id.accept is the only case onClick
	 * handles.
	 */
	RelativeLayout acceptButton;
	
	WebView agreementView;
	
	/**
	 * Agreement HTML as received from the server; it stays null until a load succeeds and is
	 * posted back unchanged on accept.
	 */
	String agreementText;
	
	/**
	 * Holds only the most recently shown error dialog, so the OK handler cancels whichever dialog
	 * was shown last.
	 */
	AlertDialog errorDialog = null;
	
	/**
	 * Shared by both tasks; null means no dialog is showing, which updateProgress uses to choose
	 * between reusing one and creating one.
	 */
	ProgressDialog progressDialog = null;
	
	String sessionId, dataSource;
	
	PreferenceStore session;
	
	/* Error dialog */
	private void showErrorDialog(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(PortalServiceActivity.this);
		alert.setMessage(message);
		
		alert.setPositiveButton("OK",
		  new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		      // Canceled.
		    	errorDialog.cancel();
		    	
		    }
		  });
		
		errorDialog = alert.create();
		errorDialog.show();
		TextView textView = (TextView)errorDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}
	
	/**
	 * Close the progress dialog
	 */
	public void hideProgress() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field after dismissing lets the next updateProgress build a fresh
			// dialog instead of changing the message of a dismissed one.
			progressDialog = null;
		}
	}
	
	/**
	 * Update progress descr
	 */
	public void updateProgress(String message) {
		// Reuses a visible dialog by changing only its message, so overlapping tasks do not stack
		// dialogs.
		if(progressDialog != null) {
			progressDialog.setMessage(message);
		} else {
			showProgress(message);
		}
	}
	
	/**
	 * Show a loading box
	 */
	public void showProgress(String message) {
		hideProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		// Cancelable, so the user can close the spinner with back while a request is still
		// running.
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.accept:{
				JSONObject jObject;
				
				NetworkChecker networkChecker = new NetworkChecker(getApplicationContext());
				
				// Without a network nothing is posted and only the error dialog appears.
				if(networkChecker.isNetworkAvailable()){
					try{
						jObject = new JSONObject();
						jObject.put("sid", sessionId);
						jObject.put("ds", dataSource);
						// Sends back exactly the HTML that was shown, as stored by
						// AgreementLoadTask.
						jObject.put("portalServiceAgreement", agreementText);
						AgreementPostTask postTask = new AgreementPostTask();
						postTask.execute(new JSONObject[]{jObject});
					}catch(Exception e){
						e.printStackTrace();
					}
				}else {
					showErrorDialog("Network unavailable");
				}
			}
		}
	}

	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_portal_service);
		
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());
        actionBar.setTitle("Portal Service Agreement");
		
		// Replaces this thread's strict-mode policy with one that permits everything.
		StrictMode.ThreadPolicy policy = new 
		StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		this.acceptButton = (RelativeLayout) this.findViewById(R.id.accept);
		
		this.agreementView = (WebView) this.findViewById(R.id.webView1);
		
		acceptButton.setOnClickListener(this);
		
		try{
			session = new PreferenceStore(getApplicationContext());
			sessionId = session.getUserId();
			dataSource = session.getDs();
			
			// Both values are URL-encoded so characters such as & or = cannot break the query; for
			// example "a&b" becomes "a%26b". Any exception in this block is only logged, leaving
			// the screen without an agreement.
			String queryString = "sid="+ URLEncoder.encode(sessionId, "UTF-8")+"&ds="+ 
					URLEncoder.encode(dataSource, "UTF-8");

			String loadURL = this.getResources().getString(R.string.GET_AGREEMENT_URL)+"?"+queryString;
			
			NetworkChecker networkChecker = new NetworkChecker(getApplicationContext());
			
			if(networkChecker.isNetworkAvailable()){
				AgreementLoadTask agreementTask = new AgreementLoadTask();
				agreementTask.execute(new String[]{loadURL});
			}else{
				showErrorDialog("Network unavailable");
			}
		} catch(Exception e){
			e.printStackTrace();
		} 
	}
	
public class AgreementPostTask extends AsyncTask {
		
		protected String postAgreement(JSONObject... userdata) {
			String result = null;
			try {
				String postURL = getResources().getString(R.string.POST_AGREEMENT_URL);
				result = HttpHelper.postJson(userdata[0], postURL);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected Object doInBackground(Object[] userdata) {
			return postAgreement((JSONObject[]) userdata);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPosted((String) result);
		}
		
		@Override
	    protected void onPreExecute() {
	    	updateProgress("Loading...");
	    }
		
		protected void onPosted(String value) {
			// Runs first so the spinner closes on every outcome; a null reply from a failed
			// request ends silently, with no dialog.
			hideProgress();
			try{
				if(value != null) {
					try{
						JSONObject jObject = new JSONObject(value);
					    // Only a case-insensitive "success" counts as accepted; any other value
					    // shows the error dialog, and a missing "result" key throws a
					    // JSONException that is only logged.
					    if(jObject.getString("result") !=null && jObject.getString("result").length()> 0 && jObject.getString("result").equalsIgnoreCase("success")){
					    	
					    	// Marks the first login as done in stored preferences before leaving
					    	// for the dashboard.
					    	session.setFirstTimeLogin("false");
					    	
					    	Intent mainIntent = new Intent(getApplicationContext(), DashboardActivity.class);
							// Finishing removes this screen, so going back from the dashboard does
							// not return here.
							PortalServiceActivity.this.finish();
							startActivity(mainIntent);
					      
					    } else {
					    	showErrorDialog("Error in posting agreement");
					    }
					    
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public class AgreementLoadTask extends AsyncTask {
		
		protected String fetchAgreement(String... queries) {
			String result = null;
			try {
				result = HttpHelper.getText(queries[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected Object doInBackground(Object[] queries) {
			return fetchAgreement((String[]) queries);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoaded((String) result);
		}
		
		@Override
	    protected void onPreExecute() {
	    	updateProgress("Loading...");
	    }
		
		protected void onLoaded(String value) {
			// A null reply leaves the web view empty with no message; an empty agreement field or
			// unparsable JSON shows the failure dialog instead.
			hideProgress();
			try{
				if(value != null) {
					
					JSONObject jObject = new JSONObject(value);
					
				    if(jObject.getString("portalServiceAgreement") !=null && jObject.getString("portalServiceAgreement").length() > 0){
				    	agreementText = jObject.getString("portalServiceAgreement");
				    	agreementView.loadData(agreementText, "text/html", null);
				    	
				    }else{
				    	showErrorDialog("Failed to load portal service agreement");
				    }
					
				}
			}catch(Exception e){
				showErrorDialog("Failed to load portal service agreement");
			}
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isFound;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes to the login screen, the same target as the back key.
                Intent mainIntent = new Intent(PortalServiceActivity.this, LoginActivity.class);
                PortalServiceActivity.this.finish();
                startActivity(mainIntent);
                isFound = true;
                break;
            default:
                isFound = super.onOptionsItemSelected(item);
        }

        return isFound;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			 case KeyEvent.KEYCODE_BACK :
				Intent mainIntent = new Intent(PortalServiceActivity.this, LoginActivity.class);
				PortalServiceActivity.this.finish();
				startActivity(mainIntent);
				break;
		}
		
		// Returning true for back consumes the key, so the default back handling does not run as
		// well after this screen has already finished and started login.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
