/*
 * Reports whether the device has an active network. It returns false when the connectivity service
 * is missing, when no network is active or when any exception occurs, and when no network is
 * active it also shows a short toast.
 */
package com.ixvelin.myesqng;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkChecker{
	private Context context;

	public NetworkChecker(Context context) {
		this.context=context;
	}
	public boolean isNetworkAvailable() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return false;
			}
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null) {
				return true;
			}else{
				Toast.makeText(context, "Network Unavailable", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
		return false;
	}	
}
