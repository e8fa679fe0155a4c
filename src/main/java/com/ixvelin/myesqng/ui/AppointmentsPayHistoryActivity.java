/*
 * Shows a paged list of appointment payments. The first page arrives as JSON in the launching
 * intent's "response" extra, and later pages are fetched as the user scrolls to the bottom.
 * onCreate calls setupList to bind the adapter to an empty payments list. loadPayments then parses
 * the JSON, appends one Document2 per record and notifies the adapter. The scroll listener issues
 * a GET through PaymentHistoryTask, whose result comes back through loadPayments on the UI thread,
 * with the loading flag and totalCount shared between these paths to stop duplicate or surplus
 * requests.
 */
package com.ixvelin.myesqng.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ixvelin.myesqng.NetworkChecker;
import com.ixvelin.myesqng.PaymentsAdapter;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.domain.Document2;
import com.ixvelin.myesqng.domain.UserDetails;
import com.ixvelin.myesqng.util.HttpHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppointmentsPayHistoryActivity extends Activity{


	ListView payHistoryList;
	PaymentsAdapter adapter;
	String userType,responseJson,sessionId,dataSourceKey;
	/**
	 * Starts at "0" so the scroll check's parseInt succeeds before any response arrives;
	 * loadPayments overwrites it with the count the server reports.
	 */
	String totalCount="0";
	/**
	 * True while a PaymentHistoryTask is in flight; it is set in onPreExecute and cleared in
	 * onPostExecute, both on the UI thread.
	 */
	boolean loading;
	private ArrayList<Document2> payments;

	/**
	 * Appends a page of records and never replaces the list, so a page fetched with startRow equal
	 * to the current row count lands after the earlier rows.
	 */
	private void loadPayments(String responseJson) {

		try {

			JSONObject jsonObject = new JSONObject(responseJson);
			// count is read before data, so a response that lacks data still updates totalCount;
			// any failure, including a null result from a failed fetch, is caught and printed.
			totalCount = jsonObject.getString("count");
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			int count = jsonArray.length();
			if(count > 0) {
				for(int i=0; i<count; i++) {
					JSONObject obj = (JSONObject)jsonArray.get(i);
					Document2 document = new Document2();
					// Every key is read with getString, so a record missing any of them throws and
					// ends the loop there; records already added stay in the list, but
					// notifyDataSetChanged is skipped.
					document.setName(obj.getString("id"));//pk
					document.setType(obj.getString("paymentFromUserFullName"));//paymentfromUserFullName
					document.setPath(obj.getString("paymentsAgainst"));//paymentsAgainst
					document.setSize(obj.getString("transactionNumber"));//transactionNumber
					document.setDate(obj.getString("amount"));//amount
					document.setStatus(obj.getString("paymentDate"));//paymentDate
					document.setDescription(obj.getString("invoicePDF"));//Invoice
					payments.add(document);
				}
				// Only reached when records were added; an empty page leaves the view untouched.
				adapter.notifyDataSetChanged();
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}								
	}

	// Loads the next page of payments once the list is scrolled to its end.
	private AbsListView.OnScrollListener createScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {	         	        	        	
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Session id and data-source key are reread from preferences on every scroll-state
				// change, so each request uses the current values.
				PreferenceStore prefs = new PreferenceStore(getApplicationContext());
				sessionId = prefs.getMuserId();
				dataSourceKey = prefs.getMds();
				int totalListItemCount = payHistoryList.getCount();
				int recordsInCount = Integer.parseInt(totalCount);				
				// Fetches only when scrolling has stopped, the last row is visible, fewer rows are
				// shown than the server reported and no fetch is running. For example, with 6 rows
				// shown and totalCount 14, rows from offset 6 are requested; once 14 are shown, no
				// further requests follow.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && payHistoryList.getLastVisiblePosition() >= totalListItemCount -1 && totalListItemCount < recordsInCount && !loading) {
					NetworkChecker checkNetwork = new NetworkChecker(getApplicationContext());
					if(checkNetwork.isNetworkAvailable()) {
						try {											
							String uri = getResources().getString(R.string.PAYMENTS_SUBSCRIPTION);
							// Asks for 6 rows, using the current row count as the offset; userId
							// is sent empty, and the session values are URL-encoded.
							String httpParams = "paymentAgainst="+"Appointment"+"&userId="+""+"&rows="+"6"+"&startRow="+totalListItemCount+"&sid="+URLEncoder.encode(sessionId, "UTF-8")+"&ds="+URLEncoder.encode(dataSourceKey, "UTF-8");							
							String getUrl = uri + "?" + httpParams;														   
							// The fetch runs off the UI thread; when the network is unavailable
							// nothing is requested and no message is shown.
							new PaymentHistoryTask().execute(getUrl);
						}catch(Exception e) {
							e.printStackTrace();
						}

					}				         			    			 
				}
			}
		};
	}

	/**
	 * Performs one GET per execute; a failed request returns null, which loadPayments catches and
	 * ignores.
	 */
	public class PaymentHistoryTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... strings) {

			String ret = null;
			String url = strings[0];

			try {
				ret = HttpHelper.httpGet(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPreExecute () {
			loading = true;
		}

		@Override
		protected void onPostExecute(String result) {
			// loading is cleared before parsing, so a page that fails to parse doesn't block later
			// scroll fetches.
			loading = false;
			loadPayments(result);
		}			
	}	

	/**
	 * Creates the payments list and the adapter that wraps it; this must run before loadPayments,
	 * which appends to payments and notifies adapter.
	 */
	public void setupList() {

		PreferenceStore prefs = new PreferenceStore(getApplicationContext());
		sessionId = prefs.getMuserId();
		dataSourceKey = prefs.getMds();

		userType = ((UserDetails)getApplication()).getUserType();
		payHistoryList = (ListView) findViewById(R.id.listitems);
		payments = new ArrayList<Document2>();		 		
		adapter = new PaymentsAdapter(this, payments, userType, sessionId, dataSourceKey); 		
		payHistoryList.setAdapter(adapter);
		payHistoryList.setTextFilterEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointments_pay_history);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);	

		ActionBar actionBar = getActionBar();
		actionBar.setTitle("Appointment Payment Details");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.memlogo);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());

		userType = ((UserDetails)getApplication()).getUserType();
		responseJson = getIntent().getStringExtra("response");
		payHistoryList = (ListView) findViewById(R.id.listitems);
		setupList();
		// The first page is loaded before the scroll listener is attached, so the first scroll
		// already sees the real totalCount.
		loadPayments(responseJson);
		payHistoryList.setOnScrollListener(createScrollListener());
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	

		// Returns the base onPrepareOptionsMenu result and inflates nothing, so no menu items
		// appear.
		return super.onPrepareOptionsMenu(menu);
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back starts a fresh PaymentsHistoryActivity in a cleared task instead of popping the
		// back stack, and the key is reported as handled so the default back action doesn't also
		// run.
		if( keyCode == KeyEvent.KEYCODE_BACK ) { 
			Intent reMember;
			reMember = new Intent(AppointmentsPayHistoryActivity.this,PaymentsHistoryActivity.class);
			reMember.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			reMember.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(reMember);
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent reMember;
		switch (item.getItemId()) {
		case android.R.id.home:

			reMember = new Intent(AppointmentsPayHistoryActivity.this, PaymentsHistoryActivity.class);
			// Up finishes this screen and starts PaymentsHistoryActivity without the task-clearing
			// flags used for the back key.
			finish();
			startActivity(reMember);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}		
	}

}
