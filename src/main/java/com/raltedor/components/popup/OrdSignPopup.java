/*
 * Shows a full-screen popup window that captures a signature for an order together with the
 * signer's identity, then stores it. The signer comes from a spinner of sub-accounts (users whose
 * parent is the order's user) and of past signer labels for that user. A final "new contact" entry
 * reveals first name, last name and function fields; when there is nothing to list, the spinner
 * stays hidden and those fields show at once. Validation requires enough signature data and a
 * resolvable signer, then inserts a signature row, closes the popup and calls the fragment's
 * `ord_valid`. The window is tracked in the main activity's `_popup` list from showing until
 * cancel or a successful save.
 */
package com.raltedor.components.popup;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.orders.OrdSignaturesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.views.SignatureView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrdSignPopup
{
    /**
     * The window shown by the constructor. It is dismissed and removed from `_popup` on cancel or
     * after a saved signature.
     */
    PopupWindow p=null;
    OrderFragment fragment=null;
    FdvContentValues order=null;
    /**
     * Stays null when there are no sub-accounts and no past signers. The validate handler checks
     * for null before indexing it.
     */
    List<String> spinnerArray;
    ArrayAdapter<String> spinnerArrayAdapter;
    SignatureView gesture;
    TextView gesture_hint;
    Spinner usr_select;
    EditText usr_firstname;
    EditText usr_lastname;
    EditText usr_function;
    LinearLayout wrap_usr_select;
    LinearLayout wrap_usr_firstname;
    LinearLayout wrap_usr_lastname;
    LinearLayout wrap_usr_function;

    public OrdSignPopup( final OrderFragment fragment, final FdvContentValues order, ViewGroup parent ) {
        // Lookups keyed by spinner text: `sig_usr_id` for sub-accounts, the other three for past
        // signer labels. A repeated key keeps the last value put.
        final HashMap<String, Integer> sig_usr_id = new HashMap<String, Integer>();
        final HashMap<String, String> sig_usr_firstname = new HashMap<String, String>();
        final HashMap<String, String> sig_usr_lastname = new HashMap<String, String>();
        final HashMap<String, String> sig_usr_function = new HashMap<String, String>();
        this.fragment = fragment;
        this.order = order;

        LayoutInflater inflater = fragment.getLayoutInflater(null);

        FrameLayout popupView = (FrameLayout)inflater.inflate( R.layout.ord_popup, null );
        // Because a root is passed, inflate attaches the signature layout to `popup_content` and
        // returns that container. The lookups below therefore search the attached layout.
        final LinearLayout wrap = (LinearLayout)inflater.inflate( R.layout.ord_popup_sign, (LinearLayout)popupView.findViewById( R.id.popup_content ) );

        gesture = (SignatureView)wrap.findViewById( R.id.gesture );
        // The signature view starts editable and empty for each popup.
        gesture.setReadonly(false);
        gesture.clear();
        gesture_hint = (TextView)wrap.findViewById( R.id.gesture_hint );
        usr_select = (Spinner)wrap.findViewById( R.id.usr_select );
        usr_firstname = (EditText)wrap.findViewById( R.id.usr_firstname );
        usr_lastname = (EditText)wrap.findViewById( R.id.usr_lastname );
        usr_function = (EditText)wrap.findViewById( R.id.usr_function );
        wrap_usr_select = (LinearLayout) wrap.findViewById( R.id.wrap_usr_select );
        wrap_usr_firstname = (LinearLayout)wrap.findViewById( R.id.wrap_usr_firstname );
        wrap_usr_lastname = (LinearLayout)wrap.findViewById( R.id.wrap_usr_lastname );
        wrap_usr_function = (LinearLayout)wrap.findViewById( R.id.wrap_usr_function );

        // All signer inputs start hidden; the branch below decides which ones show.
        wrap_usr_select.setVisibility( View.GONE );
        wrap_usr_firstname.setVisibility( View.GONE );
        wrap_usr_lastname.setVisibility( View.GONE );
        wrap_usr_function.setVisibility( View.GONE );

        p = new PopupWindow( popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        p.showAtLocation( parent, Gravity.CENTER, 40, 30 );
        // Focusable is set after showing, and `update()` applies it so the text fields can take
        // keyboard input.
        p.setFocusable( true );
        p.update();
        Const.main_activity._popup.add(p);

        Cursor cursor = OrdSignaturesDb.getInstance().get_distinct_users( order.getAsInteger("user") );
        Bundle args = new Bundle();
        // Sub-accounts are the users whose `parent_id` is the order's user.
        args.putInt( "parent_id", (int)order.getAsInteger("user") );
        List<FdvContentValues> sub_account = UsersDb.getInstance().get( args );

        if( cursor.getCount() > 0 || sub_account.size() > 0 ) {
            spinnerArray = new ArrayList<String>();
            for( FdvContentValues usr : sub_account ) {

                String cat = usr.getAsString( "adr_desc" );
                // The suffix falls back from `adr_desc` to `prf_name`. For example, names F and L
                // with a blank `adr_desc` and `prf_name` P give "F L (P)". If both are blank there
                // are no parentheses, leaving "F L " with a trailing space.
                if( cat.trim().equals("") ) cat = usr.getAsString( "prf_name" );
                if( cat.equals("") == false ) cat = "("+cat+")";
                String selector = usr.getAsString("adr_firstname") + " " + usr.getAsString("adr_lastname") + " " + cat;
                sig_usr_id.put( selector, usr.getAsInteger("id") );
                spinnerArray.add( selector );

            }
            while( cursor.moveToNext() ) {
                String label = cursor.getString( cursor.getColumnIndex( "label" ) );
                // Past signers without a label are not offered.
                if( label == null ) continue;
                sig_usr_firstname.put( label, cursor.getString( cursor.getColumnIndex( "firstname" ) ) );
                sig_usr_lastname.put( label, cursor.getString( cursor.getColumnIndex( "lastname" ) ) );
                sig_usr_function.put( label, cursor.getString( cursor.getColumnIndex( "function" ) ) );
                spinnerArray.add( label );
            }

            // Always the last entry. The listener and the validate handler recognise it only by
            // comparing text.
            spinnerArray.add( ToolsRes.getString(R.string.usr_new_contact) );
            spinnerArrayAdapter = new ArrayAdapter<String>( fragment.getActivity(), android.R.layout.simple_spinner_item, spinnerArray );
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            wrap_usr_select.setVisibility( View.VISIBLE );

            usr_select.setAdapter( spinnerArrayAdapter );
            usr_select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // Choosing the new-contact entry clears and shows the three fields. Any other
                    // entry hides them, since that signer's identity comes from the maps.
                    if( spinnerArray.get(position).equals( ToolsRes.getString(R.string.usr_new_contact) ) ) {
                        usr_firstname.setText("");
                        usr_lastname.setText("");
                        usr_function.setText("");
                        wrap_usr_firstname.setVisibility(View.VISIBLE);
                        wrap_usr_lastname.setVisibility(View.VISIBLE);
                        wrap_usr_function.setVisibility(View.VISIBLE);
                    } else {
                        wrap_usr_firstname.setVisibility(View.GONE);
                        wrap_usr_lastname.setVisibility(View.GONE);
                        wrap_usr_function.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onNothingSelected( AdapterView<?> parentView ) {
                }
            });

        } else {
            // With nothing to choose from, the typed fields are the only way to name a signer.
            wrap_usr_firstname.setVisibility( View.VISIBLE );
            wrap_usr_lastname.setVisibility( View.VISIBLE );
            wrap_usr_function.setVisibility( View.VISIBLE );
        }
        // The data has already been copied into the maps, so the cursor can be closed before any
        // selection happens.
        cursor.close();

        gesture.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch( View v, MotionEvent event ) {
                // The first touch hides the hint. Returning false leaves the event unconsumed, so
                // the signature view still draws.
                gesture_hint.setVisibility( View.GONE );
                return false;
            }
        });

        Button btn = (Button)popupView.findViewById( R.id.btn_cancel );
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick( View v ) {
                p.dismiss();
                Const.main_activity._popup.remove(p);
            }
        });

        btn = (Button)popupView.findViewById( R.id.btn_reset );
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick( View v ) {
                gesture.clear();
                // Clearing the signature brings the hint back, mirroring the touch listener.
                gesture_hint.setVisibility( View.VISIBLE );
            }
        });

        btn = (Button)popupView.findViewById( R.id.btn_valid );
        // The order id and fragment travel on the button's tags and are read back in the click
        // handler.
        btn.setTag( R.string.TAG_ORD_ID, order.getAsInteger("id") );
        btn.setTag( R.string.TAG_INSTANCE, fragment );
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick( View v ) {
                // A signature whose points text is shorter than 50 characters is refused before
                // any signer check.
                if( gesture.getPointsText().length() < 50 ) {
                    Tools.alertError( "Vous devez signer avant de poursuivre." );
                    return;
                }
                Boolean is_valid = false;
                ContentValues values = new ContentValues();
                values.put( "sig_ord_id", (Integer) v.getTag( R.string.TAG_ORD_ID ) );
                values.put( "sig_signature", gesture.getPointsText() );
                // Signer checks run in order: a sub-account id first, then stored names of a past
                // signer, then the typed fields. The new-contact entry is in neither map, so it
                // falls through to the typed fields. A label found in both maps takes the id
                // branch.
                if( spinnerArray != null && usr_select != null && sig_usr_id.containsKey( spinnerArray.get(usr_select.getSelectedItemPosition()) )) {
                    values.put( "sig_usr_id", sig_usr_id.get( spinnerArray.get( usr_select.getSelectedItemPosition() ) ) );
                    is_valid = true;
                } else if( spinnerArray != null && usr_select != null && sig_usr_firstname.containsKey( spinnerArray.get(usr_select.getSelectedItemPosition()) )) {
                    values.put( "sig_firstname", sig_usr_firstname.get( spinnerArray.get( usr_select.getSelectedItemPosition() ) ) );
                    values.put( "sig_lastname", sig_usr_lastname.get( spinnerArray.get( usr_select.getSelectedItemPosition() ) ) );
                    values.put( "sig_function", sig_usr_function.get( spinnerArray.get( usr_select.getSelectedItemPosition() ) ) );
                    is_valid = true;
                } else if( usr_firstname.getText() != null && usr_firstname.getText().length() > 0
                        && usr_lastname.getText() != null && usr_lastname.getText().length() > 0
                        && usr_function.getText() != null && usr_function.getText().length() > 0 ) {
                    values.put( "sig_firstname", usr_firstname.getText().toString() );
                    values.put( "sig_lastname", usr_lastname.getText().toString() );
                    values.put( "sig_function", usr_function.getText().toString() );
                    is_valid = true;
                } else {
                    Tools.alertError( "Les champs pr" + ((char)233) + "nom, nom, qualit" +  ((char)233) + " sont obligatoires." );
                }
                if( is_valid ) {
                    long sig = OrdSignaturesDb.getInstance().add_row(values);
                    // An id of -1 from `add_row` is treated as a failed insert, and the popup
                    // stays open for another try.
                    if( sig == -1 ) {
                        Tools.alertError( "Une erreur est survenue durant l'ajout de la signature." );
                    } else {
                        // On success the window is closed and untracked before `ord_valid` runs on
                        // the fragment taken from the tag.
                        p.dismiss();
                        Const.main_activity._popup.remove(p);
                        ((OrderFragment)v.getTag( R.string.TAG_INSTANCE )).ord_valid();
                    }
                }
            }
        });
        return;
    }
}
