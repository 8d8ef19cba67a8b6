/*
 * Shows a swipeable gallery of images for either a product (cls_id 1) or a CMS entry (cls_id 11).
 * onCreateView collects image ids into img_list in display order. The inner pagerAdapter reads
 * that list to size the pager and to give each page its id. Each page is an ImageFragment that
 * loads its picture in the background at 1000x1000. The list must be complete before the adapter
 * is attached, because getCount reads it directly.
 */
package com.raltedor.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltedor.R;
import com.raltedor.components.asynctask.ImageAsyncTask;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdImagesDb;
import com.raltedor.includes.cms.CmsImagesDb;
import com.raltedor.views.TouchImageView;

import java.util.ArrayList;
import java.util.List;

public class ImagesFragment extends ParentFragment{

    pagerAdapter adapter;
    Cursor img;
    private int cls_id = 0;
    private int obj_id = 0;
    private int obj_id1 = 0;
    private int obj_id2 = 0;
    /**
     * Image ids in page order. Duplicates are kept, and any cls_id other than 1 or 11 leaves the
     * list empty.
     */
    List<Integer> img_list = new ArrayList();
    public ImagesFragment(){
        breadcrumb = "Images";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View layout = (View) inflater.inflate(R.layout.pager, container, false);
        ViewPager viewPager = (ViewPager) layout.findViewById(R.id.pager);
        activity.refreshBreadcrumb();
        Bundle args = getArguments();
        if(args.containsKey("cls_id")){
            cls_id = args.getInt("cls_id");
            switch (cls_id){
                case 1:
                    // Without "prd_id", obj_id stays 0 and the queries run for id 0.
                    if(args.containsKey("prd_id"))obj_id = args.getInt("prd_id");

                    Cursor prd = ProductsDb.getInstance().get(Integer.valueOf(obj_id));
                    if(prd.getCount() > 0){
                        prd.moveToFirst();
                        // The product's main image is added first, so it becomes page 0.
                        img_list.add(prd.getInt(prd.getColumnIndex("img_id")));
                    }
                    prd.close();
                    img = PrdImagesDb.getInstance().get(obj_id);
                    while(img.moveToNext()){
                        img_list.add(img.getInt(img.getColumnIndex("id")));
                    }
                    // For a parent product, each child's image is appended after the product's own
                    // images, skipping children whose img_id is 0 or less.
                    if(ProductsDb.getInstance().is_parent(obj_id)){
                        Bundle b = new Bundle();
                        b.putInt("parent", obj_id);
                        // The prd variable is reused for the children query, so the first cursor
                        // had to be closed before this.
                        prd = ProductsDb.getInstance().get(b);
                        if(prd.getCount() > 0){
                            while(prd.moveToNext()){
                                if(prd.getInt(prd.getColumnIndex("img_id")) > 0) img_list.add(prd.getInt(prd.getColumnIndex("img_id")));
                            }
                        }
                        prd.close();
                    }
                    img.close();
                    break;
                case 11:
                    if(args.containsKey("cat_id"))obj_id = args.getInt("cat_id");
                    img = CmsImagesDb.getInstance().get(obj_id);
                    while(img.moveToNext()){
                        // CMS rows supply their image id from the "img_id" column, while product
                        // image rows use "id".
                        img_list.add(img.getInt(img.getColumnIndex("img_id")));
                    }
                    img.close();
                    break;
            }
        }
        adapter = new pagerAdapter(getActivity(), getChildFragmentManager());
        viewPager.setAdapter(adapter);
        if(args.containsKey("img_s")){
            // The start page is the first index of the requested image id. For example, list [12,
            // 40, 7] with img_s 40 opens page 1.
            int start_pos = img_list.indexOf(args.getInt("img_s"));

            viewPager.setCurrentItem(start_pos);
        }
        return layout;
    }

    public static class ImageFragment extends ParentFragment{
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            TouchImageView fiv = (TouchImageView) inflater.inflate(R.layout.fragment_image, container, false);
            // The tag records which image id this view is meant to show.
            fiv.setTag(R.string.TAG_IMG_ID, getArguments().getInt("img_id"));
            new ImageAsyncTask(fiv, "1000x1000", false, getArguments().getInt("img_id")).execute();
            return fiv;
        }
    }

    /**
     * A non-static inner class, so it reads the enclosing fragment's img_list.
     */
    public class pagerAdapter extends FragmentPagerAdapter {

        Context ctxt = null;

        public pagerAdapter(Context ctxt, FragmentManager mgr) {
            super(mgr);
            this.ctxt = ctxt;
        }


        @Override
        public int getCount() {
            return(img_list.size());
        }


        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("img_id", img_list.get(position));
            ParentFragment fragment = new ImageFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
