/*
 * Shows a splash screen while making sure the app's SQLite database exists, copying it from assets
 * on first run, then routes the user. InitTask does the database work on a worker thread, then
 * reads stored preferences on the main thread. It opens HelperActivity when no install flag is
 * stored, DashboardActivity when a login status is stored and first-time login is "false", and
 * LoginActivity otherwise. DatabaseHelper creates no schema itself; the database content comes
 * from the asset file.
 */
package com.ixvelin.myesqng.ui;

import io.fabric.sdk.android.Fabric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashActivity extends Activity{
	private InitTask initTask;
	String pendingMessage = "";
	DatabaseHelper databaseHelper;
	private static String DATABASE_NAME = "myesq";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		// Starts crash reporting, with native crash support, before the rest of setup runs.
		Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
		
		// Must come before setContentView, or the window feature request throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		try{
			initTask = new InitTask();
			// Navigation waits on this task; if starting it throws, the exception is swallowed and
			// the splash stays up.
			initTask.execute(new Void[0]);
		}catch(Exception e){
			
		}

	}

	class InitTask extends AsyncTask{
		//Background operation outside the UI thread
		protected Void openDatabaseInBackground(Void... args){
			// Sets the activity's databaseHelper field as a side effect of the background work.
			databaseHelper = new DatabaseHelper(SplashActivity.this);
			databaseHelper.ensureDatabase();
			return null;
		}
		//Runs after the background work has completed
		protected void navigateOnStartup(Void result){
			try{
				PreferenceStore prefStore = new PreferenceStore(getApplicationContext());
				// A missing or empty new-install value sends the user to HelperActivity first.
				if(!(prefStore.getAppNewInstall() != null && prefStore.getAppNewInstall().length() > 0)){
					Intent mainIntent = new Intent(SplashActivity.this,HelperActivity.class);
					// Finishing before starting the next screen keeps the splash off the back
					// stack.
					SplashActivity.this.finish();
					SplashActivity.this.startActivity(mainIntent);

				} else {
					// Skipping the login screen needs both a stored login status and a first-time
					// login value of "false".
					if(prefStore.getLoginStatus() != null && prefStore.getLoginStatus().length() > 0 && prefStore.getFirstTimeLogin().equalsIgnoreCase("false")) {
						Intent mainIntent = new Intent(SplashActivity.this,DashboardActivity.class);
						SplashActivity.this.finish();
						SplashActivity.this.startActivity(mainIntent);
					} else{
						Intent mainIntent = new Intent(SplashActivity.this,LoginActivity.class);
						SplashActivity.this.finish();
						SplashActivity.this.startActivity(mainIntent);
					}

				}

			}catch(Exception e){
				// Any failure while reading preferences is printed, and no screen is opened.
				e.printStackTrace();
			}
		}
		//executed before background task is invoked
		protected void onPreExecute(){

		}
		@Override
		protected Object doInBackground(Object[] params) {
			return openDatabaseInBackground((Void[]) params);
		}
		@Override
		protected void onPostExecute(Object result) {
			navigateOnStartup((Void)result);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back only finishes; returning true keeps the default handling from also running.
		case KeyEvent.KEYCODE_BACK:	
			finish();
			break;
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Version 1 with empty onCreate and onUpgrade: tables come from the copied asset, not from SQL
	 * run here.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper{

		private final Context context;

		public DatabaseHelper(Context context) {

			super(context, SplashActivity.DATABASE_NAME, null, 1);
			this.context = context;

		}	

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

		/**
		 * Check if the database file exists
		 * @return true if it exists, false if it doesn't
		 */
		private boolean databaseExists() {
			// Tests only that a file named "myesq" is at the app's database path, not what it
			// holds.
			File dbFile = context.getDatabasePath(DATABASE_NAME);
			return dbFile.exists();
		}

		/**
		 * Copy the database from assets
		 * @throws IOException
		 */
		private void copyDatabaseFromAssets() throws IOException {
			// The asset has the same name as the database file, and the copy overwrites whatever
			// file is at the target path.
			InputStream mInput = context.getAssets().open(DATABASE_NAME);
			String outFileName = context.getDatabasePath(DATABASE_NAME).getPath();
			OutputStream mOutput = new FileOutputStream(outFileName);
			byte[] mBuffer = new byte[1024];
			int mLength;
			// read returns -1 at end of stream, which ends the loop.
			while ((mLength = mInput.read(mBuffer)) > 0)
				mOutput.write(mBuffer, 0, mLength);
			mOutput.flush();
			mOutput.close();
			mInput.close();
		}

		/**
		 * Check if the database exists
		 * and copy database from assets
		 */
		public void ensureDatabase() {
			if (!databaseExists()) {
				// Opening and closing the database makes the helper create the databases directory
				// and an empty file, so the FileOutputStream below has a place to write; the copy
				// then replaces that file.
				this.getReadableDatabase().close();
				try {
					copyDatabaseFromAssets();
				} catch (IOException mIOException) {
					// A copy failure removes the partial file, so the next start copies again,
					// and becomes an Error thrown on the background thread.
					context.getDatabasePath(DATABASE_NAME).delete();
					throw new Error("Error copying database");
				}
			}
		}
	}

}
