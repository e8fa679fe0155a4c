package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging: the Play services host app is not on
 * this machine. Registration returns an id made from the app's package name and the sender ids;
 * the message type is read from the intent's "message_type" extra.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * This never contacts a server or throws, unlike the library, whose register can fail with
	 * IOException.
	 */
	public String register(String... senderIds) throws IOException {
		return context.getPackageName() + ":" + String.join(",", senderIds);
	}

	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
