package net.calrizo.randomchat.android.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Minimal: the class PhotoViewActivity needs to compile; the photo pager is left to random chat
 * part 2.
 */
public class ViewPagerFixed extends ViewPager {

	public ViewPagerFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
