package com.raltedor.components.form;

import android.content.ContentValues;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.exceptions.FormErrorException;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersAddressDb;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.includes.users.UsersProfilesDb;

/**
 * Edits the contact of one profile of a customer: a user of that profile whose parent is the
 * customer, with its own invoicing address holding the name, function and phones. usr_id 0 means a
 * new contact; an empty new contact is not saved.
 */
public class ContactsForm extends Form
{
	private int prf_id					= 0;
	private int parent_id				= 0;
	private int usr_id					= 0;
	private int adr_id					= 0;
	// With mandatory, validate() refuses the form until the contact has a last name.
	private Boolean mandatory			= false;

	EditText contact_lastname;
	EditText contact_firstname;
	EditText contact_function;
	EditText contact_email;
	EditText contact_phone;
	EditText contact_mobile;

	public ContactsForm(int prf_id, Boolean mandatory)
	{
		this.prf_id = prf_id;
		this.mandatory = mandatory;

		this.layout = new LinearLayout(Const.main_activity);
		((LinearLayout) this.layout).setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(Const.main_activity);
		title.setText(UsersProfilesDb.getInstance().getName(prf_id));
		title.setTextSize(20);
		title.setTextColor(ToolsRes.getColor(R.color.text));
		this.layout.addView(title);

		this.contact_lastname	= this.addField("Nom");
		this.contact_firstname	= this.addField("Prénom");
		this.contact_function	= this.addField("Fonction");
		this.contact_email		= this.addField("E-mail");
		this.contact_phone		= this.addField(ToolsRes.getString(R.string.phone_short));
		this.contact_mobile		= this.addField(ToolsRes.getString(R.string.mobile_phone));
	}

	private EditText addField(String hint)
	{
		EditText field = (EditText) this.inflater.inflate(R.layout.form_edittext, null);
		field.setHint(hint);
		this.layout.addView(field);
		return field;
	}

	public ViewGroup getView()
	{
		return this.layout;
	}

	private Boolean isEmpty()
	{
		return this.contact_lastname.getText().toString().isEmpty()
				&& this.contact_firstname.getText().toString().isEmpty()
				&& this.contact_function.getText().toString().isEmpty()
				&& this.contact_email.getText().toString().isEmpty()
				&& this.contact_phone.getText().toString().isEmpty()
				&& this.contact_mobile.getText().toString().isEmpty();
	}

	public Boolean validate()
	{
		Boolean error = false;

		this.contact_lastname.setError(null);
		this.contact_email.setError(null);

		// A contact is asked for its last name once anything is typed, or always when mandatory.
		if ( (this.mandatory || !this.isEmpty()) && this.contact_lastname.getText().toString().isEmpty() )
		{
			error = true;
			this.contact_lastname.setError(ToolsRes.getString(R.string.mandatory_field));
		}

		if ( !this.contact_email.getText().toString().isEmpty() && !Strings.isEmail(this.contact_email.getText().toString()) )
		{
			error = true;
			this.contact_email.setError(ToolsRes.getString(R.string.please_check_email));
		}

		return !error;
	}

	/**
	 * values is a row of UsersDb.get: the contact's id, email and the fields of its invoicing
	 * address.
	 */
	public void populate(ContentValues values)
	{
		if ( values != null && values.getAsInteger("id") > 0 )
		{
			this.usr_id = values.getAsInteger("id");
			this.adr_id = values.getAsInteger("adr_invoices");

			this.contact_lastname.setText(values.getAsString("adr_lastname"));
			this.contact_firstname.setText(values.getAsString("adr_firstname"));
			this.contact_function.setText(values.getAsString("adr_desc"));
			this.contact_email.setText(values.getAsString("email"));
			this.contact_phone.setText(values.getAsString("phone"));
			this.contact_mobile.setText(values.getAsString("mobile"));
		}
	}

	/**
	 * Writes the contact user, then its address, at the postal address of the customer.
	 */
	public Boolean save() throws FormErrorException
	{
		if ( this.usr_id == 0 && this.isEmpty() )
			return true;

		if ( this.parent_id == 0 )
			throw new FormErrorException(ToolsRes.getString(R.string.error_contact_usr_id));

		ContentValues values = new ContentValues();
		values.put("usr_email", this.contact_email.getText().toString());

		if ( this.usr_id == 0 )
		{
			values.put("usr_ref", "");
			values.put("usr_prf_id", this.prf_id);
			values.put("usr_parent_id", this.parent_id);
			values.put("usr_prc_id", UsersDb.getInstance().get_prc_id(this.parent_id));
			values.put("usr_seller_id", Authenticator.getSellerId());

			this.usr_id = UsersDb.getInstance().add_row(values);

			if ( this.usr_id == -1 )
			{
				this.usr_id = 0;
				throw new FormErrorException("Une erreur est survenue lors de la création du contact.");
			}
		}
		else
		{
			values.put("usr_id", this.usr_id);

			if ( UsersDb.getInstance().upd_row(values) == -1 )
				throw new FormErrorException("Une erreur est survenue lors de la modification du contact.");
		}

		ContentValues adr_vals = new ContentValues();
		adr_vals.put("adr_type_id", 1);
		adr_vals.put("adr_firstname", this.contact_firstname.getText().toString());
		adr_vals.put("adr_lastname", this.contact_lastname.getText().toString());
		adr_vals.put("adr_desc", this.contact_function.getText().toString());
		adr_vals.put("adr_phone", this.contact_phone.getText().toString());
		adr_vals.put("adr_mobile", this.contact_mobile.getText().toString());
		adr_vals.put("adr_usr_id", this.usr_id);

		if ( this.adr_id == 0 )
		{
			FdvContentValues parent = UsersDb.getInstance().get_single(this.parent_id);

			adr_vals.put("adr_address1", parent.getAsString("address1"));
			adr_vals.put("adr_address2", parent.getAsString("address2"));
			adr_vals.put("adr_address3", parent.getAsString("address3"));
			adr_vals.put("adr_postal_code", parent.getAsString("zipcode"));
			adr_vals.put("adr_city", parent.getAsString("city"));
			adr_vals.put("adr_country", parent.getAsString("country"));
			adr_vals.put("adr_date_created", Strings.getCurrentDatetime());

			this.adr_id = UsersAddressDb.getInstance().add_row(adr_vals);

			if ( this.adr_id == -1 )
			{
				this.adr_id = 0;
				throw new FormErrorException("Une erreur est survenue lors de l'ajout de l'adresse du contact.");
			}

			if ( !UsersDb.getInstance().set_inv_address(this.usr_id, this.adr_id) )
				throw new FormErrorException("Erreur lors de l'attachement de l'adresse au contact");
		}
		else
		{
			adr_vals.put("adr_id", this.adr_id);

			if ( UsersAddressDb.getInstance().upd_row(adr_vals) == -1 )
				throw new FormErrorException("Une erreur est survenue lors de la modification de l'adresse du contact.");
		}

		return true;
	}

	public void setReadonly(Boolean status)
	{
		Boolean readonly = !status;

		this.contact_lastname.setEnabled(readonly);
		this.contact_firstname.setEnabled(readonly);
		this.contact_function.setEnabled(readonly);
		this.contact_email.setEnabled(readonly);
		this.contact_phone.setEnabled(readonly);
		this.contact_mobile.setEnabled(readonly);
	}

	public void set_parent_id(int parent_id)
	{
		this.parent_id = parent_id;
	}
}
