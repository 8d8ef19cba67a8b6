/*
 * Builds and drives the edit screen for a customer account and its invoicing address, on top of
 * the Form base class that supplies the inflater and layout field. The constructor inflates the
 * layout, wires the address-type spinner and calls populate(null), so a blank form already
 * reflects the configured default type. populate fills the widgets from a record, validate checks
 * them and sets per-field errors, and save writes the user row, default payment methods for a new
 * user and the address row, then links them. The address type held in adr_type is shared by all of
 * these: it picks which rows are visible, whether civility is required and which profile a new
 * user gets.
 */
package com.raltedor.components.form;

import android.content.ContentValues;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.exceptions.FormErrorException;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.prices.PricesCategoriesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersAddressDb;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.includes.users.UsersPaymentTypesDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsersForm extends Form
{
	/**
	 * Zero means a new, unsaved user; save sets it from the insert, so later saves update instead
	 * of insert.
	 */
	private int usr_id 					= 0;
	/**
	 * Email as loaded by populate; validate skips the uniqueness lookup while the field still
	 * equals it, so a user keeping their own address is not reported as a duplicate.
	 */
	private String cur_usr_email		= "";
	/**
	 * Id of the invoicing address; 0 makes save insert a new address row, any other value makes it
	 * update that row.
	 */
	private int adr_id 					= 0;
	/**
	 * Address type key, one of the keys of types (1 to 4); per checkAddressType, 1 is a particular
	 * and 2 a professional.
	 */
	int adr_type						= 0;
	/**
	 * Uppercase country name matched against the uppercased spinner entries; it stays at this
	 * value when the loaded record has an empty country.
	 */
	String current_country				= "FRANCE";

	/**
	 * Maps each address type key to its spinner position, e.g. type 3 to position 2; populate
	 * reads it forward and the spinner listener searches it backward.
	 */
	HashMap<Integer, Integer> types 	= new HashMap<Integer, Integer>();

	Spinner usr_adr_type;
	RadioGroup usr_civ;
	EditText usr_firstname;
	EditText usr_lastname;
	EditText usr_society;
	EditText usr_siret;

	EditText usr_phone;
	EditText usr_mobile;
	EditText usr_email;

	EditText usr_address1;
	EditText usr_address2;
	EditText usr_address3;
	EditText usr_zipcode;
	EditText usr_city;
	Spinner usr_country;

	EditText usr_fax;

	EditText usr_naf;
	EditText usr_tva;

	Spinner usr_new_prc;
	TextView usr_prc_selected;

	/**
	 * Price category id for the user; it stays 0 unless populate or the price spinner sets it, and
	 * save replaces 0 or below with default_prc_id for a new user.
	 */
	int usr_current_prc;
	/**
	 * Records loaded from PricesCategoriesDb; the spinner adapter holds the same records in the
	 * same order, so an index found in this list is also a spinner position.
	 */
	List<FdvContentValues> prc_cat_list;

	public UsersForm()
	{
		// Read before populate(null) below, which selects this type in the spinner and shows the
		// matching rows.
		this.adr_type = ConfigDb.getInt("default_adr_type");

		this.types.put(1, 0);
		this.types.put(2, 1);
		this.types.put(3, 2);
		this.types.put(4, 3);

		this.layout = (ViewGroup) this.inflater.inflate(R.layout.form_users, null);

		this.usr_adr_type 		= (Spinner)this.layout.findViewById(R.id.adr_type);
		this.usr_civ 			= (RadioGroup)this.layout.findViewById(R.id.usr_civ);
		this.usr_firstname 		= (EditText)this.layout.findViewById(R.id.usr_firstname);
		this.usr_lastname 		= (EditText)this.layout.findViewById(R.id.usr_lastname);
		this.usr_society 		= (EditText)this.layout.findViewById(R.id.usr_society);
		this.usr_siret 			= (EditText)this.layout.findViewById(R.id.usr_siret);
		this.usr_phone 			= (EditText)this.layout.findViewById(R.id.usr_phone);
		this.usr_mobile 		= (EditText)this.layout.findViewById(R.id.usr_mobile);
		this.usr_email 			= (EditText)this.layout.findViewById(R.id.usr_email);
		this.usr_email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		this.usr_address1 		= (EditText)this.layout.findViewById(R.id.usr_address1);
		this.usr_address2 		= (EditText)this.layout.findViewById(R.id.usr_address2);
		this.usr_address3 		= (EditText)this.layout.findViewById(R.id.usr_address3);
		this.usr_zipcode 		= (EditText)this.layout.findViewById(R.id.usr_zipcode);
		this.usr_city 			= (EditText)this.layout.findViewById(R.id.usr_city);
		this.usr_country 		= (Spinner)this.layout.findViewById(R.id.usr_country);

		this.usr_fax 			= (EditText)this.layout.findViewById(R.id.usr_fax);
		this.usr_naf 			= (EditText)this.layout.findViewById(R.id.usr_naf);
		this.usr_tva 			= (EditText)this.layout.findViewById(R.id.usr_tva);
		this.usr_new_prc 		= (Spinner)this.layout.findViewById(R.id.usr_new_prc);
		this.usr_prc_selected	= (TextView)this.layout.findViewById(R.id.usr_prc_selected);

		this.usr_adr_type.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			// Position i is turned back into a type key by scanning types for the entry whose
			// value is i, e.g. position 1 yields type 2.
			public void onItemSelected(AdapterView adapter, View v, int i, long lng)
			{
				/* Get the index key of the selected spinner item */
				for (Map.Entry<Integer, Integer> entry : types.entrySet())
				{
					if ( entry.getValue().equals(i) )
						adr_type = entry.getKey();
				}

				// Re-run on each change so the visible rows follow the chosen type.
				checkAddressType();
			}

			public void onNothingSelected(AdapterView<?> v) {}
		});

		// With null no record is loaded; only the type, country and price category controls get
		// their defaults.
		populate(null);
	}

	public ViewGroup getView()
	{
		return this.layout;
	}

	/**
	 * Runs every check even after one fails, so all faulty fields get their message at once;
	 * returns true only when no check failed.
	 */
	public Boolean validate()
	{
		Boolean error = false;

        // Clear messages from the previous run first, otherwise a corrected field would keep its
        // old error.
        this.usr_email.setError(null);
        this.usr_address1.setError(null);
        this.usr_zipcode.setError(null);
        this.usr_city.setError(null);
        this.usr_siret.setError(null);

        /* Validates the email, if any */
        if ( !this.usr_email.getText().toString().isEmpty() )
        {
            // An empty email is allowed; only a non-empty one must have email syntax and be free.
            if ( !Strings.isEmail(this.usr_email.getText().toString()) )
            {
				error = true;
				this.usr_email.setError(ToolsRes.getString(R.string.please_check_email));
            }
            else
            {
	            /* Is the email used by another user? */
	            if ( !this.cur_usr_email.equals(this.usr_email.getText().toString()) && !UsersDb.getInstance().isEmailFree(this.usr_email.getText().toString()) )
	            {
					error = true;
					this.usr_email.setError(ToolsRes.getString(R.string.usr_email_is_already_in_use));
	            }
	        }
	    }

        /* Validates the first address line */
        if ( this.usr_address1.getText().toString().isEmpty() )
        {
	        error = true;
	        this.usr_address1.setError(ToolsRes.getString(R.string.adr_is_mandatory));
        }

        /* Validates the postal code */
        if ( this.usr_zipcode.getText().toString().isEmpty() )
        {
	        error = true;
	        this.usr_zipcode.setError(ToolsRes.getString(R.string.zipcode_is_mandatory));
        }

        /* Validates the city */
        if ( this.usr_city.getText().toString().isEmpty() )
        {
	        error = true;
	        this.usr_city.setError(ToolsRes.getString(R.string.city_is_mandatory));
        }

        /* Validates the gentle for a contact */
        if ( this.adr_type != 2 && this.usr_civ.getCheckedRadioButtonId() == -1 )
        {
	        // Civility is required for every type except 2, whose civility row checkAddressType
	        // hides; a RadioGroup has no error text, so an alert is shown instead.
	        error = true;
	        Tools.alertError(ToolsRes.getString(R.string.gentle_is_mandatory));
        }

        /* Validates the siret - Check for a number and its length */
        if ( !this.usr_siret.getText().toString().isEmpty() )
        {
        	// Dots and spaces are stripped as save does, e.g. "123 456 789 00012" becomes 14
        	// digits.
        	String siret = this.usr_siret.getText().toString().replace(".", "").replace(" ", "");

        	// Length and checksum are checked independently; when both fail, the checksum message
        	// set below replaces the length message on the field.
        	if ( siret.length() != 14 )
        	{
        		error = true;
        		this.usr_siret.setError(ToolsRes.getString(R.string.siret_must_be_14chars));
        	}

        	if ( !this.isSiretSyntaxValide(siret) )
        	{
	    		error = true;
	    		this.usr_siret.setError(ToolsRes.getString(R.string.siret_is_invalid));
	    		Tools.alertError(ToolsRes.getString(R.string.siret_is_invalid));
        	}
        }

		return !error;
	}

	/**
	 * Validates a SIRET number (Luhn checksum over its digits)
	 */
	private boolean isSiretSyntaxValide(String siret)
	{
		int _total = 0;

		for ( int i = 0; i < siret.length(); i++ )
		{
			// Non-digits add nothing but still keep their index, so they shift which later digits
			// count as even positions.
			if ( !Character.isDigit(siret.charAt(i)) )
			{
				continue;
			}

			int _single_number;

			// Even indices are doubled and reduced by 9 when above 9, e.g. 7 gives 14 then 5; for
			// 14 characters this doubles every second digit from the right. Example:
			// "00000000000018" gives 2 at index 12 plus 8 at index 13, total 10, so it passes.
			if ( i % 2 == 0 )
			{
				_single_number = Integer.parseInt(String.valueOf(siret.charAt(i))) * 2;
				_single_number = _single_number > 9 ? _single_number - 9 : _single_number;
			}
			else
			{
				_single_number = Integer.parseInt(String.valueOf(siret.charAt(i)));
			}

			_total += _single_number;
		}

        return (_total % 10) == 0;
	}

	public void populate(ContentValues values)
	{
		// A record with an id above 0 means editing an existing user; otherwise only the defaults
		// below are applied.
		if ( values != null && values.getAsInteger("id") > 0 )
		{
			this.usr_id = values.getAsInteger("id");
			this.adr_type = values.getAsInteger("type_id");

			/* Title */
			View radio = this.usr_civ.findViewWithTag(String.valueOf(values.getAsInteger("title_id")));
			// Radio buttons carry their title id as a string tag; save parses the same tag back to
			// an integer, so tags must stay integer strings.
			if ( radio != null )
				this.usr_civ.check(radio.getId());

			this.usr_firstname.setText(values.getAsString("adr_firstname"));
			this.usr_lastname.setText(values.getAsString("adr_lastname"));

			this.usr_society.setText(values.getAsString("society"));
			this.usr_siret.setText(values.getAsString("siret"));

			this.usr_phone.setText(values.getAsString("phone"));
			this.usr_mobile.setText(values.getAsString("mobile"));
			this.usr_email.setText(values.getAsString("email"));
			// Kept so validate can tell an unchanged email from a new one.
			this.cur_usr_email = values.getAsString("email");

			this.usr_address1.setText(values.getAsString("address1"));
			this.usr_address2.setText(values.getAsString("address2"));
			this.usr_address3.setText(values.getAsString("address3"));
			this.usr_zipcode.setText(values.getAsString("zipcode"));
			this.usr_city.setText(values.getAsString("city"));

			this.usr_fax.setText(values.getAsString("fax"));

			this.usr_naf.setText(values.getAsString("naf"));
			this.usr_tva.setText(values.getAsString("taxcode"));

			this.usr_current_prc = values.getAsInteger("prc_id");

			// An empty country keeps the current value, FRANCE unless set earlier.
			if ( !values.getAsString("country").equals("") )
				this.current_country = values.getAsString("country");

			/* Title tab */
			String title = values.getAsString("society");
			// The tab title is the company name, or first and last name joined by a space when the
			// company is empty.
			if ( title.equals("") )
				title = values.getAsString("adr_firstname") + " " + values.getAsString("adr_lastname");
			
			((TextView) this.layout.findViewById(R.id.tab_title)).setText(title);
		}

		// adr_type must be a key of types here, whether it came from config or from the record.
		this.usr_adr_type.setSelection(this.types.get(this.adr_type));

		/* The form fields for the current address type */
		this.checkAddressType();

		// Selects the entry whose uppercased text equals current_country; with no match the
		// spinner selection is left as it was.
		ArrayAdapter adapter = (ArrayAdapter) this.usr_country.getAdapter(); 
	
		for ( int i = 0; i < adapter.getCount(); i++ )
		{
			if ( ((String) adapter.getItem(i)).toUpperCase().equals(this.current_country) )
			{
				this.usr_country.setSelection(i);
				break;
			}
		}

		/* Prices category selection */
		if ( ConfigDb.getBoolean("fdv_usr_edit_prc") )
		{
			// This block runs only when fdv_usr_edit_prc is enabled; both price views are hidden
			// first and at most one is shown below, so with an empty category list both stay
			// hidden.
			this.layout.findViewById(R.id.usr_prc_selected_wrap).setVisibility(View.GONE);
			this.layout.findViewById(R.id.usr_prc_spinner_wrap).setVisibility(View.GONE);

			this.prc_cat_list = CursorDb.toArray(PricesCategoriesDb.getInstance().get(0));
			List<FdvContentValues> list = new ArrayList<FdvContentValues>();

			if ( this.prc_cat_list.size() > 0 )
			{
				for ( FdvContentValues v : this.prc_cat_list )
				{
					// Marks name as the column to print for each record before they go into the
					// spinner adapter.
					v.setPrintableCol("name");
					list.add(v);
				}

				if ( values != null && values.getAsInteger("id") > 0 )
				{
					/*--------------------------------------------------------*
					 * CURRENT PRICES CATEGORY : USR_CURRENT_PRC
					 *     If we edit an existing user, we can only display the
					 *     price list of the user. We can't change it.
					 *--------------------------------------------------------*/
					this.layout.findViewById(R.id.usr_prc_selected_wrap).setVisibility(View.VISIBLE);

					// If the user's category is not in the list, the configured default is shown
					// instead; nothing is written back to the user here.
					if ( Strings.get_index_of(this.prc_cat_list, "id", this.usr_current_prc) == -1 )
						this.usr_current_prc = ConfigDb.getInt("default_prc_id");

					this.usr_prc_selected.setText(
							this.prc_cat_list.get(Strings.get_index_of(this.prc_cat_list, "id", this.usr_current_prc))
									.getAsString("name")
					);
					
					this.usr_prc_selected.setTypeface(null, Typeface.NORMAL);
				}
				else
				{
					/*----------------------------------------------------------------*
					 * CHANGE THE CURRENT PRICES CATEGORY : USR_CURRENT_PRC
					 *     It is a new user, there is no prices category yet.
					 *     We need to allow the admin to select it.
					 *----------------------------------------------------------------*/
					this.layout.findViewById(R.id.usr_prc_spinner_wrap).setVisibility(View.VISIBLE);

					// Backed by list, which holds the records in prc_cat_list order, so
					// get_index_of on prc_cat_list gives spinner positions.
					ArrayAdapter<FdvContentValues> adapter0 = new ArrayAdapter<FdvContentValues>(
						Const.main_activity, R.layout.simple_spinner_item, list
					);
					adapter0.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					this.usr_new_prc.setAdapter(adapter0);

					/* Select the default prices category */
					this.usr_current_prc = ConfigDb.getInt("default_prc_id");
					// Preselects the default category; the listener below then keeps
					// usr_current_prc in step with the chosen entry.
					this.usr_new_prc.setSelection(Strings.get_index_of(this.prc_cat_list, "id", this.usr_current_prc));

					/* When the selection changed */
					this.usr_new_prc.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> spinner, View v, int i, long l)
						{
							FdvContentValues record = (FdvContentValues) spinner.getItemAtPosition(i);
							// save reads this id when it inserts the new user.
							usr_current_prc = record.getAsInteger("id");
						}

						@Override
						public void onNothingSelected(AdapterView<?> adapterView) {}
					});
				}
			}
		}
	}

	public Boolean save() throws FormErrorException
	{
		Boolean new_user = false;
		ContentValues values = new ContentValues();

		/* Users object */
		values.put("usr_naf", this.usr_naf.getText().toString());
		values.put("usr_taxcode", this.usr_tva.getText().toString());
		values.put("usr_email", this.usr_email.getText().toString());

		/*---------------------*
		 * USR_ID == 0         *
		 *   Add a new user    *
		 *---------------------*/
		if ( this.usr_id == 0 )
		{
			new_user = true;
			values.put("usr_ref", "");
			
			/* Set the profile according to the address type */
			values.put("usr_prf_id", 3);
			
			// New users get profile 3, or profile 2 when the address type is 1.
			if ( this.adr_type == 1 )
				values.put("usr_prf_id", 2);

			// Covers a form where no category was chosen, e.g. fdv_usr_edit_prc disabled, which
			// leaves usr_current_prc at 0.
			if ( this.usr_current_prc <= 0 )
				this.usr_current_prc = ConfigDb.getInt("default_prc_id");

			values.put("usr_prc_id", this.usr_current_prc);

			/* Add the seller ID */
			values.put("usr_seller_id", Authenticator.getSellerId());

			// Once the insert succeeds, usr_id is non-zero, so a later save() takes the edit path.
			this.usr_id = UsersDb.getInstance().add_row(values);
			
			// -1 is treated as a failed insert; usr_id goes back to 0 so a retry takes the insert
			// path again.
			if ( this.usr_id == -1 )
			{
				this.usr_id = 0;
				throw new FormErrorException("Une erreur est survenue lors de la création de l'utilisateur.");
			}

			/* Add the default selected payments methods to this new user */
			List<Integer> default_payments = ConfigDb.getListInteger("default_usr_payments");

			// Each configured payment method id gets its own row for the new user with zeroed day
			// settings; no rows are added when the list is null or empty.
			if ( default_payments != null && default_payments.size() > 0 )
			{
				for ( int i = 0; i < default_payments.size(); i++ )
				{
					ContentValues user_pay = new ContentValues();
					user_pay.put("upt_usr_id", this.usr_id);
					user_pay.put("upt_pay_id", default_payments.get(i));

					/* Default values */
					user_pay.put("upt_days", 0);
					user_pay.put("upt_days_type", 0);
					user_pay.put("upt_day_stop", 0);

					if ( UsersPaymentTypesDb.getInstance().add_row(user_pay) == -1 )
						throw new FormErrorException("Une erreur est survenue lors de l'ajout des moyens de paiement à l'utilisateur.");
				}
			}
		}
		else
		{
			/*---------------------*
			 * USR_ID GREATER THAN 0*
			 *   Edit a user       *
			 *---------------------*/
			values.put("usr_id", this.usr_id);

			// -1 from upd_row is treated as a failed update.
			if ( UsersDb.getInstance().upd_row(values) == -1 )
				throw new FormErrorException("Une erreur est survenue lors de la modification de l'utilisateur.");

			/* Invoicing address ID, if any */
			this.adr_id = UsersDb.getInstance().get_adr_inv_id(this.usr_id);
		}

		/* Save the invoicing address */
		ContentValues adr_vals = new ContentValues();
		// Civility is stored only when a radio is checked, which may not be the case for type 2
		// since its row is hidden.
		adr_vals.put("adr_type_id", this.adr_type);

		/* Civility can be empty */
		if ( this.usr_civ.getCheckedRadioButtonId() != -1 )
			adr_vals.put("adr_title_id", Integer.parseInt(((RadioButton) this.usr_civ.findViewById(this.usr_civ.getCheckedRadioButtonId())).getTag().toString()));

	    /* Remove the dots and spaces from the SIRET */
		String siret = this.usr_siret.getText().toString().replace(".", "").replace(" ", "");

		adr_vals.put("adr_firstname", this.usr_firstname.getText().toString());
		adr_vals.put("adr_lastname", this.usr_lastname.getText().toString());
		adr_vals.put("adr_society", this.usr_society.getText().toString());
		adr_vals.put("adr_siret", siret);
		
		/* Address */
		adr_vals.put("adr_address1", this.usr_address1.getText().toString());
		adr_vals.put("adr_address2", this.usr_address2.getText().toString());
		adr_vals.put("adr_address3", this.usr_address3.getText().toString());
		adr_vals.put("adr_postal_code", this.usr_zipcode.getText().toString());
		adr_vals.put("adr_city", this.usr_city.getText().toString());
		// Stored uppercase, matching how populate compares the country with the spinner entries.
		adr_vals.put("adr_country", this.usr_country.getSelectedItem().toString().toUpperCase());

		/* Phone numbers */
		adr_vals.put("adr_phone", this.usr_phone.getText().toString());
		adr_vals.put("adr_mobile", this.usr_mobile.getText().toString());
		adr_vals.put("adr_fax", this.usr_fax.getText().toString());

		// usr_id is set on both paths by this point, so the address always refers to a saved user.
		adr_vals.put("adr_usr_id", this.usr_id);
		adr_vals.put("adr_date_created", Strings.getCurrentDatetime());

		// A 0 here means a new user, or an existing user for whom get_adr_inv_id returned 0.
		if ( this.adr_id == 0 )
		{
			this.adr_id = UsersAddressDb.getInstance().add_row(adr_vals);

			if ( this.adr_id == -1 )
			{
				this.adr_id = 0;
				throw new FormErrorException("Une erreur est survenue lors de l'ajout de l'adresse.");
			}
		}
		else
		{
			adr_vals.put("adr_id", this.adr_id);

			if ( UsersAddressDb.getInstance().upd_row(adr_vals) == -1 )
			{
				throw new FormErrorException("Une erreur est survenue lors de la modification de l'adresse.");
			}
		}

		/* Link the invoicing address to the new client */
		if ( new_user && !UsersDb.getInstance().set_inv_address(this.usr_id, this.adr_id) )
		{
			// Only new users are linked here; for edits the address id came from get_adr_inv_id.
			throw new FormErrorException("Erreur lors de l'attachement de l'adresse au compte client");
		}

		return true;
	}

	/**
	 * status true disables every input and false enables them; civility is toggled radio by radio.
	 */
	public void setReadonly(Boolean status)
	{
		Boolean readonly = !status;

		/* Disable or enable fields */
		this.usr_adr_type.setEnabled(readonly);
		for ( int i = 0; i < this.usr_civ.getChildCount(); i++ )
		{
			this.usr_civ.getChildAt(i).setEnabled(readonly);
		}

		this.usr_firstname.setEnabled(readonly);
		this.usr_lastname.setEnabled(readonly);

		this.usr_society.setEnabled(readonly);
		this.usr_siret.setEnabled(readonly);

		this.usr_phone.setEnabled(readonly);
		this.usr_mobile.setEnabled(readonly);
		this.usr_email.setEnabled(readonly);

		this.usr_address1.setEnabled(readonly);
		this.usr_address2.setEnabled(readonly);
		this.usr_address3.setEnabled(readonly);
		this.usr_zipcode.setEnabled(readonly);
		this.usr_city.setEnabled(readonly);
		this.usr_country.setEnabled(readonly);

		this.usr_fax.setEnabled(readonly);

		this.usr_naf.setEnabled(readonly);
		this.usr_tva.setEnabled(readonly);
	}

	/**
	 * Returns 0 until save has inserted a new user.
	 */
	public int get_usr_id()
	{
		return this.usr_id;
	}

	/**
	 * Shows every optional row, then hides those that do not apply to adr_type; the reset first
	 * means switching type restores rows the previous type hid. Parent views are hidden so each
	 * field goes with its row, and types other than 1 and 2 keep every row visible.
	 */
	private void checkAddressType()
	{
		((View) this.usr_civ.getParent()).setVisibility(View.VISIBLE);
		((View) this.usr_firstname.getParent()).setVisibility(View.VISIBLE);
		((View) this.usr_lastname.getParent()).setVisibility(View.VISIBLE);
		((View) this.usr_society.getParent()).setVisibility(View.VISIBLE);
		((View) this.usr_siret.getParent()).setVisibility(View.VISIBLE);
		((View) this.usr_naf.getParent()).setVisibility(View.VISIBLE);
		((View) this.usr_tva.getParent()).setVisibility(View.VISIBLE);

		switch ( this.adr_type )
		{
			case 1:
				/* Particular - Hide the professional fields */
				((View) this.usr_society.getParent()).setVisibility(View.GONE);
				((View) this.usr_siret.getParent()).setVisibility(View.GONE);
				((View) this.usr_naf.getParent()).setVisibility(View.GONE);
				((View) this.usr_tva.getParent()).setVisibility(View.GONE);

				break;

			case 2:
				/* Professional - Hide the particular fields */
				((View) this.usr_civ.getParent()).setVisibility(View.GONE);
				((View) this.usr_firstname.getParent()).setVisibility(View.GONE);
				((View) this.usr_lastname.getParent()).setVisibility(View.GONE);

				break;

			default:
		}
	}
}
