/*
 * Lets the user open either subscription or appointment payment history. Each row click builds a
 * GET URL from the PAYMENTS_SUBSCRIPTION resource plus the stored sid and ds values and runs a
 * background task. Each task shows a progress dialog before the request and dismisses it when the
 * reply arrives. It then either shows the server's failure message in a dialog or passes the raw
 * JSON to the matching detail activity and finishes this screen. The two tasks differ only in the
 * paymentAgainst value and the target activity, and they share the response, progressDialog and
 * alertDialog fields.
 */
package com.ixvelin.myesqng.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvelin.myesqng.NetworkChecker;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.util.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsHistoryActivity extends AppCompatActivity implements
		View.OnClickListener {
	RelativeLayout subscriptionLayout, appointmentsLayout;
	/**
	 * These are read once in onCreate from PreferenceStore. If either is null, URLEncoder.encode
	 * throws in onClick, the catch swallows it, and the click sends nothing.
	 */
	String sid, dsValue;
	NetworkChecker networkChecker;
	/**
	 * Holds the last parsed reply; each task overwrites it.
	 */
	JSONObject response;

	/**
	 * Holds the most recent error dialog; the OK button cancels whatever dialog this field holds
	 * at that moment.
	 */
	android.support.v7.app.AlertDialog alertDialog = null;

	ProgressDialog progressDialog = null;

	/**
	 * The message view can be looked up only after show(), because the dialog builds its views
	 * then. The dialog is not cancelable, so only OK closes it.
	 */
	private void showErrorDialog(String message) {

		android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(
				PaymentsHistoryActivity.this);
		alertBuilder.setMessage(message);

		alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();

			}
		});
		alertBuilder.setCancelable(false);

		alertDialog = alertBuilder.create();
		alertDialog.show();

		TextView textView = (TextView) alertDialog
				.findViewById(android.R.id.message);

		textView.setGravity(Gravity.CENTER);

	}

	/**
	 * Reuses an open progress dialog by changing its text, or creates one when the field is null.
	 */
	public void showLoading(String message) {
		if (progressDialog != null) {
			progressDialog.setMessage(message);
		} else {
			showProgressDialog(message);
		}
	}

	/**
	 * Dismissing first ensures the field never drops a dialog that is still showing.
	 */
	public void showProgressDialog(String message) {
		dismissProgress();
		progressDialog = new ProgressDialog(PaymentsHistoryActivity.this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field is what tells showLoading to build a new dialog next time.
			progressDialog = null;
		}

	}

	public class SubscriptionHistoryTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return fetchResponse(params);
		}

		/**
		 * Any exception becomes null. A null result dismisses the progress dialog and says the
		 * history failed to load.
		 */
		protected String fetchResponse(String[] params) {
			String tempResponse = null;
			try {
				tempResponse = HttpHelper.httpGet(params[0]);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return tempResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			handleSubscriptionResponse(result);
		}

		/**
		 * A reply with a "result" key opens nothing. If that result equals "failed" in any letter
		 * case, its "message" is shown, so {"result":"failed","message":"m"} shows m and
		 * {"result":"ok"} just leaves the screen as it was. A reply with no "result" key opens the
		 * details screen.
		 */
		protected void handleSubscriptionResponse(String responseString) {
			dismissProgress();

			if (responseString != null) {
				try {
					response = new JSONObject(responseString);

					if(response.has("result")){
						
						String result = response.getString("result");
						if(result.equalsIgnoreCase("failed")){
							// A failed reply with no "message" throws JSONException, which is only
							// logged, so no dialog appears.
							showErrorDialog(response.getString("message"));
						}
					
					}else{
					Intent subscriptionIntent = new Intent(
							PaymentsHistoryActivity.this,
							SubscriptionDetailsActivity.class);
					// The raw string is passed on, not the parsed object, so the next screen
					// parses it again.
					subscriptionIntent.putExtra("response", responseString);
					finish();
					startActivity(subscriptionIntent);
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			} else {
				showErrorDialog("Failed to load payment history");
			}
		
		}

		/**
		 * Runs on the UI thread before doInBackground, so the dialog is up before the request
		 * starts.
		 */
		@Override
		protected void onPreExecute() {
			showLoading("Loading...");
		}
	}

	public class AppointmentsHistoryTask extends
			AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return fetchResponse(params);
		}

		protected String fetchResponse(String[] params) {
			String tempResponse = null;
			try {
				tempResponse = HttpHelper.httpGet(params[0]);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return tempResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			handleAppointmentsResponse(result);
		}

		/**
		 * Branches the same way as the subscription handler but opens
		 * AppointmentsPayHistoryActivity.
		 */
		protected void handleAppointmentsResponse(String responseString) {
			dismissProgress();

			if (responseString != null) {
				try {
					response = new JSONObject(responseString);
					if(response.has("result")){
						
						String result = response.getString("result");
						if(result.equalsIgnoreCase("failed")){
							showErrorDialog(response.getString("message"));
						}
					
					}else{
					Intent appointmentIntent = new Intent(
							PaymentsHistoryActivity.this,
							AppointmentsPayHistoryActivity.class);
					appointmentIntent.putExtra("response", responseString);
					finish();
					startActivity(appointmentIntent);
					}
					

				} catch (JSONException e) {

					e.printStackTrace();
				}
			} else {
				showErrorDialog("Failed to load payment history");
			}
		}

		@Override
		protected void onPreExecute() {
			showLoading("Loading...");
		}
	}

	/**
	 * When there is no network, nothing is requested and no message is shown.
	 */
	@Override
	public void onClick(View v) {
		String apiString;
		switch (v.getId()) {
		case R.id.subscriptionLayout:
			if (networkChecker.isNetworkAvailable()) {
				try {
					// The space in "MemberPlus Subscription" is already percent-encoded; only sid
					// and ds go through URLEncoder. The paging values rows=6 and startRow=0 are
					// fixed, so each click sends the same request.
					String parameters = "paymentAgainst=MemberPlus%20Subscription&userId=&rows=6&startRow=0&sid="
							+ URLEncoder.encode(sid, "UTF-8")
							+ "&ds="
							+ URLEncoder.encode(dsValue, "UTF-8");
					apiString = getResources().getString(
							R.string.PAYMENTS_SUBSCRIPTION)
							+ "?" + parameters;
					new SubscriptionHistoryTask().execute(apiString);
				} catch (Exception ex) {

				}
			}
			break;
		case R.id.appointmentsLayout:

			if (networkChecker.isNetworkAvailable()) {
				try {
					String parameters = "paymentAgainst=Appointment&userId=&rows=6&startRow=0&sid="
							+ URLEncoder.encode(sid, "UTF-8")
							+ "&ds="
							+ URLEncoder.encode(dsValue, "UTF-8");
					// Appointments use the same endpoint resource as subscriptions; only the
					// paymentAgainst value differs.
					apiString = getResources().getString(
							R.string.PAYMENTS_SUBSCRIPTION)
							+ "?" + parameters;
					new AppointmentsHistoryTask().execute(apiString);
				} catch (Exception ex) {

				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_payments_history);
		// Values saved later in the store are not seen until the activity is created again.
		PreferenceStore preferenceStore = new PreferenceStore(
				getApplicationContext());

		sid = preferenceStore.getMuserId();
		dsValue = preferenceStore.getMds();
		networkChecker = new NetworkChecker(getApplicationContext());
		subscriptionLayout = (RelativeLayout) findViewById(R.id.subscriptionLayout);
		appointmentsLayout = (RelativeLayout) findViewById(R.id.appointmentsLayout);

		subscriptionLayout.setOnClickListener(PaymentsHistoryActivity.this);
		appointmentsLayout.setOnClickListener(PaymentsHistoryActivity.this);

	}

	/**
	 * Back starts the dashboard in a new, cleared task, which replaces the whole back stack. Other
	 * keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	Intent dashboardIntent = new Intent(this, MemberPlusDashboardActivity.class);
	    	dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(dashboardIntent);
			finish();
	    }

		// Back returns true so default back handling does not also run; other keys fall through to
		// super.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	
}
