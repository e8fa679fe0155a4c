/*
 * Lists the signed-in user's update messages from the local "myesq" database, newest first.
 * onCreate cancels notification id 1 and starts LoadMessagesTask with the user name from
 * PreferenceStore, matched against the userId column. The task opens the database on the main
 * thread, fills the shared messages list in the background, then closes the cursor and database
 * and binds a SimpleAdapter. With no rows, an error dialog appears whose OK button, like the back
 * key and Up button, finishes this screen and opens ConnectActivity.
 */
package com.ixvelin.myesqng.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.util.HttpHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class UpdatesActivity extends ListActivity {

	private LoadMessagesTask loadTask;
	String userId;
	ProgressDialog progressDialog = null;
	AlertDialog alertDialog = null;
	/**
	 * Shared by the task, which fills it, and the adapter, which reads it. onPreExecute clears it
	 * so a rerun does not duplicate rows.
	 */
	final List<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();

	/**
	 * The dialog cannot be cancelled, so its OK button, which leads to ConnectActivity, is the
	 * only way out of it.
	 */
	private void showError(String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(error);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
				Intent intent = new Intent(getApplicationContext(),
						ConnectActivity.class);
				finish();
				startActivity(intent);
			}
		});
		builder.setCancelable(false);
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

	public void updateProgress(String message) {
		if (progressDialog != null) {
			progressDialog.setMessage(message);
		} else {
			showProgress(message);
		}

	}

	public void showProgress(String message) {
		hideProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		// The dialog cannot be dismissed by the user; it stays until hideProgress runs in
		// onPostExecute.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_list);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		android.app.ActionBar bar = getActionBar();
		bar.setTitle("Updates");
		bar.setHomeButtonEnabled(true);
		bar.setIcon(R.drawable.ic_launcher);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());
		try {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Removes the notification posted under id 1. Any failure here is only printed and
			// does not stop the screen from loading.
			manager.cancel(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PreferenceStore store = new PreferenceStore(getApplicationContext());
		userId = store.getUserName();
		loadTask = new LoadMessagesTask();
		loadTask.execute(userId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(getApplicationContext(),
					ConnectActivity.class);
			finish();
			startActivity(intent);
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(getApplicationContext(),
					ConnectActivity.class);
			finish();
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	class LoadMessagesTask extends AsyncTask<String, Void, String> {
		SQLiteDatabase database;
		Cursor cursor;

		@Override
		protected void onPreExecute() {
			UpdatesActivity.this.updateProgress("Loading....");
			UpdatesActivity.this.messages.clear();
			// The database is opened here, used by doInBackground and closed in onPostExecute, so
			// all three steps depend on this order.
			database = UpdatesActivity.this.getApplicationContext()
					.openOrCreateDatabase("myesq", Context.MODE_PRIVATE, null);

		}

		protected String doInBackground(String... userIds) {
			try {

				// The user value is bound through the ? placeholder rather than joined into the
				// SQL text.
				cursor = database
						.rawQuery(
								"SELECT messageId,message,messageTime,status, userId from messages where userId=?"
										+ " order by messageTime desc",
								new String[] { String.valueOf(userIds[0]) });
				cursor.moveToFirst();

				// moveToFirst has already placed the cursor on row 0, so the do-while handles that
				// row before advancing.
				if (cursor.getCount() > 0) {
					do {

						HashMap<String, String> map = new HashMap<String, String>();
						map.put("messageId", cursor.getString(0));
						map.put("message", cursor.getString(1));
						// The messageTime column holds epoch milliseconds as text. They are
						// formatted as day, short month name, year, a comma, then 12-hour time
						// with an AM/PM marker.
						SimpleDateFormat formatter = new SimpleDateFormat(
								"d MMM yyyy ,hh:mm aaa");
						// A value that is not a number makes parseLong throw and ends the loop,
						// but rows added before it are kept.
						String messageTime = formatter.format(new Date(Long
								.parseLong(cursor.getString(2))));
						map.put("messageTime", messageTime);
						map.put("status", cursor.getString(3));
						messages.add(map);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The result is always null; rows reach the UI through the shared messages list.
			return null;
		}

		protected void onPostExecute(String result) {

			cursor.close();

			database.close();
			if (UpdatesActivity.this.messages != null
					&& messages.size() > 0) {

				// getView is overridden and fills the views itself from "messageTime" and
				// "message", so the from/to arrays given here do not drive binding.
				SimpleAdapter adapter = new SimpleAdapter(UpdatesActivity.this,
						UpdatesActivity.this.messages, R.layout.message_item,
						new String[] { "message", "date" }, new int[] {
								R.id.message, R.id.date }) {

					@Override
					public View getView(int position, View v, ViewGroup parent) {

						ViewHolder holder;
						// A new row view is inflated only when none is recycled, and its text
						// views are cached in the tag for reuse.
						if (v == null) {
							LayoutInflater inflater = (LayoutInflater) UpdatesActivity.this
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							v = inflater.inflate(R.layout.message_item, null);
							holder = new ViewHolder();
							holder.dateView = (TextView) v
									.findViewById(R.id.date);
							holder.messageView = (TextView) v
									.findViewById(R.id.message);
							Linkify.addLinks(holder.messageView,
									Linkify.ALL);
							v.setTag(holder);
						} else {
							holder = (ViewHolder) v.getTag();
						}
						try {
							holder.dateView
									.setText(messages.get(position)
											.get("messageTime").toString());
							holder.messageView
									.setText(messages.get(position)
											.get("message").toString());
							// Links are added again after setText, because new text replaces the
							// links added when the view was first built.
							Linkify.addLinks(holder.messageView,
									Linkify.ALL);
							if (messages.get(position).get("status").toString() != null) {
								if (messages.get(position).get("status")
										.equalsIgnoreCase("unread")) {

								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						return v;
					}

					class ViewHolder {

						public TextView dateView;
						public TextView messageView;
					}
				};
				try {
					adapter.notifyDataSetChanged();
				} catch (Exception e) {

				}
				// Set only when there is at least one message; otherwise the list is never given
				// an adapter.
				setListAdapter(adapter);

				ListView listView = getListView();
				listView.setSmoothScrollbarEnabled(true);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
					}
				});
				hideProgress();
			} else {
				hideProgress();
				showError("No updates to display");
			}
		}

	}

}
