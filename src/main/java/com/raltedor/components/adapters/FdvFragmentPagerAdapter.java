package com.raltedor.components.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager adapter whose pages are fragments made again when needed: a page that leaves the pager,
 * or that getItemPosition answers POSITION_NONE for, is removed rather than kept, so a pager over
 * a long list (the products of a category) holds a few pages only and shows fresh ones after
 * notifyDataSetChanged.
 */
public abstract class FdvFragmentPagerAdapter extends FragmentStatePagerAdapter {

	public FdvFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}
}
