/*
 * Mirrors the notes attached to one object, identified by a class id and three object ids, between
 * the server and the local FldObjNotesDb table. set replaces the object's local notes with the
 * JSON array it receives from the server. send pushes a single local note back to the server,
 * choosing delete, create or update from an action code. After a create, send renumbers the local
 * row to the id the server returns. Both methods work through the FldObjNotesDb singleton. A
 * locked object makes set throw, and a locked note makes send return false for actions 1 and 2.
 */
package com.raltedor.sync.task.fld;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.components.exceptions.LockException;
import com.raltedor.includes.fld.FldObjNotesDb;
import com.raltedor.includes.tools.HttpLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FldObjNotesTask {

    /**
     * Replaces every local note of the object with the given array. The lock check comes before
     * the delete, so a locked object keeps its rows untouched. Deleting before inserting means a
     * null or empty array leaves the object with no notes. The parameters only select which rows
     * to delete; each inserted row takes its class and object ids from the note JSON itself. A
     * missing key makes getInt or getString throw after the delete, once earlier notes have
     * already been added.
     */
    public static Boolean set(int cls_id, int obj_id_0, int obj_id_1, int obj_id_2, JSONArray notes)throws LockException, Exception {
        if (FldObjNotesDb.getInstance().islock(cls_id, obj_id_0, obj_id_1, obj_id_2)) {
            throw new LockException("Lock sur les notes");
        }
        FldObjNotesDb.getInstance().del_row(cls_id, obj_id_0, obj_id_1, obj_id_2);
        if (notes != null && notes.length() > 0) {
            for (int i = 0; i < notes.length(); i++) {
                JSONObject obj_note = notes.getJSONObject(i);
                ContentValues val = new ContentValues();
                val.put("ono_id", obj_note.getInt("id"));
                val.put("ono_cls_id", obj_note.getInt("cls_id"));
                val.put("ono_obj_id_0", obj_note.getInt("obj_id_0"));
                val.put("ono_obj_id_1", obj_note.getInt("obj_id_1"));
                val.put("ono_obj_id_2", obj_note.getInt("obj_id_2"));
                val.put("ono_name", obj_note.getString("name"));
                val.put("ono_content", obj_note.getString("content"));
                val.put("ono_date_created", obj_note.getString("date_created_en"));
                val.put("ono_date_modified", obj_note.getString("date_modified_en"));
                // optInt returns 0 when usr_id is absent or not numeric, so a missing or zero user
                // is stored as SQL NULL rather than 0.
                if (obj_note.optInt("usr_id") > 0) {
                    val.put("ono_usr_id", obj_note.getInt("usr_id"));
                } else {
                    val.putNull("ono_usr_id");
                }
                FldObjNotesDb.getInstance().add_row(val);

            }
        }
        return true;
    }

    // action : 1 = ajout, 2 = modification, 3 = suppression
    public static Boolean send(Integer action, Integer note_id) throws JSONException, Exception {
        // Deletion sends only the id; it never reads the local row or checks its lock.
        if (action == 3) {
            HttpLoader httpLoader = new HttpLoader("/notes/", "DELETE");
            httpLoader.addParameter("id", note_id);
            JSONObject json = httpLoader.loadObject();
            if (!json.getBoolean("result")) {
                throw new Exception("Erreur de suppression de la note : " + json.getString("message"));
            } else {
                return true;
            }
        } else {
            if (FldObjNotesDb.getInstance().islock(note_id)) {
                return false;
            }
            // A missing local row counts as success: nothing is sent and true is returned, with
            // the cursor closed if it exists.
            Cursor c = FldObjNotesDb.getInstance().get(note_id);
            if (c == null || c.getCount() == 0) {
                if (c != null) {
                    c.close();
                }
                return true;
            }
            // The finally block closes the cursor on every path, including when loadObject or a
            // server refusal throws.
            try {
            c.moveToFirst();
            // Create and update share this POST loader carrying name and content. Case 2 switches
            // it to PUT and adds the id.
            HttpLoader httpLoader = new HttpLoader("/notes/", "POST");
            httpLoader.addParameter("name", c.getString(c.getColumnIndex("name")));
            httpLoader.addParameter("content", c.getString(c.getColumnIndex("content")));
            switch (action) {
                case 1:
                    httpLoader.addParameter("cls_id", c.getInt(c.getColumnIndex("cls_id")));
                    httpLoader.addParameter("obj_id_0", c.getInt(c.getColumnIndex("obj_id_0")));
                    httpLoader.addParameter("obj_id_1", c.getInt(c.getColumnIndex("obj_id_1")));
                    httpLoader.addParameter("obj_id_2", c.getInt(c.getColumnIndex("obj_id_2")));
                    httpLoader.addParameter("date_created", c.getString(c.getColumnIndex("date_created_en")));
                    httpLoader.addParameter("date_modified", c.getString(c.getColumnIndex("date_modified_en")));
                    httpLoader.addParameter("usr_id", c.getInt(c.getColumnIndex("usr_id")));


                    JSONObject json = httpLoader.loadObject();
                    if (!json.getBoolean("result")) {
                        throw new Exception("Erreur d'exportation de la note : " + json.getString("message"));
                    }
                    // The server assigns its own id to a created note. When that id differs from
                    // the local one, for example local 12 and server 3051, switch_id renumbers the
                    // local row to 3051. Later updates read the id from that row.
                    Integer id_ret = json.getJSONObject("content").getInt("id");
                    if (!id_ret.equals(note_id)) {
                        FldObjNotesDb.getInstance().switch_id(note_id, id_ret);
                    }
                    break;
                case 2:
                    httpLoader.setMethod("PUT");
                    httpLoader.addParameter("id", c.getInt(c.getColumnIndex("id")));
                    JSONObject jsonk = httpLoader.loadObject();
                    if (!jsonk.getBoolean("result")) {
                        throw new Exception("Erreur d'exportation de la note : " + jsonk.getString("message"));
                    }
                    break;
                default:
                    c.close();
                    return false;
            }
            } finally {
                c.close();
            }

        }
        return true;
    }

}
