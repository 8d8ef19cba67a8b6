/*
 * Sync task that writes each image link of a CMS entry as one row in CmsImagesDb and deletes rows
 * by id.
 */
package com.raltedor.sync.task.other;

import android.content.ContentValues;

import com.raltedor.includes.cms.CmsImagesDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class CmsImagesTask extends TaskSecondary {

    public CmsImagesTask() {super(); tsk_name = "CmsImages";}

    @Override
    protected Boolean add(int idx, int id, int parent_id, JSONObject vals) throws Exception
    {
        boolean result;
        ContentValues lst = new ContentValues();

        // getInt and getString throw JSONException when a key is absent, so a record lacking id,
        // cat_id or ci_pos fails instead of inserting a partial row.
        lst.put("ci_img_id", vals.getInt("id"));
        lst.put("ci_cat_id", vals.getString("cat_id"));
        lst.put("ci_pos", vals.getString("ci_pos"));

        long new_id = CmsImagesDb.getInstance().add_row(lst);
        result = new_id != -1;

        return result;
    }

    @Override
    protected Boolean del(int id, int parent_id, int parent2_id) throws Exception
    {
        return CmsImagesDb.getInstance().del_row(id);
    }

}
