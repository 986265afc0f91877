package com.callavex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The app's Button, used from XML layouts; it keeps the theme's font. */
public class TypefaceButton extends Button {

	public TypefaceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
