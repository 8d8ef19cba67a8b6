package com.raltedor.components.form;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.display.FldObjEditDisplay;
import com.raltedor.components.exceptions.FormErrorException;
import com.raltedor.includes.Const;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.fld.ModelsDb;
import com.raltedor.includes.fld.ModelsFieldsDb;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Edits the advanced fields of the given models for one object of class cls_id, keyed by the
 * three object ids as in fld_object_values. Each field is shown by FldObjEditDisplay. Values are
 * stored as text: restricted values by name (several joined with ", "), booleans as 1 or 0, and
 * each changed value is flagged for export.
 */
public class ModelsForm
{
	private int obj_0;
	private int obj_1;
	private int obj_2;

	LinearLayout layout;

	// Field id to its input views, and field id to its type, in display order.
	LinkedHashMap<Integer, List<View>> fields = new LinkedHashMap<Integer, List<View>>();
	LinkedHashMap<Integer, Integer> types = new LinkedHashMap<Integer, Integer>();

	public ModelsForm(int cls_id, int obj_0, int obj_1, int obj_2, List<Integer> models)
	{
		this.obj_0 = obj_0;
		this.obj_1 = obj_1;
		this.obj_2 = obj_2;

		this.layout = new LinearLayout(Const.main_activity);
		this.layout.setOrientation(LinearLayout.VERTICAL);

		for ( Integer mdl_id : models )
		{
			Cursor model = ModelsDb.getInstance().get(mdl_id, cls_id);

			if ( model.moveToFirst() )
			{
				this.layout.addView(this.label(model.getString(model.getColumnIndex("name")), 20));

				Cursor flds = ModelsFieldsDb.getInstance().get(mdl_id);

				while ( flds.moveToNext() )
				{
					int fld_id = flds.getInt(flds.getColumnIndex("fld_id"));

					// A field shared by two models is shown once.
					if ( this.fields.containsKey(fld_id) )
						continue;

					List<View> views = FldObjEditDisplay.showField(fld_id, cls_id, obj_0, obj_1);

					if ( views.size() > 0 )
					{
						this.layout.addView(this.label(flds.getString(flds.getColumnIndex("fld_name")), 16));

						for ( View view : views )
							this.layout.addView(view);

						this.fields.put(fld_id, views);
						this.types.put(fld_id, flds.getInt(flds.getColumnIndex("fld_type")));
					}
				}
				flds.close();
			}
			model.close();
		}
	}

	private TextView label(String text, int size)
	{
		TextView label = new TextView(Const.main_activity);
		label.setText(text);
		label.setTextSize(size);
		label.setTextColor(ToolsRes.getColor(R.color.text));
		return label;
	}

	public LinearLayout getView()
	{
		return this.layout;
	}

	/**
	 * Shows the stored values of the object obj_id.
	 */
	public void populate(int obj_id)
	{
		this.obj_0 = obj_id;

		for ( Integer fld_id : this.fields.keySet() )
		{
			List<View> views = this.fields.get(fld_id);
			String value = FldObjValuesDb.getInstance().getString(this.obj_0, this.obj_1, this.obj_2, fld_id);

			switch ( this.types.get(fld_id) )
			{
				case 5:
					Spinner spinner = (Spinner) views.get(0);

					for ( int i = 0; i < spinner.getCount(); i++ )
					{
						if ( spinner.getItemAtPosition(i).toString().equals(value) )
							spinner.setSelection(i);
					}
					break;

				case 6:
					List<String> checked = Arrays.asList(value.split(", "));

					for ( View view : views )
						((CheckBox) view).setChecked(checked.contains(((CheckBox) view).getText().toString()));
					break;

				case 8:
					RadioGroup group = (RadioGroup) views.get(0);
					Boolean yes = FldObjValuesDb.getInstance().getBoolean(this.obj_0, this.obj_1, this.obj_2, fld_id);

					// The first button of form_boolean is yes, the second no.
					if ( yes != null )
						group.check(group.getChildAt(yes ? 0 : 1).getId());
					else
						group.clearCheck();
					break;

				default:
					((TextView) views.get(0)).setText(value);
					break;
			}
		}
	}

	/**
	 * The value of a field as it is stored, "" when none is entered.
	 */
	private String getValue(int fld_id)
	{
		List<View> views = this.fields.get(fld_id);

		switch ( this.types.get(fld_id) )
		{
			case 5:
				Object item = ((Spinner) views.get(0)).getSelectedItem();
				return item == null ? "" : item.toString();

			case 6:
				List<String> checked = new ArrayList<String>();

				for ( View view : views )
				{
					if ( ((CheckBox) view).isChecked() )
						checked.add(((CheckBox) view).getText().toString());
				}
				return TextUtils.join(", ", checked);

			case 8:
				RadioGroup group = (RadioGroup) views.get(0);

				if ( group.getCheckedRadioButtonId() == -1 )
					return "";
				return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())) == 0 ? "1" : "0";

			default:
				return ((TextView) views.get(0)).getText().toString();
		}
	}

	public void setReadonly(boolean status)
	{
		for ( List<View> views : this.fields.values() )
		{
			for ( View view : views )
			{
				view.setEnabled(!status);

				if ( view instanceof RadioGroup )
				{
					for ( int i = 0; i < ((RadioGroup) view).getChildCount(); i++ )
						((RadioGroup) view).getChildAt(i).setEnabled(!status);
				}
			}
		}
	}

	/**
	 * Every change is saved at once.
	 */
	public void setAutoSave()
	{
		for ( List<View> views : this.fields.values() )
		{
			FldObjEditDisplay.setChangeInterface(views, new FldObjEditDisplay.FldObjEditDisplayInterface() {
				@Override
				public void onChange()
				{
					try
					{
						if ( validate() )
							save();
					}
					catch ( FormErrorException e )
					{
						Tools.alertError(e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Numeric fields (types 3 and 4) must hold a number when they are filled.
	 */
	public Boolean validate()
	{
		Boolean error = false;

		for ( Integer fld_id : this.fields.keySet() )
		{
			int type = this.types.get(fld_id);

			if ( type == 3 || type == 4 )
			{
				EditText field = (EditText) this.fields.get(fld_id).get(0);
				field.setError(null);

				if ( !field.getText().toString().isEmpty() && !Tools.isDouble(field.getText().toString()) )
				{
					error = true;
					field.setError(ToolsRes.getString(R.string.value_must_be_number));
				}
			}
		}

		return !error;
	}

	/**
	 * Writes each value that differs from the stored one, flagged for export.
	 */
	public Boolean save() throws FormErrorException
	{
		for ( Integer fld_id : this.fields.keySet() )
		{
			String value = this.getValue(fld_id);

			if ( value.equals(FldObjValuesDb.getInstance().getString(this.obj_0, this.obj_1, this.obj_2, fld_id)) )
				continue;

			if ( !FldObjValuesDb.getInstance().set(this.obj_0, this.obj_1, this.obj_2, fld_id, value, true) )
				throw new FormErrorException("Une erreur est survenue lors de l'enregistrement des champs avancés.");
		}

		return true;
	}

	public void set_obj_id(int obj_id)
	{
		this.obj_0 = obj_id;
	}
}
