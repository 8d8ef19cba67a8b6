/*
 * Shows a form to create or edit one customer address, and in user-wrap mode also creates the user
 * who owns it. onCreateView reads the arguments to pick the mode and layout, loads and locks an
 * existing address, fills the fields, and uses checkAddressType to show only the rows that fit the
 * address type. The save button checks the input, optionally inserts the user and default payment
 * types, then inserts or updates the address. finish() then links the invoice address, notifies
 * the listener, broadcasts a refresh and goes back in single mode. onDetach releases the lock.
 */
package com.raltedor.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersAddressDb;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.includes.users.UsersPaymentTypesDb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressFragment extends ParentFragment {

    public interface AddressFragmentListener {
        void OnAddressFragmentFinish(Integer usr_id, Integer adr_id);
    }
    private AddressFragmentListener callback;

    /**
     * Default used to preselect the country spinner when no row is loaded; it is compared against
     * spinner items after uppercasing them.
     */
    String current_country = "FRANCE";
    Cursor address;
    /**
     * Maps an address type id to its zero-based spinner position, e.g. type 3 to position 2; the
     * spinner listener does the reverse lookup.
     */
    HashMap<Integer, Integer> types = new HashMap<>();

    /**
     * adr_id 0 means a new address and usr_id 0 means no known user; is_single stays true only
     * when neither wrap argument is given.
     */
    Integer adr_id = 0; Integer usr_id = 0; Integer adr_type = 0; Boolean is_single = true;
    Boolean is_user_wrap = false;
    /**
     * True only in user-wrap mode with neither id, which turns on the email checks and user
     * creation on save.
     */
    Boolean is_new_usr = false;

    Spinner usr_adr_type;
    RadioGroup usr_civ;
    EditText usr_ref, usr_firstname, usr_lastname, usr_society, usr_siret, usr_phone, usr_email;
    EditText usr_address1, usr_address2, usr_address3, usr_zipcode, usr_city;
    Spinner usr_country;

    public AddressFragment() {
        breadcrumb = ToolsRes.getString(R.string.address);

        types.put(1, 0); types.put(2, 1); types.put(3, 2); types.put(4, 3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments bundle must be present, since it is read without a null check.
        if (getArguments().containsKey("id")) adr_id = getArguments().getInt("id");
        if (getArguments().containsKey("usr_id")) usr_id = getArguments().getInt("usr_id");
        // Both wrap flags clear is_single, so the embedded layout is used and finish() does not
        // navigate back.
        if (getArguments().containsKey("user_wrap")) { is_user_wrap = true; is_single = false; }
        if (getArguments().containsKey("order_wrap")) { is_single = false; }

        // Starting type for a new address; when editing it is replaced by the stored type_id.
        adr_type = ConfigDb.getInt("default_adr_type");

        // With neither id, only user-wrap mode makes sense, because it creates the user together
        // with the first address.
        if (usr_id.equals(0) && adr_id.equals(0) && is_user_wrap) {
            is_new_usr = true;
        } else if (usr_id.equals(0) && adr_id.equals(0)) {
            activity.getFragmentError();
        }

        View root;
        // Each layout must hold every view id looked up below, including the save button.
        if (is_single) root = inflater.inflate(R.layout.fragment_address, container, false);
        else root = inflater.inflate(R.layout.usr_address, container, false);

        usr_adr_type = (Spinner)root.findViewById(R.id.adr_type);

        usr_civ = (RadioGroup)root.findViewById(R.id.usr_civ);
        usr_ref = (EditText)root.findViewById(R.id.usr_ref);
        usr_firstname = (EditText)root.findViewById(R.id.usr_firstname);
        usr_lastname = (EditText)root.findViewById(R.id.usr_lastname);
        usr_society = (EditText)root.findViewById(R.id.usr_society);
        usr_siret = (EditText)root.findViewById(R.id.usr_siret);
        usr_phone = (EditText)root.findViewById(R.id.usr_phone);
        usr_email = (EditText)root.findViewById(R.id.usr_email);
        usr_address1 = (EditText)root.findViewById(R.id.usr_address1);
        usr_address2 = (EditText)root.findViewById(R.id.usr_address2);
        usr_address3 = (EditText)root.findViewById(R.id.usr_address3);
        usr_zipcode = (EditText)root.findViewById(R.id.usr_zipcode);
        usr_city = (EditText)root.findViewById(R.id.usr_city);
        usr_country = (Spinner)root.findViewById(R.id.usr_country);
        View rb;
        String elm_tag;

        if (adr_id.equals(0)) {
            // vue d'ajout d'une nouvelle adresse

            breadcrumb = ToolsRes.getString(R.string.new_address);
        } else {
            // vue d'edition d'une adresse existante

            address = UsersAddressDb.getInstance().get(adr_id);
            if (address.getCount() == 0) { activity.getFragmentError(); }
            else {
                // Every field below is read from this first row.
                address.moveToFirst();

                // on verouille l'adr_id
                UsersAddressDb.getInstance().lock(adr_id, true);

                breadcrumb = ToolsRes.getString(R.string.address) + " " +address.getInt(address.getColumnIndex("id"));

                // The civility radio buttons carry the title id as a string tag, so the saved id
                // finds its button by tag; with no match the group stays unchecked.
                elm_tag = ""+address.getInt(address.getColumnIndex("title_id"));
                rb = usr_civ.findViewWithTag(elm_tag);
                if (rb != null) {
                    usr_civ.check(rb.getId());
                }

                // Replaces the config default so the spinner and visible rows match the saved
                // type.
                adr_type = address.getInt(address.getColumnIndex("type_id"));

                usr_firstname.setText(address.getString(address.getColumnIndex("firstname")));
                usr_lastname.setText(address.getString(address.getColumnIndex("lastname")));
                usr_society.setText(address.getString(address.getColumnIndex("society")));
                usr_siret.setText(address.getString(address.getColumnIndex("siret")));
                usr_address1.setText(address.getString(address.getColumnIndex("address1")));
                usr_address2.setText(address.getString(address.getColumnIndex("address2")));
                usr_address3.setText(address.getString(address.getColumnIndex("address3")));
                usr_zipcode.setText(address.getString(address.getColumnIndex("zipcode")));
                usr_city.setText(address.getString(address.getColumnIndex("city")));
                usr_phone.setText(address.getString(address.getColumnIndex("phone")));
                // Replaces the default country; it is selected below only if it equals an
                // uppercased spinner item.
                current_country = address.getString(address.getColumnIndex("country"));
            }
            address.close();

        }

        // The selection is set before the rows are shown or hidden, so checkAddressType sees the
        // same type the spinner shows.
        usr_adr_type.setSelection(types.get(adr_type));
        checkAddressType();

        // The first item whose uppercased text equals current_country is selected; with no match
        // the spinner keeps its default.
        ArrayAdapter myAdap = (ArrayAdapter) usr_country.getAdapter(); //cast to an ArrayAdapter
        for (int i = 0; i < myAdap.getCount(); i++) {
            String item = (String)myAdap.getItem(i);
            if(item.toUpperCase().equals(current_country)) {
                usr_country.setSelection(i);
                break;
            }
        }

        activity.refreshBreadcrumb();

        // The parent row is hidden so the label goes along with the field; ref and email matter
        // only in user-wrap mode.
        if (!is_user_wrap) {
            ((View)usr_ref.getParent()).setVisibility(View.GONE);
            ((View)usr_email.getParent()).setVisibility(View.GONE);
        } else {
            if (usr_id > 0) {
                // For an existing user the ref and email are only shown, filled from the user row
                // when it exists.
                FdvContentValues user = UsersDb.getInstance().get_single(usr_id);
                if (user != null) {
                    usr_ref.setText(user.getAsString("ref"));
                    usr_email.setText(user.getAsString("email"));
                }
            }
        }

        // maps the selected spinner position back to its address type
        usr_adr_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions are unique values in types, so at most one key matches;
                // position 1 gives type 2.
                for (Map.Entry<Integer, Integer> entry : types.entrySet()) {
                    if (entry.getValue().equals(position)) adr_type = entry.getKey();
                }
                checkAddressType();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {;}
        });

        Button adr_btn_save = (Button) root.findViewById(R.id.adr_btn_save);
        adr_btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // cancel collects every failed check, and old errors are cleared first so a
                // corrected field loses its mark.
                Boolean cancel = false;
                usr_email.setError(null);
                usr_address1.setError(null);
                usr_zipcode.setError(null);
                usr_city.setError(null);

                // Only for a new user; the chain stops at the first failing email check, in order
                // empty, format, then already in use.
                if (is_new_usr && usr_email.getText().toString().trim().isEmpty()) {
                    usr_email.setError(ToolsRes.getString(R.string.usr_email_is_mandatory));
                    cancel = true;
                } else if (is_new_usr && !Strings.isEmail(usr_email.getText().toString().trim())) {
                    usr_email.setError(ToolsRes.getString(R.string.please_check_email));
                    cancel = true;
                } else if (is_new_usr && !UsersDb.getInstance().isEmailFree(usr_email.getText().toString().trim())) {
                    usr_email.setError(ToolsRes.getString(R.string.usr_email_is_already_in_use));
                    cancel = true;
                }

                // Address, zip code and city are checked separately so all their errors show at
                // once.
                if (usr_address1.getText().toString().trim().isEmpty())
                {
                    usr_address1.setError(ToolsRes.getString(R.string.adr_is_mandatory));
                    cancel = true;
                }
                if (usr_zipcode.getText().toString().trim().isEmpty())
                {
                    usr_zipcode.setError(ToolsRes.getString(R.string.zipcode_is_mandatory));
                    cancel = true;
                }
                if (usr_city.getText().toString().trim().isEmpty())
                {
                    usr_city.setError(ToolsRes.getString(R.string.city_is_mandatory));
                    cancel = true;
                }
                // Civility is required for every type except 2, whose civility row
                // checkAddressType hides.
                if (!adr_type.equals(2) && usr_civ.getCheckedRadioButtonId() == -1) {
                    Tools.alertError(ToolsRes.getString(R.string.gentle_is_mandatory));
                    cancel = true;
                }

                if (!cancel) {

                    try {

                        // ajout d'un nouvel utilisateur
                        if (is_new_usr) {
                            // New user row: profile id 2, price id and seller taken from config
                            // and the signed-in seller, with an empty ref.
                            ContentValues values = new ContentValues();
                            values.put("usr_ref", "");
                            values.put("usr_email", usr_email.getText().toString().trim());
                            values.put("usr_prf_id", 2);
                            values.put("usr_prc_id", ConfigDb.getInt("default_prc_id"));
                            values.put("usr_seller_id", Authenticator.getSellerId());

                            // add_row returning -1 is read as a failed insert.
                            usr_id = UsersDb.getInstance().add_row(values);

                            if (usr_id.equals(-1)) {
                                throw new Exception(ToolsRes.getString(R.string.user_create_success));
                            } else {
                                // payements par défaut
                                List<Integer> payments = ConfigDb.getListInteger("default_usr_payments");
                                // Each configured default payment gets its own row with zeroed day
                                // fields; the first failed insert stops the loop through the catch
                                // below.
                                if (payments != null && payments.size() > 0) {
                                    for (int i = 0; i < payments.size(); i++) {
                                        ContentValues upt = new ContentValues();
                                        upt.put("upt_usr_id", usr_id);
                                        upt.put("upt_pay_id", payments.get(i));
                                        upt.put("upt_days", 0);
                                        upt.put("upt_days_type", 0);
                                        upt.put("upt_day_stop", 0);
                                        int upt_id = (int) UsersPaymentTypesDb.getInstance().add_row(upt);
                                        if (upt_id == -1) {
                                            throw new Exception(ToolsRes.getString(R.string.payment_adding_error));
                                        }
                                    }
                                }
                            }
                        }

                        RadioButton checked;
                        ContentValues adr = new ContentValues();
                        adr.put("adr_type_id", adr_type);
                        // The title is written only when a button is checked, so it can be absent
                        // for type 2.
                        if (usr_civ.getCheckedRadioButtonId() != -1) {
                            checked = (RadioButton) usr_civ.findViewById(usr_civ.getCheckedRadioButtonId());
                            // Reverses the tag lookup used when loading: the tag string is parsed
                            // back to the title id.
                            adr.put("adr_title_id", Integer.parseInt(checked.getTag().toString()));
                        }

                        adr.put("adr_firstname", usr_firstname.getText().toString());
                        adr.put("adr_lastname", usr_lastname.getText().toString());
                        adr.put("adr_society", usr_society.getText().toString());
                        adr.put("adr_siret", usr_siret.getText().toString());
                        adr.put("adr_address1", usr_address1.getText().toString());
                        adr.put("adr_address2", usr_address2.getText().toString());
                        adr.put("adr_address3", usr_address3.getText().toString());
                        adr.put("adr_postal_code", usr_zipcode.getText().toString());
                        adr.put("adr_city", usr_city.getText().toString());
                        // Stored uppercase, the same form the load loop compares against.
                        adr.put("adr_country", usr_country.getSelectedItem().toString().toUpperCase());
                        adr.put("adr_phone", usr_phone.getText().toString());

                        // ajout de l'adresse
                        if (adr_id.equals(0)) {
                            // Owner and creation date are set only when inserting.
                            adr.put("adr_usr_id", usr_id);
                            adr.put("adr_date_created", Strings.getCurrentDatetime());
                            adr_id = UsersAddressDb.getInstance().add_row(adr);
                            // Back to 0 so a later save inserts again instead of taking the edit
                            // path with id -1.
                            if (adr_id.equals(-1)) {
                                adr_id = 0;
                                throw new Exception(ToolsRes.getString(R.string.adr_add_error));
                            } else {
                                finish();
                                Tools.alertSuccess(ToolsRes.getString(R.string.adr_add_success));
                            }
                        } else {
                            // edition de l'adresse
                            adr.put("adr_id", adr_id);
                            // ajout du usr_id associé a l'adresse
                            Cursor adrCursor = UsersAddressDb.getInstance().get(adr_id);
                            // If the row has vanished, adr_usr_id is left out and usr_id keeps its
                            // argument value.
                            if (adrCursor.getCount() > 0) {
                                adrCursor.moveToFirst();
                                // Also kept for finish(), whose refresh broadcast names the user: the address
                                // menu opens this screen with the address id only.
                                usr_id = adrCursor.getInt(adrCursor.getColumnIndex("usr_id"));
                                adr.put("adr_usr_id", usr_id);
                            }
                            adrCursor.close();

                            // upd_row returning -1 is read as a failed update.
                            if (UsersAddressDb.getInstance().upd_row(adr) == -1) {
                                throw new Exception(ToolsRes.getString(R.string.adr_edit_error));
                            } else {
                                // finish() runs before the success alert, so the listener and
                                // broadcast get the final ids.
                                finish();
                                Tools.alertSuccess(ToolsRes.getString(R.string.adr_edit_success));
                            }
                        }

                    } catch (Exception e) {
                        // Any failure from the database steps lands here and shows its message;
                        // cancel stays false, so the generic prompt is not added.
                        Tools.alertError(e.getMessage());
                    }

                }

                // Shown on top of the field errors whenever a check failed.
                if (cancel) {
                    Tools.alertError(ToolsRes.getString(R.string.please_check_informations));
                }
            }
        });

        // email enabled & editable
        if (is_new_usr) {
            // The email field becomes editable only when a user is being created.
            usr_email.setEnabled(true);
            usr_email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            usr_email.setBackgroundColor(getResources().getColor(R.color.editText_background));
        }

        return root;
    }

    /**
     * Shows all type-dependent rows, then hides some for the current adr_type: type 1 hides
     * society and SIRET, type 2 hides civility and both names, and other types keep all. It runs
     * after every type change, so rows hidden for an earlier type reappear.
     */
    private void checkAddressType() {
        ((View)usr_civ.getParent()).setVisibility(View.VISIBLE);
        ((View)usr_firstname.getParent()).setVisibility(View.VISIBLE);
        ((View)usr_lastname.getParent()).setVisibility(View.VISIBLE);
        ((View)usr_society.getParent()).setVisibility(View.VISIBLE);
        ((View)usr_siret.getParent()).setVisibility(View.VISIBLE);

        switch (adr_type) {
            case 1:
                ((View)usr_society.getParent()).setVisibility(View.GONE);
                ((View)usr_siret.getParent()).setVisibility(View.GONE);
                break;
            case 2:
                ((View)usr_civ.getParent()).setVisibility(View.GONE);
                ((View)usr_firstname.getParent()).setVisibility(View.GONE);
                ((View)usr_lastname.getParent()).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Optional; the callback is used only in finish() after a successful save.
     */
    public void setListener(AddressFragmentListener ev) {
        callback = ev;
    }

    /**
     * For a new user the new address is set as the invoice address, and a failure there only
     * alerts. The broadcast tag carries usr_id so that user's screen can refresh, and single mode
     * then goes back.
     */
    private void finish() {
        if (is_new_usr) {
            if (!UsersDb.getInstance().set_inv_address(usr_id, adr_id)) {
                Tools.alertError(ToolsRes.getString(R.string.adr_attach_error));
            }
        }

        if (callback != null) {
            callback.OnAddressFragmentFinish(usr_id, adr_id);
        }

        activity.sendBroadcast("UserFragment-"+usr_id);

        if (is_single) {
            activity.onBackPressed();

        }

    }

    @Override
    public void onDetach() {
        // Releases the lock taken when an existing address was opened; for a new address adr_id is
        // 0 or the inserted id.
        UsersAddressDb.getInstance().lock(adr_id, false);
        super.onDetach();
    }
}
