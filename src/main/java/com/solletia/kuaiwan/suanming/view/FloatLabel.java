/*
 * Builds a vertical pair of a label and an EditText, both taking the android:hint from layout XML.
 * A text watcher shows the label whenever the field holds text and hides it again once the field
 * is emptied.
 */
package com.solletia.kuaiwan.suanming.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A layout holding an EditText, with a label above it that shows the hint (android:hint) once
 * text is typed.
 */
public class FloatLabel extends LinearLayout {
	private TextView label;
	private EditText editText;

	public FloatLabel(Context context) {
		this(context, null);
	}

	public FloatLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Only android:hint is read; with no attrs or no hint set, getText gives null and both
		// views start without hint text.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.hint });
		CharSequence hint = a.getText(0);
		a.recycle();
		label = new TextView(context);
		label.setText(hint);
		// INVISIBLE rather than GONE keeps the label's height reserved, so the field does not
		// shift down when the label appears.
		label.setVisibility(INVISIBLE);
		editText = new EditText(context);
		editText.setHint(hint);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				label.setVisibility(s.length() > 0 ? VISIBLE : INVISIBLE);
			}
		});
		addView(label, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(editText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public EditText getEditText() {
		return editText;
	}
}
