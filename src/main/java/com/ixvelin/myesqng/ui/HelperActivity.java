/*
 * Presents the help layout with a single continue button handled by this activity itself; back
 * closes the screen without storing the flag, so the help appears again on the next start.
 */
package com.ixvelin.myesqng.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;

/**
 * First-run help. Continue records the install, so SplashActivity goes past this screen from then
 * on, and opens the login screen.
 */
public class HelperActivity extends Activity implements View.OnClickListener {

	Button continueButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_helper);

		continueButton = (Button) findViewById(R.id.continueButton);
		continueButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		PreferenceStore prefStore = new PreferenceStore(getApplicationContext());
		// The flag is stored as the string "true", not a boolean, so whatever reads it compares
		// text.
		prefStore.setAppNewInstall("true");
		Intent loginIntent = new Intent(HelperActivity.this, LoginActivity.class);
		// Finishing first keeps this screen off the back stack, so back from login does not return
		// here.
		finish();
		startActivity(loginIntent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
