/*
 * Shows event pages in tabs: the first tab is always present, and a MemberPlus tab is added only
 * for users whose type is "Owner". ArticlesPagerAdapter is created with the resulting tab count,
 * so owners get two pages and everyone else gets one. Tab and pager listeners keep selection and
 * swiping in step, and Back returns to DashboardActivity.
 */
package com.ixvelin.myesqng.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.ixvelin.myesqng.ArticlesPagerAdapter;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.domain.UserDetails;

public class CalendarActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events_list);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout_events);
		tabLayout.addTab(tabLayout.newTab().setText("MyESQ"));
		// getUserType must not return null here; the comparison ignores case, so "owner" also
		// matches.
		if(((UserDetails)getApplication()).getUserType().equalsIgnoreCase("Owner")) {
			tabLayout.addTab(tabLayout.newTab().setText("MemberPlus"));	
		}
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pagerevents);
		// The adapter must be created after all tabs are added, since its page count comes from
		// getTabCount.
		final ArticlesPagerAdapter adapter = new ArticlesPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) { 
			Intent dashboard;
			// The dashboard is started without task flags, so any activities below this one stay
			// on the stack.
			dashboard = new Intent(getApplicationContext(), DashboardActivity.class);				
			finish();

			startActivity(dashboard);			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
