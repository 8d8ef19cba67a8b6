/*
 * Hosts a ViewPager that pages through a list of product ids, one ProductDetailFragment per id,
 * and opens at the requested product. The arguments supply the id list, the current id, an
 * optional category and the arbo flag; with arbo, the product's catalog category is inserted
 * before this fragment. Detail pages write their titles into prds_name by position, and
 * refreshBreadcrumb turns the current page's title into the breadcrumb and a history entry.
 */
package com.raltedor.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.FdvFragmentPagerAdapter;
import com.raltedor.includes.catalog.CategoriesDb;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.HistoryDb;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductFragment extends ParentFragment
{
	protected int cat = ConfigDb.getInt("cat_root");
	protected int current_prd = 0;
	protected int current_position = 0;

	ViewPager pager;
	pagerAdapter adapter;

	/**
	 * Ids shown by the pager, and titles keyed by pager position that detail pages fill in as they
	 * load.
	 */
	ArrayList<Integer> prds_id = new ArrayList<>();
	HashMap<Integer,String> prds_name = new HashMap<>();

	/**
	 * Each product screen selects menu entries 2 and 23; onCreateView may add one more for the
	 * category.
	 */
	public ProductFragment()
	{
		menu_select.add("2");
		menu_select.add("23");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// init fragment
		View view = inflater.inflate(R.layout.pager, container, false);
		pager  = (ViewPager) view.findViewById(R.id.pager);

		Bundle bundle = this.getArguments();

		// all prds_id
		if(bundle.containsKey("prds_id"))
			prds_id = bundle.getIntegerArrayList("prds_id");

		// prd_id
		if(bundle.containsKey("id"))
			current_prd = bundle.getInt("id");

		// open the product's category before it
		if(bundle.containsKey("arbo") && bundle.containsKey("id") && bundle.getBoolean("arbo"))
		{
			// category
			Cursor cats_assoc = ProductsDb.getInstance().categories_get(bundle.getInt("id"),true);

			if(cats_assoc.getCount() > 0)
			{
				cats_assoc.moveToFirst();

				Bundle opener = new Bundle();
				opener.putBoolean("arbo",true);
				opener.putInt("id",cats_assoc.getInt(cats_assoc.getColumnIndex("cat")));

				FragmentsSupervisor.addBefore(this, CatalogFragment.class,opener);

				bundle.putInt("cat_id",cats_assoc.getInt(cats_assoc.getColumnIndex("cat")));
			}

			cats_assoc.close();
		}

		// default
		if(prds_id.size() == 0)
			prds_id.add(current_prd);

		// menu
		if(bundle.containsKey("cat_id"))
		{
			// parent
			Bundle parent_bdl = CategoriesDb.getInstance().parent_get(bundle.getInt("cat_id"),0,true);

			// The menu entry is 23 followed by the category's parent id, or by the category id
			// itself when the parent lookup returns no id.
			if(parent_bdl.containsKey("id"))
				menu_select.add("23"+parent_bdl.getInt("id"));
			else
				menu_select.add("23"+bundle.getInt("cat_id"));
		}

		// to the selected
		current_position = prds_id.indexOf(current_prd);

		adapter = new pagerAdapter(activity, this.getChildFragmentManager());
		pager.setAdapter(adapter);
		pager.setCurrentItem(current_position);
		pager.setOffscreenPageLimit(1); // 1 before and 1 after

		return view;
	}

	@Override
	public void onDetach()
	{
		adapter = null;
		pager.removeAllViews();
		super.onDetach();
	}

	public void refreshBreadcrumb()
	{
		// Only the page now shown sets the breadcrumb; a title reported by a neighbouring
		// preloaded page is stored but ignored by this call. Each update also records a history
		// entry of type 1 for that product id.
		Integer current_pos = pager.getCurrentItem();

		if(prds_name.containsKey(current_pos))
		{
			breadcrumb = prds_name.get(current_pos);
			activity.refreshBreadcrumb(false);
			HistoryDb.getInstance().add(breadcrumb,1,prds_id.get(current_pos));
		}
	}

	public class pagerAdapter extends FdvFragmentPagerAdapter
	{
		public pagerAdapter(Context context, FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return prds_id.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			// Each page gets its product id, its position as the key for the title map, and this
			// fragment as its parent.
			Bundle bundle = new Bundle();
			bundle.putInt("prd_id",prds_id.get(position));
			bundle.putInt("position",position);

			ProductDetailFragment prd_detail = new ProductDetailFragment();
			prd_detail.setParent(ProductFragment.this);
			prd_detail.setArguments(bundle);

			return prd_detail;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager treat every page as changed, so notifyDataSetChanged
			// rebuilds all detail pages.
			return POSITION_NONE;
		}
	}
}
