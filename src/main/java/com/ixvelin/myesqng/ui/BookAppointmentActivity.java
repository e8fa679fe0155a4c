/*
 * Collects appointment details for an existing case or a new issue, checks them and posts them as
 * JSON to a booking service; for a non-owner booking that the server marks as a paid client on a
 * new issue, a PayPal payment follows and its outcome is posted back. onCreate wires the views,
 * fills contact fields from SharedState.appModel and picks one of two case-search paths by whether
 * the user type is "Owner". Typing in the case or client field starts a fetch task whose reply
 * goes to a second task; that task parses the reply off the main thread, then installs a new
 * results list and adapter that item clicks read by position. Picking a date fetches time slots
 * for the current attorneyId, and the Book click checks the fields in a fixed order before
 * sending. Shared fields such as attorneyId, petitionId, selectedSlot, appointmentId, pd and
 * _alertDialog carry state between these callbacks, and each network reply is handled in its
 * task's onPostExecute.
 */
package com.ixvelin.myesqng.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvelin.myesqng.CustomSearch;
import com.ixvelin.myesqng.NetworkChecker;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.domain.Category;
import com.ixvelin.myesqng.domain.KeyValue;
import com.ixvelin.myesqng.domain.UserDetails;
import com.ixvelin.myesqng.util.CustomAutoCompleteTextView;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for booking an appointment with an attorney
 * 
 */
@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class BookAppointmentActivity extends Activity implements
		OnClickListener {

	// Read from PreferenceStore in onCreate and sent as "sid" and "ds" in every request this
	// screen makes, whether form query, URL query or JSON payload.
	String sessionId;
	String dataSource;
	CustomSearch caseSearch;
	Button book;
	Button cancel;
	// Set either from a picked case row ("attorneyIdToAssign") or from the attorney spinner, so
	// whichever of the two ran last decides the attorney. It has to be non-empty before a picked
	// date leads to a time-slot fetch.
	String attorneyId;
	// Set only by the country spinner's listener, to "Select Country", "US" or "IN". Book compares
	// it with the placeholder before the phone check and then uses it to choose the dialling
	// prefix.
	String countryCode;
	String dayText;
	String monthText;
	// Stored phone including its prefix, for example "+1-5551234"; the text after the first dash,
	// "5551234", is what goes into the contact number field.
	String phoneWithCode;

	RadioButton existingCase;
	RadioButton newCase;
	TextView terms_service;
	// Taken from a picked case row; it is sent for existing-case bookings, while new-issue
	// bookings send "" instead.
	String petitionId;
	Spinner countries;
	Spinner attorneySpinner;
	EditText date;
	// Selected appointment date in milliseconds
	public static long selectedDateMillis;
	// "MM/dd/yyyy" text of the last accepted date. It goes into the slot query and the date field,
	// and Book copies it into date1.
	String appointmentDate;

	EditText name;
	EditText mail;
	EditText contactNumber;
	EditText purposeOfAppointment;
	TextView lblspinnerHeader;
	TextView lblpurpose;
	TextView lblname;
	TextView lblemail;
	TextView lblNumber;
	TextView lblDate;
	String purpose;

	// Counts onDateSet calls since the date field was last clicked; only a call made while it is
	// even does any work.
	int dateClickCount = 0;

	// After onDateSet it holds midnight of the day after the picked date and is used only for the
	// past-date test.
	Date selectedDateInDatePicker;

	SimpleDateFormat formatter;

	Toast noCasesToast;
	// Set by the case parse tasks, on their background thread, when the reply has the no-cases
	// marker row or cannot be parsed; the show methods on the main thread read it and clear it.
	boolean noCases = false;
	RelativeLayout caseSearchLayout;
	RelativeLayout newCaseLayout;
	RelativeLayout clientSearchLayout;
	CheckBox checkBoxterms;
	// Null whenever no loading dialog is showing; showLoadingDialog and dismissLoading keep that
	// true, and showLoadingMessage relies on it to reuse an open dialog.
	ProgressDialog pd = null;
	String date1;
	// The radio clicks keep at most one of these true. When both are false, Book does nothing
	// beyond its network check.
	boolean existingCaseSelected = false;
	boolean newCaseSelected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The action bar's home button is enabled here and handled in onOptionsItemSelected, which
		// returns to the dashboard.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_appointment);
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());
		actionBar.setTitle("Book an appointment");

		// The configuration built below is held in payPalConfig for the rest of the activity's
		// life.
		String payPalClientId = getResources().getString(R.string.CONFIG_CLIENT_ID);
		// The configuration is built here so handleBookResult can pass it to PayPalService and
		// PaymentActivity.
		payPalConfig = new PayPalConfiguration()
				.environment(CONFIG_ENVIRONMENT)
				.clientId(payPalClientId)
				.merchantName("ESQ")
				.merchantPrivacyPolicyUri(
						Uri.parse("https://www.example.com/privacy"))
				.merchantUserAgreementUri(
						Uri.parse("https://www.example.com/legal"));

		// One toast is built and reused by both case searches, so their show and cancel calls
		// always act on the same object.
		noCasesToast = Toast.makeText(getApplicationContext(),
				"No opened cases available", Toast.LENGTH_SHORT);
		// A text toast has no view of its own here, and the searches read the view's window.
		TextView noCasesText = new TextView(getApplicationContext());
		noCasesText.setText("No opened cases available");
		noCasesToast.setView(noCasesText);
		noCasesToast.setGravity(Gravity.CENTER, 0, 0);

		// Every view used later is looked up once here; later methods assume these fields are set.
		existingCase = (RadioButton) findViewById(R.id.existingCase);
		newCase = (RadioButton) findViewById(R.id.newCase);
		caseSearchLayout = (RelativeLayout) findViewById(R.id.searxhBox);
		newCaseLayout = (RelativeLayout) findViewById(R.id.rt);
		clientSearchLayout = (RelativeLayout) findViewById(R.id.clientSearchLayout);
		lblspinnerHeader = (TextView) findViewById(R.id.spinnerHeader);
		lblpurpose = (TextView) findViewById(R.id.purpose);
		lblname = (TextView) findViewById(R.id.name);
		lblemail = (TextView) findViewById(R.id.email);
		lblNumber = (TextView) findViewById(R.id.number);
		lblDate = (TextView) findViewById(R.id.date);
		terms_service = (TextView) findViewById(R.id.terms_service);

		attorneySpinner = (Spinner) findViewById(R.id.spinner1);
		caseSearch = (CustomSearch) findViewById(R.id.searchField);
		date = (EditText) findViewById(R.id.selectDate);

		name = (EditText) findViewById(R.id.appointeeName);
		mail = (EditText) findViewById(R.id.appointeeEmailId);
		contactNumber = (EditText) findViewById(R.id.appointeeTelephoneNumber);
		purposeOfAppointment = (EditText) findViewById(R.id.purposeField);

		cancel = (Button) findViewById(R.id.cancel);
		book = (Button) findViewById(R.id.book);
		checkBoxterms = (CheckBox) findViewById(R.id.terms);
		// All six of these views send their clicks to onClick, which tells them apart by view id.
		existingCase.setOnClickListener(this);
		newCase.setOnClickListener(this);
		date.setOnClickListener(this);
		cancel.setOnClickListener(this);
		book.setOnClickListener(this);
		terms_service.setOnClickListener(this);
		PreferenceStore prefs = new PreferenceStore(getApplicationContext());
		sessionId = prefs.getUserId();
		dataSource = prefs.getDs();

		// The application object is cast to UserDetails here and in several other places, so the
		// app's Application class has to be a UserDetails. Only owners get the client search.
		if (((UserDetails) getApplication()).getUserType().equalsIgnoreCase("Owner")) {
			clientSearchLayout.setVisibility(View.VISIBLE);
		} else {
			clientSearchLayout.setVisibility(View.GONE);
		}

		// Mark required fields with a red asterisk
		String nametxt = lblname.getText().toString();
		String emailtxt = lblemail.getText().toString();
		String numtxt = lblNumber.getText().toString();
		String datetxt = lblDate.getText().toString();
		String spinnernote = lblspinnerHeader.getText().toString();
		String purposetxt = lblpurpose.getText().toString();

		// Each "*" in a label becomes a red font span, so "Name *" turns into "Name <font
		// color='red'>*</font>" before Html.fromHtml renders it.
		lblname.setText(Html.fromHtml(nametxt.replace("*", "<font color=" + "'"
				+ "red" + "'>" + "*" + "</font>")));
		lblemail.setText(Html.fromHtml(
				emailtxt.replace("*", "<font color=" + "'" + "red" + "'>" + "*"
						+ "</font>")));
		lblNumber.setText(Html.fromHtml(numtxt.replace("*",
				"<font color=" + "'" + "red" + "'>" + "*" + "</font>")));
		lblDate.setText(Html.fromHtml(datetxt.replace("*",
				"<font color=" + "'" + "red" + "'>" + "*" + "</font>")));
		lblspinnerHeader.setText(Html.fromHtml(spinnernote.replace("*",
				"<font color=" + "'" + "red" + "'>" + "*" + "</font>")));
		lblpurpose.setText(Html.fromHtml(purposetxt.replace("*",
				"<font color=" + "'" + "red" + "'>" + "*" + "</font>")));
		// Terms of service link
		String termsdata1 = terms_service.getText().toString()
				.replaceAll("Terms and Service", "<font color=" + "'" + "blue"
						+ "'>" + "Terms and Service" + "</font>");
		// The same view is registered for clicks above, so tapping this text fetches and shows the
		// terms.
		terms_service.setText(Html.fromHtml(termsdata1));
		// Paid non-owner users get the label from test_string with "Fee apply's" shown in red;
		// owners and everyone else get the plain label.
		if(((UserDetails)getApplication()).getUserType().equalsIgnoreCase("Owner")){
			newCase.setText("Appointment is for a new issue");
		}else if(((UserDetails)getApplication()).getPaidOrUnpaid().equalsIgnoreCase("Paid")){
			String text1=getString(R.string.test_string);
			String nametxt1 = text1.replaceAll("Fee apply's", "<font color="
					+ "'" + "red" + "'>" + "Fee apply's" + "</font>");
			newCase.setText(Html.fromHtml(nametxt1));
		}else{
			newCase.setText("Appointment is for a new issue");
		}

		// Fields start empty, and the non-owner prefill below or a client pick fills them.
		name.setText("");
		mail.setText("");
		contactNumber.setText("");

		clientSearchField = (CustomAutoCompleteTextView) findViewById(R.id.clientSearchField);
		// With a threshold of 1, suggestions can show after the first typed character.
		clientSearchField.setThreshold(1);

		clientSearchField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence query, int start, int before,
					int count) {
				// Each text change starts one lookup, and each parsed reply replaces clientResults
				// and the field's adapter.
				new ClientLookupTask().execute(new String[] { query.toString() });
			}
		});

		clientSearchField.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes clientResults, the same list showClientResults gave to the
				// adapter, so a click maps to the row that was shown.
				clientId = clientResults.get(position).get("id");
				clientName = clientResults.get(position).get("name");
				try {
					// sessionId and dataSource are URL-encoded while clientId is appended as it
					// is, and the name parameter is left empty.
					String encQuery = "sid="
							+ URLEncoder.encode(sessionId, "UTF-8") + "&ds="
							+ URLEncoder.encode(dataSource, "UTF-8")
							+ "&clientId=" + clientId + "&name=";
					String url = getResources().getString(
							R.string.CONTACT_DETAILS_URL)
							+ "?" + encQuery;
					// The reply fills the name, email and phone fields and the attorney spinner
					// through applyContactDetails.
					new ContactDetailsTask().execute(new String[] { url });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

		// For non-owners, a contact model already in SharedState prefills the form. Its fields
		// carry contact data the way applyContactDetails stores them: code is the name, name is
		// the email and id is the phone.
		if (!((UserDetails) getApplication()).getUserType().equalsIgnoreCase("Owner")
				&& SharedState.appModel != null) {
			name.setText(SharedState.appModel.getCode().trim());
			mail.setText(SharedState.appModel.getName().trim());
			phoneWithCode = (SharedState.appModel.getId().trim());
			// Example: "+91-9876543210" has a dash, so "9876543210" is shown; a phone with no dash
			// is shown whole.
			if (phoneWithCode != null && phoneWithCode.length() > 0
					&& phoneWithCode.contains("-")) {
				String phoneNumber = phoneWithCode.substring(phoneWithCode.indexOf("-") +1, phoneWithCode.length());
				contactNumber.setText(phoneNumber);
			} else {
				contactNumber.setText(phoneWithCode);
			}

			// The model's items are the attorney options, keyed by id with the name as the shown
			// value.
			setupAttorneySpinner(SharedState.appModel.getItems());
		}

		// Non-owners search cases with PetitionSearchTask; the owner branch below uses
		// OwnerPetitionSearchTask, which also sends the picked clientId.
		if (!((UserDetails) getApplication()).getUserType().equalsIgnoreCase("Owner")) {
			caseSearch.setThreshold(1);
			caseSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable editable) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence query, int start,
						int before, int count) {
					new PetitionSearchTask()
							.execute(new String[] { query.toString() });
				}
			});

			caseSearch.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// Both keys come from the rows built in parseCaseResults. Setting caseSelected
					// keeps the no-cases toast from showing until a later reply brings a real row.
					attorneyId = caseResults.get(position).get(
							"attorneyIdToAssign");
					petitionId = caseResults.get(position).get("id");
					caseSelected = true;

				}

			});
		} else {
			caseSearch.setThreshold(1);
			caseSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable editable) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence query, int start,
						int before, int count) {
					// Same wiring as above, but the search request also carries the client chosen
					// in the client field.
					new OwnerPetitionSearchTask()
							.execute(new String[] { query.toString() });
				}
			});

			caseSearch.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					attorneyId = caseResults.get(position).get(
							"attorneyIdToAssign");
					petitionId = caseResults.get(position).get("id");
					caseSelected = true;
				}

			});

		}

		// Applies the existing-case layout at start when the layout already has that radio
		// checked; otherwise both selection flags stay false until a radio is clicked.
		if (existingCase.isChecked()) {
			caseSearchLayout.setVisibility(View.VISIBLE);
			newCaseLayout.setVisibility(View.GONE);
			lblspinnerHeader.setVisibility(View.GONE);
			lblpurpose.setVisibility(View.GONE);
			attorneySpinner.setVisibility(View.GONE);
			newCase.setChecked(false);
			existingCaseSelected = true;

		}

		countries = (Spinner) findViewById(R.id.spinnerCountries);

		// Runs after the prefill above, so the country preselection can see phoneWithCode.
		setupCountrySpinner();

		RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
		root.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(v);
				// Returning false leaves the touch unconsumed, so it carries on with its normal
				// handling after the keyboard is hidden.
				return false;
			}
		});
	}

	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The touched view's window token tells the input method which window's keyboard to hide.
		imm.hideSoftInputFromWindow(v.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

	}

	// PayPal operations

	private static String cancelChoice = "";

	// Posts a cancellation payload to the payment update URL. It is started only from the cancel
	// dialog's Yes button, which shows the loading dialog first, so onPreExecute has nothing to
	// do. That button also sets the static cancelChoice, which every instance of this activity
	// shares and handleCancelResponse reads.
	public class CancelPaymentTask extends AsyncTask {

		protected String updateCancelStatus(JSONObject... payload) {
			String serResp = null;
			try {
				String saveUrl = getResources().getString(
						R.string.PAYMENT_UPDATE_URL);
				// Any exception leaves serResp null, which the response handler reports as a
				// failed booking.
				serResp = HttpHelper.postJson(payload[0], saveUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return serResp;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// A raw AsyncTask gets execute's argument array as it is, so this cast works because
			// every caller passes a JSONObject[]; separate arguments would arrive as an Object[]
			// and fail the cast.
			return updateCancelStatus((JSONObject[]) params);
		};

		@Override
		protected void onPostExecute(Object result) {
			handleCancelResponse((String) result);
		}

		@Override
		protected void onPreExecute() {
		}

	}

	// A "success" reply closes the screen through the success message. An "error" reply with
	// cancelChoice "yes" goes straight to the dashboard, and one with "no" shows the server's
	// message. A missing "result" or "message" key throws JSONException, which the catch at the
	// end only prints.
	protected void handleCancelResponse(String result) {
		dismissLoading();
		try {

			if (result != null) {
				JSONObject response = null;
				response = new JSONObject(result);
				if (response.getString("result") != null
						&& response.getString("result").equalsIgnoreCase(
								"success")) {

					dismissLoading();
					showMessageAndExit("Appointment booked successfully");
				} else if (response.getString("result") != null
						&& response.getString("result").equalsIgnoreCase(
								"error")) {
					String errorMessage = response.getString("message");
					if (errorMessage != null) {
						if (cancelChoice.equalsIgnoreCase("yes")) {
							Intent browse = new Intent(
									getApplicationContext(),
									com.ixvelin.myesqng.ui.DashboardActivity.class);
							finish();
							startActivity(browse);
						} else if (cancelChoice.equalsIgnoreCase("no")) {
							showMessage(errorMessage);
						}
					}
				}
			} else {
				// A null reply means the post threw or returned nothing.
				showMessage("Failed to  book appointment");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Posts the confirmed payment to the same update URL as the cancellation. onActivityResult
	// shows the loading dialog before starting it.
	public class PaymentStatusTask extends AsyncTask {

		protected String updatePaymentStatus(JSONObject... payload) {
			String serResp = null;
			try {
				String saveUrl = getResources().getString(
						R.string.PAYMENT_UPDATE_URL);
				serResp = HttpHelper.postJson(payload[0], saveUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return serResp;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return updatePaymentStatus((JSONObject[]) params);
		};

		@Override
		protected void onPostExecute(Object result) {
			handlePaymentStatusResponse((String) result);
		}

		@Override
		protected void onPreExecute() {
		}

	}

	// Success and error replies both end through showMessageAndExit, so the screen closes after
	// either; only a null reply keeps it open.
	protected void handlePaymentStatusResponse(String result) {
		dismissLoading();
		try {

			if (result != null) {
				JSONObject response = null;
				response = new JSONObject(result);
				if (response.getString("result") != null
						&& response.getString("result").equalsIgnoreCase(
								"success")) {

					dismissLoading();
					showMessageAndExit("Appointment booked successfully");
				} else if (response.getString("result") != null
						&& response.getString("result").equalsIgnoreCase(
								"error")) {
					String errorMessage = response.getString("message");
					if (errorMessage != null) {
						showMessageAndExit(errorMessage);
					}
				}
			} else {
				showMessage("Failed to  book appointment");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// onPreExecute shows the loading dialog, and each branch of handleBookResult dismisses it.
	public class BookAppointmentTask extends AsyncTask {

		protected String bookAppointment(JSONObject... payload) {
			String serResp = null;
			try {
				String saveUrl = getResources().getString(
						R.string.BOOK_APPOINTMENT_URL);

				serResp = HttpHelper.postJson(payload[0], saveUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return serResp;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return bookAppointment((JSONObject[]) params);
		};

		@Override
		protected void onPostExecute(Object result) {
			handleBookResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			showLoadingMessage("Loading...");
		}

	}

	// Set from the booking reply's "id". It labels the payment and goes into both the
	// payment-status and the cancellation payloads.
	String appointmentId;

	// A successful booking either starts a payment or shows the success message and closes; a
	// failed one shows the server's message or a generic failure and stays open.
	protected void handleBookResult(String result) {
		try {

			if (result != null) {
				JSONObject response = null;
				try {
					response = new JSONObject(result);
					if (response.getString("result") != null
							&& response.getString("result").equalsIgnoreCase(
									"success")) {

						// All four keys are read with getString, so a success reply missing any of
						// them throws JSONException and shows the generic failure.
						String isPaidClient = response
								.getString("isPaidClient");
						String amount = response.getString("amount");
						appointmentId = response.getString("id");
						String isBookingForExistingCase = response
								.getString("isAppointmentBookingForExistingCase");
						// Example: isPaidClient "yes" with isAppointmentBookingForExistingCase
						// "no" leads to payment for a non-owner; any other pair, or an owner, goes
						// straight to the success message.
						if (isPaidClient != null
								&& isPaidClient.equalsIgnoreCase("YES")
								&& isBookingForExistingCase != null
								&& isBookingForExistingCase
										.equalsIgnoreCase("NO")) {

							if (!((UserDetails) getApplication()).getUserType()
									.equalsIgnoreCase("Owner")) {
								// The service is started with the same configuration the payment
								// activity receives next.
								Intent intent = new Intent(
										getApplicationContext(),
										PayPalService.class);

								intent.putExtra(
										"com.paypal.android.sdk.paypalConfiguration",
										payPalConfig);
								startService(intent);
								// A non-numeric amount makes the BigDecimal constructor throw
								// NumberFormatException, which the JSONException catch does not
								// take, so the outer catch only prints it.
								PayPalPayment payment = createPayment("sale",
										amount);

								dismissLoading();
								intent = new Intent(
										getApplicationContext(),
										PaymentActivity.class);

								intent.putExtra(
										"com.paypal.android.sdk.paypalConfiguration",
										payPalConfig);

								intent.putExtra(
										"com.paypal.android.sdk.payment",
										payment);

								// The result comes back to onActivityResult under
								// REQUEST_CODE_PAYMENT.
								startActivityForResult(
										intent,
										REQUEST_CODE_PAYMENT);
							} else {
								dismissLoading();
								showMessageAndExit("Appointment booked successfully");
							}
						} else {

							dismissLoading();
							showMessageAndExit("Appointment booked successfully");
						}
					} else {
						// getString throws when "message" is absent, so such a reply falls to the
						// JSONException catch and its generic failure message.
						if (response.getString("message") != null) {
							showMessage(response.getString("message"));
						}

						dismissLoading();
					}

				} catch (JSONException je) {
					je.printStackTrace();
					dismissLoading();
					showMessage("Failed to  book appointment");
				}
			} else {
				dismissLoading();
				showMessage("Failed to  book appointment");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// PayPal config start

	private static final String CONFIG_ENVIRONMENT = "live";

	// Request code for the payment activity; onActivityResult uses it to tell this result apart
	// from codes 2 and 3.
	private static final int REQUEST_CODE_PAYMENT = 1;

	// Null until onCreate builds it from CONFIG_ENVIRONMENT and the client id resource;
	// handleBookResult passes it to the service and the payment activity.
	PayPalConfiguration payPalConfig = null;

	// PayPal config end

	/**
	 * setup country spinner and change listener
	 */
	public void setupCountrySpinner() {

		// Index 0 is the placeholder. The listener below maps labels to codes by exact text, so
		// changing a label here means changing its match there.
		List<String> list = new ArrayList<String>();

		list.add("Select Country");
		list.add("United States (+1-)");
		list.add("India (+91-)");

		// Both overrides only call the base class, so rows look like a plain ArrayAdapter's.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list) {
			public View getDropDownView(int position, View cnvtView,
					ViewGroup prnt) {
				return super.getDropDownView(position, cnvtView, prnt);
			}

			public View getView(int pos, View cnvtView, ViewGroup prnt) {
				return super.getView(pos, cnvtView, prnt);
			}
		};
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		countries.setAdapter(dataAdapter);
		countries.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A label with no matching branch leaves countryCode unchanged.
				String item = parent.getItemAtPosition(position).toString();

				if (item.equals("Select Country")) {
					countryCode = "Select Country";
				} else if (item.equals("United States (+1-)")) {
					countryCode = "US";
				} else if (item.equals("India (+91-)")) {
					countryCode = "IN";
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Selects the last label that contains the whole phoneWithCode string, for example "+91-"
		// matches "India (+91-)" at index 2. When nothing matches, index 0 is selected.
		if (phoneWithCode != null && phoneWithCode.length() > 0) {
			int countryIndex = 0;
			for (int i = 0; i < list.size(); i++) {

				if (list.get(i).contains(phoneWithCode)) {
					countryIndex = i;
				}
			}
			countries.setSelection(countryIndex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated; the base class's onPrepareOptionsMenu result is returned as this
		// method's result.
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Implementation for listener to be called after a date is set
	 */
	private OnDateSetListener dateSetListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// Some platforms report one pick twice. The date field's click sets dateClickCount to
			// 0, so only the first call after the picker opens acts.
			if (dateClickCount % 2 == 0) {

				// Month is zero-based from the picker, so month index 2 and day 7 give monthText
				// "03" and dayText "07".
				dayText = String.valueOf(dayOfMonth);
				monthText = String.valueOf((monthOfYear + 1));
				if (monthOfYear + 1 < 10) {
					monthText = "0" + String.valueOf((monthOfYear + 1));
				}
				if (dayOfMonth < 10) {
					dayText = "0" + String.valueOf(dayOfMonth);
				}

				// The formatter is lenient by default, so unpadded text such as "3/7/2025" parses,
				// and so does an out-of-range day.
				formatter = new SimpleDateFormat("MM/dd/yyyy");

				try {
					// Parses the picked day at local midnight, and its millis become
					// selectedDateMillis.
					selectedDateInDatePicker = formatter.parse(String
							.valueOf((monthOfYear + 1))
							+ "/"
							+ String.valueOf(dayOfMonth)
							+ "/"
							+ String.valueOf(year));

					// The next parse uses day + 1, and leniency rolls it over: "12/32/2024" is
					// read as 01/01/2025.
					selectedDateMillis = selectedDateInDatePicker.getTime();

					// Compare against the start of the following day so that today stays selectable
					selectedDateInDatePicker = formatter.parse(String
							.valueOf((monthOfYear + 1))
							+ "/"
							+ String.valueOf(dayOfMonth + 1)
							+ "/"
							+ String.valueOf(year));

				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Picking today at any hour passes because tomorrow's midnight is later than now;
				// picking yesterday fails because today's midnight is already past.
				Calendar currentTime = Calendar.getInstance();

				if (selectedDateInDatePicker.before(currentTime.getTime())) {
					showMessage("Please select current date or greater than current date.");
					date.setText("");
				} else {

					// currentTime is reused to format the chosen day, for example "03/07/2025",
					// for both the field and appointmentDate.
					currentTime.setTimeInMillis(selectedDateMillis);
					date.setText(formatter.format(currentTime.getTime()));
					appointmentDate = formatter.format(currentTime.getTime());

					try {
						// Slots are looked up per attorney, so a case or an attorney has to be
						// chosen before the date.
						if (attorneyId != null && attorneyId.length() > 0) {

							String query = "sid="
									+ URLEncoder.encode(sessionId, "UTF-8")
									+ "&ds="
									+ URLEncoder.encode(dataSource, "UTF-8")
									+ "&appointmentDate="
									+ URLEncoder.encode(appointmentDate,
											"UTF-8")
									+ "&appointmentWithAttorney="
									+ URLEncoder.encode(attorneyId, "UTF-8")
									+ "&isBookAppointment="
									+ URLEncoder.encode("yes", "UTF-8");
							String url = getResources()
									.getString(R.string.AVAILABLE_TIMES_URL);

							// The two strings become params[0], the URL, and params[1], the form
							// body, in fetchAvailableTimes.
							new AvailableTimesTask().execute(new String[] { url, query });

						} else {
							showMessage("Select case or Attorney");
							date.setText("");
						}
					} catch (UnsupportedEncodingException e) {

						e.printStackTrace();
					}
				}
			}
			// Runs for every call, acted on or not, so a second report of the same pick sees an
			// odd count and is skipped.
			dateClickCount++;
		}

	};

	/**
	 * Overriding method to create a dialog while calling showDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 1, which the date field's click passes to showDialog, builds a dialog; other ids
		// get null.
		switch (id) {
		case 1:
			Calendar c = Calendar.getInstance();
			int cYear = c.get(Calendar.YEAR);
			int cMonth = c.get(Calendar.MONTH);
			int cDay = c.get(Calendar.DAY_OF_MONTH);
			// showDialog creates this dialog once for the activity and reuses it, so today's date
			// is the starting value only on the first open.
			return new DatePickerDialog(this,
					dateSetListener, cYear, cMonth, cDay);
		}

		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Shows the case search, hides the new-issue inputs and unchecks the other radio, since
		// the two radios are handled by hand here.
		case R.id.existingCase:

			caseSearchLayout.setVisibility(View.VISIBLE);
			newCaseLayout.setVisibility(View.GONE);
			lblspinnerHeader.setVisibility(View.GONE);
			lblpurpose.setVisibility(View.GONE);
			attorneySpinner.setVisibility(View.GONE);
			newCase.setChecked(false);

			existingCaseSelected = true;
			newCaseSelected = false;

			break;
		// The reverse of the branch above: the new-issue inputs and the attorney spinner show and
		// the case search hides.
		case R.id.newCase:

			newCaseLayout.setVisibility(View.VISIBLE);
			lblspinnerHeader.setVisibility(View.VISIBLE);
			lblpurpose.setVisibility(View.VISIBLE);
			attorneySpinner.setVisibility(View.VISIBLE);
			caseSearchLayout.setVisibility(View.GONE);
			existingCase.setChecked(false);
			newCaseSelected = true;
			existingCaseSelected = false;
			break;

		case R.id.selectDate:
			// Resetting the count makes the first onDateSet call after this open act.
			dateClickCount = 0;
			showDialog(1);
			break;
		case R.id.terms_service:
			try {
				// URLEncoder can throw UnsupportedEncodingException, which the catch below only
				// prints.
				String query = "sid="
						+ URLEncoder.encode(sessionId, "UTF-8") + "&ds="
						+ URLEncoder.encode(dataSource, "UTF-8");
				String url = getResources()
						.getString(R.string.TERMS_AND_SERVICES_URL) + "?"
						+ query;

				NetworkChecker networkChecker = new NetworkChecker(
						getApplicationContext());
				// Without a network, the user gets a message and no request is made.
				if (networkChecker.isNetworkAvailable()) {
					new TermsTask().execute(new String[] { url });
				} else {

					showMessage("Network unavailable");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.cancel:
			Intent cancelintent = new Intent(this,
					com.ixvelin.myesqng.ui.DashboardActivity.class);
			// finish() runs before startActivity, so this screen is not left behind the dashboard.
			finish();
			startActivity(cancelintent);
			break;
		case R.id.book:
			// Field values are read once here, and the checks below use these copies.
			date1 = appointmentDate;
			String name_text = name.getText().toString();
			String mail_text = mail.getText().toString();
			String number_text = contactNumber.getText().toString();
			String purposeText = purposeOfAppointment.getText()
					.toString();

			appointeeName = name_text;
			appointeeEmail=mail_text;
			appointeePhone=number_text;
			purpose=purposeText;
			caseSearchText = caseSearch.getText().toString();
			boolean isChecked = checkBoxterms.isChecked();
			NetworkChecker networkChecker = new NetworkChecker(
					getApplicationContext());
			if (networkChecker.isNetworkAvailable()) {

				// For existing cases the checks run in this order, and the first one to fail shows
				// its message: case text, name, email, country, phone, date, slot, terms box,
				// email format, phone format. The case check looks only at the typed text, so
				// petitionId and attorneyId hold whatever the last pick set.
				if (existingCaseSelected) {

					if (!((UserDetails) getApplication()).getUserType()
							.equalsIgnoreCase("Owner")) {

						if (caseSearchText != null
								&& caseSearchText.length() > 0) {
							if (appointeeName != null
									&& appointeeName.length() > 0) {
								if (appointeeEmail != null
										&& appointeeEmail.length() > 0) {
									if (!countryCode
											.equalsIgnoreCase("Select Country")) {
										if (appointeePhone != null
												&& appointeePhone.length() > 0) {

											if (date1 != null
													&& date1.length() > 0) {

												if (selectedSlot != null
														&& selectedSlot
																.length() > 0) {

													if (isChecked) {
														if (HttpHelper
																.isEmail(appointeeEmail)) {
															// The phone format is checked before the prefix is
															// added, so only the local part is tested.
															if (HttpHelper
																	.isPhone(appointeePhone)) {

																try {
																	// Example: "5551234" with countryCode "US" becomes
																	// "+1-5551234"; with "IN" it becomes "+91-5551234".
																	if (countryCode
																			.equalsIgnoreCase("US")) {
																		appointeePhone = "+1-"
																				.concat(appointeePhone);
																	} else if (countryCode
																			.equalsIgnoreCase("IN")) {
																		appointeePhone = "+91-"
																				.concat(appointeePhone);
																	}

																	// Existing-case payload: the purpose is empty, and
																	// petitionId and attorneyId come from the picked
																	// case.
																	JSONObject appointment = new JSONObject();
																	appointment.put("sid", sessionId);
																	appointment.put("ds", dataSource);
																	appointment.put("strAppointmentDate", date1);
																	appointment.put("appointmentPurpose", "");
																	appointment.put("appointmentWithAttorney", attorneyId);
																	appointment.put("petitionId", petitionId);

																	appointment.put("forExistingCase", "ExistingCase");
																	appointment.put("userType", "Customer");
																	appointment.put("isBookAppointment", "Yes");

																	appointment.put("appointeeName", appointeeName.trim());
																	appointment.put("appointeeEmailId", appointeeEmail.trim());
																	appointment.put("appointeeTelephoneNumber", appointeePhone.trim());
																	appointment.put("attorneyIdToAssign", attorneyId);
																	appointment.put("title", "");
																	// The chosen slot text is the key and "on" the
																	// value; for a slot "10:00" the payload gets
																	// "10:00": "on".
																	appointment.put(selectedSlot, "on");

																	new BookAppointmentTask()
																			.execute(new JSONObject[] { appointment });

																} catch (Exception e) {
																	e.printStackTrace();
																}
															} else {
																showMessage("Invalid contact number");
															}
														} else {
															showMessage("Invalid email format");
														}

													} else {
														showMessage("Please check the Terms and service");
													}
												} else {
													showMessage("Please choose a time slot");
												}

											} else {
												showMessage("Appointment Date should not be empty");

											}

										} else {
											showMessage("Contact Number should not be empty");

										}

									} else {
										showMessage("Please select a country");

									}
								} else {
									showMessage("Email Id should not be empty");

								}
							} else {
								showMessage("Name should not be empty");

							}
						} else {
							showMessage("Existing open case should not be empty");

						}

						// Owner check start
					} else {

						// Same checks and payload as the non-owner branch above, plus the clientId
						// picked in the client field.
						if (caseSearchText != null
								&& caseSearchText.length() > 0) {
							if (appointeeName != null
									&& appointeeName.length() > 0) {
								if (appointeeEmail != null
										&& appointeeEmail.length() > 0) {
									if (!countryCode
											.equalsIgnoreCase("Select Country")) {
										if (appointeePhone != null
												&& appointeePhone.length() > 0) {

											if (date1 != null
													&& date1.length() > 0) {

												if (selectedSlot != null
														&& selectedSlot
																.length() > 0) {

													if (isChecked) {
														if (HttpHelper
																.isEmail(appointeeEmail)) {
															if (HttpHelper
																	.isPhone(appointeePhone)) {

																try {
																	if (countryCode
																			.equalsIgnoreCase("US")) {
																		appointeePhone = "+1-"
																				.concat(appointeePhone);
																	} else if (countryCode
																			.equalsIgnoreCase("IN")) {
																		appointeePhone = "+91-"
																				.concat(appointeePhone);
																	}

																	JSONObject appointment = new JSONObject();
																	appointment.put("sid", sessionId);
																	appointment.put("ds", dataSource);
																	appointment.put("strAppointmentDate", date1);
																	appointment.put("appointmentPurpose", "");
																	appointment.put("appointmentWithAttorney", attorneyId);
																	appointment.put("petitionId", petitionId);

																	appointment.put("forExistingCase", "ExistingCase");
																	appointment.put("userType", "Customer");
																	appointment.put("isBookAppointment", "Yes");

																	appointment.put("appointeeName", appointeeName.trim());
																	appointment.put("appointeeEmailId", appointeeEmail.trim());
																	appointment.put("appointeeTelephoneNumber", appointeePhone.trim());
																	appointment.put("attorneyIdToAssign", attorneyId);
																	appointment.put("title", "");
																	// org.json's put with a null value removes the key,
																	// so before any client pick the payload has no
																	// "clientId".
																	appointment.put("clientId", clientId);
																	appointment.put(selectedSlot, "on");

																	new BookAppointmentTask()
																			.execute(new JSONObject[] { appointment });

																} catch (Exception e) {
																	e.printStackTrace();
																}
															} else {
																showMessage("Invalid contact number");
															}
														} else {
															showMessage("Invalid email format");
														}

													} else {
														showMessage("Please check the Terms and service");
													}
												} else {
													showMessage("Please choose a time slot");
												}

											} else {
												showMessage("Appointment Date should not be empty");

											}

										} else {
											showMessage("Contact Number should not be empty");

										}

									} else {
										showMessage("Please select a country");

									}
								} else {
									showMessage("Email Id should not be empty");

								}
							} else {
								showMessage("Name should not be empty");

							}
						} else {
							showMessage("Existing open case should not be empty");

						}

					}
					// Owner check end

				} else if (newCaseSelected) {

					// For new issues the order is attorney, purpose, name, email, country, phone,
					// date, slot, terms box, email format, phone format; here attorneyId normally
					// comes from the spinner.
					if (!((UserDetails) getApplication()).getUserType()
							.equalsIgnoreCase("Owner")) {
						if (attorneyId != null && attorneyId.length() > 0) {
							if (purposeText != null && purposeText.length() > 0) {
								if (appointeeName != null
										&& appointeeName.length() > 0) {
									if (appointeeEmail != null
											&& appointeeEmail.length() > 0) {
										if (!countryCode
												.equalsIgnoreCase("Select Country")) {
											if (appointeePhone != null
													&& appointeePhone.length() > 0) {

												if (date1 != null
														&& date1.length() > 0) {
													if (selectedSlot != null
															&& selectedSlot
																	.length() > 0) {
														if (isChecked) {
															if (HttpHelper
																	.isEmail(appointeeEmail)) {
																if (HttpHelper
																		.isPhone(appointeePhone)) {

																	try {

																		if (countryCode
																				.equalsIgnoreCase("US")) {
																			appointeePhone = "+1-"
																					.concat(appointeePhone);
																		} else if (countryCode
																				.equalsIgnoreCase("IN")) {
																			appointeePhone = "+91-"
																					.concat(appointeePhone);
																		}

																		JSONObject appointment = new JSONObject();
																		appointment.put("sid", sessionId);
																		appointment.put("ds", dataSource);
																		appointment.put("strAppointmentDate", date1);
																		// The purpose is sent untrimmed, and petitionId is
																		// "" because no case is linked.
																		appointment.put("appointmentPurpose", purposeText);
																		appointment.put("appointmentWithAttorney", attorneyId);
																		appointment.put("petitionId", "");

																		appointment.put("forExistingCase", "NewCase");
																		appointment.put("userType", "Customer");
																		appointment.put("isBookAppointment", "Yes");

																		appointment.put("appointeeName", appointeeName.trim());
																		appointment.put("appointeeEmailId", appointeeEmail.trim());
																		appointment.put("appointeeTelephoneNumber", appointeePhone.trim());
																		appointment.put("attorneyIdToAssign", attorneyId);
																		appointment.put("title", "");
																		appointment.put(selectedSlot, "on");

																		new BookAppointmentTask()
																				.execute(new JSONObject[] { appointment });

																	} catch (Exception e) {
																		e.printStackTrace();
																	}
																} else {
																	showMessage("Invalid contact number");
																}
															} else {
																showMessage("Invalid email format");
															}

														} else {
															showMessage("Please check the Terms and service");
														}
													} else {
														showMessage("Please choose a time slot");
													}

												} else {
													showMessage("Appointment Date should not be empty");
												}

											} else {
												showMessage("Contact Number should not be empty");

											}

										} else {
											showMessage("Please select country");

										}
									} else {
										showMessage("Email Id should not be empty");

									}
								} else {
									showMessage("Name should not be empty");

								}
							} else {
								showMessage("Purpose of Appointment should not be empty");
							}
						} else {
							showMessage("Please choose an Attorney");
						}
					} else {
						// Owner variant of the new-issue booking; it matches the branch above
						// except that clientId is added.
						if (attorneyId != null && attorneyId.length() > 0) {
							if (purposeText != null && purposeText.length() > 0) {
								if (appointeeName != null
										&& appointeeName.length() > 0) {
									if (appointeeEmail != null
											&& appointeeEmail.length() > 0) {
										if (!countryCode
												.equalsIgnoreCase("Select Country")) {
											if (appointeePhone != null
													&& appointeePhone.length() > 0) {

												if (date1 != null
														&& date1.length() > 0) {
													if (selectedSlot != null
															&& selectedSlot
																	.length() > 0) {
														if (isChecked) {
															if (HttpHelper
																	.isEmail(appointeeEmail)) {
																if (HttpHelper
																		.isPhone(appointeePhone)) {

																	try {

																		if (countryCode
																				.equalsIgnoreCase("US")) {
																			appointeePhone = "+1-"
																					.concat(appointeePhone);
																		} else if (countryCode
																				.equalsIgnoreCase("IN")) {
																			appointeePhone = "+91-"
																					.concat(appointeePhone);
																		}

																		JSONObject appointment = new JSONObject();
																		appointment.put("sid", sessionId);
																		appointment.put("ds", dataSource);
																		appointment.put("strAppointmentDate", date1);
																		appointment.put("appointmentPurpose", purposeText);
																		appointment.put("appointmentWithAttorney", attorneyId);
																		appointment.put("petitionId", "");

																		appointment.put("forExistingCase", "NewCase");
																		appointment.put("userType", "Customer");
																		appointment.put("isBookAppointment", "Yes");

																		appointment.put("appointeeName", appointeeName.trim());
																		appointment.put("appointeeEmailId", appointeeEmail.trim());
																		appointment.put("appointeeTelephoneNumber", appointeePhone.trim());
																		appointment.put("attorneyIdToAssign", attorneyId);
																		appointment.put("title", "");
																		appointment.put(selectedSlot, "on");
																		appointment.put("clientId", clientId);
																		new BookAppointmentTask()
																				.execute(new JSONObject[] { appointment });

																	} catch (Exception e) {
																		e.printStackTrace();
																	}
																} else {
																	showMessage("Invalid contact number");
																}
															} else {
																showMessage("Invalid email format");
															}

														} else {
															showMessage("Please check the Terms and service");
														}
													} else {
														showMessage("Please choose a time slot");
													}

												} else {
													showMessage("Appointment Date should not be empty");
												}

											} else {
												showMessage("Contact Number should not be empty");

											}

										} else {
											showMessage("Please select country");

										}
									} else {
										showMessage("Email Id should not be empty");

									}
								} else {
									showMessage("Name should not be empty");

								}
							} else {
								showMessage("Purpose of Appointment should not be empty");
							}
						} else {
							showMessage("Please choose an Attorney");
						}
					}

				}
			} else {
				// Shown for any Book click without a network, before any field is checked.
				showMessage("Network unavailable");
			}
			break;

		}

	}

	/**
	 * Dismiss loading dialog
	 */
	public void dismissLoading() {
		// Nulling pd after dismiss lets showLoadingMessage tell that no dialog is showing.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

	public void setupAttorneySpinner(
			final List<KeyValue> attorneyList) {

		// Spinner position i shows attorneyList[i].getValue(), and the listener maps the same i
		// back to its key.
		List<String> attlist = new ArrayList<String>();
		if (attorneyList != null && attorneyList.size() > 0) {
			for (int idx = 0; idx < attorneyList.size(); idx++) {
				attlist.add(attorneyList.get(idx).getValue());
			}
		}
		// Logs the list as given, including null.
		Log.i("Attorney :ist is**:", String.valueOf(attorneyList));
		ArrayAdapter<String> attDataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, attlist) {
			public View getDropDownView(int pos, View cnvtView, ViewGroup prnt) {
				return super.getDropDownView(pos, cnvtView, prnt);
			}

			public View getView(int pos, View cnvtView, ViewGroup prnt) {
				return super.getView(pos, cnvtView, prnt);
			}
		};
		attDataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		attorneySpinner.setAdapter(attDataAdapter);

		attorneySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				// Overwrites attorneyId, including one set by a case pick.
				attorneyId = attorneyList.get(position).getKey();

			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});

	}

	private void showMessage(String message) {

		// The dialog goes into the shared _alertDialog field, which the cancel dialog and
		// showMessageAndExit also write.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setMessage(message);

		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancels whatever dialog the field holds at click time, which is this one
						// unless a later helper replaced it.
						_alertDialog.cancel();
					}
				});
		alertDialog.setCancelable(false);
		_alertDialog = alertDialog.create();

		_alertDialog.show();

		// The message view is looked up after show(), once the dialog's content exists.
		TextView messagetxt = (TextView) _alertDialog
				.findViewById(android.R.id.message);
		messagetxt.setGravity(Gravity.CENTER);
	}

	private void showMessageAndExit(String message) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setMessage(message);

		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_alertDialog.cancel();
						// OK closes the dialog, finishes this screen and opens the dashboard.
						Intent dashboardIntent = new Intent(
								getApplicationContext(),
								DashboardActivity.class);
						finish();
						startActivity(dashboardIntent);

					}
				});
		alertDialog.setCancelable(false);
		_alertDialog = alertDialog.create();

		_alertDialog.show();

		TextView messagetxt = (TextView) _alertDialog
				.findViewById(android.R.id.message);
		messagetxt.setGravity(Gravity.CENTER);
	}

	public void showLoadingMessage(String message) {

		// An open loading dialog only gets its text changed, so several tasks in a row share one
		// dialog.
		if (pd != null) {
			pd.setMessage(message);
		} else {
			showLoadingDialog(message);
		}
	}

	public void showLoadingDialog(String message) {
		// Dismisses any open dialog first, so at most one of these is ever referenced by pd.
		dismissLoading();
		pd = new ProgressDialog(this);
		pd.setMessage(message);
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen and opens the dashboard. Other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent browse = new Intent(this, DashboardActivity.class);

			finish();
			startActivity(browse);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		switch (menuItem.getItemId()) {

		// The home button does the same as Back: it finishes and opens the dashboard.
		case android.R.id.home:
			Intent browse = new Intent(this, DashboardActivity.class);
			finish();
			startActivity(browse);
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(menuItem);
			break;
		}

		return handled;
	}

	String defaultTitle = "Title";
	String defaultDescription = "Description";
	String defaultLocation = "Location";

	private PayPalPayment createPayment(String intent, String amount) {
		// Example: amount "25.00" with appointmentId "A1" gives a USD payment of 25.00 described
		// as "New Appointment#A1", using the intent passed in, here "sale".
		PayPalPayment payment = new PayPalPayment(new BigDecimal(amount), "USD",
				"New Appointment#" + appointmentId, intent);

		return payment;
	}

	private void handleAuthorization(
			PayPalAuthorization auth) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// REQUEST_CODE_PAYMENT matches the startActivityForResult call in handleBookResult.
		if (requestCode == REQUEST_CODE_PAYMENT) {
			if (resultCode == Activity.RESULT_OK) {

				// The confirmation comes back as a parcelable extra under the SDK's key.
				PaymentConfirmation confirm = 
				data.getParcelableExtra(
								"com.paypal.android.sdk.paymentConfirmation");
				// A null confirmation ends handling here with no server update.
				if (confirm != null) {
					try {
						showLoadingMessage("Updating payment status");

						// The payload pairs the booking's appointmentId with the SDK's
						// confirmation and payment JSON objects.
						JSONObject json = new JSONObject();

						json.put("sid", sessionId);
						json.put("ds", dataSource);
						json.put("iscancelled", "NO");
						json.put("appointmentid", appointmentId);
						json.put("confirmation", confirm.toJSONObject());
						json.put("other", confirm.getPayment().toJSONObject());

						new PaymentStatusTask().execute(new JSONObject[] { json });

					} catch (JSONException e) {

					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {

				try {
					// On cancel nothing is posted yet; the payload is handed to the confirm
					// dialog, and only its Yes button sends it.
					JSONObject loclJson = new JSONObject();

					loclJson.put("sid", sessionId);
					loclJson.put("ds", dataSource);
					loclJson.put("iscancelled", "YES");
					loclJson.put("appointmentid", appointmentId);
					// "{}" is stored as a string, not as an empty JSON object.
					loclJson.put("confirmation", "{}");
					loclJson.put("other", "{}");
					showCancelDialog(loclJson);
				} catch (Exception e) {

				}
			} else if (resultCode == 2) {
				// Any other code from the payment request is only logged.
				Log.i("paymentExample",
						"An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
			}
		} else if (requestCode == 2) {
			// Codes 2 and 3 only log the authorization, pass it to handleAuthorization and show a
			// toast.
			if (resultCode == Activity.RESULT_OK) {
				PayPalAuthorization auth = 
				data.getParcelableExtra(
								"com.paypal.android.sdk.authorization");
				if (auth != null) {
					try {
						Log.i("FuturePaymentExample", auth.toJSONObject()
								.toString(4));
						Log.i("FuturePaymentExample", auth.getAuthorizationCode());

						handleAuthorization(auth);
						Toast.makeText(
								getApplicationContext(),
								"Future Payment code received from PayPal",
								Toast.LENGTH_LONG).show();

					} catch (JSONException e) {
						Log.e("FuturePaymentExample",
								"an extremely unlikely failure occurred: ", e);
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.i("FuturePaymentExample", "The user canceled.");
			} else if (resultCode == 2) {
				Log.i("FuturePaymentExample",
						"Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
			}
		} else if (requestCode == 3) {
			if (resultCode == Activity.RESULT_OK) {
				PayPalAuthorization auth = 
				data.getParcelableExtra(
								"com.paypal.android.sdk.authorization");
				if (auth != null) {
					try {
						Log.i("ProfileSharingExample", auth.toJSONObject()
								.toString(4));
						Log.i("ProfileSharingExample", auth.getAuthorizationCode());

						handleAuthorization(auth);
						Toast.makeText(
								getApplicationContext(),
								"Profile Sharing code received from PayPal",
								Toast.LENGTH_LONG).show();

					} catch (JSONException e) {
						Log.e("ProfileSharingExample",
								"an extremely unlikely failure occurred: ", e);
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.i("ProfileSharingExample", "The user canceled.");
			} else if (resultCode == 2) {
				Log.i("ProfileSharingExample",
						"Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
			}
		}
	}

	@Override
	public void onDestroy() {

		// Stops the service started for payment; the platform's stopService does nothing when it
		// is not running.
		stopService(new Intent(this,
				PayPalService.class));
		super.onDestroy();
	}

	// Yes posts the cancellation payload; when the server answers "error", "yes" returns to the
	// dashboard. No only closes the dialog and posts nothing.
	private void showCancelDialog(final JSONObject apaymentData) {
		// No setCancelable(false) here, so Back closes this dialog without setting cancelChoice or
		// posting anything.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog
				.setMessage("Are you sure you want to cancel the appointment?");

		alertDialog.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						_alertDialog.cancel();
						cancelChoice = "yes";
						// The loading dialog opens before the task runs, and handleCancelResponse
						// dismisses it.
						showLoadingMessage("Loading...");
						new CancelPaymentTask()
								.execute(new JSONObject[] { apaymentData });

					}
				});
		alertDialog.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						_alertDialog.cancel();
						// "no" is recorded, but nothing is posted, so handleCancelResponse never
						// runs from this button.
						cancelChoice = "no";

					}
				});
		_alertDialog = alertDialog.create();
		_alertDialog.show();

		TextView messagetxt = (TextView) _alertDialog
				.findViewById(android.R.id.message);
		messagetxt.setGravity(Gravity.CENTER);
	}

	String appointeeName;
	String appointeeEmail;
	String appointeePhone;
	String caseSearchText;
	AlertDialog _alertDialog = null;

	public class AvailableTimesTask extends AsyncTask {

		/**
		 * params[0] is the URL and params[1] is the already-encoded form body; an exception gives
		 * null.
		 */
		protected String fetchAvailableTimes(String... params) {
			String result = null;
			try {
				String urlStr = params[0];
				String urlParams = params[1];

				result = HttpHelper.postForm(urlStr, urlParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected Object doInBackground(Object[] dataarray) {

			return fetchAvailableTimes((String[]) dataarray);
		};

		@Override
		protected void onPostExecute(Object result) {
			handleAvailableTimes((String) result);
		}

		@Override
		protected void onPreExecute() {
			showLoadingMessage("Loading...");

		}

	}

	// Filled by handleAvailableTimes from the reply, in reply order.
	String[] timeSlots;
	// "" means no slot is chosen; showTimeSlots resets it on each open, and the date check failure
	// path also clears it.
	String selectedSlot = "";

	// A null reply only dismisses the loading dialog, so the date field keeps the date text.
	protected void handleAvailableTimes(String result) {
		dismissLoading();
		if (result != null) {

			try {
				try {
					JSONObject jobj = new JSONObject(result);
					// A response without "availableTimes", or with an empty one, throws
					// JSONException, so the date is refused and cleared with the slot chosen before.
					JSONArray jsonArr = jobj.getJSONArray("availableTimes");
					if (jsonArr.length() == 0) {
						throw new JSONException("No available times");
					}
					if (jsonArr != null && jsonArr.length() > 0) {
						// Example: [{"time":"09:00"},{"time":"10:00"}] gives timeSlots {"09:00",
						// "10:00"}; a row without "time" throws and the date is refused.
						timeSlots = new String[jsonArr.length()];
						for (int jdx = 0; jdx < jsonArr.length(); jdx++) {
							JSONObject jSlot = jsonArr.getJSONObject(jdx);
							timeSlots[jdx] = jSlot.getString("time");
						}
					}

					showTimeSlots(timeSlots);

				} catch (JSONException je) {
					je.printStackTrace();
					showMessage("Booking appointment is not allowed for the selected date");
					date.setText("");
					selectedSlot = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void showTimeSlots(final String[] timeSlots) {
		// Reset so a slot from an earlier date cannot carry over.
		selectedSlot = "";
		// android.R.style.Theme with a MATCH_PARENT layout makes the list fill the screen.
		final Dialog dialog = new Dialog(this, android.R.style.Theme);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = LayoutInflater.from(this);

		final View layout = inflater.inflate(R.layout.activity_available_slots,
				null);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, timeSlots);
		ListView listView = (ListView) layout.findViewById(R.id.list);
		// Single-choice mode shows a check on one row at a time, while selectedSlot is set by the
		// click listener below.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedSlot = timeSlots[position];

			}

		});

		Button done = (Button) layout.findViewById(R.id.done);
		done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: date "03/07/2025" and slot "10:00" set the field to "03/07/2025
				// ,10:00".
				if (selectedSlot != null && selectedSlot.length() > 0) {
					dialog.dismiss();
					date.setText(appointmentDate + " ," + selectedSlot);
				} else {
					showMessage("Please choose a time slot");
				}

			}
		});

		RelativeLayout bk = (RelativeLayout) layout.findViewById(R.id.back);
		bk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes the list without a slot, so Book then asks the user to choose one.
				dialog.dismiss();
			}
		});

		dialog.setContentView(layout);
		dialog.show();
	}

	public class TermsTask extends AsyncTask {

		/**
		 * One URL with the query already attached; an exception gives null.
		 */
		protected String fetchTerms(String... uris) {
			String serResp = null;
			try {
				serResp = HttpHelper.getText(uris[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return serResp;
		}

		@Override
		protected Object doInBackground(Object[] dataarray) {
			return fetchTerms((String[]) dataarray);
		};

		@Override
		protected void onPostExecute(Object result) {
			showTermsResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			showLoadingMessage("Loading...");
		}

	}

	protected void showTermsResult(String result) {
		dismissLoading();
		try {

			// A null reply shows nothing. A reply without "agreement" throws JSONException, which
			// the empty catch ignores.
			if (result != null) {
				JSONObject terms = new JSONObject(result);
				if (terms.getString("agreement") != null
						&& terms.getString("agreement").length() > 0) {

					String val = terms.getString("agreement");
					showTerms(val);
				} else {
					showMessage("Failed to load terms and services");
				}
			}
		} catch (Exception e) {
		}

	}

	private void showTerms(String terms) {

		final Dialog dialog = new Dialog(this, android.R.style.Theme);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = LayoutInflater.from(this);

		final View layout = inflater.inflate(R.layout.terms_and_services, null);

		WebView webView = (WebView) layout.findViewById(R.id.webView1);
		// The agreement text is loaded as HTML into the dialog's web view.
		webView.loadData(terms, "text/html", null);
		ImageView done = (ImageView) layout.findViewById(R.id.done);
		done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}

		});
		RelativeLayout bk = (RelativeLayout) layout.findViewById(R.id.back);
		bk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(layout);
		dialog.show();
	}

	/*
	 * Owner Operations
	 */
	String clientId;
	String clientName;
	// Owner-only field; clientId and clientName are set from the picked row in clientResults.
	CustomAutoCompleteTextView clientSearchField;

	// Replaced by showClientResults with each parsed reply rather than changed in place.
	ArrayList<HashMap<String, String>> clientResults = new ArrayList<HashMap<String, String>>();

	public class ContactDetailsTask extends AsyncTask {

		protected String fetchContactDetails(String... uris) {
			String serResp = null;
			try {
				// The contact details URL already has its query from the item click.
				serResp = HttpHelper.httpGet(uris[0]);
				Log.i("RESPONSE IS:", serResp);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return serResp;
		}

		@Override
		protected Object doInBackground(Object[] dataarray) {

			return fetchContactDetails((String[]) dataarray);
		};

		@Override
		protected void onPostExecute(Object result) {
			applyContactDetails((String) result);
		}

		@Override
		protected void onPreExecute() {
			showLoadingMessage("Loading...");

		}

	}

	protected void applyContactDetails(String result) {
		dismissLoading();
		try {

			if (result != null) {
				// Attorneys are parsed from "appointmentWithAttorneyOptions", each row's "id" as
				// key and "name" as value.
				List<KeyValue> attorneys = new ArrayList<KeyValue>();
				try {
					JSONObject jobj = new JSONObject(result);
					String email = jobj.getString("appointeeEmailId");
					String phone = jobj.getString("appointeeTelephoneNumber");
					String name = jobj.getString("appointeeName");

					// Contact data is kept in a Category: name holds the email, code the person's
					// name and id the phone, matching how onCreate reads it back.
					Category appModel = new Category();
					appModel.setName(email);
					appModel.setCode(name);
					appModel.setId(phone);

					JSONArray jsonArr = jobj.getJSONArray("appointmentWithAttorneyOptions");

					int count = jsonArr.length();
					for (int idx = 0; idx < count; idx++) {
						JSONObject attorneyJson = (JSONObject) jsonArr.get(idx);
						KeyValue attorney = new KeyValue();
						attorney.setKey(attorneyJson.getString("id"));
						attorney.setValue(attorneyJson.getString("name"));
						attorneys.add(attorney);
					}

					appModel.setItems(attorneys);
					// Stores the model in static shared state, so it outlives this screen and
					// prefills the form when it opens again.
					SharedState.appModel = appModel;
				} catch (JSONException je) {
					je.printStackTrace();
					// On a parse failure, the raw reply text is checked for the session-timeout
					// sentence.
					if (result
							.contains("Session timed out.Please login again")) {
						showMessage("Session timed out.Please login again");
					}

				}
			}

			// Runs after a failed parse too, so whatever model SharedState held before still fills
			// the form.
			if (SharedState.appModel != null) {
				name.setText(SharedState.appModel.getCode().trim());
				mail.setText(SharedState.appModel.getName().trim());
				phoneWithCode = (SharedState.appModel.getId().trim());
				if (phoneWithCode != null && phoneWithCode.length() > 0
						&& phoneWithCode.contains("-")) {
					String phoneNumber = phoneWithCode.substring(phoneWithCode.indexOf("-") +1, phoneWithCode.length());
					contactNumber.setText(phoneNumber);
				} else {
					contactNumber.setText(phoneWithCode);
				}

				setupAttorneySpinner(SharedState.appModel.getItems());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public class ClientLookupTask extends AsyncTask {

		protected String fetchClients(String... query) {
			// The typed text is sent as "name"; an encoding failure leaves encQuery "".
			String urlString = null;
			String encQuery = "";

			try {
				encQuery = "sid=" + URLEncoder.encode(sessionId, "UTF-8")
						+ "&ds=" + URLEncoder.encode(dataSource, "UTF-8")
						+ "&name=" + URLEncoder.encode(query[0], "UTF-8");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
			urlString = getResources()
					.getString(R.string.PETITIONER_DETAILS_URL);
			// Any request failure returns "", which the parse task turns into an empty list.
			String result = "";
			try {
				result = HttpHelper.postForm(urlString, encQuery);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected Object doInBackground(Object[] dataarray) {

			return fetchClients((String[]) dataarray);
		};

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Parsing goes to a second task so the JSON work runs off the main thread.
			startClientResultsSearch((String) result);
		}

	}

	private class ClientResultsTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] data) {
			// Gets the String[] built in startClientResultsSearch, so the cast holds.
			return parseClientResults((String[]) data);
		};

		@Override
		protected void onPostExecute(Object result) {
			showClientResults((List) result);
		}

		@SuppressWarnings("unchecked")
		protected List<HashMap<String, String>> parseClientResults(
				String... rawData) {
			// A new list is filled here, off the main thread. showClientResults makes it
			// clientResults, so the adapter and the item click see one list.
			ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();
			String stringData = rawData[0];
			try {
				// An empty or non-array reply throws, and the empty catch leaves found empty, or
				// partly filled if a later row fails.
				JSONArray clients = new JSONArray(stringData);
				if (clients != null && clients.length() > 0) {
					for (int idx = 0; idx < clients.length(); idx++) {
						JSONObject client = (JSONObject) clients.get(idx);
						HashMap<String, String> tempResult = new HashMap<String, String>();

						// Each row needs "id", "name" and "userType"; only "name" is shown, and
						// "id" and "name" are read on click.
						tempResult.put("id", client.getString("id"));
						tempResult.put("name", client.getString("name"));
						tempResult.put("userType",
								client.getString("userType"));

						found.add(tempResult);
					}
				}
			} catch (Exception e) {
			}

			return found;
		}

		protected void showClientResults(List<HashMap<String, String>> results) {
			// This list object becomes both clientResults and the adapter's data, so positions
			// match on click.
			clientResults = (ArrayList<HashMap<String, String>>) results;
			String[] from = { "name" };
			int[] to = { R.id.nametxt };
			SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), results,
					R.layout.clientsearch_autocomplete_layout, from, to);
			clientSearchField.setAdapter(adapter);
		}
	}

	public void startClientResultsSearch(String result) {
		// The raw reply is passed as a one-element String[] that parseClientResults reads at index
		// 0.
		ClientResultsTask clientTask = new ClientResultsTask();
		clientTask.execute(new String[] { result });
	}

	// Replaced by the show methods of both case parse tasks; the item clicks in onCreate read it
	// by position.
	ArrayList<HashMap<String, String>> caseResults = new ArrayList<HashMap<String, String>>();

	// With threshold 1, every keystroke in the case field starts this task, and a second task
	// parses the reply. Its list becomes caseResults, which the item click reads by position.
	private class PetitionSearchTask extends AsyncTask {

		protected String fetchPetitionDetails(String... query) {
			// Same form query as the client lookup, posted to the petition details URL.
			String urlString = null;
			String encQuery = "";

			try {
				encQuery = "sid=" + URLEncoder.encode(sessionId, "UTF-8")
						+ "&ds=" + URLEncoder.encode(dataSource, "UTF-8")
						+ "&name=" + URLEncoder.encode(query[0], "UTF-8");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
			urlString = getResources().getString(R.string.PETITION_DETAILS_URL);
			String result = "";
			try {
				result = HttpHelper.postForm(urlString, encQuery);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected Object doInBackground(Object[] dataarray) {

			return fetchPetitionDetails((String[]) dataarray);
		};

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Passes the raw reply on to CaseResultsTask for parsing.
			startCaseSearch((String) result);
		}

	}

	public void startCaseSearch(String result) {
		CaseResultsTask task = new CaseResultsTask();
		task.execute(new String[] { result });
	}

	@SuppressWarnings("rawtypes")
	private class CaseResultsTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] data) {

			// Gets the String[] made in startCaseSearch, so the cast holds.
			return parseCaseResults((String[]) data);

		};

		@Override
		protected void onPostExecute(Object result) {
			showCaseResults((List) result);
		}

		@SuppressWarnings("unchecked")
		protected List<HashMap<String, String>> parseCaseResults(
				String... rawData) {
			// A new list is filled here, off the main thread, and made caseResults on the main
			// thread when shown.
			ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();

			String stringData = rawData[0];
			try {
				// An empty or non-array reply throws, which the catch treats as no cases.
				JSONArray cases = new JSONArray(stringData);
				if (cases != null && cases.length() > 0) {
					for (int idx = 0; idx < cases.length(); idx++) {
						JSONObject petition = (JSONObject) cases.get(idx);
						HashMap<String, String> tempResult = new HashMap<String, String>();
						// A row whose name has the marker ends the loop; rows before it stay in
						// found, but showCaseResults clears them when no case is picked.
						if (petition.getString("name") != null
								&& petition.getString("name").contains(
										"No opened cases available")) {
							noCases = true;
							break;
						}
						// Any real row clears caseSelected, so the no-cases toast can show again
						// after the next empty search.
						caseSelected = false;
						tempResult.put("id", petition.getString("id"));
						tempResult.put("name", petition.getString("name"));
						tempResult.put("attorneyIdToAssign",
								petition.getString("attorneyIdToAssign"));

						found.add(tempResult);

					}
				}
			} catch (Exception e) {

				// A parse failure is treated the same as the no-cases marker.
				noCases = true;
			}

			return found;
		}

		protected void showCaseResults(List<HashMap<String, String>> results) {
			// caseResults and the adapter's data are the same list, so clearing it below also
			// empties what the adapter shows.
			caseResults = (ArrayList<HashMap<String, String>>) results;

			// The no-cases path runs only while no case is picked; clearing noCases lets the next
			// reply decide again.
			if (noCases && !caseSelected) {

				noCases = false;
				try {
					caseResults.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The toast's own view's window visibility is used to tell whether it is on
				// screen, so show and cancel are not repeated.
				if (noCasesToast.getView().getWindowVisibility() != View.VISIBLE) {
					showNoCasesToast();
				}

			} else {
				if (noCasesToast.getView().getWindowVisibility() == View.VISIBLE) {
					hideNoCasesToast();
				}

			}

			// Built after the clear above, so a no-cases reply leaves an empty suggestion list.
			String[] from = { "name" };
			int[] to = { R.id.nametxtvalue };
			SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), results,
					R.layout.search_autocomplete_layout, from, to);
			caseSearch.setAdapter(adapter);
		}

	}

	private void showNoCasesToast() {
		try {
			// Exceptions from showing or cancelling the toast are ignored.
			noCasesToast.show();
		} catch (Exception e) {
		}

	}

	private void hideNoCasesToast() {

		try {
			noCasesToast.cancel();
		} catch (Exception e) {
		}
	}

	// True after a case row is clicked; the parse tasks reset it to false whenever a reply has a
	// real row.
	boolean caseSelected = false;

	/*
	 * owner
	 */

	private class OwnerPetitionSearchTask extends AsyncTask {

		/**
		 * Same request as the non-owner search, plus "appointmentToClient".
		 */
		protected String fetchOwnerPetitionDetails(String... query) {
			String urlString = null;
			String encQuery = "";

			try {
				// clientId is appended without encoding; before any client pick Java string
				// joining writes "null" there.
				encQuery = "sid=" + URLEncoder.encode(sessionId, "UTF-8")
						+ "&ds=" + URLEncoder.encode(dataSource, "UTF-8")
						+ "&name=" + URLEncoder.encode(query[0], "UTF-8")
						+ "&appointmentToClient=" + clientId;
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
			urlString = getResources().getString(R.string.PETITION_DETAILS_URL);
			String result = "";
			try {
				result = HttpHelper.postForm(urlString, encQuery);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected Object doInBackground(Object[] dataarray) {

			return fetchOwnerPetitionDetails((String[]) dataarray);
		};

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Passes the raw reply on to OwnerCaseResultsTask for parsing.
			startOwnerCaseSearch((String) result);
		}

	}

	public void startOwnerCaseSearch(String result) {
		OwnerCaseResultsTask task = new OwnerCaseResultsTask();
		task.execute(new String[] { result });
	}

	@SuppressWarnings("rawtypes")
	private class OwnerCaseResultsTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] data) {

			// Gets the String[] built in startOwnerCaseSearch, so the cast holds.
			return parseOwnerCaseResults((String[]) data);

		};

		@Override
		protected void onPostExecute(Object result) {
			showOwnerCaseResults((List) result);
		}

		@SuppressWarnings("unchecked")
		protected List<HashMap<String, String>> parseOwnerCaseResults(
				String... rawData) {
			// A new list is filled here, off the main thread, and made caseResults on the main
			// thread when shown.
			ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();

			String stringData = rawData[0];
			try {
				// Parsing, marker handling and flag updates are the same as in parseCaseResults.
				JSONArray cases = new JSONArray(stringData);
				if (cases != null && cases.length() > 0) {
					for (int idx = 0; idx < cases.length(); idx++) {
						JSONObject petition = (JSONObject) cases.get(idx);
						HashMap<String, String> tempResult = new HashMap<String, String>();
						if (petition.getString("name") != null
								&& petition.getString("name").contains(
										"No opened cases available")) {
							noCases = true;
							break;
						}
						caseSelected = false;
						tempResult.put("id", petition.getString("id"));
						tempResult.put("name", petition.getString("name"));
						tempResult.put("attorneyIdToAssign",
								petition.getString("attorneyIdToAssign"));

						found.add(tempResult);

					}
				}
			} catch (Exception e) {

				noCases = true;
			}

			return found;
		}

		protected void showOwnerCaseResults(List<HashMap<String, String>> results) {
			// Installs the list and toast state exactly as showCaseResults does, for the owner
			// search.
			caseResults = (ArrayList<HashMap<String, String>>) results;

			if (noCases && !caseSelected) {

				noCases = false;
				try {
					caseResults.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (noCasesToast.getView().getWindowVisibility() != View.VISIBLE) {
					showNoCasesToast();
				}

			} else {
				if (noCasesToast.getView().getWindowVisibility() == View.VISIBLE) {
					hideNoCasesToast();
				}

			}

			String[] from = { "name" };
			int[] to = { R.id.nametxtvalue };
			SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), results,
					R.layout.search_autocomplete_layout, from, to);
			caseSearch.setAdapter(adapter);
		}

	}

}
