/*
 * Builds and drives a delivery-address form for one user account. The constructor inflates the
 * layout, wires listeners and applies defaults through populate(null). After that, populate loads
 * a stored address into the widgets, validate checks mandatory fields, and save writes either a
 * separate delivery address row or points the user's delivery address at the invoice address. The
 * address type in adr_type is shared by the type spinner listener, populate and checkAddressType,
 * which hides name or company rows according to it. save needs usr_id, set by populate from a
 * stored address or by set_usr_id, and one tenant token adds truck radio buttons stored in a field
 * value store.
 */
package com.raltedor.components.form;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.exceptions.FormErrorException;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersAddressDb;
import com.raltedor.includes.users.UsersDb;

import java.util.HashMap;
import java.util.Map;

public class UsrDeliveryForm extends Form {

    /**
     * Id of the owning user; it stays 0 until populate or set_usr_id sets it, and save refuses to
     * run while it is 0.
     */
    private int usr_id = 0;
    /**
     * Current address type id; it keys into types to find the spinner position, and
     * checkAddressType switches on it to pick which rows to show.
     */
    Integer adr_type = 0;
    /**
     * Country matched against the upper-cased spinner items in populate; this default applies when
     * no stored address is loaded.
     */
    String current_country="FRANCE";
    /**
     * Maps an address type id to its spinner position, e.g. type 3 to position 2; the spinner
     * listener does the reverse lookup.
     */
    HashMap<Integer,Integer> types = new HashMap<>();


    // Components //
    Spinner usr_adr_type;
    RadioGroup usr_civ;
    EditText usr_firstname;
    EditText usr_lastname;
    EditText usr_society;
    EditText usr_address1;
    EditText usr_address2;
    EditText usr_address3;
    EditText usr_zipcode;
    EditText usr_city;
    Spinner usr_country;
    LinearLayout adr_delivery_wrap;
    CheckBox adr_delivery_same;


    public UsrDeliveryForm() {
        // The configured default must be one of the keys 1 to 4, because populate unboxes
        // types.get(adr_type) to select a spinner position.
        this.adr_type = ConfigDb.getInt("default_adr_type");

        // address type id -> spinner position
        this.types.put(1,0);
        this.types.put(2,1);
        this.types.put(3,2);
        this.types.put(4,3);
        layout = (ViewGroup) inflater.inflate(R.layout.form_usr_delivery, null);

        usr_adr_type = (Spinner) layout.findViewById(R.id.adr_type);
        usr_civ = (RadioGroup) layout.findViewById(R.id.usr_civ);
        usr_firstname = (EditText) layout.findViewById(R.id.usr_firstname);
        usr_lastname = (EditText) layout.findViewById(R.id.usr_lastname);
        usr_society = (EditText) layout.findViewById(R.id.usr_society);
        usr_address1 = (EditText) layout.findViewById(R.id.usr_address1);
        usr_address2 = (EditText) layout.findViewById(R.id.usr_address2);
        usr_address3 = (EditText) layout.findViewById(R.id.usr_address3);
        usr_zipcode = (EditText) layout.findViewById(R.id.usr_zipcode);
        usr_city = (EditText) layout.findViewById(R.id.usr_city);
        usr_country = (Spinner) layout.findViewById(R.id.usr_country);
        adr_delivery_wrap = (LinearLayout) layout.findViewById(R.id.adr_delivery_wrap);
        adr_delivery_same = (CheckBox) layout.findViewById(R.id.adr_delivery_same);

        // Toggling the checkbox shows or hides the separate address block at once.
        adr_delivery_same.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkAdrSame();
            }
        });

        usr_adr_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // Reverse lookup from spinner position to type id: position 1 yields adr_type 2.
                // Positions are unique, so at most one entry matches, and adr_type is left
                // unchanged if none does.
                for (Map.Entry<Integer, Integer> entry : types.entrySet()) {
                    if(entry.getValue().equals(position)){
                        adr_type = entry.getKey();
                    }
                }
                checkAddressType();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The truck block is shown only for this tenant token; populate, save and setReadonly
        // check the same token before touching its radio buttons.
        if(Authenticator.getTenantToken().equals("ccd9f2")){
            LinearLayout sardeco_truck = (LinearLayout) layout.findViewById(R.id.sardeco_truck);
            sardeco_truck.setVisibility(View.VISIBLE);
        }

        
        // Passing null applies the defaults: the configured type, its row visibility, the default
        // country and the address block visibility from the checkbox.
        populate(null);
    }

    public ViewGroup getView(){
        return layout;
    }

    public Boolean validate(){

        // All three checks run without returning early, so every empty field shows its error in
        // the same pass.
        Boolean hasError = false;

        // When the delivery address is the invoice address, no field is required, because save
        // then never reads these fields.
        if(!adr_delivery_same.isChecked()){

            if( usr_address1.getText().toString().isEmpty() ){
                hasError = true;
                usr_address1.setError(ToolsRes.getString(R.string.adr_is_mandatory));
            }
            if(usr_zipcode.getText().toString().isEmpty()){
                hasError = true;
                usr_zipcode.setError(ToolsRes.getString(R.string.zipcode_is_mandatory));
            }
            if( usr_city.getText().toString().isEmpty()){
                hasError = true;
                usr_city.setError(ToolsRes.getString(R.string.city_is_mandatory));
            }
        }

        return !hasError;

    }

    public void populate(ContentValues values){

        // Only a stored address with a positive id is loaded; null or id 0 falls through to the
        // default selections. The checkbox is unchecked so the loaded fields are visible.
        if(values != null && values.getAsInteger("id") > 0) {
            adr_delivery_same.setChecked(false);
            usr_id = values.getAsInteger("usr_id");
            adr_type = values.getAsInteger("type_id");

            // Title radio buttons carry the title id as a string tag, so title_id 2 finds the
            // button tagged "2"; if none matches, the current selection stays.
            View view = usr_civ.findViewWithTag(String.valueOf(values.getAsInteger("title_id")));
            if( view != null) usr_civ.check(view.getId());

            usr_firstname.setText(values.getAsString("firstname"));
            usr_lastname.setText(values.getAsString("lastname"));
            usr_society.setText(values.getAsString("society"));
            usr_address1.setText(values.getAsString("address1"));
            usr_address2.setText(values.getAsString("address2"));
            usr_address3.setText(values.getAsString("address3"));
            usr_zipcode.setText(values.getAsString("zipcode"));
            usr_city.setText(values.getAsString("city"));
            current_country = values.getAsString("country");




            if(Authenticator.getTenantToken().equals("ccd9f2")){
                // A null result means nothing is stored for field 3202, so neither truck radio is
                // checked.
                Boolean hayon =  FldObjValuesDb.getInstance().getBoolean(this.usr_id,0,0,3202);
                if(hayon != null) {
                    if (hayon) {
                        RadioButton r = (RadioButton) layout.findViewById(R.id.usr_dlv_truck_hayon);
                        r.setChecked(true);
                    } else {
                        RadioButton r = (RadioButton) layout.findViewById(R.id.usr_dlv_truck_nohayon);
                        r.setChecked(true);
                    }
                }
            }
        }

        // checkAddressType is called directly so visibility is right now, rather than waiting for
        // the spinner listener, which maps the position back to the same type.
        usr_adr_type.setSelection( types.get(adr_type) );
        checkAddressType();

        // Linear search over the country adapter; only the item is upper-cased, so current_country
        // must already be upper-case, as save stores it. With no match, the selection is
        // unchanged.
        ArrayAdapter myAdap = (ArrayAdapter) usr_country.getAdapter();
        for(int i=0; i<myAdap.getCount();i++){
            if(((String)myAdap.getItem(i)).toUpperCase().equals( current_country) ){
                usr_country.setSelection(i);
                break;
            }
        }

        this.checkAdrSame();

    }

    public Boolean save() throws FormErrorException{


        // Fails before any database access when no user is set.
        if(usr_id == 0){
            throw new FormErrorException("Le compte principal n'est pas définie");
        }

        // Equal ids, or a delivery id of 0, mean the user has no delivery row of its own, so a new
        // row is created instead of overwriting the invoice address.
        int adr_dlv_id = UsersDb.getInstance().get_adr_dlv_id(this.usr_id);
        int adr_inv_id = UsersDb.getInstance().get_adr_inv_id(this.usr_id);

        if(!this.adr_delivery_same.isChecked()) {

            // separate delivery address
            ContentValues values = new ContentValues();

            values.put("adr_type_id", this.adr_type);
            // The title is stored only when a radio button is checked; its tag is parsed as the
            // integer title id.
            if(usr_civ.getCheckedRadioButtonId() != -1) {
                values.put("adr_title_id", Integer.parseInt(((RadioButton) usr_civ.findViewById(usr_civ.getCheckedRadioButtonId())).getTag().toString()));
            }
            values.put("adr_firstname", this.usr_firstname.getText().toString());
            values.put("adr_lastname", this.usr_lastname.getText().toString());
            values.put("adr_society", this.usr_society.getText().toString());
            values.put("adr_address1", this.usr_address1.getText().toString());
            values.put("adr_address2", this.usr_address2.getText().toString());
            values.put("adr_address3", this.usr_address3.getText().toString());
            values.put("adr_postal_code", this.usr_zipcode.getText().toString());
            values.put("adr_city", this.usr_city.getText().toString());
            // The country is stored upper-cased so that populate's comparison finds it again on
            // reload.
            values.put("adr_country", this.usr_country.getSelectedItem().toString().toUpperCase());
            values.put("adr_usr_id", this.usr_id);
            values.put("adr_need_sync", 1);

            // new address
            if(adr_dlv_id == adr_inv_id || adr_dlv_id == 0){
                values.put("adr_date_created", Strings.getCurrentDatetime());
                values.put("adr_siret", "");
                // add_row returns the new row id, with 0 treated as failure; on success the user's
                // delivery pointer is moved to that new row.
                int add_row = UsersAddressDb.getInstance().add_row(values);
                if(add_row == 0) {
                    throw new FormErrorException("La création de l'adresse de livraison à échoué.");
                }else if(!UsersDb.getInstance().set_dlv_address(this.usr_id,add_row)){
                    throw new FormErrorException("Le changement de l'adresse de livraison à échoué.");
                }
            }else{// update existing delivery address
                // Updates the existing delivery row by its id; a result of -1 is treated as
                // failure.
                values.put("adr_id", adr_dlv_id);
                int upd_row = UsersAddressDb.getInstance().upd_row(values);
                if(upd_row == -1){
                    throw new FormErrorException("La modification de l'adresse de livraison à échoué.");
                }
            }



        }else{

            // set invoice address to delivery
            ContentValues values = new ContentValues();

            // Points the user's delivery address at the invoice address, making the two ids equal,
            // so a later save with the box unchecked creates a fresh delivery row.
            values.put("usr_id", this.usr_id);
            values.put("usr_adr_delivery", adr_inv_id);

            int upd_row = UsersDb.getInstance().upd_row(values);
            if(upd_row == -1){
                throw new FormErrorException("Le changement de l'adresse de livraison à échoué.");
            }
        }


        // After the address is written, the truck choice is saved as "1" or "0"; if neither radio
        // is checked, nothing is written and the stored value stays.
        if(Authenticator.getTenantToken().equals("ccd9f2")){

            RadioButton hayonButton = (RadioButton) layout.findViewById(R.id.usr_dlv_truck_hayon);
            RadioButton nohayonButton = (RadioButton) layout.findViewById(R.id.usr_dlv_truck_nohayon);
            Boolean hayon = null;
            if(hayonButton.isChecked()){
                hayon = true;
            }else if(nohayonButton.isChecked()){
                hayon = false;
            }

            if(hayon != null){
                FldObjValuesDb.getInstance().set(this.usr_id, 0, 0, 3202 , hayon? "1": "0");
            }

        }



        // Every path that does not throw returns true; failures reach the caller as
        // FormErrorException.
        return true;

    }

    public void setReadonly(Boolean readonly){
        Boolean enable = !readonly;
        usr_adr_type.setEnabled(enable);
        usr_civ.setEnabled(enable);
        // Disabling a RadioGroup does not disable its buttons, so each child is disabled too.
        for(int i = 0; i < usr_civ.getChildCount(); i++){
            usr_civ.getChildAt(i).setEnabled(enable);
        }
        usr_firstname.setEnabled(enable);
        usr_lastname.setEnabled(enable);
        usr_society.setEnabled(enable);
        usr_address1.setEnabled(enable);
        usr_address2.setEnabled(enable);
        usr_address3.setEnabled(enable);
        usr_zipcode.setEnabled(enable);
        usr_city.setEnabled(enable);
        usr_country.setEnabled(enable);
        adr_delivery_same.setEnabled(enable);
        if(Authenticator.getTenantToken().equals("ccd9f2")){
            layout.findViewById(R.id.usr_dlv_truck_hayon).setEnabled(enable);
            layout.findViewById(R.id.usr_dlv_truck_nohayon).setEnabled(enable);
        }
    }


    public void set_usr_id(int usr_id){
        this.usr_id = usr_id;
    }

    /*********************************************************************************************
     *                                      UI Manipulation
     **********************************************************************************************/

    public void checkAdrSame(){
        // GONE removes the block from the layout rather than only hiding it.
        if(adr_delivery_same.isChecked()){
            adr_delivery_wrap.setVisibility(View.GONE);
        }else{
            adr_delivery_wrap.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts on each field's parent view, so the field's containing row is hidden along with the
     * input. All four rows are first made visible again, then type 1 hides the company row, type 2
     * hides the title and name rows, and any other type shows them all.
     */
    private void checkAddressType(){

        ((View) usr_civ.getParent()).setVisibility(View.VISIBLE);
        ((View) usr_firstname.getParent()).setVisibility(View.VISIBLE);
        ((View) usr_lastname.getParent()).setVisibility(View.VISIBLE);
        ((View) usr_society.getParent()).setVisibility(View.VISIBLE);

        switch (adr_type){
            case 1:
                ((View) usr_society.getParent()).setVisibility(View.GONE);
                break;
            case 2:
                ((View) usr_civ.getParent()).setVisibility(View.GONE);
                ((View) usr_firstname.getParent()).setVisibility(View.GONE);
                ((View) usr_lastname.getParent()).setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

}
