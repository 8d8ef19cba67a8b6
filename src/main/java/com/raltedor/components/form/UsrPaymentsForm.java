/*
 * Builds an Android form in which a user's payment type, payment model and rib fields are chosen
 * and edited. The constructor reads payment types and their models from OrdPaymentModelDetailsDb.
 * It builds one radio group of types, each followed by a hidden nested group of that type's
 * models, and keeps maps keyed by id so populate, setReadonly and the listeners can reach those
 * buttons later. populate selects the stored type and model and fills the rib fields, validate
 * checks the rib fields, and save writes the model and then inserts or updates the rib row. save
 * needs usr_id, set by populate or set_usr_id, and reads usr_pay_mdl_checked, which the button
 * listeners keep current.
 */
package com.raltedor.components.form;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.exceptions.FormErrorException;
import com.raltedor.includes.Const;
import com.raltedor.includes.orders.OrdPaymentModelDetailsDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.SiteBankDetailsDb;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UsrPaymentsForm extends Form {

	/**
	 * Zero means no user is known yet, and save refuses to run while it stays 0.
	 */
	private int usr_id = 0;
	/**
	 * Id of the rib row loaded by populate or created by save; any value above 0 makes save update
	 * that row instead of inserting a new one.
	 */
	private int rib_bnk_id = 0;
	ArrayList<ContentValues> delays = new ArrayList<ContentValues>();
	
	/* variables globales 
	 =====================*/
	LinearLayout usr_payments_wrap;
	LinearLayout usr_payments_types_wrap;
	LinearLayout usr_rib_wrap;
	
	/* variables rib
	 ===============*/
	EditText rib_name;
	EditText rib_code_bank;
	EditText rib_counter;
	EditText rib_account;
	EditText rib_key;
	EditText rib_iban;
	EditText rib_bic;
	
	/* mémorisations
	 ===============*/
	int usr_pay_checked = 0;
	int usr_pay_mdl_checked = 0;
	/**
	 * pay_mdl_view and radio_pay are keyed by pay_id, while radio_pay_mdl is keyed by opm_id
	 * across all types.
	 */
	HashMap<Integer, View> pay_mdl_view = new HashMap<Integer, View>();
	HashMap<Integer, RadioButton> radio_pay = new HashMap<Integer, RadioButton>();
	HashMap<Integer, RadioButton> radio_pay_mdl = new HashMap<Integer, RadioButton>();
	
	public UsrPaymentsForm() {
		layout = (ViewGroup) inflater.inflate(R.layout.form_usr_payments, null);
		this.usr_payments_wrap = (LinearLayout)this.layout.findViewById(R.id.usr_payments_wrap);
		this.usr_payments_types_wrap = (LinearLayout)this.layout.findViewById(R.id.usr_payments_types_wrap);
		this.usr_rib_wrap = (LinearLayout)this.layout.findViewById(R.id.usr_rib_wrap);
		
		this.rib_name = (EditText)this.layout.findViewById(R.id.rib_name);
		this.rib_code_bank = (EditText)this.layout.findViewById(R.id.rib_code_bank);
		this.rib_counter = (EditText)this.layout.findViewById(R.id.rib_counter);
		this.rib_account = (EditText)this.layout.findViewById(R.id.rib_account);
		this.rib_key = (EditText)this.layout.findViewById(R.id.rib_key);
		this.rib_iban = (EditText)this.layout.findViewById(R.id.rib_iban);
		this.rib_bic = (EditText)this.layout.findViewById(R.id.rib_bic);
		
		// The same config flag is checked again in validate and populate, so a hidden rib section
		// is neither checked nor loaded.
		if(!ConfigDb.getBoolean("fdv_usr_rib_edtable")) {
			this.usr_rib_wrap.setVisibility(View.GONE);
		}
		
		Boolean has_pay_types = false;
		 
		/* On récupère et on liste les modes de paiements disponibles
		 ============================================================*/
		HashMap<Integer, String> pay_names = new HashMap<Integer, String>();
		HashMap<Integer, HashMap<Integer, String>> pay_models = new HashMap<Integer, HashMap<Integer, String>>();
		
		// A pay_id can repeat across rows here, so its name is taken from the first row seen and
		// later rows are ignored.
		Cursor cursor = OrdPaymentModelDetailsDb.getInstance().get(0, 0);
		if(cursor.getCount() > 0) {
			
			while(cursor.moveToNext()) {
				
				int pay_id = cursor.getInt(cursor.getColumnIndex("pay_id"));
				
				/* on liste les types de paiements
				 =================================*/
				if(!pay_names.containsKey(pay_id)) {
					pay_names.put(pay_id, cursor.getString(cursor.getColumnIndex("pay_name")));
				}
				
				/* pour chaque mode de paiement trouvé on liste
				 ==============================================*/
				if(!pay_models.containsKey(pay_id)) {
					HashMap<Integer, String> model_names = new HashMap<Integer, String>();
				
					Cursor mdl_cursor = OrdPaymentModelDetailsDb.getInstance().get(0, pay_id);
					if(mdl_cursor.getCount() > 0) {
						while(mdl_cursor.moveToNext()) {
							int opm_id = mdl_cursor.getInt(mdl_cursor.getColumnIndex("opm_id"));
							// A repeated opm_id keeps the first name read.
							if(model_names.containsKey(opm_id)) {
								continue;
							}
							model_names.put(opm_id, mdl_cursor.getString(mdl_cursor.getColumnIndex("opm_name")));
						}
					}
					mdl_cursor.close();
					pay_models.put(pay_id, model_names);
				}
			}
		}
		cursor.close();
				
		RadioGroup group = new RadioGroup(Const.main_activity);
		// The fixed id lets populate find this group again with findViewById.
		group.setId(R.id.pay_radio_group);
		// HashMap iteration order is not defined, so types are shown in hash order rather than the
		// order the query returned them.
		for (Map.Entry<Integer, String> pay_entry : pay_names.entrySet()) {
			
			/* On créé la liste de radio bouton des modes de paiements
			 =========================================================*/
			final RadioButton pay_button = (RadioButton)inflater.inflate(R.layout.radio, null);
			// RadioGroup gives an added RadioButton without an id a generated one, which populate
			// relies on when it calls check with getId().
			group.addView(pay_button);
			pay_button.setText(pay_entry.getValue());
			pay_button.setTag(pay_entry.getKey());
			// Checking a type shows its model group; unchecking clears that group's choice and
			// hides it. Any change resets the model id to 0, so a model picked under one type does
			// not carry over to another.
			pay_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					Integer tag = (Integer)buttonView.getTag();
					RadioGroup group = (RadioGroup)pay_mdl_view.get(tag);
					
					if(isChecked) {
						group.setVisibility(View.VISIBLE);
					}
					else {
						group.clearCheck();
						group.setVisibility(View.GONE);
					}
					
					/* on mémorise l'id du mode de paiement 
					 =====================================*/
					usr_pay_checked = tag;
					usr_pay_mdl_checked = 0;
				}
			});
			radio_pay.put(pay_entry.getKey(), pay_button);
		
			/* On créé le conteneur du mode de paiement
			 ==========================================*/
			LinearLayout.LayoutParams group_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Each type gets a padded container placed right after its button in the outer group,
			// so its models appear indented beneath it.
			LinearLayout layout =new LinearLayout(Const.main_activity);
			group.addView(layout);
			layout.setLayoutParams(group_params);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(Tools.dip(30), 0, Tools.dip(20), 0);
			
			/* on créé le RadioGroup des mode de paiement
			 ============================================*/
			LinearLayout.LayoutParams group1_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			RadioGroup pay_mdl_group = new RadioGroup(Const.main_activity);
			pay_mdl_group.setLayoutParams(group1_params);
			// The model group stays hidden until its type button is checked.
			pay_mdl_group.setVisibility(View.GONE);
			layout.addView(pay_mdl_group);
			
			/* on sauvegarde ce conteneur
			 ============================*/
			pay_mdl_view.put(pay_entry.getKey(), pay_mdl_group);
			
			/* recherche les modèles de paiement de ce type 
			 ==============================================*/
			if(pay_models.containsKey(pay_entry.getKey())) {
				
				// Starting at true gives the first model row the item_hover colour; rows then
				// alternate, so rows 1 and 3 are hovered and rows 2 and 4 white.
				Boolean alt_row = true;
				/* on liste les modèles
				 ======================*/
				for (Map.Entry<Integer, String> mdl_entry : pay_models.get(pay_entry.getKey()).entrySet()) {
					
					RadioGroup.LayoutParams button_params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
	
					RadioButton pay_mdl_button = (RadioButton)inflater.inflate(R.layout.radio, null);
					pay_mdl_group.addView(pay_mdl_button);
					pay_mdl_button.setLayoutParams(button_params);
					pay_mdl_button.setText(mdl_entry.getValue());
					pay_mdl_button.setTag(mdl_entry.getKey());
					pay_mdl_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked) {
								// Only check events are recorded; the type listener takes care of
								// resetting the value.
								usr_pay_mdl_checked = (Integer)buttonView.getTag(); 
							}
						}
					});
					
					/* On applique la couleur de fond des lignes
					 ==========================================*/
					if(alt_row) {
						pay_mdl_button.setBackgroundColor(ToolsRes.getColor(R.color.item_hover));
					}
					else {
						pay_mdl_button.setBackgroundColor(ToolsRes.getColor(R.color.white));
					}
					alt_row = !alt_row;
					
					/* on sauvegarde chaque radio de mode de paiement 
					 ================================================*/
					if(!radio_pay_mdl.containsKey(mdl_entry.getKey())) {
						radio_pay_mdl.put(mdl_entry.getKey(), pay_mdl_button);
					}
				}
			}
			// Set once per type iterated, so it ends true exactly when at least one type was
			// found.
			has_pay_types = true; 
		}
		
		this.usr_payments_wrap.addView(group);
		
		// With no types, the whole types container is replaced by a single message view.
		if(!has_pay_types) {
			TextView no_type_view = new TextView(Const.main_activity);
			no_type_view.setText(ToolsRes.getString(R.string.no_pyament_type_available));
			this.usr_payments_types_wrap.removeAllViews();
			this.usr_payments_types_wrap.addView(no_type_view);
		}
					
		// With null the guard in populate skips everything, so the form starts blank.
		populate(null);

	}
	
	@Override
	public ViewGroup getView() {
		return this.layout;
	}

	@Override
	public Boolean validate() {
		
		Boolean has_error = false;
		
		/* On initialise les erreurs
		 ===========================*/
		rib_name.setError(null);
		rib_code_bank.setError(null);
		rib_counter.setError(null);
		rib_account.setError(null);
		rib_key.setError(null);
		rib_iban.setError(null);
		rib_bic.setError(null);
		
		if(ConfigDb.getBoolean("fdv_usr_rib_edtable")) {
			
			String name = this.rib_name.getText().toString().trim();
			String code_bank = this.rib_code_bank.getText().toString().trim();
			String counter = this.rib_counter.getText().toString().trim();
			String account = this.rib_account.getText().toString().trim();
			String key = this.rib_key.getText().toString().trim();
			String iban = this.rib_iban.getText().toString().trim();
			String bic = this.rib_bic.getText().toString().trim();
			 
			// Leaving every rib field empty is accepted; filling any one makes all seven mandatory
			// and adds the is_rib and is_iban checks. For example, entering only an iban gives six
			// mandatory-field errors.
			if(!code_bank.equals("") || !name.equals("") || !counter.equals("") || !account.equals("") || !key.equals("") || !iban.equals("") || !bic.equals("")) {
				if(name.equals("")) {
					this.rib_name.setError(ToolsRes.getString(R.string.mandatory_field));
					has_error = true;
				}
				if(code_bank.equals("")) {
					this.rib_code_bank.setError(ToolsRes.getString(R.string.mandatory_field));
					has_error = true;
				}
				if(counter.equals("")) {
					this.rib_counter.setError(ToolsRes.getString(R.string.mandatory_field));
					has_error = true;
				}
				if(account.equals("")) {
					this.rib_account.setError(ToolsRes.getString(R.string.mandatory_field));
					has_error = true;
				}
				if(key.equals("")) {
					this.rib_key.setError(ToolsRes.getString(R.string.mandatory_field));
					has_error = true;
				}
				if(iban.equals("")) {
					this.rib_iban.setError(ToolsRes.getString(R.string.mandatory_field));
					has_error = true;
				}
				if(bic.equals("")) {
					this.rib_bic.setError(ToolsRes.getString(R.string.mandatory_field));
					has_error = true;
				}
				
				// The rib check runs even when some of its parts are empty, and its error is shown
				// on the account field and also in an alert.
				if(!Strings.is_rib(code_bank, counter, account, key)) {
					this.rib_account.setError(ToolsRes.getString(R.string.rib_error));
					Tools.alertError(ToolsRes.getString(R.string.rib_error));
					has_error = true;
				}
				
				if(!Strings.is_iban(iban)) {
					this.rib_iban.setError(ToolsRes.getString(R.string.iban_error));
					has_error = true;
				}
			}
		}
		
		return !has_error;
	}

	@Override
	public void populate(ContentValues values) {
		
		// Without a positive id nothing is loaded, and usr_id keeps its current value.
		if(values != null && values.getAsInteger("id") != null && values.getAsInteger("id") > 0) {
			
			usr_id = values.getAsInteger("id");
			
			/* Mode de paiement en cours
			 ===========================*/
			if(values.getAsInteger("opm_id") != null && values.getAsInteger("opm_id") > 0) {
				
				// The model row is looked up only to learn its pay_id, which decides which type
				// button to check.
				Cursor cursor = OrdPaymentModelDetailsDb.getInstance().get(values.getAsInteger("opm_id"), 0);
				if(cursor.getCount() > 0) {
					
					cursor.moveToFirst();
					
					/* on ouvre le groupe en cours
					 =============================*/
					this.usr_pay_checked = cursor.getInt(cursor.getColumnIndex("pay_id"));
					RadioGroup main_group = (RadioGroup)this.usr_payments_wrap.findViewById(R.id.pay_radio_group);
					// Checking the outer group fires the type listener, which shows the model
					// group and resets usr_pay_mdl_checked to 0.
					main_group.check(this.radio_pay.get(this.usr_pay_checked).getId());
					
					RadioGroup group = (RadioGroup)this.pay_mdl_view.get(this.usr_pay_checked);
					group.setVisibility(View.VISIBLE);
					
					/* on check le modèle en cours
					 ============================*/
					if(this.radio_pay_mdl.containsKey(values.getAsInteger("opm_id"))) {
						group.check(this.radio_pay_mdl.get(values.getAsInteger("opm_id")).getId());
					}
				}
				cursor.close();
				// Assigned after the checks, because the type listener fired above resets it to 0.
				// It is kept even when no model row was found.
				usr_pay_mdl_checked = values.getAsInteger("opm_id"); 
			}
			
			/* si le rib est editable on le charge
			 =====================================*/
			if(ConfigDb.getBoolean("fdv_usr_rib_edtable") && values.getAsInteger("bnk_id") != null && values.getAsInteger("bnk_id") > 0) {
				
				Cursor cursor = SiteBankDetailsDb.getInstance().get(values.getAsInteger("bnk_id").intValue());
				// Only the first matching row is used.
				if(cursor.getCount() > 0 && cursor.moveToNext()) {
					
					// Remembering this id makes save update the loaded row instead of inserting a
					// second one.
					this.rib_bnk_id = cursor.getInt(cursor.getColumnIndex("id")); 
					this.rib_name.setText(cursor.getString(cursor.getColumnIndex("name")));
					this.rib_code_bank.setText(cursor.getString(cursor.getColumnIndex("rib_code_bank")));
					this.rib_counter.setText(cursor.getString(cursor.getColumnIndex("rib_counter")));
					this.rib_account.setText(cursor.getString(cursor.getColumnIndex("rib_account")));
					this.rib_key.setText(cursor.getString(cursor.getColumnIndex("rib_key")));
					this.rib_iban.setText(cursor.getString(cursor.getColumnIndex("iban")));
					this.rib_bic.setText(cursor.getString(cursor.getColumnIndex("bic")));
				}
				cursor.close();
			}
		}
	}

	/**
	 * Failures, including the FormErrorException thrown here, are passed on to the caller as a
	 * FormErrorException, so the caller shows the message and stops its save.
	 */
	@Override
	public Boolean save() throws FormErrorException {
		
		try {
			
			if(this.usr_id == 0) {
				throw new FormErrorException(ToolsRes.getString(R.string.error_contact_usr_id));
			}
			
			// The model is written before any rib data, so a failure here stops the save before
			// the rib is touched. An unpicked model is passed as 0.
			if(!UsersDb.getInstance().set_pay_model(this.usr_id, this.usr_pay_mdl_checked)) {
				throw new FormErrorException(ToolsRes.getString(R.string.payment_type_add_error));	
			}
			
			// save does not check these fields itself. When the rib section is hidden, populate
			// never fills them, so code_bank stays empty and no rib is written.
			String name = this.rib_name.getText().toString().trim();
			String code_bank = this.rib_code_bank.getText().toString().trim();
			String counter = this.rib_counter.getText().toString().trim();
			String account = this.rib_account.getText().toString().trim();
			String key = this.rib_key.getText().toString().trim();
			String iban = this.rib_iban.getText().toString().trim();
			String bic = this.rib_bic.getText().toString().trim();
			
			// An empty code_bank skips the rib write entirely, whatever the other fields hold.
			if(!code_bank.equals("")) {
			
				ContentValues values = new ContentValues();
				values.put("bnk_usr_id", this.usr_id);
				// Every rib value is stored upper-cased.
				values.put("bnk_name", name.toUpperCase());
				values.put("bnk_rib_code_bank", code_bank.toUpperCase());
				values.put("bnk_rib_counter", counter.toUpperCase());
				values.put("bnk_rib_account", account.toUpperCase());
				values.put("bnk_rib_key", key.toUpperCase());
				values.put("bnk_iban", iban.toUpperCase());
				values.put("bnk_bic", bic.toUpperCase());
				
				// add_row and upd_row report failure as -1, which is turned into a
				// FormErrorException.
				if(this.rib_bnk_id > 0) {
					values.put("bnk_id", this.rib_bnk_id);
					if(SiteBankDetailsDb.getInstance().upd_row(values) == -1) {
						throw new FormErrorException("Erreur sur l'enregistrement des modifications du rib de l'utilisateur.");
					}
				}
				else {
					
					// The new id is kept, so a later save on the same form updates this row, and
					// it is then linked to the user with set_bnk_id.
					this.rib_bnk_id = SiteBankDetailsDb.getInstance().add_row(values);
					if(this.rib_bnk_id == -1) {
						throw new FormErrorException("Erreur sur l'enregistrement du rib de l'utilisateur.");
					}
					UsersDb.getInstance().set_bnk_id(this.usr_id, this.rib_bnk_id);
				}
			}
		}
		catch (Exception e) {
			// Only the message carries over: the original exception's type and cause are dropped,
			// and a null message stays null.
			throw new FormErrorException(e.getMessage());
		}
		// Any failure throws instead of returning false, so reaching this line means every write
		// succeeded.
		return true;
	}
	
	/**
	 * Enables or disables the seven rib fields and every button held in the two radio maps,
	 * leaving the visibility of the model groups unchanged.
	 */
	public void setReadonly(Boolean readonly) {
		
		this.rib_name.setEnabled(!readonly);
		this.rib_code_bank.setEnabled(!readonly);
		this.rib_counter.setEnabled(!readonly);
		this.rib_account.setEnabled(!readonly);
		this.rib_key.setEnabled(!readonly);
		this.rib_iban.setEnabled(!readonly);
		this.rib_bic.setEnabled(!readonly);
		
		for (Map.Entry<Integer, RadioButton> entry : this.radio_pay.entrySet()) {
		    entry.getValue().setEnabled(!readonly);
		}
		
		for (Map.Entry<Integer, RadioButton> entry : this.radio_pay_mdl.entrySet()) {
		    entry.getValue().setEnabled(!readonly);
		}
	}
	
	/**
	 * Lets save run without populate. No rib is loaded this way, so save inserts a new rib row
	 * unless one was already loaded or saved.
	 */
	public void set_usr_id(int usr_id) {
		this.usr_id = usr_id;
	}

}
