/*
 * Hosts a profile screen chosen from the launching intent. With "editable" set, it shows the
 * user's own profile titled "我". Otherwise it shows another profile built from the "id" and
 * "fromChat" extras, titled by the "name" extra or the nickname of a passed Profile.
 */
package com.solletia.kuaiwan.suanming;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.solletia.kuaiwan.suanming.Fragment.ProfileFragment;
import com.solletia.kuaiwan.suanming.Fragment.ProfileSelfFragment;
import com.solletia.kuaiwan.suanming.bean.Profile;

public class ProfileActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		// Only on first creation; after recreation the fragment manager restores the fragment, and
		// adding another would stack a duplicate.
		if (savedInstanceState == null) {
			boolean editable = getIntent().getBooleanExtra("editable", false);
			if (editable) {
				setTitle("我");
				getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new ProfileSelfFragment()).commit();
			} else {
				ProfileFragment fragment = new ProfileFragment();
				Bundle args = new Bundle();
				// An absent id extra passes 0 to the fragment.
				args.putLong("id", getIntent().getLongExtra("id", 0));
				args.putBoolean("fromChat", getIntent().getBooleanExtra("fromChat", false));
				// Title priority: the name extra first, then the nickname of a serialized profile;
				// if neither is present, the default title is kept.
				if (getIntent().getStringExtra("name") != null) {
					setTitle(getIntent().getStringExtra("name"));
				} else if (getIntent().getSerializableExtra("profile") != null) {
					Profile profile = (Profile) getIntent().getSerializableExtra("profile");
					if (profile != null && profile.getNick() != null) {
						setTitle(profile.getNick());
					}
				}
				fragment.setArguments(args);
				getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment).commit();
			}
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Inflates nothing, so the action bar shows only the up arrow set in onCreate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = false;
		// Up navigation simply closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			ok = true;
		} else {
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}
	
}
