/*
 * Edits one free-text note attached to a user through FldObjNotesDb. populate loads the first
 * matching note and remembers its id; save then updates that note, or adds a new one when none
 * existed and the text is non-empty. validate accepts any input, and save refuses to run without a
 * user id.
 */
package com.raltedor.components.form;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;

import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.exceptions.FormErrorException;
import com.raltedor.includes.fld.FldObjNotesDb;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;

public class UsrCommentsForm extends Form
{
	private int usr_id 			= 0;
	/**
	 * Id of the loaded note; 0 makes save insert instead of update.
	 */
	private int note_id			= 0;

	EditText usr_comments;

	public UsrCommentsForm()
	{
		this.layout = (ViewGroup) this.inflater.inflate(R.layout.form_usr_comments, null);
		this.usr_comments = (EditText) this.layout.findViewById(R.id.usr_comments);
		this.populate(null);
	}

	public ViewGroup getView()
	{
		return this.layout;
	}

	public Boolean validate()
	{
		Boolean error = false;

		return !error;
	}

	public void populate(ContentValues values)
	{
		if ( values != null && values.getAsInteger("id") > 0 )
		{
			this.usr_id = values.getAsInteger("id");

			/* Is there any notes for the current user? */
			Cursor notes = FldObjNotesDb.getInstance().get(
					2,
					this.usr_id,
					0,
					0
			);

			// Only the first row is read when several notes match.
			if ( notes.getCount() > 0 )
			{
				/* Notes exist for the user */
				notes.moveToFirst();
				
				this.note_id = notes.getInt(notes.getColumnIndex("id"));
				this.usr_comments.setText(notes.getString(notes.getColumnIndex("content")));
			}

			// Closed whether or not a row was read, since the cursor is opened either way.
			notes.close();
		}
	}

	public Boolean save() throws FormErrorException
	{
		// A user id is required, from populate or set_usr_id.
		if ( this.usr_id == 0 )
		{
			throw new FormErrorException(ToolsRes.getString(R.string.error_comment_usr_id));
		}

		/* Save the note */
		ContentValues note_data = new ContentValues();
		note_data.put("ono_cls_id", 2);
		note_data.put("ono_obj_id_0", this.usr_id);
		note_data.put("ono_obj_id_1", 0);
		note_data.put("ono_obj_id_2", 0);
		note_data.put("ono_name", ToolsRes.getString(R.string.usr_comments));
		note_data.put("ono_content", this.usr_comments.getText().toString());
		note_data.put("ono_date_modified", Strings.getCurrentDatetime());
		// The logged-in user is recorded as author on both add and update.
		note_data.put("ono_usr_id", Authenticator.getUserId());

		// With no existing note and empty text nothing is written and save still returns true; an
		// existing note is updated even to empty content.
		if ( this.note_id == 0 )
		{
			/* Add the note to the user */
			if ( !this.usr_comments.getText().toString().isEmpty() )
			{
				/* New note: set the creation date */
				note_data.put("ono_date_created", Strings.getCurrentDatetime());

				if ( FldObjNotesDb.getInstance().add_row(note_data) == -1 )
				{
					throw new FormErrorException(ToolsRes.getString(R.string.comment_add_error));
				}
			}
		}
		else
		{
			/* Edit the note */
			note_data.put("ono_id", this.note_id);

			if ( FldObjNotesDb.getInstance().upd_row(note_data) == -1 )
			{
				throw new FormErrorException(ToolsRes.getString(R.string.comment_edit_error));
			}
		}

		return true;
	}

	public void setReadonly(Boolean status)
	{
		Boolean readonly = !status;

		/* Disable or enable fields */
		this.usr_comments.setEnabled(readonly);
	}

	public void set_usr_id(int usr_id)
	{
		this.usr_id = usr_id;
	}
}
