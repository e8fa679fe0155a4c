/*
 * Lists payment records and downloads an invoice file for rows that have one. getView binds each
 * Document2 through a PaymentViewHolder and hides the sender details for "individual" accounts. It
 * shows an invoice button only when the record's description, used as the file name, is non-empty.
 * A tap stores that name, builds a query from the record's name as payment id plus the encoded
 * session and data source, and starts a DownloadTask. The task shows the shared progress dialog
 * and writes the HTTP response to a file of that name under external storage. It then dismisses
 * the dialog and shows a toast saying whether the download finished.
 */
package com.ixvelin.myesqng;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class PaymentsAdapter extends BaseAdapter {

	private Context context = null;
	/**
	 * Created once in the constructor and reused by every DownloadTask this adapter starts.
	 */
	private ProgressDialog progressDialog = null;
	private ArrayList<Document2> payments;
	/**
	 * invoiceFileName is set by an invoice click and copied into fileName when the task's
	 * background work begins.
	 */
	String dataSource, sessionId, fileName, accountType, invoiceFileName;
	AlertDialog alertDialog = null;

	public PaymentsAdapter(Context context, ArrayList<Document2> payments,
			String accountType, String sessionId, String dataSource) {
		this.context = context;
		this.payments = payments;
		this.accountType = accountType;
		this.sessionId = sessionId;
		this.dataSource = dataSource;

		progressDialog = new ProgressDialog(this.context);
	}

	@Override
	public int getCount() {
		return this.payments.size();
	}

	@Override
	public Object getItem(int position) {
		return this.payments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position,
			View convertView, ViewGroup parent) {

		PaymentViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.item_apppayments, null);

			holder = new PaymentViewHolder();
			holder.paymentsFrom = (TextView) convertView
					.findViewById(R.id.paymentsFromValue);
			holder.transactionNumber = (TextView) convertView
					.findViewById(R.id.transactionNumberValue);
			holder.paymentsDate = (TextView) convertView
					.findViewById(R.id.paymentsDateValue);
			holder.amount = (TextView) convertView
					.findViewById(R.id.amountValue);
			holder.invoiceImage = (ImageView) convertView
					.findViewById(R.id.invoiceValue);
			holder.appNumber = (TextView) convertView
					.findViewById(R.id.appNoValue);
			holder.detailsLayout = (LinearLayout) convertView
					.findViewById(R.id.LinearLayout1);
			holder.footerLayout = (LinearLayout) convertView
					.findViewById(R.id.LinearLayout6);
			holder.invoiceRow = (LinearLayout) convertView
					.findViewById(R.id.LinearLayout5);
			holder.invoiceContainer = (RelativeLayout) convertView
					.findViewById(R.id.invoiceValueLayout);
			holder.headerOne = (TextView) convertView
					.findViewById(R.id.header1);
			holder.headerTwo = (TextView) convertView
					.findViewById(R.id.header2);
			holder.headerThree = (TextView) convertView
					.findViewById(R.id.header3);
			holder.headerFour = (TextView) convertView
					.findViewById(R.id.header4);
			holder.headerFive = (TextView) convertView
					.findViewById(R.id.header5);
			holder.headerSix = (TextView) convertView.findViewById(R.id.header6);

			convertView.setTag(holder);

		} else {
			holder = (PaymentViewHolder) convertView.getTag();
		}

		final Document2 item = this.payments.get(position);

		// accountType must not be null; it is compared ignoring case.
		if (this.accountType.equalsIgnoreCase("individual")) {
			holder.detailsLayout.setVisibility(View.GONE);
		} else {
			holder.detailsLayout.setVisibility(View.VISIBLE);
			holder.paymentsFrom.setText(item.getType());
		}

		// The Document2 fields carry payment values: size is the transaction number, status the
		// date, date the amount (shown after "$"), and path the application number.
		holder.transactionNumber.setText(item.getSize());
		holder.paymentsDate.setText(item.getStatus());
		holder.amount.setText("$" + item.getDate());
		holder.appNumber.setText(item.getPath());

		// Both branches set invoiceRow's visibility, so a recycled row never keeps the previous
		// row's invoice button.
		if (item.getDescription().length() != 0 && !item.getDescription().equalsIgnoreCase("")) {
			holder.invoiceRow.setVisibility(View.VISIBLE);
			holder.invoiceContainer.setVisibility(View.VISIBLE);
			holder.invoiceImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						invoiceFileName = item.getDescription();
							
						
						// Gives "paymentId=<name>&sid=<encoded>&ds=<encoded>", appended after "?"
						// to the INVOICE_DOWNLOAD string.
						String postData = "paymentId=" + item.getName() + "&sid="
								+ URLEncoder.encode(sessionId, "UTF-8") + "&ds="
								+ URLEncoder.encode(dataSource, "UTF-8");

						String url = context.getResources().getString(
								R.string.INVOICE_DOWNLOAD)
								+ "?" + postData;

						new DownloadTask().execute(url);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

		} else {
			holder.invoiceRow.setVisibility(View.GONE);

		}

		return convertView;
	}


	/**
	 * Downloads an invoice into external storage while the shared progress dialog is shown.
	 */
	public class DownloadTask extends AsyncTask<String, String, String> {


		protected String downloadInvoice(String... params) {

			String url = params[0];

			try {
				
				// The name comes from the adapter field set by the click that started this task.
				fileName = invoiceFileName;

				File baseDir = android.os.Environment.getExternalStorageDirectory();
				File outFile = new File(baseDir, fileName);
				String basePath = baseDir.getCanonicalPath();
				// The resolved path must stay under the base directory. "../x" resolves outside
				// and is rejected. The trailing separator stops a sibling "<base>2/x" from passing
				// as a prefix match of "<base>".
				if (!outFile.getCanonicalPath().startsWith(
						basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
					throw new IOException("Invalid file name: " + fileName);
				}

				java.net.URL downloadUrl = new java.net.URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) downloadUrl
						.openConnection();

				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Content-Type",
						"application/xml");
				urlConnection.setDoOutput(true);

				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
				// connect
				urlConnection.connect();

				// The Content-Length header is used as the divisor for the progress values.
				int fileLength = urlConnection.getContentLength();

				// The body is read through a stream opened on the same URL, buffered in 8192-byte
				// blocks and copied 1024 bytes at a time.
				InputStream input = new BufferedInputStream(downloadUrl.openStream(),
						8192);

				OutputStream output = new FileOutputStream(outFile);

				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) != -1) {
					// publishing the progress....
					publishProgress("" + (int) (count * 100L / fileLength));
					output.write(data, 0, count);
				}

				// The file is flushed and closed before the name is returned, so "Download
				// Completed" follows a fully written file.
				output.flush();
				output.close();
				input.close();
				return fileName;

			} catch (Exception e) {
			}
			// Any failure returns null, which the result reports as a failed download.
			return null;
		}

		/**
		 * Runs on the UI thread from onPostExecute; the dialog is dismissed only if it is still
		 * showing.
		 */
		protected void onDownloadComplete(String response) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			Toast.makeText(context, response == null ? "Download Failed" : "Download Completed", Toast.LENGTH_LONG)
					.show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Downloading, Please Wait!");
			progressDialog.setIndeterminate(true);
			progressDialog.setMax(100);
			// The dialog cannot be cancelled, and null formats hide the numeric and percent
			// labels.
			progressDialog.setCancelable(false);
			progressDialog.setProgressNumberFormat(null);
			progressDialog.setProgressPercentFormat(null);

			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			updateProgress(progress);
		}

		@Override
		protected String doInBackground(String... params) {
			return downloadInvoice(params);
		}

		@Override
		protected void onPostExecute(String response) {
			onDownloadComplete(response);
		}

		/**
		 * Parses the string published by downloadInvoice back into the int the dialog takes.
		 */
		protected void updateProgress(String... progress) {
			super.onProgressUpdate(progress);

			if (progressDialog != null) {
				progressDialog.setProgress(Integer.parseInt(progress[0]));

			}
		}
	}

	class PaymentViewHolder {
		public TextView paymentsFrom;
		public TextView transactionNumber;
		public TextView appNumber;
		public TextView paymentsDate;
		public TextView amount;
		public TextView headerOne;
		public TextView headerTwo;
		public TextView headerThree;
		public TextView headerFour;
		public TextView headerFive;
		public TextView headerSix;
		ImageView invoiceImage;
		LinearLayout detailsLayout, footerLayout, invoiceRow;
		RelativeLayout invoiceContainer;

	}

}
