/*
 * Runs a sign-up form that collects name, country, mobile, email, login name and, for a customer
 * account, organization details, then posts them as JSON to a registration URL. Choosing a country
 * sets countryCode, clears the mobile field, caps its length and attaches a watcher that types the
 * dashes the phone pattern later requires. Submit reads the fields, checks them one at a time with
 * an alert for the first failure, and starts RegisterTask, which shows a progress dialog, posts
 * off the main thread and reports the server's message. Cancel, Back and the action-bar home
 * button finish this screen and open LoginActivity.
 */
package com.ixvelin.myesqng.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvelin.myesqng.NetworkChecker;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends Activity implements View.OnClickListener{


	/**
	 * The customer and individual boxes act as one choice: onClick checks one and clears the
	 * other.
	 */
	CheckBox customerCheck,individualCheck,termsCheck;
	/**
	 * subLayout holds the organization fields and is shown only for a customer; cancelLayout and
	 * submitLayout are the clickable button areas.
	 */
	RelativeLayout subLayout, cancelLayout,submitLayout;
	EditText firstNameInput, lastNameInput, emailInput, mobileInput, preferredLoginInput, orgNameInput, jobTitleInput;
	/**
	 * The text fields are filled from the inputs on submit; countryCode is set by the spinner to
	 * "US", "IN" or "Select Country" and decides the phone format and dial prefix.
	 */
	String firstName, lastName, email, mobileFull, username, orgName, jobTitle, countryCode;
	Spinner countrySpinner;

	/**
	 * Kept in step with the checkboxes; when both are true on submit, the individual branch is
	 * tested first and wins.
	 */
	boolean customerSelected = false, individualSelected = false;

	/**
	 * Holds at most one progress dialog; null means none is showing.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * The latest alert shown, which its own OK button cancels through this field.
	 */
	AlertDialog alertDialog = null;

	/**
	 * Hides the soft keyboard for the window holding the given view; called from the background
	 * touch listener.
	 */
	private void hideKeyboard(View view){
		InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Shows a modal one-button message that Back or an outside tap cannot dismiss; only OK closes
	 * it.
	 */
	private void showAlert(String message){
		AlertDialog.Builder alertMessageBuilder = new AlertDialog.Builder(SignUpActivity.this);
		alertMessageBuilder.setMessage(message);
		alertMessageBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
			}
		});
		alertMessageBuilder.setCancelable(false);
		alertDialog = alertMessageBuilder.create();
		alertDialog.show();
		// The message view exists only once show() has built the dialog, so centering has to come
		// after it.
		TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	/**
	 * Like showAlert, but OK also closes this screen and opens LoginActivity; used after a
	 * successful registration.
	 */
	private void showAlertAndGoToLogin(String message){
		AlertDialog.Builder alertMessageBuilder = new AlertDialog.Builder(SignUpActivity.this);
		alertMessageBuilder.setMessage(message);
		alertMessageBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
				Intent newActivity = new Intent(getApplicationContext(),
						LoginActivity.class);
				finish();
				startActivity(newActivity);
			}
		});
		alertMessageBuilder.setCancelable(false);
		alertDialog = alertMessageBuilder.create();
		alertDialog.show();
		TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	/**
	 * Fills the country spinner and ties selection to the phone field's format; these labels must
	 * match the strings compared in onItemSelected.
	 */
	public void setupCountrySpinner(){
		List<String> list = new ArrayList<String>();
		list.add("Select Country");
		list.add("United States (+1-)");
		list.add("India (+91-)");


		ArrayAdapter<String> countryDataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list) {  
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return super.getDropDownView(position, convertView, parent);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				return super.getView(position, convertView, parent);
			}
		};

		countryDataAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);

		countrySpinner.setAdapter(countryDataAdapter);
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Matches by label; every branch clears the mobile field so a number typed for one
				// format is not kept under another.
				String selectedCountry = parent.getItemAtPosition(position).toString();
				if (selectedCountry.equals("Select Country")) {
					// Keeping the placeholder text in countryCode is what lets submit reject a
					// missing country.
					countryCode = "Select Country";
					mobileInput.setText("");
				}
				else if(selectedCountry.equals("India (+91-)")){
					mobileInput.setText("");
					countryCode = "IN";
					// India: ten digits plus one dash, as 98765-43210, fill the 11-character limit
					// exactly.
					mobileInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
					// Each watcher checks countryCode itself, so it acts only while its own
					// country is selected.
					mobileInput.addTextChangedListener(indiaPhoneWatcher);
				}
				else if(selectedCountry.equals("United States (+1-)")){
					mobileInput.setText("");
					countryCode = "US";
					// US: ten digits plus two dashes, as 555-123-4567, fill the 12-character limit
					// exactly.
					mobileInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
					mobileInput.addTextChangedListener(usPhoneWatcher);

				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Adds a dash after the third and sixth digit as the user types: "555" becomes "555-" and
	 * "555-123" becomes "555-123-", giving the 3-3-4 shape the submit pattern expects.
	 */
	final TextWatcher usPhoneWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String str = s.toString();
			Log.i("In On text changed us","@#$%ˆˆ");
			// before==0 means characters were added, not removed, so deleting back to "555" does
			// not put the dash back; the setText below fires this listener again at length 4 or 8,
			// which matches neither length.
			if(countryCode.equalsIgnoreCase("US") && (s.length() == 3 || s.length() == 7) && before==0){
				str += "-";
				mobileInput.setText(str);
				// Places the cursor after the new dash so typing continues at the end.
				mobileInput.setSelection(str.length());
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) { }
		@Override
		public void afterTextChanged(Editable s) { }
	};

	/**
	 * Adds one dash after the fifth digit, turning "98765" into "98765-" for the 5-5 shape the
	 * submit pattern expects; the same before==0 test keeps deletions from re-adding it.
	 */
	final TextWatcher indiaPhoneWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String str = s.toString();
			if(countryCode.equalsIgnoreCase("IN") && s.length() == 5 && before==0){
				str += "-";
				mobileInput.setText(str);
				mobileInput.setSelection(str.length());
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) { }
		@Override
		public void afterTextChanged(Editable s) { }

	};



	/**
	 * Reuses the open dialog by changing its text; creates one only when none is held.
	 */
	public void showOrUpdateLoading(String label){
		if (progressDialog != null){
			progressDialog.setMessage(label);
		}
		else{
			showProgressDialog(label);
		}
	}

	/**
	 * Nulling the field lets the next showOrUpdateLoading create a fresh dialog instead of
	 * updating a dismissed one.
	 */
	public void dismissProgress(){
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Dismisses any current dialog first so only one is held; not cancelable, so it stays until
	 * dismissProgress.
	 */
	public void showProgressDialog(String label){
		dismissProgress();
		progressDialog = new ProgressDialog(SignUpActivity.this);
		progressDialog.setMessage(label);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}


	@Override
	public void onClick(View v){
		switch(v.getId()){
		// Clicking either box forces the pair into one state, even when the box tapped was already
		// checked, and shows or hides the organization fields with it.
		case R.id.customer:
			individualCheck.setChecked(false);
			customerCheck.setChecked(true);
			subLayout.setVisibility(View.VISIBLE);
			customerSelected = true;
			individualSelected = false;
			break;

		case R.id.individual:
			individualCheck.setChecked(true);
			customerCheck.setChecked(false);
			subLayout.setVisibility(View.GONE);
			individualSelected = true;
			customerSelected = false;			
			break;

		case R.id.cancel:

			// Finishing before starting login keeps this screen off the back stack.
			Intent newActivity = new Intent(SignUpActivity.this ,LoginActivity.class);
			finish();
			startActivity(newActivity);
			break;

		case R.id.submit:


			// With no network, nothing is read or checked; only the alert is shown.
			if (new NetworkChecker(getApplicationContext()).isNetworkAvailable()){

				firstName = firstNameInput.getText().toString();
				lastName = lastNameInput.getText().toString();
				email = emailInput.getText().toString();
				username = preferredLoginInput.getText().toString();
				orgName = orgNameInput.getText().toString();
				jobTitle = jobTitleInput.getText().toString();
				
				// Syncs the flags with the boxes; these lines only ever set a flag to true.
				if (customerCheck.isChecked()){
					customerSelected = true;
				}
				if (individualCheck.isChecked()){
					individualSelected = true;
				}

				// Checks run in a fixed order and the first failure shows its alert and stops; the
				// request is built only after every shared check passes.
				if(firstName!= null && firstName.length()> 0){
					if(lastName!= null && lastName.length()> 0){

						// "Select Country" means the spinner's placeholder is still chosen.
						if(!countryCode.equalsIgnoreCase("Select Country")){

							if(mobileInput.getText() != null && mobileInput.length() > 0){

								if(email!= null && email.length()> 0){

									if(username!= null && username.length()> 0){
										// Accepts only the two shapes the watchers produce,
										// five-dash-five digits or three-three-four digits with
										// dashes, and the first digit must be 1 to 9, so
										// "01234-56789" is rejected.
										if(mobileInput.getText().toString().matches("([1-9][0-9]{4}-[0-9]{5})|([1-9][0-9]{2}-[0-9]{3}-[0-9]{4})")){
											if(mobileInput.getText().length() > 0 ){

												// Email format is left to HttpHelper.isEmail, after
												// the empty check above.
												if(HttpHelper.isEmail(email)){
													// Individual sign-up needs no organization data, so
													// those keys go out as empty strings.
													if(individualSelected){

														try{
															// The dial prefix comes from countryCode:
															// "555-123-4567" with US becomes "+1-555-123-4567",
															// and "98765-43210" with India becomes
															// "+91-98765-43210".
															if(countryCode.equalsIgnoreCase("US")){
																mobileFull = "+1-".concat(mobileInput.getText().toString());
															}else if(countryCode.equalsIgnoreCase("IN")){
																mobileFull = "+91-".concat(mobileInput.getText().toString());
															}
															JSONObject input = new JSONObject();
															input.put("firstName", firstName);
															input.put("lastName", lastName);
															input.put("mobileNumber", mobileFull);
															input.put("email", email);
															input.put("username", username);
															input.put("organizationType", "Individual");
															// orgTypes is sent as one literal string in both
															// branches, not as a JSON array.
															input.put("orgTypes", "[Individual,Customer]");
															input.put("organizationName", "");
															input.put("jobTitle","");
															input.put("isAuthorized","");
															input.put("countrySelectBox", countryCode);
															// The task shows the progress dialog, posts off the
															// main thread and later dismisses the dialog.
															new RegisterTask().execute(new JSONObject[]{input});
														}catch(Exception e){
															e.printStackTrace();
														}
													}
													else if(customerSelected){

														if (orgName!= null && orgName.length()> 0) {
															if(jobTitle!= null && jobTitle.length()> 0){
																if(termsCheck.isChecked()){

																	try{
																		if(countryCode.equalsIgnoreCase("US")){
																			mobileFull = "+1-".concat(mobileInput.getText().toString());
																		}else if(countryCode.equalsIgnoreCase("IN")){
																			mobileFull = "+91-".concat(mobileInput.getText().toString());
																		}
																		JSONObject input = new JSONObject();
																		input.put("firstName", firstName);
																		input.put("lastName", lastName);
																		input.put("mobileNumber", mobileFull);
																		input.put("email", email);
																		input.put("username", username);
																		input.put("organizationType", "Customer");
																		input.put("orgTypes", "[Individual,Customer]");
																		input.put("organizationName", orgName);
																		input.put("jobTitle", jobTitle);
																		// isAuthorized is "1" here, where the terms box must
																		// be checked, and empty for individuals.
																		input.put("isAuthorized","1");
																		input.put("countrySelectBox", countryCode);

																		new RegisterTask().execute(new JSONObject[]{input});
																	}catch(Exception e){
																		e.printStackTrace();
																	}
																}
																else{
																	showAlert("Please accept authorization terms");
																}
															}
															else{

																showAlert("Job Title should not be empty");
															}
														}
														else{
															showAlert("Organization Name should not be empty");
														}
													}
												}
												else{
													showAlert("Invalid email format");
												}
											}
											else{

												showAlert("Phone number length should be 10 digits");
											}
										}else{

											showAlert("Enter valid Phone number");
										}
									}
									else{
										showAlert("Preferred Login Username should not be empty");
									}
								}
								else{

									showAlert("Email Address should not be empty");
								}
							}
							else{

								showAlert("Mobile Number should not be empty");
							}
						}
						else{

							showAlert("Please select country");
						}
					}
					else{

						showAlert("Last Name should not be empty");
					}
				}
				else{
					showAlert("First Name should not be empty");
				}
			}
			else{

				showAlert("Network unavailable");
			}
			break;
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		// Lifts the strict-mode limits for this thread, so disk or network calls made on it are
		// not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		// getActionBar returns null when the theme has no action bar, so this screen depends on a
		// theme that has one.
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());
		actionBar.setTitle("Sign Up");

		// Views can be looked up only after setContentView; the ids come from activity_signup.
		customerCheck = (CheckBox)findViewById(R.id.customer);
		individualCheck = (CheckBox)findViewById(R.id.individual);
		termsCheck = (CheckBox)findViewById(R.id.terms);
		subLayout = (RelativeLayout)findViewById(R.id.subLayout);
		cancelLayout = (RelativeLayout)findViewById(R.id.cancel);
		submitLayout = (RelativeLayout)findViewById(R.id.submit);

		firstNameInput = (EditText)findViewById(R.id.firstName);
		lastNameInput = (EditText)findViewById(R.id.lastName);
		emailInput = (EditText)findViewById(R.id.emailAddress);
		mobileInput = (EditText)findViewById(R.id.mobileNumber);
		preferredLoginInput = (EditText)findViewById(R.id.preferredLogin);
		orgNameInput = (EditText)findViewById(R.id.orgName);
		jobTitleInput = (EditText)findViewById(R.id.jobTitle);
		
		countrySpinner = (Spinner) findViewById(R.id.spinner1);

		
		// Both boxes and both button layouts route their clicks to onClick.
		customerCheck.setOnClickListener(this);
		individualCheck.setOnClickListener(this);
		cancelLayout.setOnClickListener(this);
		submitLayout.setOnClickListener(this);

		TextView firstNameHeader = (TextView) findViewById(R.id.firstNameHeader);
		TextView lastNameHeader = (TextView) findViewById(R.id.lastNameHeader);
		TextView numberHeader = (TextView) findViewById(R.id.number);
		TextView emailHeader = (TextView) findViewById(R.id.emailHeader);
		TextView preferredLoginHeader = (TextView) findViewById(R.id.preferredloginHeader);
		TextView orgHeader = (TextView) findViewById(R.id.orgHeader);
		TextView jobTitleHeader = (TextView) findViewById(R.id.jobTitleHeader);

		// Turns each asterisk in a header's text into a red one to mark required fields; a header
		// without an asterisk is left as it was.
		firstNameHeader.setText(Html.fromHtml(firstNameHeader.getText().toString().replace("*", "<font color='red'>" + "*" + "</font>")));
		lastNameHeader.setText(Html.fromHtml(lastNameHeader.getText().toString().replace("*", "<font color='red'>" + "*" + "</font>")));
		numberHeader.setText(Html.fromHtml(numberHeader.getText().toString().replace("*", "<font color='red'>" + "*" + "</font>")));
		emailHeader.setText(Html.fromHtml(emailHeader.getText().toString().replace("*", "<font color='red'>" + "*" + "</font>")));
		preferredLoginHeader.setText(Html.fromHtml(preferredLoginHeader.getText().toString().replace("*", "<font color='red'>" + "*" + "</font>")));
		orgHeader.setText(Html.fromHtml(orgHeader.getText().toString().replace("*", "<font color='red'>" + "*" + "</font>")));
		jobTitleHeader.setText(Html.fromHtml(jobTitleHeader.getText().toString().replace("*", "<font color='red'>" + "*" + "</font>")));


		// Runs after mobileInput is found, since the spinner listener writes to it.
		setupCountrySpinner();

		// hide the keyboard when the background is touched
		((RelativeLayout) findViewById(R.id.root)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so views still get their normal
				// handling after the keyboard is hidden.
				hideKeyboard(v);
				return false;
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back returns to login; other keys get the default handling.
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:

			Intent newActivity = new Intent(this ,LoginActivity.class);
			finish();
			startActivity(newActivity);
			break;
		}
		// Returning true for Back stops the default handling, which would finish the screen
		// without opening login.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate arrives as android.R.id.home and leads to login like
		// Cancel.
		case android.R.id.home:
			Intent newActivity = new Intent(this ,LoginActivity.class);
			finish();
			startActivity(newActivity);
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
		}

		return returnVal;
	}





	/**
	 * Raw AsyncTask: params must be JSONObject instances and the result is the response body as a
	 * String, or null.
	 */
	public class RegisterTask extends AsyncTask{
		/**
		 * Posts only the first object to the URL in the REGISTER_URL string resource; any
		 * exception is printed and yields null, which handleResponse reports as a failure.
		 */
		protected String register(JSONObject... input){
			String responseStr =null;

			try{
				String registrationUrl = getResources().getString(R.string.REGISTER_URL);
				responseStr = HttpHelper.postJson(input[0], registrationUrl);

			}catch(Exception e){
				e.printStackTrace();
			}

			return responseStr;
		}


		protected void handleResponse(String response){
			// Dismisses the progress dialog first so the alert appears on its own.
			dismissProgress();

			try{
				if(response != null){
					try{
						JSONObject registerResponseObj = new JSONObject(response);
						// A "success" of "true" counts as done, and the message is shown before
						// going to login; any other value shows the message and stays here. If
						// either key is missing, getString throws, and the failure alert is shown.
						if(registerResponseObj.getString("success").equalsIgnoreCase("true") && registerResponseObj.getString("message") != null){
							showAlertAndGoToLogin(registerResponseObj.getString("message"));
						}else{
							showAlert(registerResponseObj.getString("message"));
						}
					}catch (JSONException e){
						e.printStackTrace();
						showAlert("Failed to signup");
					}
				}else{
					// A null body, from a failed post, gets the same alert as unparsable JSON.
					showAlert("Failed to signup");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs on a worker thread; the cast holds because submit passes a JSONObject array.
			return register((JSONObject[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread, so the dialogs and navigation in handleResponse can touch
			// the UI.
			handleResponse((String)result);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the post starts.
			showOrUpdateLoading("Loading...");
		}


	}
}
