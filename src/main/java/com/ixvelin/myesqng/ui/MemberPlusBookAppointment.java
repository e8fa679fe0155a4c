/*
 * Runs the screen where a member books an appointment with an attorney, from the form through any
 * payment. onCreate reads the member's appointment count and session values, fills the form from
 * the profile and requests contact details, whose attorney list fills the spinner. Picking an
 * attorney sets attorneyId, which the date picker needs before it asks the server for that day's
 * free times and opens the slot list. Submit checks the fields in order and posts the booking;
 * when callsAvailable is 4 or more, a successful booking opens the PayPal payment screen, and the
 * payment result or a confirmed cancellation is posted under the returned appointmentId. The
 * AsyncTask inner classes share the activity's fields and its single progressDialog and
 * alertDialog.
 */
package com.ixvelin.myesqng.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvelin.myesqng.NetworkChecker;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.domain.Category;
import com.ixvelin.myesqng.domain.KeyValue;
import com.ixvelin.myesqng.domain.UserDetails;
import com.ixvelin.myesqng.util.HttpHelper;
import com.ixvelin.myesqng.util.SharedState;
import com.paypal.android.sdk.payments.PayPalAuthorization;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for the two radios, the date field, the terms link,
 * submit and cancel, all registered in onCreate and told apart by view id in onClick.
 */
public class MemberPlusBookAppointment extends Activity implements OnClickListener{

	EditText nameField;
	EditText phoneField;
	EditText emailField;
	EditText purposeField; 
	EditText dateField; 
	TextView termsLink;
	RadioButton articleRadio;
	RadioButton newIssueRadio;
	CheckBox termsCheckBox;
	Button cancelButton;
	Button submitButton;
	String sessionId;
	String deviceSession;
	ProgressDialog progressDialog = null;
	Spinner attorneySpinner;
	Spinner countrySpinner;
	/**
	 * Set from fromModule in onCreate and by the radio clicks; together with isNewIssue it decides
	 * the caseType sent on submit.
	 */
	Boolean isArticle;
	Boolean isNewIssue;	
	String articleTitle;
	String articleContent;
	String fromModule;
	/**
	 * Counts onDateSet calls since the date field was last clicked; only even counts are handled.
	 */
	int dateSetCount = 0;
	/**
	 * Midnight, local time, of the picked date in milliseconds; formatted back into the date text
	 * once the date passes the past-date check.
	 */
	public static long selectedDateMillis;
	Date selectedDate;	
	AlertDialog alertDialog = null;	
	String appointeeName;
	String emailAddress;
	String appointmentDate;	
	String appointmentTime;	
	String phoneNumber; 	
	String countryCode;
	String purpose;
	boolean termsAccepted;
	String attorneyId;
	String caseType;
	/**
	 * Slot strings from the latest available-times reply; the slot list's click handler indexes
	 * this field by row position.
	 */
	String[] timeSlots;	
	/**
	 * Empty means no slot is chosen; submit and the slot dialog's Done button both test for that.
	 */
	String selectedSlot="";
	/**
	 * The picked date as MM/dd/yyyy text, sent as appointmentDate both in the times query and in
	 * the booking.
	 */
	String selectedDateText;
	String monthText;
	String dayText;
	SimpleDateFormat dateFormat;	
	String appointmentId;
	/**
	 * Parsed from the profile in onCreate; it sets the action bar title and decides whether a
	 * successful booking goes to payment.
	 */
	Integer callsAvailable;
	String[] phoneParts;
	
	
	/**
	 * Static, so the answer outlives this instance; set by the cancel confirmation and read when
	 * the payment update reply is an error.
	 */
	private static String cancelAnswer="";

	
	/**
	 * Built once in onCreate and passed both to the PayPal service and to the payment screen.
	 */
	PayPalConfiguration payPalConfig = null;
	
	/**
	 * The amount string must parse as a BigDecimal, such as "25.00", or the constructor throws
	 * NumberFormatException. The description carries appointmentId, so it is called only after the
	 * booking reply has set that field.
	 */
	private PayPalPayment createPayment(String intent, String amount) {

		PayPalPayment payment = new PayPalPayment(
				new BigDecimal(amount), "USD", "New Appointment#" + appointmentId, intent);

		return payment;
	}

	/**
	 * Shown when the payment screen comes back cancelled. "Yes" opens the spinner and posts the
	 * prepared cancellation record; "No" only closes the dialog and records the answer.
	 */
	private void showCancelConfirmation(final JSONObject requestObject) {

		AlertDialog.Builder builder = new AlertDialog.Builder(MemberPlusBookAppointment.this);
		// Set the message show for the Alert time
		builder.setMessage("Are you sure you want to cancel the appointment?");

		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();
						cancelAnswer="yes";
						showLoading("Loading...");
						new PaymentUpdateTask().execute(requestObject);

					}
				});
		builder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();
						cancelAnswer="no";
					}
				});
		// The dialog is kept in the shared alertDialog field so the button handlers can cancel it.
		alertDialog = builder.create();
		alertDialog.show();

		// The message view is looked up after show(), since the dialog's views exist only once it
		// has been shown.
		TextView textView = (TextView) alertDialog
				.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);

	}

	/**
	 * Posts a payment record to PAYMENT_UPDATE_URL off the UI thread and handles the reply on it;
	 * used for the cancellation path.
	 */
	public class PaymentUpdateTask extends
			AsyncTask<JSONObject, Integer, String> {

		@Override
		protected void onPreExecute() {

		}

		/**
		 * A null reply means the post failed and gives the booking failure message. A reply
		 * without a "result" key makes getString throw, which the outer catch only prints, so no
		 * dialog is shown.
		 */
		protected void handlePaymentUpdate(String data) {
			dismissProgress();
			try {
				if (data != null) {
					
					
					JSONObject responseObject;
					
						responseObject = new JSONObject(data);
						if(responseObject.getString("result")!=null && responseObject.getString("result").equalsIgnoreCase("success")){

							// The progress dialog was already closed above; dismissProgress nulls
							// its field, so this second call does nothing.
							dismissProgress();
							
							String message = "Appointment booked successfully";
							showSuccessAndExit(message);

						}else if(responseObject.getString("result")!=null && responseObject.getString("result").equalsIgnoreCase("error")){
							String errorMessage = responseObject.getString("message");
							if(errorMessage!=null){
								
								// The static cancelAnswer set by the confirmation dialog decides
								// how an error reply is handled. "yes" returns to the dashboard;
								// "no" shows the server message. Only "yes" posts the
								// cancellation record.
								if(cancelAnswer.equalsIgnoreCase("yes")){
									
									// NEW_TASK with CLEAR_TASK starts the dashboard in a fresh
									// task, so back from there cannot return to this form.
									Intent intent = new Intent(MemberPlusBookAppointment.this, MemberPlusDashboardActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									finish();
									startActivity(intent);
									
								}else if(cancelAnswer.equalsIgnoreCase("no")){
									
									showMessage(errorMessage);
									
								}
								
							}
							
						}

				} else {
					showMessage("Failed to  book appointment");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected String doInBackground(JSONObject... data) {

			String postResult = null;
			try {
				String url = getResources().getString(
						R.string.PAYMENT_UPDATE_URL);
				// The first JSONObject is the body. Any exception leaves postResult null, which
				// the reply handler reports as a failed booking.
				postResult = HttpHelper.postJson(data[0], url);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return postResult;

		}

		@Override
		protected void onPostExecute(String result) {
			handlePaymentUpdate(result);
		}

	}
	
	/**
	 * Posts to the same URL as PaymentUpdateTask but for a completed payment. Unlike that task, an
	 * error reply also goes through showSuccessAndExit, so the server message is shown and OK
	 * leads to the dashboard.
	 */
	public class PaymentStatusTask extends
			AsyncTask<JSONObject, Integer, String> {

		@Override
		protected void onPreExecute() {

		}

		protected void handlePaymentStatus(String data) {
			dismissProgress();
			try {
				if (data != null) {
					
					
					JSONObject responseObject;
					
						responseObject = new JSONObject(data);
						if(responseObject.getString("result")!=null && responseObject.getString("result").equalsIgnoreCase("success")){

							dismissProgress();
							String message = "Appointment booked successfully";
							showSuccessAndExit(message);

						}else if(responseObject.getString("result")!=null && responseObject.getString("result").equalsIgnoreCase("error")){
							String errorMessage = responseObject.getString("message");
							if(errorMessage!=null){
								
								showSuccessAndExit(errorMessage);
								
							}
							
						}

				} else {
					showMessage("Failed to  book appointment");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected String doInBackground(JSONObject... data) {

			String postResult = null;
			try {
				String url = getResources().getString(
						R.string.PAYMENT_UPDATE_URL);
				postResult = HttpHelper.postJson(data[0], url);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return postResult;

		}

		@Override
		protected void onPostExecute(String result) {
			handlePaymentStatus(result);
		}

	}

	@Override
	public void onDestroy() {
		// Stop service when done
		stopService(new Intent(this, PayPalService.class));
		super.onDestroy();
	}

	
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.selectDate:
			// Resetting the counter makes the next onDateSet call even, so it is handled.
			// showDialog(1) reaches onCreateDialog only the first time; the activity keeps that
			// dialog and shows it again on later clicks.
			dateSetCount = 0;
			showDialog(1);
			break;

		case R.id.newIssue:
			// Both flags and both radios are set together so that exactly one of the two is true,
			// the case submit turns into caseType.
			isArticle = false;
			isNewIssue=true;
			articleRadio.setChecked(false);		
			newIssueRadio.setChecked(true);
			break;

		case R.id.article:		
			isArticle=true;
			isNewIssue=false;
			articleRadio.setChecked(true);
			newIssueRadio.setChecked(false);
			break;

		case R.id.memplus_terms_service:

			try {

				StringBuilder sb = new StringBuilder();
				// URLEncoder.encode throws on a null session value; the catch below only prints
				// it, and no terms are loaded.
				sb.append("sid=").append(URLEncoder.encode(sessionId, "UTF-8"));
				sb.append("&ds=").append(
						URLEncoder.encode(deviceSession, "UTF-8"));

				String termsUrl = getResources().getString(
						R.string.TERMS_AND_SERVICES_URL);

				String url = termsUrl + "?" + sb.toString();

				NetworkChecker checker = new NetworkChecker(
						getApplicationContext());
				// Offline, the terms request is not started and only a message is shown.
				if (checker.isNetworkAvailable()) {

					new TermsLoadTask().execute(url);

				} else {

					showMessage("Network unavailable");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		case R.id.memPlus_submit:

			appointeeName = nameField.getText().toString();
			emailAddress = emailField.getText().toString();
			
			
			// All inputs are read into fields before any check, so a failed check still leaves
			// them updated.
			termsAccepted = termsCheckBox.isChecked();
			purpose = purposeField.getText().toString();
			phoneNumber = phoneField.getText().toString();
			appointmentDate = selectedDateText;
			// Slot text is made safe for the request, e.g. "10:30 AM" becomes "10-30_AM". The
			// date field still shows the raw slot.
			appointmentTime = selectedSlot.replace(":","-");
			appointmentTime = appointmentTime.replace(" ","_");
		
			
			// The checks run in this order and only the first failing one shows its warning;
			// nothing is posted until all pass.
			if(appointeeName==null || appointeeName.length()<=0){
				
				showMessage("Warning! Please enter name");
				
			}else if(purpose==null || purpose.length()<=0){
				
				showMessage("Warning! Please enter purpose");
				
			}else if(countryCode.equalsIgnoreCase("Select Country")){
				
				showMessage("Warning! Please select a country");
				
			}else if(phoneNumber==null || phoneNumber.length()<=0){
				
				showMessage("Warning! Please enter mobile number");
			
			}else if(emailAddress==null || emailAddress.length()<=0){
				
				showMessage("Warning! Please enter email");
				
			}else if(appointmentDate==null || appointmentDate.length()<=0){
				
				showMessage("Warning! Please select date");
				
			}else if(selectedSlot==null || selectedSlot.length()<=0){
				
				showMessage("Warning! Please choose a time slot");
				
			}else if(!termsAccepted){
				
				showMessage("Warning! Please accept terms and conditions to proceed");
				 
			}else if(!HttpHelper.isEmail(emailAddress)){
				
				showMessage("Warning! Invalid email format");
				
			}else if (phoneNumber.matches("([1-9][0-9]{4}-[0-9]{5})|([1-9][0-9]{2}-[0-9]{3}-[0-9]{4})")) {

				try {

					// If neither combination holds, caseType keeps whatever value it had before,
					// which is null on a first submit.
					if (isArticle && !isNewIssue) {
						caseType = "Article";				

					} else if (!isArticle && isNewIssue) {
						caseType = "NewIssue";
					}
					
					// Any country other than US or IN gets no prefix. "Select Country" is rejected
					// earlier, among the checks above.
					if(countryCode.equalsIgnoreCase("US")){
						
						// Only the copy in the phoneNumber field gets the prefix; e.g.
						// "123-456-7890" is sent as "+1-123-456-7890" while the text box stays
						// unchanged. A failed submit after this point would prefix again on the
						// next try.
						phoneNumber = "+1-"+phoneNumber;
						
					}else if(countryCode.equalsIgnoreCase("IN")){
						
						phoneNumber = "+91-"+phoneNumber;					
						
					}

					// acceptAgreement is always "YES" because submit reaches here only with the
					// terms box checked.
					JSONObject ajsonObject = new JSONObject();
					ajsonObject.put("sid", sessionId);
					ajsonObject.put("ds", deviceSession);
					ajsonObject.put("strAppointmentDate", appointmentDate);
					ajsonObject.put("appointmentPurpose", purpose);
					ajsonObject.put("appointmentWithAttorney", attorneyId);
					ajsonObject.put("acceptAgreement", "YES");
					ajsonObject.put("forExistingCase", caseType);
					ajsonObject.put("time", appointmentTime);
					ajsonObject.put("appointeeEmailId", emailAddress);
					ajsonObject.put("appointeeName", appointeeName);
					ajsonObject.put("appointeeTelephoneNumber", phoneNumber);
	                
					// The booking reply goes to BookAppointmentTask, which shows the spinner
					// before posting.
					new BookAppointmentTask().execute(ajsonObject);
					
				} catch (Exception e) {

				}
				
			} else {
		        
				showMessage("Warning! Enter valid Phone number");
				
			}

			break;

		case R.id.memplus_cancel:
			// Only the "article" and "Appointments" origins lead anywhere; any other fromModule
			// value leaves this screen open.
			if (fromModule.equals("article")) {
				intent = new Intent(this, ArticleViewActivity.class);
				intent.putExtra("articleTitle", articleTitle);
				intent.putExtra("articleContent", articleContent);
				finish();
				startActivity(intent);
			} else if (fromModule.equals("Appointments")) {
				intent = new Intent(this, MemberPlusCalendarActivity.class);
				finish();
				startActivity(intent);
			}
			break;

		}

	}

	/**
	 * Fetches the terms with a GET on the session-tagged URL and shows the reply's "agreement"
	 * HTML in a full-screen dialog.
	 */
	public class TermsLoadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			showLoading("Loading...");
		}

		protected void handleTerms(String data) {
			dismissProgress();
			try {
				if (data != null) {
					JSONObject jObj = new JSONObject(data);
					// A reply without "agreement" makes getString throw into the empty catch, so
					// nothing is shown; an empty agreement shows the failure message, and a null
					// reply shows nothing.
					if (jObj.getString("agreement") != null
							&& jObj.getString("agreement").length() > 0) {

						String terms = jObj.getString("agreement");
						showTerms(terms);

					} else {
						showMessage("Failed to load terms and services");
					}

				}
			} catch (Exception e) {
			}
		}

		@Override
		protected String doInBackground(String... params) {

			String response = null;
			try {
				response = HttpHelper.getText(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			handleTerms(result);
		}

	}

	/**
	 * Shows the slots as a full-screen single-choice list. Selection lands in selectedSlot; Done
	 * copies the date and slot into the date field.
	 */
	private void showTimeSlots(String[] timeSlots) {
		// Cleared on every opening so a slot picked for an earlier date cannot carry over to the
		// new one.
		selectedSlot="";
		final Dialog dialog = new Dialog(this, android.R.style.Theme);

		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = LayoutInflater.from(this);

		View availableSlots = inflater.inflate(R.layout.activity_available_slots, null);
		
		ArrayAdapter<String> slotAdapter  = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_multiple_choice, timeSlots);
		ListView listView=(ListView)availableSlots.findViewById(R.id.list);
		// Single choice mode on the multiple-choice row layout draws one check mark at a time.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(slotAdapter); 
		
		listView.setOnItemClickListener(new OnItemClickListener() {	    
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Reads the timeSlots field rather than the parameter; handleAvailableTimes passes
				// that same array, so the positions match.
				selectedSlot = MemberPlusBookAppointment.this.timeSlots[position];	
			}
		});

		Button done = (Button) availableSlots.findViewById(R.id.done);
		done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog stays open until a slot is chosen; its back bar closes it without one.
				if(selectedSlot!=null && selectedSlot.length()>0){
					dialog.dismiss();
					// The field then reads as the date text, " ," and the slot, such as the date
					// followed by " ,10:30 AM"; submit still uses selectedDateText and
					// selectedSlot, not this text.
					dateField.setText(selectedDateText + " ," + selectedSlot);
				}else{
					showMessage("Please choose a time slot");
				}
			}
		});

		RelativeLayout back = (RelativeLayout) availableSlots.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Closing through the back bar leaves selectedSlot empty, so submit later warns to
				// choose a time slot.
				dialog.dismiss();

			}
		});

		dialog.setContentView(availableSlots);
		dialog.show();
	}

	private void showTerms(String agreement) {
		final Dialog dialog = new Dialog(this, android.R.style.Theme);

		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = LayoutInflater.from(this);

		View terms = inflater.inflate(R.layout.terms_and_services, null);

		WebView webView = (WebView) terms.findViewById(R.id.webView1);
		// The agreement string is rendered as HTML; passing null for the encoding leaves the
		// choice to the WebView.
		webView.loadData(agreement, "text/html", null);

		ImageView done = (ImageView) terms.findViewById(R.id.done);
		done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		RelativeLayout back = (RelativeLayout) terms.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();

			}
		});

		dialog.setContentView(terms);
		dialog.show();
	}

	/**
	 * Shows a non-cancelable alert whose only exit is OK. The dialog is stored in alertDialog, and
	 * the OK handler cancels whatever that field holds when clicked.
	 */
	private void showMessage(final String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Set the message show for the Alert time
		builder.setMessage(message);

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();
					}
				});

		builder.setCancelable(false);
		alertDialog = builder.create();
		alertDialog.show();

		TextView textView = (TextView) alertDialog
				.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);

	}

	/**
	 * Same dialog as showMessage, but OK also leaves for the dashboard in a fresh task, ending the
	 * booking flow.
	 */
	private void showSuccessAndExit(final String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Set the message show for the Alert time
		builder.setMessage(message);

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();
						Intent intent = new Intent(MemberPlusBookAppointment.this,
								MemberPlusDashboardActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						finish();
						startActivity(intent);
					}
				});

		builder.setCancelable(false);
		alertDialog = builder.create();
		alertDialog.show();

		TextView textView = (TextView) alertDialog
				.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);

	}

	
	/**
	 * Posts the times query (params[0] is the URL, params[1] the form body) and opens the slot
	 * list from the reply.
	 */
	public class AvailableTimesTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			showLoading("Loading...");
		}

		protected void handleAvailableTimes(String data) {
			dismissProgress();
			if (data != null) {
				try {

					try {
                           
						// A reply without "availableTimes", or with an empty one, throws
						// JSONException. That is treated as the date not being bookable, and the
						// date field and the slot chosen before are cleared.
						JSONArray jArray = new JSONObject(data).getJSONArray("availableTimes");
						if (jArray.length() == 0) {
							throw new JSONException("No available times");
						}
						
						if(jArray!=null && jArray.length()>0){
							
							// Each entry's "time" string becomes one slot, in reply order; e.g.
							// [{"time":"10:30 AM"},{"time":"11:00 AM"}] gives two rows.
							timeSlots = new String[jArray.length()];
						
						for (int i = 0; i < jArray.length(); i++) {

							JSONObject jObject = jArray.getJSONObject(i);
							timeSlots[i] = jObject.getString("time");
							

						}
						
						}
						
						showTimeSlots(timeSlots);

					} catch (JSONException e) {
						e.printStackTrace();
						showMessage("Booking appointment is not allowed for the selected date");
						dateField.setText("");
						selectedSlot="";
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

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

		@Override
		protected void onPostExecute(String result) {
			handleAvailableTimes(result);
		}

	}

	/**
	 * Fetches the member's contact details and attorney options with a GET and loads the attorneys
	 * into the spinner.
	 */
	public class ContactDetailsTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			showLoading("Loading...");
		}

		protected void handleContactDetails(String data) {
			dismissProgress();

			JSONArray jArray;

			if (data != null) {
				try {

					List<KeyValue> attorneyList = new ArrayList<KeyValue>();

					JSONObject jObj = null;
					try {
						jObj = new JSONObject(data);

						String email = jObj.getString("appointeeEmailId");
						String phone = jObj.getString("appointeeTelephoneNumber");
						String name = jObj.getString("appointeeName");
						

						// Category is used as a holder here with its fields crossed: setName gets
						// the email, setCode the name and setId the phone. Code reading
						// SharedState.appModel must use the same mapping.
						Category appModel = new Category();
						appModel.setName(email);
						appModel.setCode(name);
						appModel.setId(phone);
						

						// Each option {"id": ..., "name": ...} becomes a KeyValue with the id as
						// key and the name as value. List order is kept, so spinner position i
						// matches list index i.
						jArray = jObj.getJSONArray("appointmentWithAttorneyOptions");

						int len = jArray.length();
						for (int i = 0; i < len; i++) {

							JSONObject jObject = (JSONObject) jArray.get(i);
							KeyValue value = new KeyValue();
							value.setKey(jObject.getString("id"));
							value.setValue(jObject.getString("name"));
							attorneyList.add(value);

						}

						

						 appModel.setItems(attorneyList);
						 // Stored in static shared state, so the contact data outlives this
						 // activity and is visible to other code using SharedState.
						 SharedState.appModel = appModel;
						 
						 populateAttorneys(SharedState.appModel.getItems());
						

					} catch (JSONException e) {
						e.printStackTrace();
						// A body that is not the expected JSON but contains the session timeout
						// phrase gets its own message; other parse failures show nothing.
						if (data.contains("Session timed out.Please login again")) {
							showMessage("Session timed out.Please login again");
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		@Override
		protected String doInBackground(String... params) {

			String response = null;
			try {
				response = HttpHelper.httpGet(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			handleContactDetails(result);
		}

	}

	/**
	 * Posts the booking JSON to MEMBERPLUS_APPOINTMENTS_BOOK and either finishes the booking or
	 * moves on to payment.
	 */
	public class BookAppointmentTask extends AsyncTask<JSONObject, Integer, String> {

		@Override
		protected void onPreExecute() {
			showLoading("Loading...");
		}

		protected void handleBookingResult(String data) {
		
			try {
				if (data != null) {
					
					JSONObject bookingResponse;
					try {
						bookingResponse = new JSONObject(data);
						if(bookingResponse.getString("result")!=null && bookingResponse.getString("result").equalsIgnoreCase("success")){

							// On success, "isPaidClient", "amount" and "id" are all required; a
							// missing key throws JSONException, caught below, which shows the
							// booking failure message.
							String isPaid = bookingResponse.getString("isPaidClient");
							String amount = bookingResponse.getString("amount");
							// Kept in a field because the payment description and both payment
							// result records need it later.
							appointmentId = bookingResponse.getString("id");
							
							
							// Uses the count parsed in onCreate; e.g. a count of 4 goes to
							// payment, while 3 is booked without payment.
							if(callsAvailable>=4){
								
								// No free calls left: start the PayPal service and open the payment screen
								Intent intent = new Intent(getApplicationContext(),
										PayPalService.class);

								intent.putExtra("com.paypal.android.sdk.paypalConfiguration",
										payPalConfig);

								// The service is started with the same configuration before the
								// payment screen opens, and onDestroy stops it.
								startService(intent);

								// "sale" is passed as the PayPal payment intent, with the amount
								// string the server returned.
								PayPalPayment thingToBuy = createPayment("sale",amount);

								dismissProgress();

								intent = new Intent(getApplicationContext(),
										PaymentActivity.class);

								intent.putExtra(
										"com.paypal.android.sdk.paypalConfiguration",
										payPalConfig);

								intent.putExtra(
										"com.paypal.android.sdk.payment",
										thingToBuy);
								// The result comes back to onActivityResult under
								// REQUEST_CODE_PAYMENT.
								startActivityForResult(intent,
										REQUEST_CODE_PAYMENT);
								
								
							}else{

							dismissProgress();

							String message = "Appointment booked successfully";
							showSuccessAndExit(message);
							
							}							
										
							

						}else{
							
							// Any result other than "success" lands here; a missing "message" key
							// throws into the catch below, which shows the generic failure
							// instead.
							String errorMessageResponse = bookingResponse.getString("message");
							if(errorMessageResponse!=null){
								
								showMessage(errorMessageResponse);
								
							}
							
							dismissProgress();
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
						dismissProgress();
						showMessage("Failed to  book appointment");
					}

				} else {
					dismissProgress();
					showMessage("Failed to  book appointment");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected String doInBackground(JSONObject... params) {

			String response = null;
			try {
				String bookAppointmentUrl = getResources().getString(
						R.string.MEMBERPLUS_APPOINTMENTS_BOOK);
				response = HttpHelper
						.postJsonWithReferer(params[0], bookAppointmentUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			handleBookingResult(result);
		}

	}

	/**
	 * Fills the attorney spinner with the option names in list order; selecting an entry maps its
	 * position back to the same KeyValue and stores its key as attorneyId. With an empty list
	 * nothing can be selected, attorneyId stays unset, and picking a date asks to select an
	 * attorney.
	 */
	public void populateAttorneys(final List<KeyValue> attorneys) {

		List<String> attorneyNames;
		attorneyNames = new ArrayList<String>();

		if (attorneys != null && attorneys.size() > 0) {
			for (int i = 0; i < attorneys.size(); i++) {
				attorneyNames.add(attorneys.get(i).getValue());
			}

		}

		ArrayAdapter<String> attorneyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				attorneyNames) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {

				return super.getDropDownView(position, convertView, parent);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				return super.getView(position, convertView, parent);
			}
		};

		attorneyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		attorneySpinner.setAdapter(attorneyAdapter);

		attorneySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Position indexes the attorneys list directly, which holds because the adapter
				// was built from it in the same order.
				KeyValue selectedValue = attorneys.get(position);
				attorneyId = selectedValue.getKey();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}
	
	private void handleAuthorization(PayPalAuthorization authorization) {
	}

	/**
	 * Nulls the field after dismissing, so later calls do nothing until a new progress dialog is
	 * shown.
	 */
	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@SuppressWarnings("deprecation")
	public void showProgressDialog(String message) {

		// Any open progress dialog is closed first, so at most one is held in progressDialog.
		dismissProgress();

		progressDialog = new ProgressDialog(this);

		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);

		progressDialog.show();
	}
	
	/**
	 * Reuses an open progress dialog by changing its text instead of stacking a second one.
	 */
	public void showLoading(String message) {

		if (progressDialog != null) {
			progressDialog.setMessage(message);
		} else {
			showProgressDialog(message);
		}
	}

	/**
	 * The listener compares these labels by exact text, so any change to a label must be made in
	 * both places.
	 */
	public void setupCountrySpinner() {
		
		List<String> countryList = new ArrayList<String>();
		countryList.add("Select Country");
		countryList.add("United States (+1-)");
		countryList.add("India (+91-)");
		

		ArrayAdapter<String> countriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				countryList) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {

				return super.getDropDownView(position, convertView, parent);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				return super.getView(position, convertView, parent);
			}
		};

		countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		countrySpinner.setAdapter(countriesAdapter);

		countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				String selectedValue = parent.getItemAtPosition(position).toString();

				
               if(selectedValue.equals("Select Country")){				

            	   	// Submit rejects this sentinel value with the country warning.
            	   	countryCode = "Select Country";
            	   	phoneField.setText("");					
	
				}else if(selectedValue.equals("India (+91-)")){
					
					phoneField.setText("");
					countryCode="IN";
					// Eleven characters fit the India shape with its hyphen, e.g. "12345-67890".
					phoneField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
					// Watchers are added on each selection and never removed; each one checks
					// countryCode first, so only the watcher for the current country inserts
					// hyphens.
					phoneField.addTextChangedListener(indiaPhoneWatcher);

				} else if (selectedValue.equals("United States (+1-)")) {
					
					phoneField.setText("");
					countryCode="US";	
					// Twelve characters fit the US shape with both hyphens, e.g. "123-456-7890".
					phoneField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
					phoneField.addTextChangedListener(usPhoneWatcher);
					
				}
					

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		

	}
	
	/**
	 * Inserts hyphens while a US number is typed. When an insertion (before == 0) brings the
	 * length to 3 or 7, a hyphen is appended and the cursor moved to the end: typing "123" gives
	 * "123-", and "123-456" gives "123-456-".
	 */
	final TextWatcher usPhoneWatcher = new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,int count) {

	        String userInput = s.toString();
	        int length = s.length();
	        if (countryCode.equalsIgnoreCase("US") && (length == 3 ||length == 7) && before==0) {
	        	userInput = userInput+"-";
	        	// setText fires this watcher again at length 4 or 8, which matches neither test,
	        	// so it does not loop. Deleting has before > 0 and never re-adds a hyphen.
	        	phoneField.setText(userInput);
	        	phoneField.setSelection(userInput.length());
	            
	        }

	    }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			
		}

	};
	
	/**
	 * Same approach for India with one hyphen: an insertion that reaches length 5, such as
	 * "12345", becomes "12345-".
	 */
	final TextWatcher indiaPhoneWatcher = new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,int count) {

	        String userInput = s.toString();
	        int length = s.length();
	        if (countryCode.equalsIgnoreCase("IN") && length == 5 && before==0) {
	        	userInput = userInput+"-";
	        	phoneField.setText(userInput);                                                            
	            phoneField.setSelection(userInput.length());	            
	        }

	    }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			
		}

	};
	
	
	
	/**
	 * Request codes that choose the branches in onActivityResult; the payment screen is started
	 * with REQUEST_CODE_PAYMENT.
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;
	private static final int REQUEST_CODE_FUTURE_PAYMENT = 2;
	private static final int REQUEST_CODE_PROFILE_SHARING = 3;
	
	 /**
	  * For a completed payment, the confirmation is posted with iscancelled "NO". For a cancelled
	  * payment, a record with iscancelled "YES" is built and posted only if the member confirms.
	  * The other two request codes only log and toast the returned authorization.
	  */
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        if (requestCode == REQUEST_CODE_PAYMENT) {
	            if (resultCode == Activity.RESULT_OK) {
	                PaymentConfirmation confirm =
	                    intent.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
	                // With no confirmation extra nothing is posted; the progress dialog was
	                // already closed before the payment screen opened.
	                if (confirm != null) {
	                    try {	                    	
		                        
		                       showLoading("Updating payment status");
		                       
		                        JSONObject ajsonObject = new JSONObject();
		        				ajsonObject.put("sid", sessionId);
		        				ajsonObject.put("ds", deviceSession);
		        				ajsonObject.put("iscancelled", "NO");
		        				ajsonObject.put("appointmentid", appointmentId);
		        				// The confirmation and the payment details are nested as JSON
		        				// objects inside the record, not as strings.
		        				ajsonObject.put("confirmation", (confirm.toJSONObject()));
		        				ajsonObject.put("other", confirm.getPayment().toJSONObject());

                                new PaymentStatusTask().execute(ajsonObject);
	                       
	                    } catch (JSONException e) {
	                       
	                    }
	                }
	            }else if (resultCode == Activity.RESULT_CANCELED) {
	            	
	            	try {

	        			JSONObject ajsonObject = new JSONObject();

	        			ajsonObject.put("sid", sessionId);
	        			ajsonObject.put("ds", deviceSession); 
	        			ajsonObject.put("iscancelled", "YES");
	        			ajsonObject.put("appointmentid", appointmentId); 
	        			// On cancel, "confirmation" and "other" carry the literal string "{}"
	        			// rather than nested objects.
	        			ajsonObject.put("confirmation", "{}");
	        			ajsonObject.put("other", "{}");                   
	        			
	        				showCancelConfirmation(ajsonObject);                     
	        			

	        		} catch (Exception e) {

	        		}
	            	
	            }else if (resultCode == 2) {
	                // Result code 2 here only writes a log line; no dialog is shown.
	                Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
	            }
	        } else if (requestCode == REQUEST_CODE_FUTURE_PAYMENT) {
	            if (resultCode == Activity.RESULT_OK) {
	                PayPalAuthorization auth = intent.getParcelableExtra("com.paypal.android.sdk.authorization");
	                if (auth != null) {
	                    try {
	                        // toString(4) formats the authorization JSON with four-space
	                        // indentation for the log.
	                        Log.i("FuturePaymentExample", auth.toJSONObject().toString(4));

	                        String authorization_code = auth.getAuthorizationCode();
	                        Log.i("FuturePaymentExample", authorization_code);

	                        handleAuthorization(auth);

	                        Toast.makeText(getApplicationContext(), "Future Payment code received from PayPal", 1).show();

	                    } catch (JSONException e) {
	                        Log.e("FuturePaymentExample", "an extremely unlikely failure occurred: ", e);
	                    }
	                }
	            } else if (resultCode == Activity.RESULT_CANCELED) {
	                Log.i("FuturePaymentExample", "The user canceled.");
	            } else if (resultCode == 2) {
	                Log.i("FuturePaymentExample", "Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
	            }
	        } else if (requestCode == REQUEST_CODE_PROFILE_SHARING) {
	            if (resultCode == Activity.RESULT_OK) {
	                PayPalAuthorization auth = intent.getParcelableExtra("com.paypal.android.sdk.authorization");
	                if (auth != null) {
	                    try {
	                        Log.i("ProfileSharingExample", auth.toJSONObject().toString(4));

	                        String authorization_code = auth.getAuthorizationCode();
	                        Log.i("ProfileSharingExample", authorization_code);

	                        handleAuthorization(auth);

	                        Toast.makeText(getApplicationContext(), "Profile Sharing code received from PayPal", 1).show();

	                    } catch (JSONException e) {
	                        Log.e("ProfileSharingExample", "an extremely unlikely failure occurred: ", e);
	                    }
	                }
	            } else if (resultCode == Activity.RESULT_CANCELED) {
	                Log.i("ProfileSharingExample", "The user canceled.");
	            } else if (resultCode == 2) {
	                Log.i("ProfileSharingExample", "Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
	            }
	        }
	    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Steps run in order: the count is parsed before the title depends on it, the PayPal
		// configuration is built before any booking can need it, and the contact request goes
		// last, once the session values and views are ready.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_plus_book_appointment);

		UserDetails userDetails = (UserDetails)getApplication();
		// The count comes from getAppointmentCount. A null or non-numeric value throws
		// NumberFormatException here and stops onCreate.
		callsAvailable = Integer.parseInt(userDetails.getAppointmentCount());
		
		// Lifts the thread policy checks, so network calls on the UI thread are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		ActionBar actionBar = getActionBar();
		// The title shows 4 minus the count: 0 gives " 4 Calls Available" and 3 gives " 1 Calls
		// Available". A count of 4 or more clears the title.
		if(callsAvailable<4){
			
			if(callsAvailable==0){
				actionBar.setTitle(" 4 Calls Available");
			}else if(callsAvailable==1){
				actionBar.setTitle(" 3 Calls Available");
			}else if(callsAvailable==2){
				actionBar.setTitle(" 2 Calls Available");
			}else if(callsAvailable==3){
				actionBar.setTitle(" 1 Calls Available");
			}
			
		}else{
			
			actionBar.setTitle("");
			
		}
		
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.memlogo);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());

		PreferenceStore store = new PreferenceStore(getApplicationContext());
		// These two values tag every request this screen makes, as "sid" and "ds".
		sessionId = store.getUserId();
		deviceSession = store.getDs();

		attorneySpinner = (Spinner) findViewById(R.id.attorneySpinner);
		countrySpinner = (Spinner) findViewById(R.id.memplusCountries);
		
		// PayPal configuration used for paid bookings
		String paypalConfigId = getResources().getString(R.string.CONFIG_CLIENT_ID);
		// Uses the "live" environment with the client id from resources.
		payPalConfig = new PayPalConfiguration()
		.environment(
				"live").clientId(paypalConfigId)
				.merchantName("ESQ").merchantPrivacyPolicyUri(Uri.parse("https://www.example.com/privacy"))
				.merchantUserAgreementUri(Uri.parse("https://www.example.com/legal"));
		

		
		nameField = (EditText) findViewById(R.id.nameValue);

		phoneField = (EditText) findViewById(R.id.memplusPhoneValue);		

		emailField = (EditText) findViewById(R.id.memplusEmailValue);

		purposeField = (EditText) findViewById(R.id.memplusPurposeValue);

		articleRadio = (RadioButton) findViewById(R.id.article);

		newIssueRadio = (RadioButton) findViewById(R.id.newIssue);

		dateField = (EditText) findViewById(R.id.selectDate);

		cancelButton = (Button) findViewById(R.id.memplus_cancel);

		submitButton = (Button) findViewById(R.id.memPlus_submit);

		termsCheckBox = (CheckBox) findViewById(R.id.memplus_terms);

		termsLink = (TextView) findViewById(R.id.memplus_terms_service);

		Intent theIntent = getIntent();
		fromModule = theIntent.getStringExtra("fromModule");
		articleTitle = theIntent.getStringExtra("articleTitle");
		articleContent = theIntent.getStringExtra("articleContent");

		// The origin sets the starting radio, and an article start also prefills purpose with the
		// article title.
		if (fromModule.equals("article")) {
			articleRadio.setChecked(true);
			newIssueRadio.setChecked(false);
			isArticle=true;
			isNewIssue=false;
		} else if (fromModule.equals("Appointments")) {
			articleRadio.setChecked(false);
			newIssueRadio.setChecked(true);
			isArticle=false;
			isNewIssue=true;
	    }
		
		setupCountrySpinner();

		nameField.setText(((UserDetails) getApplication()).getFullName());
		emailField.setText(((UserDetails) getApplication()).getEmail());
		// The profile phone is placed in the field here; choosing any country in the spinner
		// clears it again.
		phoneField.setText(((UserDetails) getApplication()).getPhone());
		
		if(fromModule.equals("article")){
		purposeField.setText(articleTitle);
		}else{
			purposeField.setText("");	
		}
		phoneParts = ((UserDetails) getApplication()).getPhone().split("-");
		
		String termsDescription = termsLink.getText().toString();
		// The literal phrase is wrapped in a blue font tag, and Html.fromHtml then renders the
		// text with that phrase coloured.
		termsDescription	=	
			termsDescription.replaceAll("Terms of Service", "<font color='blue'>"
			+"Terms of Service"+"</font>");                               		
		termsLink.setText(Html.fromHtml(termsDescription));

		articleRadio.setOnClickListener(this);

		newIssueRadio.setOnClickListener(this);

		dateField.setOnClickListener(this);

		termsLink.setOnClickListener(this);

		submitButton.setOnClickListener(this);

		cancelButton.setOnClickListener(this);
		
		try {

			StringBuilder sb = new StringBuilder();
			sb.append("sid=").append(
					URLEncoder.encode(sessionId, "UTF-8"));
			sb.append("&ds=").append(
					URLEncoder.encode(deviceSession, "UTF-8"));

			String contactDetailsUrl = getResources().getString(
					R.string.CONTACT_DETAILS_URL);
			String url = contactDetailsUrl + "?" + sb.toString();

			// The reply fills the attorney spinner, which date selection requires before it
			// queries times.
			new ContactDetailsTask().execute(url);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated; the base onPrepareOptionsMenu result decides whether the menu is
		// shown.
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		switch (item.getItemId()) {
		// The up arrow leaves for the dashboard in a fresh task, as the back key does.
		case android.R.id.home:
			Intent intent = new Intent(MemberPlusBookAppointment.this,
					MemberPlusDashboardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			finish();
			startActivity(intent);
			returnVal = true;
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
		}

		return returnVal;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the dashboard as a fresh task. Other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(MemberPlusBookAppointment.this,
					MemberPlusDashboardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			finish();
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Id 1 builds a date picker that starts on the day the dialog is first created; any other id
	 * returns null.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			Calendar c = Calendar.getInstance();
			int cyear = c.get(Calendar.YEAR);
			int cmonth = c.get(Calendar.MONTH);
			int cday = c.get(Calendar.DAY_OF_MONTH);

			dialog = new DatePickerDialog(this, dateSetListener, cyear, cmonth,cday);
		}

		return dialog;
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
        
			// The picker may report a date twice. The date field's click sets dateSetCount to 0,
			// so only the first call after the picker opens is handled.
			if ((dateSetCount % 2) == 0) {
				
				// Two-digit month and day texts are kept in fields; e.g. month index 2 and day 7
				// give "03" and "07".
				monthText = String.valueOf(monthOfYear + 1); 
                dayText =  String.valueOf(dayOfMonth);
                
                if((monthOfYear+1)<10){
                	
                	monthText = "0"+String.valueOf(monthOfYear + 1);
                }else{
                	
                	monthText = String.valueOf(monthOfYear + 1);
                }
                
                if(dayOfMonth<10){
                	
                	dayText = "0"+String.valueOf(dayOfMonth);
                	
                }else{
                	
                	dayText =  String.valueOf(dayOfMonth);
                }				
			
				// Kept in a field because the same pattern formats the date text below.
				dateFormat = new SimpleDateFormat("MM/dd/yyyy");
				try {
					selectedDate = dateFormat.parse(String.valueOf(monthOfYear + 1)+ "/"
							+ String.valueOf(dayOfMonth) + "/"
							+ String.valueOf(year));
					
					// The first parse gives midnight of the picked day, kept for display and for
					// the request.
					selectedDateMillis = selectedDate.getTime();
					
					// The second parse moves one day ahead for the past-date test. Picking today
					// gives tomorrow's midnight, which is after now, so today passes; picking
					// yesterday gives today's midnight, before now, so it is rejected. The default
					// lenient parser rolls the last day of a month plus one into the first of the
					// next month.
					selectedDate = dateFormat.parse(String.valueOf(monthOfYear + 1) + "/"
							+ String.valueOf(dayOfMonth+1) + "/"
							+ String.valueOf(year));
					
				} catch (ParseException e) {
					
					e.printStackTrace();
					
				}
				
				Calendar calendar = Calendar.getInstance();
				
				Date currentDate = calendar.getTime();

				if (selectedDate.before(currentDate)) {
					
					showMessage("Please select current date or greater than current date.");
					dateField.setText("");
					
				} else {
					
					calendar.setTimeInMillis(selectedDateMillis);					
					
					// Formatting pads to two digits, so month 3, day 7 shows as "03/07/" followed
					// by the year.
					dateField.setText(dateFormat.format(calendar.getTime()));
					
					selectedDateText = dateFormat.format(calendar.getTime());
					
					try {
						
						// Without an attorney chosen the times query cannot be made, so the date
						// is cleared and the member is asked to choose one.
						if(attorneyId!=null &&attorneyId.length()>0){
							
						StringBuilder sb = new StringBuilder();
												
						sb.append("sid=").append(URLEncoder.encode(sessionId, "UTF-8"));
						sb.append("&ds=").append(URLEncoder.encode(deviceSession, "UTF-8"));
						sb.append("&appointmentDate=")
								.append(URLEncoder.encode(selectedDateText, "UTF-8"));
						sb.append("&appointmentWithAttorney=")
								.append(URLEncoder.encode(attorneyId, "UTF-8"));
						// Every value is URL-encoded into the form body, so the slashes in the
						// date go out as %2F.
						sb.append("&isBookAppointment=").append(URLEncoder.encode("YES", "UTF-8"));

						String availableTimesUrl = getResources().getString(
								R.string.AVAILABLE_TIMES_URL);

						// The URL and the form body are passed as the two parameters
						// AvailableTimesTask expects.
						new AvailableTimesTask().execute(availableTimesUrl, sb.toString());
						
						}else{
					    	 showMessage("Select case or Attorney");
					    	 dateField.setText("");  
					    }
					} catch (UnsupportedEncodingException e) {
					
						e.printStackTrace();
					}
					

				}

			}
			// The counter goes up on every call, including skipped ones.
			dateSetCount++;
		}
	};
}
