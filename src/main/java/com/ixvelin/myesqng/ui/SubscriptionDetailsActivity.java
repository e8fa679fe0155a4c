/*
 * Shows one subscription's summary and a growing list of its payments, built from JSON replies.
 * onCreate takes the first reply from the "response" intent extra. setupList creates the payments
 * list and its adapter, and parseResponse fills the summary fields and appends one row per payment
 * before the summary views are set. Once the list is scrolled to its end, the scroll listener
 * fetches the next page on a background task, which feeds the reply back through parseResponse.
 * The shared loading flag blocks a second page request while one is pending, and count, taken from
 * each reply, caps how far paging goes.
 */
package com.ixvelin.myesqng.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.domain.UserDetails;
import com.ixvelin.myesqng.domain.Document2;
import com.ixvelin.myesqng.NetworkChecker;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.PaymentsAdapter2;
import com.ixvelin.myesqng.util.HttpHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionDetailsActivity extends Activity {
	TextView subscriptionNumberView, expiresView, subscribedOnView,
			billingCycleView, remainingCycleView, nextBillingView,
			finalBillingView;
	PaymentsAdapter2 adapter;
	ListView listView;
	LinearLayout topLayout;
	String userType;
	/**
	 * Session and ds values are re-read from PreferenceStore in setupList and on every scroll
	 * state change before they go into a request.
	 */
	String response, sessionId, dsId;
	String subscriptionReference, initialPaymentDate = "",
			nextBillingDate, finalPaymentDate, remainingCycles,
			billingCycle, subscriptionEndDate, count = "0";
	boolean loading;
	private ArrayList<Document2> payments;

	/**
	 * Needs setupList to have run first, since it appends to payments and notifies adapter. Any
	 * parse failure, including a null reply from a failed request, is only printed. Fields
	 * assigned before the failure keep their new values.
	 */
	private void parseResponse(String response) {

		try {
			JSONObject json = new JSONObject(response);
			// count is read first and has no has() guard, so a reply without it leaves every other
			// field and the list unchanged.
			count = json.getString("count");
			if (json.has("subscriptionReference")) {
				subscriptionReference = json.getString("subscriptionReference");
			}
			if (json.has("initialPaymentDate")) {
				initialPaymentDate = json.getString("initialPaymentDate");
			}
			if (json.has("nextBillingDate")) {
				nextBillingDate = json.getString("nextBillingDate");
			}
			if (json.has("finalPaymentDate")) {
				finalPaymentDate = json.getString("finalPaymentDate");
			}
			if (json.has("remainingCycles")) {
				remainingCycles = json.getString("remainingCycles");
			}
			if (json.has("billingCycle")) {
				billingCycle = json.getString("billingCycle");
			}
			if (json.has("subscriptionEndDate")) {
				subscriptionEndDate = json.getString("subscriptionEndDate");
			}
			// The "data" array is required. If it is missing, the summary fields already read stay
			// set, but no rows are added.
			JSONArray docs = json.getJSONArray("data");
			int doccount = docs.length();
			if (doccount > 0) {

				for (int i = 0; i < doccount; i++) {
					JSONObject documentItem = (JSONObject) docs.get(i);

					Document2 item = new Document2();

					// Each payment field is kept in a Document2 slot with an unrelated name: id in
					// name, payer name in type, paymentsAgainst in path, transaction number in
					// size, amount in date, payment date in status and invoice PDF in description.
					item.setName(documentItem.getString("id"));
					item.setType(documentItem
							.getString("paymentFromUserFullName"));
					item.setPath(documentItem.getString("paymentsAgainst"));
					item.setSize(documentItem.getString("transactionNumber"));
					item.setDate(documentItem.getString("amount"));
					item.setStatus(documentItem.getString("paymentDate"));
					item.setDescription(documentItem.getString("invoicePDF"));

					payments.add(item);

				}
				// The adapter is notified only when at least one row was appended.
				adapter.notifyDataSetChanged();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*-------- begin scroll listener -------*/

	// Loads the next page of payments once the list is scrolled to its end
	private AbsListView.OnScrollListener createScrollListener() {
		return new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				PreferenceStore store = new PreferenceStore(
						getApplicationContext());
				sessionId = store.getMuserId();
				dsId = store.getMds();
				int itemsLoaded = listView.getCount();
				// A count that is not a number makes parseInt throw here, inside the listener.
				int totalItems = Integer.parseInt(count);
				// Fires only when scrolling settles with the last row visible and no page is loading.
				if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
						&& (listView.getLastVisiblePosition() >= (itemsLoaded - 1))
						&& (itemsLoaded < totalItems) && !loading) {
					NetworkChecker check = new NetworkChecker(
							getApplicationContext());
					if (check.isNetworkAvailable()) {
						try {
							// Paging uses the rows already shown as the offset. For example, with
							// 6 rows loaded this asks for rows=6 starting at startRow=6, so the
							// server returns rows 6 to 11.
							String parameters = "paymentAgainst=MemberPlus%20Subscription&userId="
									+ "&rows=6&startRow="
									+ itemsLoaded
									+ "&sid="
									+ URLEncoder.encode(sessionId, "UTF-8")
									+ "&ds="
									+ URLEncoder.encode(dsId, "UTF-8");
							String serviceUrl = getResources().getString(
									R.string.PAYMENTS_SUBSCRIPTION)
									+ "?" + parameters;
							new LoadSubscriptionTask().execute(serviceUrl);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		};
	}

	/*------------- subscription payments async task --------------*/
	public class LoadSubscriptionTask extends AsyncTask<String, Void, String> {
		/**
		 * Runs on the main thread before the request starts, so loading is already true when the
		 * next scroll event checks it.
		 */
		protected void onPreExecute() {
			loading = true;
		}

		protected String doInBackground(String... params) {
			String subscription = null;
			try {
				String url = params[0];
				// Any network error leaves subscription null, which parseResponse then discards.
				subscription = HttpHelper.httpGet(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return subscription;
		}

		protected void onPostExecute(String result) {
			// loading is cleared before parsing, so the next page can be requested even if this
			// reply fails to parse.
			loading = false;
			parseResponse(result);
		}

	}

	/**
	 * Builds the payments list and the adapter that parseResponse later appends to and refreshes.
	 * The session values and user type are also handed to the adapter.
	 */
	public void setupList() {
		PreferenceStore store = new PreferenceStore(getApplicationContext());
		sessionId = store.getMuserId();
		dsId = store.getMds();
		userType = ((UserDetails) this.getApplication()).getUserType();
		listView = (ListView) findViewById(R.id.listitems);
		payments = new ArrayList<Document2>();
		adapter = new PaymentsAdapter2(this, payments, userType, sessionId,
				dsId);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscription_details);
		// permitAll turns off StrictMode's main-thread checks for this thread, so disk or network
		// work done on the UI thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		android.app.ActionBar bar = getActionBar();
		bar.setTitle("Subscription Payment Details");
		bar.setHomeButtonEnabled(true);
		bar.setIcon(R.drawable.memlogo);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());
		userType = ((UserDetails) this.getApplication()).getUserType();
		Intent intent = getIntent();
		response = intent.getStringExtra("response");
		topLayout = (LinearLayout) findViewById(R.id.topLayout);
		subscriptionNumberView = (TextView) findViewById(R.id.subnumberValue);
		expiresView = (TextView) findViewById(R.id.subexpiresValue);
		subscribedOnView = (TextView) findViewById(R.id.subscribedOnValue);
		billingCycleView = (TextView) findViewById(R.id.billingcycleValue);
		remainingCycleView = (TextView) findViewById(R.id.remainingcycleValue);
		nextBillingView = (TextView) findViewById(R.id.nextbillingValue);
		finalBillingView = (TextView) findViewById(R.id.finalbillingValue);
		listView = (ListView) findViewById(R.id.listitems);
		setupList();
		parseResponse(response);
		// Only the "Individual" user type (case ignored) sees the summary block; for all other
		// types topLayout is hidden. The billing cycle view always shows the fixed text "Monthly".
		if (!userType.equalsIgnoreCase("Individual")) {
			topLayout.setVisibility(View.GONE);
		} else {
			subscriptionNumberView.setText(subscriptionReference);
			expiresView.setText(subscriptionEndDate);
			subscribedOnView.setText(initialPaymentDate);
			billingCycleView.setText("Monthly");
			remainingCycleView.setText(remainingCycles);
			nextBillingView.setText(nextBillingDate);
			finalBillingView.setText(finalPaymentDate);
		}
		// The listener is attached after the first reply has been parsed, so count already holds
		// its total.
		listView.setOnScrollListener(createScrollListener());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, PaymentsHistoryActivity.class);
			// Back starts PaymentsHistoryActivity as the only activity in a fresh task. Other keys
			// go to the default handling.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * The Up button opens PaymentsHistoryActivity without the task-clearing flags that the back
	 * key uses.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			intent = new Intent(this, PaymentsHistoryActivity.class);
			finish();
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
