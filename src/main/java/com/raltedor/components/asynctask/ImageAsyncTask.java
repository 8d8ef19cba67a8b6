/*
 * Loads a bitmap for an image id and size from ImagesDb in the background and sets it on an
 * ImageView. The view is held only through a WeakReference, so a discarded view can still be
 * collected. The constructor tags the view with the id at once, and the result is applied only
 * after the view's tag is checked against this task's id, so a view that was reused for another
 * image keeps its newer picture.
 */
package com.raltedor.components.asynctask;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.raltedor.R;
import com.raltedor.includes.Cache;
import com.raltedor.includes.other.ImagesDb;

import java.lang.ref.WeakReference;

public class ImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {
    Boolean clickable = true;
    Integer img_id;
    String size;
    private final WeakReference<ImageView> imageViewReference;

    /**
     * Tagging here, before the task runs, lets a later task started for the same view overwrite
     * the tag first.
     */
    public ImageAsyncTask(ImageView i,String s,Boolean c, int id){
        super();
        size = s;
        clickable = c;
        img_id = id;

        i.setTag(R.string.TAG_IMG_ID, img_id);
        imageViewReference = new WeakReference<ImageView>(i);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return ImagesDb.getInstance().getBitmap(img_id, size);
    }

    @Override
    protected void onPostExecute(final Bitmap a) {
        if (!isCancelled()) {
            if (imageViewReference != null) {
                if (a != null) {
                    ImageView i = imageViewReference.get();
                    if (i != null){
                        if (i.getTag(R.string.TAG_IMG_ID) == img_id){
                            i.setImageBitmap(a);
                            i.setTag(R.string.TAG_IMG_ID, img_id);
                            // The cache key joins id and size as text, e.g. id 12 with size "s"
                            // gives "12s", and an existing entry under that key is kept.
                            if (Cache.bitmapCache.get(img_id+size) == null)
                                Cache.bitmapCache.put(img_id+size,a);
                            // When the result is the shared ImagesDb.noimg placeholder on a
                            // clickable view, its click listener is removed and the view is made
                            // unclickable.
                            if (clickable && a != null && a.equals(ImagesDb.noimg)) {
                                i.setOnClickListener(null);
                                i.setClickable(false);
                            }
                        }
                    }
                }
            }
        }
    }
}
