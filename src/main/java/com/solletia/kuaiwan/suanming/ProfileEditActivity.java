/*
 * Shows one profile-field editor chosen by the "type" extra (0 nickname, 1 gender, 2 birthday, 3
 * region) and hands it the "args" string. Cancel finishes the activity. Done calls save on the
 * current editor through the ProfileEdit interface, so every editor fragment must implement it.
 */
package com.solletia.kuaiwan.suanming;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.solletia.kuaiwan.suanming.Fragment.EditBirthdayFragment;
import com.solletia.kuaiwan.suanming.Fragment.EditGenderFragment;
import com.solletia.kuaiwan.suanming.Fragment.EditNicknameFragment;
import com.solletia.kuaiwan.suanming.Fragment.EditRegionFragment;

public class ProfileEditActivity extends FragmentActivity implements View.OnClickListener{
	
	/**
	 * The active editor; on recreation it is fetched again from the container instead of being
	 * rebuilt.
	 */
	private ProfileEdit profileEdit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features cannot be requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_edit);
		
		findViewById(R.id.profile_edit_cancel).setOnClickListener(this);
		findViewById(R.id.profile_edit_done).setOnClickListener(this);
		
		if (savedInstanceState == null) {
			int type = getIntent().getIntExtra("type", 0);
			String args = getIntent().getStringExtra("args");
			Bundle bundle = new Bundle();
			bundle.putString("args", args);
			
			// Any type other than 0–3 adds no fragment and leaves profileEdit null.
			if (type == 0) {
				profileEdit = new EditNicknameFragment();
				((Fragment)profileEdit).setArguments(bundle);
				getSupportFragmentManager().beginTransaction().add(R.id.container, (Fragment)profileEdit).commit();
			} else if (type == 1) {
				profileEdit = new EditGenderFragment();
				((Fragment)profileEdit).setArguments(bundle);
				getSupportFragmentManager().beginTransaction().add(R.id.container, (Fragment)profileEdit).commit();
			} else if (type == 2) {
				profileEdit = new EditBirthdayFragment();
				((Fragment)profileEdit).setArguments(bundle);
				getSupportFragmentManager().beginTransaction().add(R.id.container, (Fragment)profileEdit).commit();
			} else if (type == 3) {
				profileEdit = new EditRegionFragment();
				((Fragment)profileEdit).setArguments(bundle);
				getSupportFragmentManager().beginTransaction().add(R.id.container, (Fragment)profileEdit).commit();
			}
		} else {
			// The restored fragment in the container is cast back to the interface so Done keeps
			// working after recreation.
			profileEdit = (ProfileEdit) getSupportFragmentManager().findFragmentById(R.id.container);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.profile_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Contract for editor fragments: save applies the edited value. The activity neither finishes
	 * nor reads a result after calling it.
	 */
	public interface ProfileEdit {
		public void save();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_edit_cancel:
			finish();
			break;
		case R.id.profile_edit_done:
			// Finishing after a save is left to the editor, since this branch does not call
			// finish.
			profileEdit.save();
			break;
		}
	}
	
	

	
}
