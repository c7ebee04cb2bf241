package com.solletia.kuaiwan.suanming;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.solletia.kuaiwan.suanming.Fragment.Guide1Fragment;
import com.solletia.kuaiwan.suanming.Fragment.Guide2Fragment;
import com.solletia.kuaiwan.suanming.Fragment.Guide3Fragment;

import java.util.Locale;

/**
 * Three-page intro pager whose dot indicators fill up to the current page.
 */
public class GuidActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
	 * will keep every loaded fragment in memory. If this becomes too memory
	 * intensive, it may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;
	View[] dots;
	/**
	 * Needs one id per page; the dots array takes its length from this list.
	 */
	int[] dotsId = new int[] { R.id.guide_dot1, R.id.guide_dot2, R.id.guide_dot3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guid);
		ActionBar actionBar = getSupportActionBar();
		// Transparent background and icon plus an empty title, so only the pager content shows.
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		actionBar.setIcon(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		actionBar.setTitle("");
		// Create the adapter that will return a fragment for each of the three
		// primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.guide_pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		dots = new View[dotsId.length];
		for (int i = 0; i < dots.length; ++i)
			dots[i] = findViewById(dotsId[i]);
		
		// The listener is set after the adapter, so the dots for page 0 come from the layout until
		// the first page change.
		mViewPager.setOnPageChangeListener(this);

	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			args.putInt("position", position);

			Fragment fragment;
			// Any position other than 0 or 1 gets Guide3Fragment; getCount limits positions to
			// 0..2. Each fragment receives its index under "position".
			if (position == 0) {
				fragment = new Guide1Fragment();
				fragment.setArguments(args);
			} else if (position == 1) {
				fragment = new Guide2Fragment();
				fragment.setArguments(args);
			} else {
				fragment = new Guide3Fragment();
				fragment.setArguments(args);
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// 3 total pages.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_section1).toUpperCase(l);
			case 1:
				return getString(R.string.title_section2).toUpperCase(l);
			case 2:
				return getString(R.string.title_section3).toUpperCase(l);
			}
			// Positions outside 0..2 have no title.
			return null;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		for(int i=0;i<dots.length;++i){
			// Dots up to and including the selected page are checked. For example, page 1 checks
			// dots 0 and 1 and clears dot 2.
			if(i<=position)
				dots[i].setBackgroundResource(R.drawable.ic_pager_dot_check);
			else
				dots[i].setBackgroundResource(R.drawable.ic_pager_dot);
		}
	}




}
