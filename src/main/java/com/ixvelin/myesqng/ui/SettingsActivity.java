/*
 * Offers a change-password button and leaves, like the other screens here, by finishing itself and
 * then starting the next screen, so it never stays on the back stack behind another.
 */
package com.ixvelin.myesqng.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.util.HttpHelper;

/**
 * Settings, opened from the dashboard: leads to ChangePasswordActivity, which returns here. Back
 * returns to the dashboard.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

	Button changePasswordButton;

	@Override
	public void onClick(View v) {
		// One listener serves the screen by view id; ids not listed are ignored.
		switch (v.getId()) {
		case R.id.changePassword:
			Intent changePasswordIntent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
			// Finishing first means the password screen cannot go back to this one; it has to
			// start Settings again.
			finish();
			startActivity(changePasswordIntent);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle("Settings");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());

		changePasswordButton = (Button) findViewById(R.id.changePassword);
		// This activity is the listener, so the click arrives in onClick above.
		changePasswordButton.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent dashboardIntent = new Intent(getApplicationContext(), DashboardActivity.class);
			finish();
			startActivity(dashboardIntent);
		}
		// Back is reported handled; other keys go to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up leads to the same place as back.
			Intent dashboardIntent = new Intent(getApplicationContext(), DashboardActivity.class);
			finish();
			startActivity(dashboardIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
