package com.raltedor.sync.task.documents;

import android.content.ContentValues;

import com.raltedor.components.exceptions.LockException;
import com.raltedor.includes.documents.DocTypesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class DocTypesTask extends TaskPrimaryCls {

    public DocTypesTask() {
        // Document types are synced as class 12.
        super.cls_id = 12;
        super.tsk_name = "Types de documents";
    }

    @Override
    protected List<FdvContentValues> getByParent(int parent_1, int parent_2, int parent_3) throws Exception {
        return null;
    }

    @Override
    protected Boolean del(int id, int parent_1, int parent_2) throws LockException, Exception {
        return DocTypesDb.getInstance().del_row(id);
    }

    @Override
    protected Boolean add(JSONObject jsonObjects) throws LockException, Exception {
        ContentValues cv = new ContentValues();
        cv.put("type_id", jsonObjects.getInt("id"));
        cv.put("type_name", jsonObjects.getString("name"));
        cv.put("type_desc", jsonObjects.getString("desc"));
        // optInt gives 0 when "pos" is absent or not numeric, so a missing, zero or negative
        // position is stored as NULL.
        if (jsonObjects.optInt("pos") > 0) {
            cv.put("type_pos", jsonObjects.getInt("pos"));
        } else {
            cv.putNull("type_pos");
        }
        // Same rule for the parent: anything not above 0 means no parent and is stored as NULL.
        if (jsonObjects.optInt("parent_id") > 0) {
            cv.put("type_parent_id", jsonObjects.getInt("parent_id"));
        } else {
            cv.putNull("type_parent_id");
        }
        // A missing creation date makes getString throw, and the type is not added.
        cv.put("type_date_created", jsonObjects.getString("date_created"));
        if (DocTypesDb.getInstance().add_row(cv) == -1) {
            return false;
        } else {
            return true;
        }
    }
}
