/*
 * Drives the login screen: it checks the username and password fields, then posts them with the
 * device's push registration id to a login URL on a background task, and opens one of two screens
 * depending on the JSON reply. On creation it compares the installed version name with the version
 * read from the store listing and shows an update-or-quit dialog when they differ. It also
 * restores remembered credentials and registers for cloud messaging when no id is stored. A
 * forgot-password dialog posts a username to a reset URL the same way. All message dialogs share
 * the alertDialog field, so each OK or Cancel handler acts on whichever dialog was created last.
 */
package com.ixvelin.myesqng.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.NetworkChecker;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.util.HttpHelper;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class LoginActivity extends Activity implements OnClickListener {

	RelativeLayout loginButton;
	RelativeLayout signupButton;
	RelativeLayout feedbackButton;
	TextView forgotPasswordLink;
	EditText userNameField;
	EditText passwordField;
	String userNameText;
	String passwordText;
	/**
	 * Loaded from preferences in onCreate and overwritten by registerDevice on a worker thread;
	 * the login form appends it without encoding.
	 */
	String registrationId;
	CheckBox rememberCheckBox;
	CheckBox showPasswordCheckBox;
	LayoutInflater inflater;
	GoogleCloudMessaging gcm;
	/**
	 * Null whenever no progress dialog is showing; hideProgress, updateProgress and showProgress
	 * all keep this, so at most one is on screen.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Copied from the remember checkbox when login is tapped, and saved with the credentials only
	 * after a successful login.
	 */
	boolean rememberMe = false;
	private AlertDialog forgotPasswordDialog = null;
	/**
	 * Replaced by every message and update dialog; button listeners cancel this field rather than
	 * their own dialog argument, so they close the most recently created dialog.
	 */
	AlertDialog alertDialog = null;
	PreferenceStore prefs;
	/**
	 * Written by VersionCheckTask in the background and read in its onPostExecute; stays null if
	 * the page could not be fetched or held no matching text.
	 */
	private String latestVersion;
	private String currentVersion;
	String packageName;
	NetworkChecker connectivityChecker;

	/**
	 * Looks up this package's own PackageInfo and returns its versionName, or null when the lookup
	 * throws.
	 */
	public static String getAppVersionName(Context context) {
		String appVersionName = null;
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			appVersionName = packageInfo.versionName;
		} catch (Exception e) {

		}
		return appVersionName;
	}

	/**
	 * Status 1 adds Update and Cancel buttons, and both finish this activity; any other status
	 * skips the switch and shows the dialog with no message or buttons.
	 */
	private void showUpdateDialog(int status) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		switch (status) {
		case 1:
			alertDialogBuilder
					.setMessage("Please update your application");
			alertDialogBuilder.setPositiveButton("UPDATE",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.cancel();
							// Tries the store app's market URI first and falls back to the web
							// listing when no activity can handle it.
							try {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ packageName)));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id="
												+ packageName)));
							}
							finish();
						}
					});
			alertDialogBuilder.setNegativeButton("CANCEL",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.cancel();
							finish();
						}
					});
			break;
		default:
			break;
		}

		// Not cancelable, so the back key cannot dismiss it and the user must press a button.
		alertDialogBuilder.setCancelable(false);
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		// The platform message view exists only after show(), so centering has to come after it.
		TextView textView1 = (TextView) alertDialog
				.findViewById(android.R.id.message);
		textView1.setGravity(Gravity.CENTER);
	}

	private void hideKeyboard(View v) {
		InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(v.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * isGooglePlayServicesAvailable returns a status code in which 0 means available. Any other
	 * code shows the library's resolution dialog when the user can fix it, or ends the activity
	 * when they cannot. Returns true only for code 0.
	 */
	private boolean checkPlayServices() {
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// 0 means Play Services are available
		if (resultCode != 0) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						9000).show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Registers on an AsyncTask worker thread. The new id goes into both registrationId and
	 * prefs.setDeviceGcmId, so later launches find it stored and skip this call. An IOException
	 * leaves both unchanged.
	 */
	private void registerDevice() {
		// Raw AsyncTask, so the Object-typed doInBackground and onPostExecute forward to typed
		// helpers with casts.
		new AsyncTask() {
			protected String registerInBackground(Void... params) {

				String msg = "";
				try {

					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(getApplicationContext());
					}

					registrationId = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + registrationId;
					prefs.setDeviceGcmId(registrationId);

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}

				return msg;
			}

			protected void onRegistered(String result) {
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return registerInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				onRegistered((String) result);
			}
		}.execute(new Void[] { null, null, null });
	}

	/**
	 * Shows a centered message that cannot be dismissed with back, only with a single OK button.
	 */
	private void showMessageDialog(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();
					}
				});
		alertDialogBuilder.setCancelable(false);
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		TextView textView = (TextView) alertDialog
				.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	/**
	 * Same as showMessageDialog, but OK also empties both credential fields.
	 */
	private void showMessageAndClearFields(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();
						userNameField.setText("");
						passwordField.setText("");
					}
				});
		alertDialogBuilder.setCancelable(false);
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		TextView textView = (TextView) alertDialog
				.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	/**
	 * OK also dismisses the forgot-password dialog, so this must only run after the
	 * forgot-password click handler has created it.
	 */
	private void showMessageAndCloseForgot(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();
						forgotPasswordDialog.dismiss();
					}
				});
		alertDialogBuilder.setCancelable(false);
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		TextView textView = (TextView) alertDialog
				.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Reuses a dialog that is already showing by changing its text; otherwise creates one.
	 */
	public void updateProgress(String message) {
		if (progressDialog != null) {
			progressDialog.setMessage(message);
		} else {
			showProgress(message);
		}
	}

	public void showProgress(String message) {
		// Hiding first keeps the field pointing at the only showing dialog.
		hideProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the clicked view's id; onCreate registers this listener on the login,
		// forgot-password, signup and feedback views.
		int id = view.getId();
		switch (id) {
		case R.id.login:
			// This local checker shadows the connectivityChecker field for the login branch.
			NetworkChecker connectivityChecker = new NetworkChecker(
					getApplicationContext());
			if (connectivityChecker.isNetworkAvailable()) {
				userNameText = userNameField.getText().toString();
				passwordText = passwordField.getText().toString();

				if ((userNameText != null) && (passwordText != null)) {
					// The username is checked before the password, so with both empty only the
					// username message appears.
					if (userNameText.length() > 0) {
						if (passwordText.length() > 0) {
							try {
								// URLEncoder form-encodes each value, so separators typed by the
								// user cannot split fields. For example, username "a b" and
								// password "x&y" give
								// "username=a+b&password=x%26y&deviceId=<id>&deviceOs=Android".
								String form = "username="
										+ URLEncoder.encode(userNameText, "UTF-8")
										+ "&"
										+ "password="
										+ URLEncoder.encode(passwordText, "UTF-8")
										+ "&deviceId="
										+ registrationId
										+ "&deviceOs="
										+ "Android";
								if (rememberCheckBox.isChecked()) {
									rememberMe = true;
								} else {
									rememberMe = false;
								}
								String loginUrl = getResources().getString(
										R.string.LOGIN_URL);
								Log.i("Login url:", loginUrl);
								// LoginTask expects the URL as params[0] and the form body as
								// params[1].
								new LoginTask().execute(new String[] {
										loginUrl, form });
							} catch (Exception e) {
								showMessageAndClearFields("Something went wrong, please try again");
							}
						} else {
							showMessageDialog("Password should not be empty");
						}
					} else {
						showMessageDialog("Username should not be empty");
					}

				}
			} else {
				showMessageDialog("Network unavailable");
			}
			break;
		case R.id.forgotPassword:
			// A fresh dialog is built on every tap and kept in the field so
			// showMessageAndCloseForgot and the cancel button can close it.
			forgotPasswordDialog = new AlertDialog.Builder(this).create();
			inflater = LayoutInflater.from(this);
			View vDialog = inflater.inflate(R.layout.forgotpassword, null);
			forgotPasswordDialog.setView(vDialog, 0, 0, 0, 0);
			TextView submitMessage = (TextView) vDialog
					.findViewById(R.id.textView1);
			Button submitButton = (Button) vDialog.findViewById(R.id.button1);
			Button cancelButton = (Button) vDialog.findViewById(R.id.cancel);
			final EditText emailField = (EditText) vDialog
					.findViewById(R.id.editText1);
			RelativeLayout forgotSubRoot = (RelativeLayout) vDialog
					.findViewById(R.id.subRoot);
			// Touching the dialog background hides the keyboard; returning false lets the touch
			// reach other handlers.
			forgotSubRoot.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyboard(v);
					return false;
				}

			});
			TextView signinMessage = (TextView) vDialog
					.findViewById(R.id.title);
			cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					forgotPasswordDialog.dismiss();
				}

			});
			submitButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (new NetworkChecker(getApplicationContext())
							.isNetworkAvailable()) {
						if (emailField.getText().length() > 0) {
							try {
								// The reset form carries only the username, encoded the same way
								// as in the login form.
								final String form = "username="
										+ URLEncoder.encode(emailField.getText()
												.toString(), "UTF-8");
								new ForgotPasswordTask().execute(new String[] {
										getResources().getString(
												R.string.FORGOT_PASSWORD_URL),
										form });
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							showMessageDialog("Username should not be empty");
						}
					} else {
						showMessageDialog("Network unavailable");
					}
				}

			});
			forgotPasswordDialog.show();
			break;
		case R.id.signup:
			// finish() before startActivity removes the login screen from the back stack; the new
			// activity still launches.
			Intent intent = new Intent(this, SignUpActivity.class);
			finish();
			startActivity(intent);
			break;
		case R.id.feedbackform:
			if (new NetworkChecker(getApplicationContext())
					.isNetworkAvailable()) {
				// Builds a device description such as "Maker-Model-13" that pre-fills the email
				// body.
				String ver = Build.MANUFACTURER + "-" + Build.MODEL + "-"
						+ Build.VERSION.RELEASE;
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "support@app.example" });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Enter Subject");
				emailIntent.putExtra(Intent.EXTRA_TEXT, ver + "\n\n");
				try {
					startActivity(Intent.createChooser(emailIntent,
							"Send mail"));
				} catch (android.content.ActivityNotFoundException ex) {
					// Shown when no installed app can handle the send chooser.
					Toast.makeText(this,
							"There are no email applications installed.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				showMessageDialog("Network unavailable");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the store listing page with Jsoup, with a 30-second timeout. It finds elements whose
	 * own text contains "Current Version" and copies the own text of their sibling elements into
	 * latestVersion. If there are several siblings, the last one wins. fetchStoreVersion always
	 * returns null, so the result travels through the field rather than through the return value.
	 */
	public class VersionCheckTask extends AsyncTask {

		// Reads the latest published version from the store page
		protected JSONObject fetchStoreVersion(String... params) {
			try {
				if (connectivityChecker.isNetworkAvailable()) {
					Document storePage = Jsoup
							.connect(
									"https://play.google.com/store/apps/details?id="
											+ packageName + "&hl=en")
							.timeout(30000)
							.userAgent(
									"Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
							.referrer("http://www.google.com").get();
					if (storePage != null) {
						for (Element ele : storePage
								.getElementsContainingOwnText("Current Version")) {
							if (ele.siblingElements() != null) {
								for (Element sibling : ele.siblingElements()) {
									latestVersion = sibling.ownText();
								}
							}
						}
					}
				} else {
					showMessageDialog("Network Unavailable");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Compares the two version names as whole strings, ignoring case. A store version of
		 * "1.2.0" against an installed "1.2" counts as different and shows the update dialog, and
		 * so does any mismatch in either direction. No dialog appears when the store version is
		 * unknown.
		 */
		protected void checkForUpdate(JSONObject jsonObject) {
			if (latestVersion != null) {
				if (!currentVersion.equalsIgnoreCase(latestVersion)) {
					showUpdateDialog(1);
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchStoreVersion((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			checkForUpdate((JSONObject) result);
		}
	}

	/**
	 * onPreExecute shows progress on the UI thread, the worker posts the form, and onPostExecute
	 * hides progress before parsing the reply.
	 */
	private class ForgotPasswordTask extends AsyncTask {

		protected String requestPasswordReset(String... params) {
			String response = null;
			try {
				response = HttpHelper.postForm(params[0], params[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		protected void handlePasswordResetResult(String response) {
			hideProgress();
			// With a null reply, for example after a network error, only the progress dialog
			// closes and nothing else is shown.
			if (response != null) {
				try {
					JSONObject resetInfoObj = new JSONObject(response);
					String result = null, message = null;
					// The reply must contain both "result" and "message". Its message is shown
					// whatever result says. A missing key or a non-JSON body lands in the catch,
					// and no message is shown.
					result = resetInfoObj.getString("result");
					message = resetInfoObj.getString("message");
					if ((result != null) && (message != null)) {
						showMessageAndCloseForgot(message);
					} else {
						showMessageDialog("Unable to reset the password. Please try again");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] args) {
			return requestPasswordReset((String[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			handlePasswordResetResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			updateProgress("Loading...");
		}
	}

	/**
	 * Runs in the same order as ForgotPasswordTask: progress in onPreExecute, the post on the
	 * worker thread, and reply handling on the UI thread.
	 */
	public class LoginTask extends AsyncTask {

		protected String requestLogin(String... params) {
			String response = null;
			try {
				response = HttpHelper.postForm(params[0], params[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		/**
		 * The reply must hold all four keys: success, sid, ds and firstTimeLogin. A missing key or
		 * a non-JSON body throws JSONException, which is reported as a failed login and clears the
		 * form.
		 */
		protected void handleLoginResponse(String response) {
			hideProgress();
			try {
				if (response != null) {
					try {
						JSONObject loginReplyObj = new JSONObject(response);
						String success = null, sid = null, ds = null, firstTimeLogin = null;
						success = loginReplyObj.getString("success");
						sid = loginReplyObj.getString("sid");
						ds = loginReplyObj.getString("ds");
						firstTimeLogin = loginReplyObj.getString("firstTimeLogin");

						// Only a success value of "true", in any letter case, counts as a
						// successful login.
						if ((success != null)
								&& (success.equalsIgnoreCase("true"))) {
							// firstTimeLogin "0" or "3" opens PortalServiceActivity and stores the
							// first-time flag "true" without checking sid or ds. Any other value,
							// such as "1", needs non-empty sid and ds and then opens
							// DashboardActivity with the flag "false".
							if ((firstTimeLogin != null)
									&& ((firstTimeLogin.equalsIgnoreCase("0")) || (firstTimeLogin
											.equalsIgnoreCase("3")))) {
								Toast.makeText(getApplicationContext(),
										"First time login", Toast.LENGTH_SHORT)
										.show();
								PreferenceStore prefs = new PreferenceStore(
										getApplicationContext());
								// The session values are saved before the screen changes, so the
								// next activity can read them from PreferenceStore.
								prefs.setLoginStatus("true");
								prefs.setUserId(sid);
								prefs.setDs(ds);
								prefs.setUserName(userNameText);
								prefs.setPassword(passwordText);
								prefs.setRememberMe(rememberMe);
								prefs.setFirstTimeLogin("true");
								final Intent loginIntent = new Intent(
										LoginActivity.this,
										PortalServiceActivity.class);
								finish();
								startActivity(loginIntent);
							} else {
								if ((sid != null) && (sid.length() > 0)
										&& (ds != null) && (ds.length() > 0)) {
									PreferenceStore prefs = new PreferenceStore(
											getApplicationContext());
									prefs.setLoginStatus("true");
									prefs.setUserId(sid);
									prefs.setDs(ds);
									prefs.setUserName(userNameText);
									prefs.setPassword(passwordText);
									prefs.setRememberMe(rememberMe);
									prefs.setFirstTimeLogin("false");
									final Intent loginIntent = new Intent(
											LoginActivity.this,
											DashboardActivity.class);
									finish();
									startActivity(loginIntent);
								} else {
									showMessageDialog("Login failed");
									userNameField.setText("");
									passwordField.setText("");
									rememberCheckBox.setChecked(false);
									showPasswordCheckBox.setChecked(false);
								}
							}
						} else {
							showMessageDialog("Login failed");
							userNameField.setText("");
							passwordField.setText("");
							rememberCheckBox.setChecked(false);
							showPasswordCheckBox.setChecked(false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showMessageDialog("Login failed");
						userNameField.setText("");
						passwordField.setText("");
						rememberCheckBox.setChecked(false);
						showPasswordCheckBox.setChecked(false);
					}

				} else {
					// A null reply reports failure but keeps what the user typed, unlike the other
					// failure paths.
					showMessageDialog("Login failed");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Object doInBackground(Object[] args) {
			return requestLogin((String[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleLoginResponse((String) result);
		}

		@Override
		protected void onPreExecute() {
			updateProgress("Loading...");
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		// permitAll turns off StrictMode reporting for every operation on this thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// Views are bound and listeners attached before any dialog or preference-driven field
		// update below uses them.
		loginButton = (RelativeLayout) findViewById(R.id.login);
		signupButton = (RelativeLayout) findViewById(R.id.signup);
		feedbackButton = (RelativeLayout) findViewById(R.id.feedbackform);
		forgotPasswordLink = (TextView) findViewById(R.id.forgotPassword);
		userNameField = (EditText) findViewById(R.id.userName);
		passwordField = (EditText) findViewById(R.id.password);
		rememberCheckBox = (CheckBox) findViewById(R.id.remember);
		showPasswordCheckBox = (CheckBox) findViewById(R.id.showPassword);
		loginButton.setOnClickListener(this);
		forgotPasswordLink.setOnClickListener(this);
		signupButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
		prefs = new PreferenceStore(getApplicationContext());
		// Used to build both the store app link and the web listing link for the update check and
		// the update button.
		packageName = "com.ixvelin.myesqng";
		connectivityChecker = new NetworkChecker(getApplicationContext());
		// currentVersion is set only on this branch, which is also the only one that starts
		// VersionCheckTask, so checkForUpdate never runs without it.
		if (connectivityChecker.isNetworkAvailable()) {
			currentVersion = getAppVersionName(this);
			new VersionCheckTask().execute(new String[0]);
		} else {
			showMessageDialog("Network unavailable");
		}
		// Refills the form from the saved credentials when remember-me was stored as true by an
		// earlier login or by the info button.
		if (prefs.getRememberMe()) {
			userNameField.setText(prefs.getUserName());
			passwordField.setText(prefs.getPassword());
			rememberCheckBox.setChecked(true);
		}

		try {
			registrationId = prefs.getDeviceGcmId();
			// Check device for Play Services APK. If check succeeds, proceed
			// with GCM registration.
			if (checkPlayServices()) {
				gcm = GoogleCloudMessaging.getInstance(this);
				// Registers only when no id has been saved, so registration normally happens once
				// per install.
				if ((registrationId == null) || (registrationId.length() == 0)) {
					registerDevice();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		showPasswordCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checked shows plain text. Unchecked restores the password variation and the
				// masking transformation, both of which are needed to hide the characters again.
				if (showPasswordCheckBox.isChecked()) {
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					passwordField
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
			}
		});
		LinearLayout root = (LinearLayout) findViewById(R.id.root);
		root.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(v);
				return false;
			}

		});
		ImageView info = (ImageView) findViewById(R.id.info);
		info.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves the typed credentials with remember-me on, so onCreate can refill them
				// when this screen is opened again.
				if (rememberCheckBox.isChecked()) {
					PreferenceStore informationActivityPrefs = new PreferenceStore(
							getApplicationContext());
					informationActivityPrefs.setUserName(userNameField.getText()
							.toString());
					informationActivityPrefs.setPassword(passwordField.getText()
							.toString());
					informationActivityPrefs.setRememberMe(true);
				}
				Intent infoIntent = new Intent(getApplicationContext(),
						InfoActivity.class);
				finish();
				startActivity(infoIntent);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and returns true to consume the key; other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();

		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checks again on every resume, so an unrecoverable state closes the activity and a
		// fixable one shows the resolution dialog again; the returned flag is ignored.
		checkPlayServices();

	}
}
