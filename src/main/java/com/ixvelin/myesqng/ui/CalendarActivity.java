package com.ixvelin.myesqng.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.c_2;
import android.view.KeyEvent;

import com.ixvelin.myesqng.ArticlesPagerAdapter;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.domain.UserDetails;

public class CalendarActivity extends c_2 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events_list);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout_events);
		tabLayout.a(tabLayout.a().a("MyESQ"));
		if(((UserDetails)getApplication()).getUserType().equalsIgnoreCase("Owner")) {
			tabLayout.a(tabLayout.a().a("MemberPlus"));	
		}
		// fill gravity
		tabLayout.setTabGravity(0);
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pagerevents);
		final ArticlesPagerAdapter adapter = new ArticlesPagerAdapter(g(), tabLayout.getTabCount());
		viewPager.setAdapter(adapter);
		viewPager.a(new TabLayout.f(tabLayout));
		tabLayout.a(new TabLayout.b_2() {
			@Override
			public void a(TabLayout.e tab) {
				viewPager.setCurrentItem(tab.c());
			}
			@Override
			public void b(TabLayout.e tab) {
			}
			@Override
			public void c(TabLayout.e tab) {
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) { 
			Intent dashboard;
			dashboard = new Intent(getApplicationContext(), DashboardActivity.class);				
			finish();

			startActivity(dashboard);			
		}
		return true;
	}
}
