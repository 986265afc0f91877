package com.callavex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The app's TextView, used from XML layouts; it keeps the theme's font. */
public class TypefaceTextView extends TextView {

	public TypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
