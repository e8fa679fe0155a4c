/*
 * Loads one page, named by a string resource, into a WebView with JavaScript on, under an action
 * bar titled from the same fields. Subclasses must set those fields in their constructor, since
 * onCreate reads them as soon as the framework creates the screen.
 */
package com.ixvelin.myesqng.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.util.HttpHelper;

/**
 * The office website, opened from the dashboard's rocket. Back returns to the dashboard.
 */
public class LaunchWebSiteActivity extends Activity {

	WebView webView;
	// What the screen shows and where back returns: LaunchLinkedInPage sets its own.
	String title = "Website";
	int pageUrlId = R.string.WEBSITE_URL;
	/**
	 * Started with a plain intent and no extras when the screen is left.
	 */
	Class<? extends Activity> returnTo = DashboardActivity.class;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch_web_site);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());

		webView = (WebView) findViewById(R.id.webView);
		// Links open in this view, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// The URL is read from resources on each creation; nothing checks it before loading.
		webView.loadUrl(getResources().getString(pageUrlId));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back leaves the screen rather than going back through the page history.
			Intent returnIntent = new Intent(getApplicationContext(), returnTo);
			finish();
			startActivity(returnIntent);
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up does exactly what back does.
			Intent returnIntent = new Intent(getApplicationContext(), returnTo);
			finish();
			startActivity(returnIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
