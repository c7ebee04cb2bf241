/*
 * A screen with no layout of its own: it starts the picker once, waits for the answer and finishes
 * with either the picked Uri or a cancel.
 */
package com.solletia.kuaiwan.suanming;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the system's picture picker and hands the picked picture's Uri back as the result's data.
 */
public class ChoicePhotoActivity extends Activity {
	private static final int CODE_PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only on a fresh start; after recreation the picker launched earlier still answers,
		// and launching again would open a second one.
		if (savedInstanceState == null) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, CODE_PICK);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any missing data becomes RESULT_CANCELED, including a picker that returned OK without a
		// Uri. The requestCode is not checked because only one request is ever made.
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			setResult(RESULT_OK, new Intent().setData(data.getData()));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
