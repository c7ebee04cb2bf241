/*
 * Adds nothing to WebView but its own type; the (Context, AttributeSet) constructor is the one
 * layout inflation calls.
 */
package com.solletia.kuaiwan.suanming.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that the masters' page shows in.
 */
public class MasterView extends WebView {

	public MasterView(Context context) {
		super(context);
	}

	public MasterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
