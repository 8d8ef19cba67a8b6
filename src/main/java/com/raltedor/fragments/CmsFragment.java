/*
 * Shows one content-management category: its translated name, its HTML description with embedded
 * images loaded from local storage, and a strip of clickable thumbnails. onCreateView reads the
 * category id from the arguments and loads the category's configuration row. It fills the title
 * and description, then walks the category's image rows and adds one ImageView per image; each
 * thumbnail loads in the background. Tapping a thumbnail opens ImagesFragment on that image. The
 * nested ImageGetter turns each img source in the description into a bitmap.
 */
package com.raltedor.fragments;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.asynctask.ImageAsyncTask;
import com.raltedor.includes.cms.CmsDb;
import com.raltedor.includes.cms.CmsImagesDb;
import com.raltedor.includes.other.ImagesDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.FdvScrollView;
import com.raltedor.views.LinearLayoutFloating;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CmsFragment extends ParentFragment {

    public FdvScrollView layout = null;
    /**
     * Image rows of the current category, replaced on each onCreateView; an empty list leaves the
     * thumbnail strip empty.
     */
    List<FdvContentValues> img_list = new ArrayList<>();
    int cat_id = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = (FdvScrollView) inflater.inflate(R.layout.fragment_cms, container, false);
        breadcrumb = ToolsRes.getString(R.string.content_management_system);
        TextView cms_title = (TextView) layout.findViewById(R.id.cms_title);
        TextView cms_desc = (TextView) layout.findViewById(R.id.cms_desc);

        Bundle arguments = getArguments();
        // Bundle.getInt gives 0 when the "id" key is absent.
        cat_id = arguments.getInt("id");
        // Only the first row of the result is used. When there is none, the title, description and
        // thumbnails stay as the layout defines them, but the breadcrumb is still refreshed.
        List<FdvContentValues> cat_conf = CmsDb.getInstance().get(cat_id,0);
        if(cat_conf.size() > 0){
            FdvContentValues conf =  cat_conf.get(0);
            conf = conf.translate(11);
            cms_title.setText(Html.fromHtml(conf.getAsString("name")));
            cms_desc.setText(Html.fromHtml(conf.getAsString("desc"), new ImageGetter(), null));

            Cursor img_cursor = CmsImagesDb.getInstance().get(cat_id);
            img_list = CursorDb.toArray(img_cursor);
            for (FdvContentValues image : img_list) {
                // Rows without an img_id get no thumbnail, since both the tags and the loader need
                // the id.
                if(image.getAsInteger("img_id") == null)
                    continue;

                LinearLayoutFloating prd_thumbnail = (LinearLayoutFloating) layout.findViewById(R.id.cms_secondaries_img);
                ImageView img = new ImageView(prd_thumbnail.getContext());
                img.setClickable(true);
                // These three tags carry what the click handler needs, so the listener reads them
                // from the clicked view rather than from the loop variable. The class value 11 is
                // the same one passed to translate above.
                img.setTag(R.string.TAG_IMG_ID,image.getAsInteger("img_id"));
                img.setTag(R.string.TAG_CAT_ID,cat_id);
                img.setTag(R.string.TAG_CLS,11);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("img_s", (int) v.getTag(R.string.TAG_IMG_ID));
                        bundle.putInt("cls_id", (int) v.getTag(R.string.TAG_CLS));
                        bundle.putInt("cat_id", (int) v.getTag(R.string.TAG_CAT_ID));

                        FragmentsSupervisor.add(ImagesFragment.class, bundle);
                    }
                });
                prd_thumbnail.addView(img);

                // THREAD_POOL_EXECUTOR lets the thumbnail loads run in parallel instead of queuing
                // on AsyncTask's default serial executor.
                ImageAsyncTask prd_thumb = new ImageAsyncTask(img, "120x120", true, image.getAsInteger("img_id"));
                prd_thumb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        activity.refreshBreadcrumb();
        return layout;
    }

    private class ImageGetter implements Html.ImageGetter {
        /**
         * Html.fromHtml calls this for each img tag. The source must end in digits, then any one
         * character, then an image extension in any case; the digits become the image id. For
         * example "media/42.jpg" first matches "42.jpg", then "42", so image 42 is drawn at
         * 250x250. A source that does not match, or that gives id 0, returns null. A digit run too
         * long for an int makes parseInt throw.
         */
        public Drawable getDrawable(String source) {

            Pattern pattern = Pattern.compile("([0-9])+(.(?i)(jpg|png|gif|bmp))$");
            Matcher matcher = pattern.matcher(source);
            if (matcher.find()) {
                pattern = Pattern.compile("([0-9])+");
                matcher = pattern.matcher(matcher.group(0));
                if (matcher.find()) {
                    int img_id = Integer.parseInt(matcher.group(0));
                    if (img_id > 0) {
                        BitmapDrawable bit = new BitmapDrawable(getResources(), ImagesDb.getInstance().getBitmap(img_id,"250x250"));
                        bit.setGravity(4);
                        // The span lays out the drawable from its bounds, so they are set to the
                        // bitmap's intrinsic size to show it unscaled.
                        bit.setBounds(0, 0, bit.getIntrinsicWidth(), bit.getIntrinsicHeight());
                        return bit;
                    }
                }
            }
            return null;
        }
    }
}
