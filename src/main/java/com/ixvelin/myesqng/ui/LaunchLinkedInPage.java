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
 * The office's LinkedIn page, opened from the Connect screen. Back returns to Connect.
 */
public class LaunchLinkedInPage extends Activity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch_linked_in_page);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle("LinkedIn");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());

		webView = (WebView) findViewById(R.id.webView);
		// Links open in this view, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getResources().getString(R.string.LINKEDIN_URL));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent connectIntent = new Intent(getApplicationContext(), ConnectActivity.class);
			finish();
			startActivity(connectIntent);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent connectIntent = new Intent(getApplicationContext(), ConnectActivity.class);
			finish();
			startActivity(connectIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
