/*
 * Shows the user's profile from a JSON string passed in the launching intent under
 * "detailsResponse". onCreate first copies the JSON fields into the shared UserDetails application
 * object with saveUserDetails, then fills every text view from that object rather than from the
 * JSON, so a field the JSON lacks shows whatever the application object already held. The profile
 * picture is fetched off the main thread by ProfileImageTask from a string resource followed by
 * the stored image name, clipped to a circle by makeCircular and set on the image view.
 * Immigration and subscription details appear only for the "Individual" user type.
 */
package com.ixvelin.myesqng.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.domain.UserDetails;
import com.ixvelin.myesqng.util.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class MyProfileActivity extends Activity {
	/**
	 * Raw JSON from the intent extra; it is read once in onCreate and then handed to
	 * saveUserDetails, whose catch absorbs any parse exception.
	 */
	String detailsResponse;
	TextView firstNameValue, lastNameValue, userNameValue, dobValue,
			immiStatusValue, passportValue, i94StatusValue, visaValue,
			validTillView, subscriptionChargeView, nextBillingDateView,
			fNameView, mobileView, memberPlusEmailView;
	View viewBelowDob;
	ImageView profileImageView;
	RelativeLayout bottomLayout, validityDetailsLayout;
	ImageLoader imageLoader;
	private GoogleApiClient apiClient;
	
	/**
	 * Downloads the profile picture on a worker thread in doInBackground and hands the result to
	 * showImage on the UI thread in onPostExecute.
	 */
	private class ProfileImageTask extends AsyncTask<String, Integer, Bitmap> {
		/**
		 * Returns null when no stream could be opened or decoding fails; if closing the stream
		 * throws, the bitmap already decoded is still returned.
		 */
		private Bitmap downloadBitmap(String url) {
			Bitmap bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 1 decodes at full resolution with no downscaling.
			options.inSampleSize = 1;
			try {
				InputStream inputStream = openImageStream(url);
				bitmap = BitmapFactory.decodeStream(inputStream, null, options);
				// the stream is null when the server did not answer with 200
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		/**
		 * Only creating the URL or opening the connection can throw out of here. A non-200 status,
		 * a non-HTTP connection that fails the cast, or any error while connecting all give null
		 * instead.
		 */
		private InputStream openImageStream(String imageHttpAddress)
				throws IOException {
			URLConnection conn = new URL(imageHttpAddress).openConnection();
			try {
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				httpConn.setRequestMethod("GET");
				httpConn.connect();
				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return httpConn.getInputStream();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return fetchImage(params);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showImage(result);
		}

		/**
		 * Downloads each URL in turn and keeps only the last bitmap, so with several URLs the
		 * earlier downloads are discarded. With no URLs it returns null. onCreate passes exactly
		 * one.
		 */
		protected Bitmap fetchImage(String[] params) {
			Bitmap tempBitmap = null;

			int count = params.length;
			for (int i = 0; i < count; i++) {
				tempBitmap = downloadBitmap(params[i]);
			}
			return tempBitmap;
		}

		/**
		 * A null bitmap means the download failed, so the view keeps the image from the layout.
		 */
		protected void showImage(Bitmap result) {
			if (result == null) {
				return;
			}
			// display image into Imageview...
			Log.i("************#", "**************$#");
			Log.i("Bitmap url", result.toString());
			Log.i("************#", "**************$#");
			// makeCircular recycles the bitmap it is given, so the result must not be used again
			// after this call.
			profileImageView.setImageBitmap(makeCircular(result));
		}
	}

	/**
	 * Paints a filled oval over the whole bitmap area, then draws the source in SRC_IN mode so
	 * that only pixels inside the oval survive and the corners stay transparent. A square input
	 * gives a circle; for example 200x100 gives a 200x100 ellipse.
	 */
	private Bitmap makeCircular(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// Only the alpha of this colour matters. SRC_IN keeps the source pixels where the oval is
		// opaque, so the red itself never appears.
		final int color = Color.RED;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		canvas.drawOval(rectF, paint);

		// SRC_IN multiplies each source pixel by the destination alpha already drawn, which is the
		// oval.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		// The input is freed here because the output holds its own pixels drawn through the
		// canvas.
		bitmap.recycle();

		return output;
	}

	/**
	 * The seven keys read with plain getString, from myesqLocation through userType, must all be
	 * present. A missing one throws JSONException, which is caught, so setters already called keep
	 * their new values and every later field is skipped. For example, if "lastName" is absent, the
	 * two locations, id and firstName are stored and nothing after them is. The later keys are
	 * checked with has(), so a missing one leaves the earlier value in place.
	 */
	private void saveUserDetails(String userdetails) {
		
				try {
					Log.i("USER DETAILS REQUEST:", userdetails);
					JSONObject details = new JSONObject(userdetails);

					((UserDetails) this.getApplication())
							.setMyesqLocation(details.getString("myesqLocation"));
					((UserDetails) this.getApplication())
							.setMemberPlusLocation(details.getString("memberPlusLocation"));
					
					((UserDetails) this.getApplication())
							.setId(details.getString("id"));
					((UserDetails) this.getApplication())
							.setFirstName(details.getString("firstName"));
					((UserDetails) this.getApplication())
							.setLastName(details.getString("lastName"));
					((UserDetails) this.getApplication())
							.setUsername(details.getString("username"));
					
					((UserDetails) this.getApplication())
					.setUserType(details.getString("userType"));
					// Saving the values...
					
					if(details.has("nextBillingDate"))
						((UserDetails) this.getApplication())
								.setNextBillingDate(details.getString("nextBillingDate"));
					
					if(details.has("subscriptionEndDate"))
						((UserDetails) this.getApplication())
								.setSubscriptionEndDate(details.getString("subscriptionEndDate"));
					
					if(details.has("subscriptionAmount"))
						((UserDetails) this.getApplication())
								.setSubscriptionAmount(details.getString("subscriptionAmount"));
					if(details.has("fullName"))
						((UserDetails) this.getApplication())
								.setFullName(details.getString("fullName"));
					if(details.has("strDateOfBirth"))
						((UserDetails) this.getApplication())
								.setDateOfBirth(details.getString("strDateOfBirth"));
					if(details.has("currentImmigrationStatus"))
						((UserDetails) this.getApplication())
								.setImmigrationStatus(details.getString("currentImmigrationStatus"));
					if(details.has("strpassportExpiryDate"))
						((UserDetails) this.getApplication())
							.setPassportExpiryDate(details.getString("strpassportExpiryDate"));
					
					if(details.has("strI94ExpiryDate"))
						((UserDetails) this.getApplication())
								.setI94ExpiryDate(details.getString("strI94ExpiryDate"));
					
					if(details.has("strvisaStickerExpDate"))
						((UserDetails) this.getApplication()).setVisaStickerExpiryDate(details
								.getString("strvisaStickerExpDate"));
					
					if(details.has("myEsqUserId"))
						
						((UserDetails) this.getApplication())
								.setMyEsqUserId(details.getString("myEsqUserId"));
					
					if(details.has("email"))
						((UserDetails) this.getApplication())
								.setEmail(details.getString("email"));
					
					if(details.has("phone"))
						((UserDetails) this.getApplication())
								.setPhone(details.getString("phone"));
					
					// This value is appended to the PROFILE_IMAGE resource in onCreate to form the
					// download URL.
					if(details.has("profileImage"))
						((UserDetails) this.getApplication()).setProfileImage(details
								.getString("profileImage"));
					
					if(details.has("subscriptionOnDate"))
						((UserDetails) this.getApplication()).setSubscriptionOnDate(details
								.getString("subscriptionOnDate"));

				} catch (Exception e) {
					e.printStackTrace();
				}

			

	}

	@SuppressLint("LongLogTag")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_profile);

		detailsResponse = getIntent().getStringExtra("detailsResponse");

		firstNameValue = (TextView) findViewById(R.id.firstNamevalue);
		lastNameValue = (TextView) findViewById(R.id.lastNamevalue);
		userNameValue = (TextView) findViewById(R.id.userNamevalue);
		dobValue = (TextView) findViewById(R.id.dobvalue);
		immiStatusValue = (TextView) findViewById(R.id.immiStatusvalue);
		passportValue = (TextView) findViewById(R.id.passportvalue);
		i94StatusValue = (TextView) findViewById(R.id.i94statusvalue);
		visaValue = (TextView) findViewById(R.id.visavalue);

		fNameView = (TextView) findViewById(R.id.fName);
		mobileView = (TextView) findViewById(R.id.mobile);
		memberPlusEmailView = (TextView) findViewById(R.id.memberplusemail);
		profileImageView = (ImageView) findViewById(R.id.profileImage);

		subscriptionChargeView = (TextView) findViewById(R.id.subscriptionCharge);
		nextBillingDateView = (TextView) findViewById(R.id.nextBillingDate);
		validTillView = (TextView) findViewById(R.id.validTill);
		validityDetailsLayout = (RelativeLayout) findViewById(R.id.validityDetails);

		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		viewBelowDob = findViewById(R.id.viewbelowdob);

		// This must run before the views below are filled, because they read from the application
		// object and not from the JSON.
		saveUserDetails(detailsResponse);

		imageLoader = new ImageLoader(this);
		mobileView.setText(((UserDetails) this.getApplication()).getPhone());
		memberPlusEmailView.setText(((UserDetails) this.getApplication())
				.getEmail());
		fNameView.setText(((UserDetails) this.getApplication()).getFirstName());
		firstNameValue.setText(((UserDetails) this.getApplication())
				.getFirstName());
		lastNameValue.setText(((UserDetails) this.getApplication()).getLastName());
		userNameValue.setText(((UserDetails) this.getApplication()).getUsername());
		dobValue.setText(((UserDetails) this.getApplication()).getDateOfBirth());
		// Any exception while building the URL or starting the task is swallowed, leaving the
		// layout's default image.
		try {
			String imageBaseUrl = getResources().getString(R.string.PROFILE_IMAGE);
			ProfileImageTask imageTask = new ProfileImageTask();
			String imageUrl = imageBaseUrl
					+ ((UserDetails) this.getApplication())
							.getProfileImage();

			Log.i("Image ******url is", imageUrl);
			imageTask.execute(imageUrl);

		} catch (Exception e) {
		}

		// userType stays unset when the details did not load. Only "Individual", in any letter
		// case, shows the immigration and subscription fields. The else branch leaves
		// validityDetailsLayout as the layout sets it.
		if ("Individual".equalsIgnoreCase(((UserDetails) this.getApplication()).getUserType())) {

			viewBelowDob.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			validityDetailsLayout.setVisibility(View.VISIBLE);
			immiStatusValue.setText(((UserDetails) this
					.getApplication()).getImmigrationStatus());
			passportValue.setText(((UserDetails) this.getApplication())
					.getPassportExpiryDate());
			i94StatusValue.setText(((UserDetails) this
					.getApplication()).getI94ExpiryDate());
			visaValue.setText(((UserDetails) this.getApplication()).getVisaStickerExpiryDate());

			// With subscriptionEndDate "x", the text reads "Validity till: x".
			validTillView.setText("Validity till: "
					+ ((UserDetails) this.getApplication()).getSubscriptionEndDate());

			subscriptionChargeView.setText("Subscription Charge: "
					+ ((UserDetails) this.getApplication()).getSubscriptionAmount()
					+ "per month");

			nextBillingDateView.setText("Next Billing Date: "
					+ ((UserDetails) this.getApplication()).getNextBillingDate());
		} else {
			// This also covers a null user type.
			viewBelowDob.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);

		}

		apiClient = new GoogleApiClient.Builder(this)
				.addApi(com.google.android.gms.appindexing.AppIndex.API).build();

	}

	/**
	 * Back opens the dashboard and ends this screen. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	Intent dashboardIntent = new Intent(this, MemberPlusDashboardActivity.class);
	    	finish();
			startActivity(dashboardIntent);
	    }

		// Back returns true so the event is treated as handled; the short-circuit means
		// super.onKeyDown runs only for other keys.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	
}
