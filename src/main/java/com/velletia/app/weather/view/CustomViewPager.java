package com.velletia.app.weather.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off for all instances, e.g. while snow or frost is shown.
 */
public class CustomViewPager extends ViewPager {

	public static boolean isSwipeEnabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isSwipeEnabled) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (isSwipeEnabled) {
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}
}
