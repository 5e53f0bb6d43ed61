package com.cyveren.lib.view;

/**
 * Adapter of com.cyveren.lib.view.ViewPager, which also asks it for the spacing of its pages.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {

	/**
	 * Width in pixels of the neighbouring pages that shows at each side of the current one.
	 */
	public abstract int getShowChildEdgeWidth();

	/**
	 * Gap in pixels between two pages.
	 */
	public abstract int getChildrenSpace();
}
