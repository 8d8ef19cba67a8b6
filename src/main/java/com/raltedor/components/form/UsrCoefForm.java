/*
 * Edits one numeric coefficient stored per user in FldObjValuesDb. populate loads the stored text
 * when given a user record, validate accepts an empty field or a number of at least 1, and save
 * either writes the text or, when the field is empty, deletes the stored value.
 */
package com.raltedor.components.form;

import android.content.ContentValues;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.exceptions.FormErrorException;
import com.raltedor.includes.Const;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.ToolsRes;

public class UsrCoefForm extends Form
{
	private int usr_id 			= 0;
	TextView usr_coef;
	/**
	 * Parsed by validate only for the range check; save stores the field text, not this number.
	 */
	float coef_value;

	public UsrCoefForm()
	{
		this.layout = (LinearLayout) this.inflater.inflate(R.layout.form_usr_coef, null);
		this.usr_coef = (EditText) this.layout.findViewById(R.id.usr_coef);
		this.populate(null);
	}

	public ViewGroup getView()
	{
		return this.layout;
	}

	public Boolean validate()
	{
		Boolean error = false;

		if ( !this.usr_coef.getText().toString().isEmpty() )
		{
			try
			{
				this.coef_value = Float.parseFloat(this.usr_coef.getText().toString());
			}
			catch ( NumberFormatException e )
			{
				// Text that is not a number is flagged by the check below.
				this.coef_value = 0;
			}

			// Values under 1 are rejected, e.g. "0.5" fails and "1.2" passes; an empty field skips
			// the check because save treats it as a removal.
			if ( this.coef_value < 1 )
			{
				this.usr_coef.setError(ToolsRes.getString(R.string.coef_must_be_min_1));
				error = true;
			}
		}

		return !error;
	}

	public void populate(ContentValues values)
	{
		// Without a record the field stays empty and usr_id stays 0 unless set_usr_id is called.
		if ( values != null && values.getAsInteger("id") > 0 )
		{
			this.usr_id = values.getAsInteger("id");

			/* Load the coef field (field 3570) */
			String coef = FldObjValuesDb.getInstance().getString(this.usr_id,
							0,
							0,
							3570
			);
			
			// A null or empty stored value leaves the field as it was.
			if ( coef != null && !coef.equals("") )
			{
				/* Coefficient exists */
				this.usr_coef.setText(coef);
			}
		}
	}

	public Boolean save() throws FormErrorException
	{
		/*----------------------------------------------------------------
			Coef
		----------------------------------------------------------------*/
		if ( !this.usr_coef.getText().toString().isEmpty() )
		{
			/* Add or update the coef */
			if ( FldObjValuesDb.getInstance().set(this.usr_id,
								0,
								0,
								Const.FLD.PDV_COEF_FINAL,
								this.usr_coef.getText().toString()
				).equals(-1) )
			{
				throw new FormErrorException("Une erreur est survenue lors de l'enregistrement du coefficient");
			}
		}
		else
		{
			/* Remove the existing coefficient */
			ContentValues coef_array = new ContentValues();
			// The delete is keyed by the configured language, the user id, two zero object ids and
			// the field id.
			coef_array.put("pv_lng_code", ConfigDb.getString("i18n_lng"));
			coef_array.put("pv_obj_id_0", this.usr_id);
			coef_array.put("pv_obj_id_1", 0);
			coef_array.put("pv_obj_id_2", 0);
			coef_array.put("pv_fld_id", Const.FLD.PDV_COEF_FINAL);

			if ( !FldObjValuesDb.getInstance().del_row(coef_array) )
			{
				throw new FormErrorException("Une erreur est survenue lors de la suppression du coefficient");
			}
		}

		return true;
	}

	public void setReadonly(Boolean status)
	{
		Boolean readonly = !status;
	}

	public void set_usr_id(int usr_id)
	{
		// Lets a caller supply the user id without a record, so save can target a user that
		// populate never loaded.
		this.usr_id = usr_id;
	}
}
