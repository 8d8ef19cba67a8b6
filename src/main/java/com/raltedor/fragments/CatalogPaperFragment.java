/*
 * Shows a paper catalog as a swipeable pager of JPEG pages read from the app's assets. The outer
 * fragment takes its argument bundle as params, or the first entry of Const.catalog_paper when no
 * "id" is given, then builds a pagerAdapter whose page count is the "size" value of params. Each
 * page fragment receives its zero-based position and the same params bundle, and decodes its image
 * from "catalog/<dir>/NNN.jpg". params must be set in onCreateView before the pager asks the
 * adapter for its count.
 */
package com.raltedor.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.TouchImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class CatalogPaperFragment extends ParentFragment {

    Bundle params;
    protected int current_position = 0;
    pagerAdapter adapter;

    /**
     * Page simple
     */
    public static class CatalogPageFragment extends ParentFragment {

        ScrollView page;
        View loader;
        LayoutInflater inflater;
        Integer prd_id = null;

        public CatalogPageFragment() {
            super();
        }

        @Override
        public View onCreateView(LayoutInflater _inflater, ViewGroup parent, Bundle savedInstanceState) {
            TouchImageView image = (TouchImageView) _inflater.inflate(R.layout.fragment_image, parent, false);
            int pos = getArguments().getInt("pos");
            Bundle catalog_params = getArguments().getBundle("params");
            AssetManager assetManager = getActivity().getAssets();
            try {
                // Positions start at zero but file numbers start at one, padded to three digits:
                // position 0 gives "001.jpg" and position 11 gives "012.jpg". Locale.US keeps the
                // digits in ASCII whatever the device locale.
                String path_jpg = "catalog/" + catalog_params.getString("dir") + "/" + String.format(Locale.US, "%03d", pos + 1) + ".jpg";
                InputStream istr = assetManager.open(path_jpg);
                Bitmap bitmap = BitmapFactory.decodeStream(istr);
                istr.close();
                image.setImageBitmap(bitmap);
            } catch (IOException e) {

            }

            return image;
        }
    }

    public class pagerAdapter extends FragmentPagerAdapter {

        Context ctxt = null;

        public pagerAdapter(Context ctxt, FragmentManager mgr) {
            super(mgr);
            this.ctxt = ctxt;
        }

        @Override
        public int getCount() {
            // Read on each call from params, so the value set in onCreateView governs the page
            // count.
            return params.getInt("size");
        }

        @Override
        public Fragment getItem(int position) {

            // Ajout de la position
            Bundle args = new Bundle();
            args.putInt("pos", position);
            // Every page shares the catalog bundle so it can build its asset path from "dir".
            args.putBundle("params", params);

            Fragment page = new CatalogPageFragment();
            page.setArguments(args);

            return page;
        }
    }

    public CatalogPaperFragment() {
        super();
        breadcrumb = ToolsRes.getString(R.string.paper_catalog);
        menu_select.add("2");
        menu_select.add("24");
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = _inflater.inflate(R.layout.pager, parent, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);

        // Récupération des paramètres
        params = getArguments();
        if (!params.containsKey("id")) {
            // With no "id" argument, the first catalog bundle is used in place of the arguments.
            params = Const.catalog_paper.get(0);
        }
        if (params.containsKey("name")) {
            this.breadcrumb = params.getString("name");
            Const.main_activity.refreshBreadcrumb();
        }
        // The catalog id is appended to "24" as text, so id 3 gives the key "243".
        menu_select.add("24" + params.getInt("id"));
        // The child fragment manager is used because the pages are nested inside this fragment.
        adapter = new pagerAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(adapter);
        return view;
    }

}
