/*
 * Pager adapter that builds ArticlesFragment for page 0 and ArchivesFragment for page 1, and
 * reports the page count given by the caller.
 */
package com.ixvelin.myesqng;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabsPagerAdapter extends FragmentPagerAdapter{

	int pageCount;

	public TabsPagerAdapter(FragmentManager fm, int pageCount){
		super(fm);
		this.pageCount = pageCount;
	}
	@Override
	public Fragment getItem(int position) {

		Fragment fragment = null;
		// Any position other than 0 or 1 gets null, so a pageCount above 2 asks for a null
		// fragment.
		switch(position) {
		case 0:
			fragment = new ArticlesFragment();
			break;
		case 1:
			fragment = new ArchivesFragment();
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return pageCount;
	}
}
