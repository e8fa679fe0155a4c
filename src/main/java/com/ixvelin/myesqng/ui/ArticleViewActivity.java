/*
 * Displays one article passed in the intent: the title goes to a TextView, and the HTML content,
 * wrapped in a justified body, goes into a WebView. For users whose type is "Individual", the menu
 * offers a call action. When the network is up, that action forwards the article to
 * MemberPlusBookAppointment; otherwise a centred alert reports that the network is unavailable.
 * Back and Up both restart ArticlesActivity in a cleared task.
 */
package com.ixvelin.myesqng.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixvelin.myesqng.NetworkChecker;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.domain.UserDetails;
import com.ixvelin.myesqng.util.HttpHelper;

public class ArticleViewActivity extends Activity{

	TextView titleView;
	WebView contentView;
	String articleTitle,articleContent;
	NetworkChecker networkChecker;
	/**
	 * Holds the most recently created alert so that its OK handler can cancel it.
	 */
	AlertDialog alertDialog = null;

	private void showMessage(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
		// The message view only exists after show(), so centring it has to come after that call.
		TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);		
		messageText.setGravity(Gravity.CENTER);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_view);
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(HttpHelper.primaryColorDrawable());
		actionBar.setTitle("Article");
		networkChecker = new NetworkChecker(getApplicationContext());
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);	

		Intent intent = getIntent();

		articleTitle = intent.getStringExtra("articleTitle");
		articleContent = intent.getStringExtra("articleContent");	

		titleView = (TextView) findViewById(R.id.titleText);
		contentView = (WebView) findViewById(R.id.webViewContent);

		titleView.setText(articleTitle);
		// The content is inserted as-is, so it renders as HTML; a missing extra is formatted as
		// the text "null".
		String summary = String.format("<html><body style=\"text-align:justify\"> %s </body></Html>", articleContent);
		contentView.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// getUserType must not return null here, or equalsIgnoreCase throws; other user types get
		// an empty menu.
		if(((UserDetails)getApplication()).getUserType().equalsIgnoreCase("Individual")){
			Log.i("Usertype is***:", String.valueOf(((UserDetails)getApplication()).getUserType()));
			getMenuInflater().inflate(R.menu.schedulecall, menu);
		}		
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) { 
			Intent articles;

			articles = new Intent(ArticleViewActivity.this, ArticlesActivity.class);			
			articles.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			articles.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			finish();
			startActivity(articles);			
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent reMember;
		boolean networkAvailable;
		switch (item.getItemId()) {

		case R.id.action_call:
			networkAvailable = networkChecker.isNetworkAvailable();
			if(networkAvailable) {
				reMember = new Intent(ArticleViewActivity.this,MemberPlusBookAppointment.class);
				reMember.putExtra("articleTitle", articleTitle);
				reMember.putExtra("articleContent", articleContent);
				// Passes the title, the content and the source tag "article" on to the booking
				// screen.
				reMember.putExtra("fromModule", "article");
				// Finishing before starting the next screen keeps this activity off the back
				// stack.
				finish();
				startActivity(reMember);
			}
			else {
				showMessage("Network unavailable");
			}
			break;

		case android.R.id.home:	
			reMember = new Intent(ArticleViewActivity.this,ArticlesActivity.class);
			reMember.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			reMember.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			finish();
			startActivity(reMember);	
			break;

		default:
			return super.onOptionsItemSelected(item);
		}		
		// Handled items return true; only unknown ids reach the base class.
		return true;
	}
}
