/*
 * Support-library pager that reads the page gap and side peek width from an adapter of this
 * package's PagerAdapter type before passing the adapter on. Any other adapter type goes through
 * unchanged.
 */
package com.cyveren.lib.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's pager, spacing its pages as its adapter asks.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(android.support.v4.view.PagerAdapter adapter) {
		if (adapter instanceof PagerAdapter) {
			PagerAdapter pagerAdapter = (PagerAdapter) adapter;
			setPageMargin(pagerAdapter.getChildrenSpace());
			int edge = pagerAdapter.getShowChildEdgeWidth();
			// Equal side padding, with clipping to the padding turned off, lets the neighbouring
			// pages draw into it.
			setPadding(edge, getPaddingTop(), edge, getPaddingBottom());
			setClipToPadding(false);
		}
		super.setAdapter(adapter);
	}
}
