/*
 * A plain ScrollView subclass with the three standard constructors, each passing straight to
 * ScrollView, so it behaves like its parent and can be inflated from layouts.
 */
package com.talrilin.activity.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The timeline's scroll view.
 */
public class Cus_ScrollView extends ScrollView {

	public Cus_ScrollView(Context context) {
		super(context);
	}

	public Cus_ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Cus_ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
