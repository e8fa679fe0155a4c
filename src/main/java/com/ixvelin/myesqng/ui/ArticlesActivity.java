package com.ixvelin.myesqng.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.c_2;
import android.view.KeyEvent;

import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.TabsPagerAdapter;

public class ArticlesActivity extends c_2{

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_articles);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		tabLayout.a(tabLayout.a().a("Articles"));
		tabLayout.a(tabLayout.a().a("Archives"));
		// fill gravity
		tabLayout.setTabGravity(0);
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		final TabsPagerAdapter adapter = new TabsPagerAdapter(g(), tabLayout.getTabCount());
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
	public void onBackPressed() { 

		Intent dashboard;
		dashboard = new Intent(ArticlesActivity.this, MemberPlusDashboardActivity.class);
		dashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		finish();
		startActivity(dashboard);			

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) { 
			Intent dashboard;

			dashboard = new Intent(ArticlesActivity.this,MemberPlusDashboardActivity.class);				
			finish();
			startActivity(dashboard);			
		}

		return true;
	}
}
