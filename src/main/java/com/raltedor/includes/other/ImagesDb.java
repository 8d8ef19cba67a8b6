/*
 * Manages rows in img_images and the JPEG files kept for them under the app files directory, one
 * subdirectory per entry in sizes. getBitmap decodes the file for a size, downsampled through
 * calculateInSampleSize. When the file is missing, it calls imgLoad, which fetches the full image
 * through HttpLoader, writes a thumbnail for each size and sets img_local 1. delete removes those
 * files and either the row, queuing a SyncDb record when Tools.isSync is false, or just sets
 * img_local back to 0.
 */
package com.raltedor.includes.other;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagesDb extends TableDb {
	private static ImagesDb INSTANCE;
	/**
	 * Decoded once when the class loads. getBitmap returns this same Bitmap for every miss or
	 * failure, so all such callers share one instance.
	 */
	public static Bitmap noimg = BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(),R.drawable.noimg);
	/**
	 * Each entry is "WxH", split on x by getBitmap and imgLoad. The list also decides which files
	 * delete removes and imgLoad writes.
	 */
	public List<String> sizes = new ArrayList<String>();
	
	public ImagesDb(){
		this.cls_id     =  42;
		this.table_name = "img_images";
		this.col_obj_1  = "img_id";
		
		sizes.add("120x120");
		sizes.add("250x250");
		sizes.add("500x500");
		sizes.add("1000x1000");
	}

    public static ImagesDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ImagesDb();
        }

        return INSTANCE;
    }

	public static List<FdvContentValues> getImagesToSync(){
		String SQL_LIST = "select img_id as id "+
			"from img_images ";
		
		SQL_LIST    +=  "where img_local = 0";
		
		return SqlFactory.queryList(SQL_LIST);
	}
	
	/**
	 * A non-positive id returns false and does nothing, and file deletions ignore their results.
	 * With remove_cnt the result is true only if exists no longer finds the row. Without it the
	 * row stays with img_local 0, so getImagesToSync lists it again.
	 */
	public Boolean delete(Integer img_id,Boolean remove_cnt){
		if (img_id <= 0) return false;
		
		for (String size : sizes) {
			new File(this.imgPath(img_id,size)).delete();
		}

		if (remove_cnt) {
			SqlFactory.sql("delete from img_images where img_id = "+img_id);

			if (!Tools.isSync()) {
				SyncDb.getInstance().add(this.cls_id, img_id, 0, 0, 3);
			}

			return !this.exists(img_id);
		} else {
			SqlFactory.sql("update img_images set img_local = 0 where img_id = "+img_id);
		}
		
		return true;
	}
	
	public Bitmap getBitmap(final Integer img_id,final String size){
		return getBitmap(img_id, size, 0);
	}
	
	/**
	 * A missing file triggers imgLoad and then a recursive call with retry + 1, so at most two
	 * loads are tried before noimg is returned. Any exception is swallowed and noimg is returned.
	 * The first decode, with inJustDecodeBounds set, only fills outWidth and outHeight for the
	 * sample size.
	 */
	public Bitmap getBitmap(final Integer img_id,final String size,int retry) {
		FileInputStream fis = null;
		Bitmap ret_bmp = ImagesDb.noimg;

		try {
			if (img_id > 0) {
				String img_path = this.imgPath(img_id, size);
				
				File f = new File(img_path);
				
				if (f.exists()){
					fis = new FileInputStream(f);
		            
		            final BitmapFactory.Options options = new BitmapFactory.Options();
		            options.inJustDecodeBounds = true;
		            BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
		            
		            // Charger la taille réduite définie par "size"
		            int size_width  = Integer.parseInt(size.split("x")[0]);
		            int size_height = Integer.parseInt(size.split("x")[1]);
		            
		            options.inSampleSize = calculateInSampleSize(options, size_width, size_height);
		            
		            options.inJustDecodeBounds = false;
		            
		            ret_bmp = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
				} else if (retry < 2) {
					if (this.imgLoad(img_id)) {
						ret_bmp = this.getBitmap(img_id, size,retry + 1);
					}
				}
			}
		} catch (Exception e){
		} finally {
			if (fis != null){
				try {
					fis.close();
				} catch (Exception e) {}
			}
		}
		
		return ret_bmp;
	}
	
	/**
	 * Example: a 1000x800 image requested at 250x250 halves to 500x400. 500/1 and 400/1 both reach
	 * 250, so the sample size becomes 2. Then 400/2 = 200 is below 250, so it stops at 2, decoding
	 * about 500x400.
	 */
	public static int calculateInSampleSize(
		BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Vraies dimensions de l'image
		final int height = options.outHeight;
		final int width  = options.outWidth;
		
		int inSampleSize = 1;
		
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			
			// Plus grande puissance de 2 gardant l'image au moins à la taille demandée
			while ((halfHeight / inSampleSize) >= reqHeight
			&&  (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	
	/**
	 * The sync date and count are updated before the download, so failed attempts also count.
	 * delete(img_id,false) clears old files and sets img_local 0 first, and only a run that writes
	 * every size sets it back to 1. Write errors propagate to the caller.
	 */
	public Boolean imgLoad(final Integer img_id) throws Exception {
		if (img_id <= 0) return false;
		
		SqlFactory.sql("update img_images set "+
			"img_date_last_sync = datetime('now','localtime'), "+
			"img_sync_count = ( ifnull(img_sync_count,0) + 1 ) "+
			"where img_id = "+img_id);
		
		Bitmap archive = HttpLoader.loadImg(img_id);
		
		this.delete(img_id,false);
		
		if (archive == null) return false;
		
		for (String size : sizes) {
			int size_x = Integer.parseInt(size.split("x")[0]);
			int size_y = Integer.parseInt(size.split("x")[1]);
			
			Bitmap thumb = ThumbnailUtils.extractThumbnail(archive,size_x,size_y);
			
			Tools.log("imgLoad miniature "+size);

            String path = this.imgPath(img_id, size);

            // An empty path means the row is gone. Returning here leaves img_local 0 and keeps any
            // sizes already written.
            if (path.equals("")) return false;

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path));

            try {
                thumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
		}		
		
		SqlFactory.sql("update img_images set img_local = 1 where img_id = "+img_id);
		
		return true;
	}
	
	public String dirPath(String size){
		String path = MainApplication.getAppContext().getFilesDir() + "/images/"+size+"/";
		
		File dir = new File(path);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		
		return path;
	}
	
	/**
	 * The size directory is created even when the result is "". That result comes back for id 0 or
	 * when no img_images row has this id.
	 */
	public String imgPath(Integer img_id,String size){
		String path = this.dirPath(size);
		if (img_id == 0) return "";
		
		String SQL_SELECT = "select 1 from img_images where img_id = "+img_id;
		if (SqlFactory.scalarInt(SQL_SELECT) != 1) return "";
		
		path += img_id+".jpg";
		
		return path;
	}

    public Boolean isSyncedWithinTime(int img_id) { return this.isSyncedWithinTime(img_id,"6 hours"); }
    /**
     * A non-positive id returns null. An empty datetime_mod drops the time test, leaving a plain
     * existence check. The default gives datetime('now','-6 hours','localtime').
     */
    public Boolean isSyncedWithinTime(int img_id,String datetime_mod) {
        if (img_id <= 0) return null;

        String SQL = " select 1 from "+this.table_name+" where 1";
        SQL += " and img_id = "+img_id;

        if (!datetime_mod.equals("")) {
            SQL += " and img_date_last_sync not null and img_date_last_sync > datetime( 'now' , '-"+datetime_mod+"', 'localtime' )";
        }

        List<FdvContentValues> result = SqlFactory.queryList(SQL);

        if (result.size()>0) {
            return true;
        }

        return false;
    }

	
	public int getSyncedCount(int id) {
		String SQL = "select ifnull(img_sync_count,0) from "+this.table_name+" where img_id = "+id;
		return SqlFactory.scalarInt(SQL);
	}
	
	public void resetSyncedCount(int id) {
		SqlFactory.sql("update img_images set img_sync_count = 0 where img_id="+id);
	}
}
