/*
 * Reuses the web page screen with its own title, URL resource and return screen, all set before
 * onCreate reads them.
 */
package com.ixvelin.myesqng.ui;

import com.ixvelin.myesqng.R;

/**
 * The office's LinkedIn page, opened from the Connect screen. Back returns to Connect.
 */
public class LaunchLinkedInPage extends LaunchWebSiteActivity {

	public LaunchLinkedInPage() {
		title = "LinkedIn";
		pageUrlId = R.string.LINKEDIN_URL;
		returnTo = ConnectActivity.class;
	}
}
