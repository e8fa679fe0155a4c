/*
 * Fetches appointment times by posting the "url" intent extra, used as a form body, to the
 * AVAILABLE_TIMES_URL endpoint, then lists the times for single selection. LoadTimeSlotsTask shows
 * a progress dialog, posts in the background, and on the main thread parses the "availableTimes"
 * array into the times field. showTimeSlots binds that array to the list, and a tap copies the
 * chosen entry into selectedTime. Malformed or empty replies show an error dialog, while a failed
 * request only closes the progress dialog.
 */
package com.ixvelin.myesqng.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.util.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class TimeSlotsActivity extends Activity {

	/**
	 * selectedTime is reset to "" each time the list is shown, so no earlier choice survives. The
	 * click handler indexes the times field, which is the same array the task passes in.
	 */
	private void showTimeSlots(String[] times) {
		selectedTime = "";
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, times);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				selectedTime = TimeSlotsActivity.this.times[position];
			}

		});
	}

	/**
	 * The dialog is kept in alertDialog so the OK handler can cancel it. The message view is
	 * looked up only after show(), because the dialog's views exist only once it is shown.
	 */
	private void showError(String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(error);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
		TextView messageText = (TextView) alertDialog
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);

	}

	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Reuses the open progress dialog if there is one, so repeated calls change its text instead
	 * of stacking dialogs.
	 */
	public void updateProgress(String message) {
		if (progressDialog != null) {
			progressDialog.setMessage(message);
		} else {
			showProgress(message);
		}

	}

	public void showProgress(String message) {
		// Any earlier dialog is dismissed first, so progressDialog always refers to the single
		// visible one.
		hideProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	ProgressDialog progressDialog = null;
	AlertDialog alertDialog = null;
	String query, userId, sessionKey, selectedTime;
	String[] times;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		android.app.ActionBar bar = getActionBar();
		bar.setHomeButtonEnabled(true);
		bar.setIcon(R.drawable.ic_launcher);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());
		bar.setTitle("Time Slots");
		PreferenceStore store = new PreferenceStore(getApplicationContext());
		userId = store.getUserId();
		sessionKey = store.getDs();
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				query = getIntent().getStringExtra("url");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			// Without a non-empty "url" extra no request is made and the list stays empty.
			if (query != null && query.length() > 0) {
				new LoadTimeSlotsTask().execute(
						getResources().getString(R.string.AVAILABLE_TIMES_URL),
						query);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public class LoadTimeSlotsTask extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			TimeSlotsActivity.this.updateProgress("Loading...");
		}

		protected String doInBackground(String... params) {
			String response = null;
			try {
				String url = params[0];
				String body = params[1];
				response = HttpHelper.postForm(url, body);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		protected void onPostExecute(String results) {
			// The progress dialog is closed before parsing, so it goes away on every outcome,
			// including a null reply.
			TimeSlotsActivity.this.hideProgress();
			if (results != null) {
				try {
					try {
						JSONObject object = new JSONObject(results);
						JSONArray values = object
								.getJSONArray("availableTimes");
						// An empty array is refused like a reply without times.
						if (values.length() == 0) {
							throw new JSONException("No available times");
						}
						if (values != null && values.length() > 0) {
							times = new String[values.length()];
							for (int i = 0; i < values.length(); i++) {
								JSONObject timeObject = values
										.getJSONObject(i);
								// Every entry must have a "time" string. A missing one throws
								// JSONException, which is handled like a reply without times.
								times[i] = timeObject.getString("time");
							}
						}
						TimeSlotsActivity.this.showTimeSlots(times);
					} catch (JSONException e) {
						e.printStackTrace();
						// Reached when "availableTimes" is missing, its array is empty, or an
						// entry lacks "time".
						showError("Booking appointment is not allowed for the selected date");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}
}
