/*
 * Lets the user set a new password. The change button checks that both fields are non-empty and
 * equal, then posts the session id, data-source key and new password as a URL-encoded form through
 * ChangePasswordTask. The task shows a non-cancelable progress dialog, posts off the UI thread,
 * and handleResponse reads result and message from the JSON reply. On success the stored password
 * is updated and a dialog leads back to SettingsActivity; every other outcome shows a retry
 * message and stays on this screen.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvelin.myesqng.NetworkChecker;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.util.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ChangePasswordActivity extends Activity{

	EditText newPasswordInput,confirmPasswordInput;
	Button changeButton;
	String newPassword,confirmPassword,sessionId,dataSourceKey,storedPassword;
	private ChangePasswordTask changeTask;
	PreferenceStore sessionStore;
	ProgressDialog progressDialog = null;
	/**
	 * Shared by both dialog helpers; each new dialog overwrites it, and the OK handlers cancel
	 * whichever dialog it holds when clicked.
	 */
	AlertDialog alertDialog = null;

	private void hideKeyboard(View view) {
		// Hides the soft keyboard for the window that the given view belongs to.
		InputMethodManager inputMethodManager =(InputMethodManager)getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void showSuccessDialog(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK closes the dialog and replaces this screen with SettingsActivity, dropping
				// this activity from the stack.
				alertDialog.cancel();
				Intent settingsIntent = new Intent(getApplicationContext(),SettingsActivity.class);					    	  
				finish();
				startActivity(settingsIntent);
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
		TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);		
		messageText.setGravity(Gravity.CENTER);		
	}

	private void showErrorDialog(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
		TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);		
		messageText.setGravity(Gravity.CENTER);		
	}	

	/**
	 * Does nothing when no dialog is open; setting the field to null is how updateProgress tells
	 * that none is showing.
	 */
	public void dismissProgress(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Reuses an open dialog by changing its text, and otherwise opens a new one.
	 */
	public void updateProgress(String message){
		if(progressDialog != null){
			progressDialog.setMessage(message);
		}
		else{
			showProgress(message);
		}
	}

	/**
	 * Closes any earlier dialog first so only one exists; because the user can't cancel it,
	 * handleResponse must dismiss it.
	 */
	public void showProgress(String message){
		dismissProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle("Change Password");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());

		newPasswordInput = (EditText) findViewById(R.id.editText2);
		confirmPasswordInput = (EditText) findViewById(R.id.editText3);
		changeButton = (Button) findViewById(R.id.change);

		changeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					newPassword = newPasswordInput.getText().toString();
					confirmPassword = confirmPasswordInput.getText().toString();
					// Checks run in order: the new password must be non-empty, then the
					// confirmation must be non-empty, then the two must match; each failure shows
					// its own message.
					if(newPassword != null && newPassword.length() > 0){
						if(confirmPassword != null && confirmPassword.length() > 0){
							if(newPassword.equals(confirmPassword)){
								NetworkChecker checkNetwork = new NetworkChecker(getApplicationContext());
								   if(checkNetwork.isNetworkAvailable()) {
							    	     try {
							    	    	 // Each value is URL-encoded, so characters such as &
							    	    	 // or = in a password don't split the form body into
							    	    	 // extra fields.
							    	    	 String params = "sid="+URLEncoder.encode(sessionId, "UTF-8")+"&ds="+URLEncoder.encode(dataSourceKey, "UTF-8")+"&pwd="+URLEncoder.encode(confirmPassword, "UTF-8");	
							    	    	 changeTask = new ChangePasswordTask();
							    	    	 String url = getResources().getString(R.string.CHANGE_PASSWORD_URL);												    		     
							    	    	 // The URL is passed first and the form body second,
							    	    	 // matching the order in which doInBackground reads
							    	    	 // sParams.
							    	    	 changeTask.execute(url,params);												    		     					    		     	
							    	     }
							    	     catch(Exception e) {
							    	    	 e.printStackTrace(); 
							    	     }
							       }
							       else{
							    	   showErrorDialog("Network unavailable");
							       }	
							}
							else{
								showErrorDialog("New password & Confirm password mis-match.");
								// Both fields are cleared only on a mismatch; the empty-field
								// errors keep whatever was typed.
								newPasswordInput.setText("");
								confirmPasswordInput.setText("");
							}
						}
						else{
							showErrorDialog("Confirm New Password should not be empty");
						}
					}
					else {
						showErrorDialog("New Password should not be empty");
					}

				}
				catch(Exception e) {
					e.printStackTrace();
				}				
			}
		});	

		// Read in onCreate, so sessionId and dataSourceKey are in place before any click can build
		// the request.
		sessionStore = new PreferenceStore(getApplicationContext());
		storedPassword = sessionStore.getPassword();
		sessionId = sessionStore.getUserId();
		dataSourceKey = sessionStore.getDs();

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.root);
		// Touching the background hides the keyboard; returning false lets the touch continue to
		// other handlers.
		layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				hideKeyboard(v);
				return false;
			}
		});		 		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) { 
			Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);	
			finish();
			startActivity(settingsIntent);		
		}
		// Back is reported as handled, so the default finish doesn't run after SettingsActivity
		// starts.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent settingsIntent;
		switch (item.getItemId()) {		

		case android.R.id.home:
			settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
			finish();
			startActivity(settingsIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	class ChangePasswordTask extends AsyncTask<String,String,String>{

		@Override
		protected String doInBackground(String... sParams) {
			String ret = null;
			try {
				String url = sParams[0];
				// Any exception leaves ret null, which handleResponse treats as a failure.
				ret = HttpHelper.postForm(url, sParams[1]);								
			}
			catch (Exception ex) {
				
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			updateProgress("Loading....");
		}

		@Override
		protected void onPostExecute(String sResult) {
			handleResponse(sResult);					
		}

		protected void handleResponse(String sResult) {

			 try {
				// The progress dialog is closed first so it never stays over the result dialog.
				dismissProgress();
				if(sResult != null){	
					try{
						JSONObject responseObject = new JSONObject(sResult);
						String result = responseObject.getString("result");
						String message = responseObject.getString("message");
						// Success needs result to equal "success", ignoring case; the confirmed
						// password is saved locally before the dialog shows.
						if("success".equalsIgnoreCase(result) && message != null){
							sessionStore.setPassword(confirmPassword);
							showSuccessDialog(message);														
						}
						else{
							showErrorDialog("Unable to change the password. Please try again");														
						}
					}
					catch(Exception e){
						e.printStackTrace();
						// Malformed JSON, or a missing result or message key, lands here and gets
						// the same retry message.
						showErrorDialog("Unable to change the password. Please try again");
					}		
				}
				else{
					showErrorDialog("Unable to change the password. Please try again");													
				}	
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}					
	}
}
