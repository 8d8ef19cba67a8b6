package com.raltedor.sync.task.documents;

import android.content.ContentValues;

import com.raltedor.components.exceptions.NetworkException;
import com.raltedor.includes.documents.DocObjectsDb;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocObjectsTask {

    /**
     * Replaces every document link of one object, identified by three ids and a class id. Old
     * links are deleted first, so null or empty objects just clears them. Always returns true.
     */
    public static Boolean set(int clsId, int objId0, int objId1, int objId2, JSONArray objects) throws NetworkException, Exception {

        DocObjectsDb.getInstance().del_row(clsId, objId0, objId1, objId2);
        if (objects != null && objects.length() > 0) {
            for (int i = 0; i < objects.length(); i++) {
                JSONObject value = objects.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("dob_obj_id_0", value.getInt("obj_id_0"));
                cv.put("dob_obj_id_1", value.getInt("obj_id_1"));
                cv.put("dob_obj_id_2", value.getInt("obj_id_2"));
                cv.put("dob_cls_id", value.getInt("cls_id"));
                cv.put("dob_doc_id", value.getInt("doc_id"));
                // Ids come from each JSON entry, not the parameters; the insert result is not
                // checked.
                DocObjectsDb.getInstance().add_row(cv);
            }
        }

        return true;
    }

}
