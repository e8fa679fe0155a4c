/*
 * Offers three buttons, each handled by the activity's own onClick, which switches on the view id.
 * Updates and LaunchLinkedInPage replace this screen, while sharing opens a system chooser over an
 * ACTION_SEND text intent. Back and Up both finish this activity and return to DashboardActivity.
 */
package com.ixvelin.myesqng.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.util.HttpHelper;

public class ConnectActivity extends Activity implements View.OnClickListener {

	Button updatesButton,linkedinButton,shareButton;	

	@Override
	public void onClick(View v) {

		Intent i;
		switch(v.getId()) {

		case R.id.updates:
			i = new Intent(getApplicationContext(), UpdatesActivity.class);
			// Finishing before starting the next screen removes this one from the stack, so going
			// back from there doesn't land here.
			finish();
			startActivity(i);
			break;

		case R.id.linkedin:
			i = new Intent(getApplicationContext(), LaunchLinkedInPage.class);
			finish();
			startActivity(i);
			break;

		case R.id.shareapp:
			// This activity isn't finished here, so it is still showing when the chooser or the
			// chosen app returns.
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, "You can download the mobile version of MyEsq from here\n\nhttps://play.google.com/store/apps/details?id=com.ixvelin.myesqng");
			// The text/plain type makes apps that accept plain text appear in the chooser for the
			// fixed download message.
			shareIntent.setType("text/plain");
			// createChooser shows the app picker every time, even if the user has set a default
			// for ACTION_SEND.
			startActivity(Intent.createChooser(shareIntent,"Share app link"));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle("Connect");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());

		updatesButton = (Button) findViewById(R.id.updates);
		linkedinButton = (Button) findViewById(R.id.linkedin);
		shareButton = (Button) findViewById(R.id.shareapp);

		updatesButton.setOnClickListener(this);
		linkedinButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returns the base onPrepareOptionsMenu result without inflating anything, so the menu
		// stays empty.
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) { 
			Intent dashboardIntent = new Intent(getApplicationContext(), DashboardActivity.class);	
			finish();
			startActivity(dashboardIntent);
		}
		// Back is reported as handled, so the default finish doesn't run again after the dashboard
		// starts.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent dashboardIntent;
		switch (item.getItemId()) {		

		case android.R.id.home:
			// Up behaves like the back key: it finishes this screen and starts DashboardActivity
			// without task flags.
			dashboardIntent = new Intent(getApplicationContext(), DashboardActivity.class);
			finish();
			startActivity(dashboardIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}		
	}
}
