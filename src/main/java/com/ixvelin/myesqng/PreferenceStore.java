/*
 * Wraps one private SharedPreferences file as getters and setters for login, identity and session
 * values; every getter falls back to null, or to false for remember-me, when its key was never
 * written. The SharedPreferences and its Editor are static, so constructing any instance rebinds
 * them for all instances, and a PreferenceStore has to be constructed before any method is used.
 * Each setter commits synchronously, so the value is written before the call returns.
 */
package com.ixvelin.myesqng;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("CommitPrefEdits") public class PreferenceStore {
	/**
	 * Shared by every instance and replaced on each construction with the same file and a fresh
	 * editor.
	 */
	private static SharedPreferences prefs = null;
	private static SharedPreferences.Editor editor = null;

	public PreferenceStore(Context context) {
		prefs = context.getSharedPreferences("sampleapp_Preferences",
				Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public void setAppNewInstall(String str) {
		editor.putString("app_new_install", str);
		editor.commit();
	}

	public String getAppNewInstall() {
		return prefs.getString("app_new_install", null);
	}
	
	public String getLoginStatus() {
		return prefs.getString("login_status", null);
	}

	public void setLoginStatus(String input) {
		editor.putString("login_status", input);
		editor.commit();
	}
	public String getUserName() {
		return prefs.getString("user_name", null);
	}

	public void setUserName(String input) {
		editor.putString("user_name", input);
		editor.commit();
	}
	public String getPassword() {
		return prefs.getString("password", null);
	}

	public void setPassword(String input) {
		editor.putString("password", input);
		editor.commit();
	}
	public String getDeviceGcmId() {
		return prefs.getString("device_gcmid", null);
	}

	public void setDeviceGcmId(String deviceId) {
		editor.putString("device_gcmid", deviceId);
		editor.commit();
	}
	
	public void setRememberMe(boolean rememberMe) {
		// The remember-me flag is written and read under the key "false" in both this method and
		// getRememberMe, so the two must keep that key to stay paired.
		editor.putBoolean("false", rememberMe);
		editor.commit();
	}
	public void setFirstTimeLogin(String firstTimeLogin) {
		editor.putString("first_time_login", firstTimeLogin);
		editor.commit();
	}
	
	public boolean getRememberMe() {
		return prefs.getBoolean("false", false);
	}
	
	public String getFirstTimeLogin() {
		return prefs.getString("first_time_login", null);
	}
	
	public String getUserId() {
		return prefs.getString("user_id", null);
	}

	public void setUserId(String userId) {
		editor.putString("user_id", userId);
		editor.commit();
	}
	
	public String getDs() {
		return prefs.getString("ds", null);
	}

	public void setDs(String ds) {
		editor.putString("ds", ds);
		editor.commit();
	}
	public String getMuserId() {
		return prefs.getString("muser_id", null);
	}

	public void setMuserId(String muserId) {
		editor.putString("muser_id", muserId);
		editor.commit();
	}
	
	public String getMds() {
		return prefs.getString("mds", null);
	}

	public void setMds(String mds) {
		editor.putString("mds", mds);
		editor.commit();
	}

}
