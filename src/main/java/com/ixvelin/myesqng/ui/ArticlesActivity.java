/*
 * Hosts two tabs, Articles and Archives, whose pages come from TabsPagerAdapter. Listeners run in
 * both directions to keep the views in step: swiping the pager updates the selected tab, and
 * selecting a tab moves the pager. Back leads to MemberPlusDashboardActivity.
 */
package com.ixvelin.myesqng.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.TabsPagerAdapter;

public class ArticlesActivity extends AppCompatActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_articles);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		tabLayout.addTab(tabLayout.newTab().setText("Articles"));
		tabLayout.addTab(tabLayout.newTab().setText("Archives"));
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		// The adapter is given the tab count, so the number of pages follows the tabs added just
		// above.
		final TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		// Only selection needs handling; unselect and reselect are left empty on purpose, so
		// tapping the current tab again does nothing.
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
	public void onBackPressed() { 

		Intent dashboard;
		// This path clears the task, so the dashboard becomes the only activity left.
		dashboard = new Intent(ArticlesActivity.this, MemberPlusDashboardActivity.class);
		dashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		finish();
		startActivity(dashboard);			

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here, and this path starts the dashboard without the
		// task-clearing flags used in onBackPressed.
		if( keyCode == KeyEvent.KEYCODE_BACK ) { 
			Intent dashboard;

			dashboard = new Intent(ArticlesActivity.this,MemberPlusDashboardActivity.class);				
			finish();
			startActivity(dashboard);			
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
