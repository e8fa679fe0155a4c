/*
 * Handles incoming push messages on the IntentService worker thread and turns them into
 * notifications. For ordinary messages onHandleIntent reads the "message_kind" and "text" extras.
 * A "Change Password" kind clears the stored login status and posts a notification that opens
 * LoginActivity. A "Common Msg" kind acts only when the user is logged in and past the first
 * login: it stores the text as an unread message, posts a notification and sends a broadcast.
 * Send-error and deleted types take no action, and every intent ends with
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.ixvelin.myesqng;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixvelin.myesqng.database.MessageDatabase;
import com.ixvelin.myesqng.ui.LoginActivity;
import com.ixvelin.myesqng.ui.UpdatesActivity;

import java.util.Calendar;

public class GcmIntentService extends IntentService {
	
    PreferenceStore session;
    
	public String broadcastAction = "com.ixvelin.myesq.EsqMessageReceived";
	AlertDialog alertDialog = null;
	public GcmIntentService() {
		super("GcmIntentService");
		
	}
	

	private void showUpdateNotification(String messageText) {
		PreferenceStore ps = new PreferenceStore(getApplicationContext());
		Intent notificationIntent = null;

		// Logged in means a non-empty login status and a first-time flag of "false"; only then
		// does the tap open UpdatesActivity, otherwise LoginActivity.
		if(ps.getLoginStatus() != null && ps.getLoginStatus().length() > 0 && ps.getFirstTimeLogin().equalsIgnoreCase("false")) {
			notificationIntent = new Intent(this,
					UpdatesActivity.class);
		} else {
			notificationIntent = new Intent(this,
					LoginActivity.class);
		}

		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the target forward instead of
		// stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 1 differs from the password notification's 2, so the two PendingIntents
		// stay separate; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				1, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(
				this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);

		mNotificationBuilder.setAutoCancel(true);
		mNotificationBuilder.setTicker("ESQ Update");
		mNotificationBuilder.setContentTitle("ESQ Update");
		mNotificationBuilder.setContentText(messageText);
		mNotificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS
				| Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE);
		mNotificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		mNotificationBuilder.setContentIntent(contentIntent);
		mNotificationBuilder.setShowWhen(true);

		// Both notification methods post with id 0, so a new one replaces whichever of them is
		// showing.
		mNotificationManager.notify(0, mNotificationBuilder.build());

	}
	
	/**
	 * Built like the update notification, but a tap always leads to LoginActivity.
	 */
	private void showChangePasswordNotification(String messageText) {
		
		Intent notificationIntent = new Intent(this,
				LoginActivity.class);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(this,
				2, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(
				this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);

		mNotificationBuilder.setAutoCancel(true);
		mNotificationBuilder.setTicker("ESQ Update");
		mNotificationBuilder.setContentTitle("ESQ Update");
		mNotificationBuilder.setContentText(messageText);
		mNotificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS
				| Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE);
		mNotificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		mNotificationBuilder.setContentIntent(contentIntent);
		mNotificationBuilder.setShowWhen(true);

		mNotificationManager.notify(0, mNotificationBuilder.build());

	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		Log.i("GCM Demo", "Received: " + extras.toString());
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		
		String messageType = gcm.getMessageType(intent);

		// Preferences are read fresh for each intent, so changes made elsewhere between messages
		// are seen.
		session = new PreferenceStore(getApplicationContext());
		
		if (!extras.isEmpty()) { 

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				
				String messageKind = (intent.getExtras() == null) ? "Empty Bundle" : intent.getExtras().getString("message_kind");
				String update = (intent.getExtras() == null) ? "Empty Bundle" : intent.getExtras().getString("text");
				
				// Kinds are matched ignoring case; any other or missing kind is dropped.
				if(messageKind != null && messageKind.equalsIgnoreCase("Change Password")) {
					
					try {
						// Clearing the login status first makes later "Common Msg" checks and the
						// update notification's target treat the user as logged out; exceptions
						// are swallowed so completion still runs.
						session.setLoginStatus("");
						showChangePasswordNotification(update);
					} catch(Exception e) {
						
					}				
					
				} else if(messageKind != null && messageKind.equalsIgnoreCase("Common Msg")) {
					
					if(session.getLoginStatus() != null && session.getLoginStatus().length() > 0 && session.getFirstTimeLogin().equalsIgnoreCase("false") && update !=null) {
						MessageDatabase dbMessages = new MessageDatabase(getApplicationContext());
						// Both time fields get the current time in milliseconds, and the row is
						// saved under the stored user name with status "unread".
						dbMessages.insertMessage(session.getUserName(), Calendar.getInstance().getTimeInMillis(), update, "", Calendar.getInstance().getTimeInMillis(), "unread");
						dbMessages.close();

						showUpdateNotification(update);

						// Sent after the insert and close, so receivers that reload from the
						// database see the new row.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastAction);

						getApplicationContext().sendBroadcast(broadcastIntent);
					}
					
				}
			}
		}
		
		// Reached on every path, including empty extras and unhandled message types.
		GcmBroadcastReceiver.completeWakefulIntent(intent);

	}
}
