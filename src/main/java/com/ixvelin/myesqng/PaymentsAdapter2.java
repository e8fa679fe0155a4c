/*
 * List adapter that shows one row per Document2 payment and lets the user download its invoice.
 * getView binds a recycled PaymentViewHolder and hides the invoice area when the description is
 * empty. It also wires the invoice image to start a DownloadTask for that row. DownloadTask shows
 * a horizontal progress dialog, fetches the invoice with GET, writes it to external storage under
 * the description's file name and reports the outcome in a toast. downloadFileName and
 * downloadDialog are adapter fields shared by every row and task, so the most recent click sets
 * them.
 */
package com.ixvelin.myesqng;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvelin.myesqng.domain.Document2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class PaymentsAdapter2 extends BaseAdapter {
	private Context context;
	private ArrayList<Document2> payments;
	/**
	 * Replaced by each DownloadTask in onPreExecute.
	 */
	ProgressDialog downloadDialog;
	/**
	 * downloadFileName is set by the click handler just before a task starts and read on the
	 * background thread.
	 */
	String userType,downloadFileName;
	/**
	 * Appended URL-encoded to the invoice download query.
	 */
	String sid,ds;

	/**
	 * Keeps the caller's list itself, not a copy; getCount and getView read it on every call.
	 */
	public PaymentsAdapter2(Context context,
			ArrayList<Document2> payments, String userType,String sid,String ds) {
		this.context = context;
		this.payments = payments;
		this.userType = userType;
		this.sid = sid;
		this.ds = ds;
	}

	@Override
	public int getCount() {
		return payments.size();
	}

	@Override
	public Object getItem(int position) {
		return payments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		PaymentViewHolder holder;
		
		// Inflates only when no recycled view is offered; the holder stored as the tag means
		// findViewById runs once per row view.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.items_payments, null);
			holder = new PaymentViewHolder();
			holder.fromText = (TextView)convertView.findViewById(R.id.paymentsFromValue);
			holder.transactionNumberText = (TextView) convertView.findViewById(R.id.transactionNumberValue);
			holder.paymentDateText = (TextView) convertView.findViewById(R.id.paymentsDateValue);
			holder.amountText = (TextView) convertView.findViewById(R.id.amountValue);
			holder.invoiceImage = (ImageView) convertView.findViewById(R.id.invoiceValue);
			holder.fromLayout = (LinearLayout)convertView.findViewById(R.id.LinearLayout1);
			holder.rowLayout = (LinearLayout)convertView.findViewById(R.id.LinearLayout6);
			holder.invoiceLayout = (LinearLayout)convertView.findViewById(R.id.LinearLayout5);
			holder.invoiceValueLayout = (RelativeLayout)convertView.findViewById(R.id.invoiceValueLayout);
			convertView.setTag(holder);
		}else{
			holder = (PaymentViewHolder)convertView.getTag();
		}

		final Document2 document = payments.get(position);
		// Both branches set visibility explicitly because a recycled row may carry the other
		// state.
		if (userType.equalsIgnoreCase("individual")) {
			holder.fromLayout.setVisibility(View.GONE);
		} else {
			holder.fromLayout.setVisibility(View.VISIBLE);
			holder.fromText.setText(document.getType());
		}
		// Document2 fields carry payment data: size holds the transaction number, status the date,
		// and date the amount, so a date of "25.00" shows as "$25.00".
		holder.transactionNumberText.setText(document.getSize());
		holder.paymentDateText.setText(document.getStatus());
		holder.amountText.setText("$" + document.getDate());
		// The description doubles as the invoice file name; an empty one means there is no invoice
		// to offer.
		if (document.getDescription().length() == 0
				|| document.getDescription().equalsIgnoreCase("")) {

			holder.invoiceLayout.setVisibility(View.GONE);

		} else {
			// Both layouts are made visible because a recycled row may have had them hidden.
			holder.invoiceLayout.setVisibility(View.VISIBLE);
			holder.invoiceValueLayout.setVisibility(View.VISIBLE);
		}

		// The listener is replaced on each bind so that the captured document matches the current
		// position.
		holder.invoiceImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					// Set before execute so that downloadFile reads this row's name.
					downloadFileName = document.getDescription();
					String urlData = "paymentId=" + document.getName() + "&sid="+URLEncoder.encode(sid, "UTF-8")
							+ "&ds=" + URLEncoder.encode(ds, "UTF-8");
					String downloadUrl =context.getResources().getString(R.string.INVOICE_DOWNLOAD)+"?"+urlData;
					new DownloadTask().execute(new String[]{downloadUrl});
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		holder.rowLayout.setVisibility(View.GONE);
		return convertView;
	}
	/**
	 * Raw AsyncTask: the URL arrives as Object[], the result and progress travel as String.
	 */
	public class DownloadTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			downloadDialog = new ProgressDialog(context);
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadDialog.setMessage("Downloading, Please Wait!");
			// In indeterminate mode the bar animates rather than showing setProgress values, and
			// the null number and percent formats hide the text labels.
			downloadDialog.setIndeterminate(true);
			downloadDialog.setMax(100);
			downloadDialog.show();
			downloadDialog.setCancelable(false);
			downloadDialog.setProgressNumberFormat(null);
			downloadDialog.setProgressPercentFormat(null);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The cast holds because execute was given a String[] directly.
			return downloadFile((String[]) params);
		}

		@Override
		protected void onPostExecute(Object fileName) {
			onDownloadFinished((String)fileName);
		}

		@Override
		protected void onProgressUpdate(Object[] progress)
		{
			// publishProgress is always given a String[], so this cast holds.
			updateDownloadProgress((String[]) progress);

		}

		protected String downloadFile(String... params) {

			try {

				// Read once at the start, so a later click that changes the field does not rename
				// this file.
				String fileName = downloadFileName;
				int count;
				URL url = new URL(params[0]);
				HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(true);
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll()
				.build();
				StrictMode.setThreadPolicy(policy);
				urlConnection.connect();
				// Content length as reported by the server; it is the divisor for every progress
				// value below.
				int fileLength = urlConnection.getContentLength();
				InputStream input = new BufferedInputStream(url.openStream(), 8192);
				// Keep only the last path segment of the server-supplied name
				OutputStream output = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), new File(fileName).getName()));
				// Copies in 1024-byte chunks.
				byte data[] = new byte[1024];
				while ((count = input.read(data)) != -1) {
					// Computed in long arithmetic to avoid overflow; a 1024-byte read of a
					// 4096-byte file publishes "25".
					this.publishProgress(new String[]{"" + (int) ((count * 100L) / fileLength)});
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				// A non-null name is what onDownloadFinished treats as success.
				return fileName;

				
			} catch (Exception e) {

			}
			// Null on any exception, so onDownloadFinished reports the download as failed.
			return null;
		}

		/**
		 * Parses the string published by downloadFile back into an int for the dialog.
		 */
		protected void updateDownloadProgress(String... progress) {

			super.onProgressUpdate(progress);
			if (downloadDialog != null) {
				downloadDialog.setProgress(Integer.parseInt(progress[0]));
			}

		}
		protected void onDownloadFinished(String fileName){
			// Only dismissed while showing.
			if (downloadDialog != null && downloadDialog.isShowing()) {
				downloadDialog.dismiss();
			}  

			Toast.makeText(context, fileName == null ? "Download Failed" : "Download Completed", Toast.LENGTH_LONG)
			.show();
		
		}
	}
	/**
	 * One holder per inflated row view, stored as its tag so recycled views skip the lookups.
	 */
	class PaymentViewHolder{
		public TextView fromText;
		public TextView transactionNumberText;
		public TextView paymentDateText;
		public TextView amountText;
		ImageView invoiceImage;
		LinearLayout fromLayout,rowLayout,invoiceLayout;
		RelativeLayout invoiceValueLayout;
	}
}
