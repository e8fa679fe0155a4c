/*
 * Shows the installed version under a titled action bar; both the up button and back leave by
 * finishing this screen and starting a new login screen, rather than popping back to an earlier
 * one.
 */
package com.ixvelin.myesqng.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.util.HttpHelper;

/**
 * About the app, opened from the login screen's info icon. Back returns to login.
 */
public class InfoActivity extends Activity {

	TextView versionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		// Used without a null check, so the theme must supply an action bar or onCreate fails
		// here.
		ActionBar actionBar = getActionBar();
		actionBar.setTitle("Info");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());

		versionText = (TextView) findViewById(R.id.version);
		// The version name is read through LoginActivity's static helper with this screen as
		// context.
		versionText.setText("Version " + LoginActivity.getAppVersionName(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
			finish();
			startActivity(loginIntent);
		}
		// Back is reported handled; every other key falls through to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
			finish();
			startActivity(loginIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
