/*
 * Supplies the pages of a view pager: position 0 gives a ScheduledAppointmentsFragment, 1 a
 * BookedAppointmentsFragment, and any other position null, so pageCount is expected to be at most
 * 2.
 */
package com.ixvelin.myesqng;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ArticlesPagerAdapter extends FragmentPagerAdapter {

	int pageCount;
	public ArticlesPagerAdapter(FragmentManager fm, int pageCount) {
		super(fm);
		this.pageCount=pageCount;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = new ScheduledAppointmentsFragment();
			break;
		case 1:
			fragment = new BookedAppointmentsFragment();
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

}
