/*
 * Edits an existing note or creates a new one attached to an object, shown as a child of a
 * NotesFragment. With an "id" argument it loads that note, fills the fields and locks the note;
 * without one it needs "cls" and "obj_1" and starts blank. Save validates the input, writes the
 * row through FldObjNotesDb, unlocks the note and tells the parent to leave edit mode and rebuild
 * its list. Cancel does the same except for the write.
 */
package com.raltedor.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.asynctask.ImageAsyncTask;
import com.raltedor.includes.fld.FldObjNotesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;

public class NoteFragment extends ParentFragment {

    private EditText note_title;
    private EditText note_text;
    private Button note_cancel;
    private Button note_save;

    /**
     * Note id, where 0 means a new note; the fields below are the object class and up to three
     * object ids that a new note is attached to.
     */
    private Integer id = 0;
    private Integer cls_id = 0;
    private Integer obj_1 = 0;
    private Integer obj_2 = 0;
    private Integer obj_3 = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_note_edit, container, false);

        final
        Bundle bundle = this.getArguments();
        // getArguments is used without a null check, so an arguments Bundle is required; any
        // missing key leaves its value at 0.
        if(bundle.containsKey("id")) {
            id = bundle.getInt("id");
        }
        if(bundle.containsKey("cls")) {
            cls_id = bundle.getInt("cls");
        }
        if(bundle.containsKey("obj_1")) {
            obj_1 = bundle.getInt("obj_1");
        }
        if(bundle.containsKey("obj_2")) {
            obj_2 = bundle.getInt("obj_2");
        }
        if(bundle.containsKey("obj_3")) {
            obj_3 = bundle.getInt("obj_3");
        }

        // Neither a note to edit nor a complete target: for example id 0, cls 5 and obj_1 0 shows
        // the 404 layout instead of the editor.
        if(id.equals(0) && (cls_id.equals(0) || obj_1.equals(0))) {
            root = (LinearLayout) inflater.inflate(R.layout.fragment_404, container, false);
            return root;
        }

        // Auth User object
        FdvContentValues usr = UsersDb.getInstance().get_single(Authenticator.getUserId());
        // Shows the signed-in user's picture, not the note author's, and only when that user has a
        // positive img_id.
        if(usr != null) {
            // Author image
            Integer img_id = usr.getAsInteger("img_id");
            if (img_id > 0) {
                final ImageView view_author_img = (ImageView) root.findViewById(R.id.note_img);
                view_author_img.setTag(R.string.TAG_IMG_ID, img_id);
                new ImageAsyncTask(view_author_img, "250x250", true, img_id).execute();
            }
        }

        note_title = (EditText) root.findViewById(R.id.note_title);
        note_text = (EditText) root.findViewById(R.id.note_text);

        // Cancel button
        note_cancel = (Button) root.findViewById(R.id.note_cancel);

        note_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Releases the lock taken when an existing note was loaded; the casts require the
                // parent fragment to be a NotesFragment.
                FldObjNotesDb.getInstance().lock(id, false);
                ((NotesFragment) getParentFragment()).setEditMode(false);
                ((NotesFragment) getParentFragment()).init();
            }
        });

        // Save button
        note_save = (Button) root.findViewById(R.id.note_save);

        note_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A blank or whitespace-only title or content stops the save with an alert.
                if(note_title.getText().toString().trim().equals("")) {
                    Tools.alertError(ToolsRes.getString(R.string.please_add_title)); return;
                }

                if(note_text.getText().toString().trim().equals("")) {
                    Tools.alertError(ToolsRes.getString(R.string.please_add_comments)); return;
                }

                ContentValues saved_rows = new ContentValues();
                // An update carries only the id and the edited fields, so the class, object ids,
                // author and creation date keep their stored values; a new row gets all of them.
                if(id > 0) {
                    saved_rows.put("ono_id", id);
                } else {
                    saved_rows.put("ono_cls_id", cls_id);
                    saved_rows.put("ono_obj_id_0", obj_1);
                    saved_rows.put("ono_obj_id_1", obj_2);
                    saved_rows.put("ono_obj_id_2", obj_3);

                    saved_rows.put("ono_date_created", Strings.getCurrentDatetime());
                    saved_rows.put("ono_usr_id", Authenticator.getUserId());
                }
                saved_rows.put("ono_name", note_title.getText().toString());
                saved_rows.put("ono_content", note_text.getText().toString());
                saved_rows.put("ono_date_modified", Strings.getCurrentDatetime());

                // upd_row and add_row return -1 on failure; in that case the editor stays open, so
                // the typed text is kept.
                if (id > 0 && FldObjNotesDb.getInstance().upd_row(saved_rows) == -1) {
                    Tools.alertError(ToolsRes.getString(R.string.note_edit_error));
                } else if (id.equals(0) && FldObjNotesDb.getInstance().add_row(saved_rows) == -1) {
                    Tools.alertError(ToolsRes.getString(R.string.note_add_error));
                } else {
                    // Same exit path as cancel: unlock, clear the parent's edit mode and rebuild
                    // its list.
                    FldObjNotesDb.getInstance().lock(id, false);
                    ((NotesFragment) getParentFragment()).setEditMode(false);
                    ((NotesFragment) getParentFragment()).init();
                }
            }
        });


        // Only a returned row fills the fields, relabels the save button as an edit and locks the
        // note.
        Cursor cursor = FldObjNotesDb.getInstance().get(id);
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Notes
            note_title.setText(cursor.getString(cursor.getColumnIndex("name")));
            note_text.setText(cursor.getString(cursor.getColumnIndex("content")));
            note_save.setText(R.string.action_edit);
            FldObjNotesDb.getInstance().lock(id, true);
        }
        cursor.close();

        return root;
    }

}
