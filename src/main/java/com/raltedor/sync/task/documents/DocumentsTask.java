package com.raltedor.sync.task.documents;

import android.content.ContentValues;

import com.raltedor.components.exceptions.LockException;
import com.raltedor.includes.documents.DocumentsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class DocumentsTask extends TaskPrimaryCls {
    public DocumentsTask() {
        super.cls_id = 17;
        super.tsk_name = "Documents";
        super.db_instance = DocumentsDb.getInstance();
    }

    @Override
    protected List<FdvContentValues> getByParent(int parent_1, int parent_2, int parent_3) throws Exception {
        return null;
    }

    @Override
    protected Boolean del(int id, int parent_1, int parent_2) throws LockException, Exception {
        return DocumentsDb.getInstance().del_row(id);
    }

    @Override
    protected Boolean add(JSONObject jsonObjects) throws LockException, Exception {
        ContentValues cv = new ContentValues();
        cv.put("doc_id", jsonObjects.getInt("id"));
        // doc_type takes the document type id sent as "type_id".
        cv.put("doc_type", jsonObjects.getInt("type_id"));
        cv.put("doc_filename", jsonObjects.getString("filename"));
        cv.put("doc_name", jsonObjects.getString("name"));
        cv.put("doc_desc", jsonObjects.getString("desc"));
        // optInt gives 0 for an absent or non-numeric "pos", so only positive positions are
        // stored; others become NULL.
        if (jsonObjects.optInt("pos") > 0) {
            cv.put("doc_pos", jsonObjects.getInt("pos"));
        } else {
            cv.putNull("doc_pos");
        }
        // getInt throws when "size" is missing, and the document is not added.
        cv.put("doc_size", jsonObjects.getInt("size"));
        // Documents use the "date_created_en" key, not "date_created" as document types do.
        cv.put("doc_date_created", jsonObjects.getString("date_created_en"));
        if (DocumentsDb.getInstance().add_row(cv) == -1) {
            return false;
        } else {
            return true;
        }
    }
}
