/*
 * Builds and fills one contact row. The constructor inflates the contacts layout and stores a
 * ViewHolder of its seven text views under TAG_HOLDER. setData reads the holder back, tags the row
 * with the contact's id and email, sets the name and shows each optional detail only when it has a
 * value.
 */
package com.raltedor.components.display.list;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.display.UsrDisplay;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.ToolsRes;

public class UsrContactsListDisplay extends ListDisplay
{
    public UsrContactsListDisplay()
    {
        // The view is inflated without a parent, and its children are looked up once here rather
        // than on every bind.
        LayoutInflater inflater = LayoutInflater.from(MainApplication.getAppContext());
        retView = inflater.inflate(R.layout.listview_contacts, null, false);
        ViewHolder viewHolder  = new ViewHolder();
        viewHolder.contact_name     = (TextView)retView.findViewById(R.id.contact_name);
        viewHolder.contact_profile  = (TextView)retView.findViewById(R.id.contact_profile);
        viewHolder.contact_function = (TextView)retView.findViewById(R.id.contact_function);
        viewHolder.contact_email    = (TextView)retView.findViewById(R.id.contact_email);
        viewHolder.contact_phone    = (TextView)retView.findViewById(R.id.contact_phone);
        viewHolder.contact_mobile   = (TextView)retView.findViewById(R.id.contact_mobile);
        viewHolder.contact_fax      = (TextView)retView.findViewById(R.id.contact_fax);
        retView.setTag(R.string.TAG_HOLDER, viewHolder);
    }

    /**
     * Populate data.
     */
    public static void setData(View view, FdvContentValues data)
    {
        // No null check: the view must have been built by this class, or the holder is null and
        // the first access to one of its fields throws.
        ViewHolder viewHolder = (ViewHolder)view.getTag(R.string.TAG_HOLDER);
        // The id and email are kept on the row's tags so they can be read from the view alone,
        // without the data row.
        view.setTag(R.string.TAG_USR_ID, data.getAsInteger("id"));
        view.setTag(R.string.TAG_USR_EMAIL, data.getAsString("email"));
        // Contact name.
        String name = UsrDisplay.getUsrName(data);
        viewHolder.contact_name.setText(name);
        // Profile / fonction.
        String profile = data.getAsString("prf_name");
        // Each optional field is shown only when non-null and non-empty. For an empty value the
        // view is hidden, so a recycled row does not keep the previous contact's text.
        if(profile != null && !profile.equals(""))
        {
            viewHolder.contact_profile.setText(profile);
            viewHolder.contact_profile.setVisibility(View.VISIBLE);
        }
        else viewHolder.contact_profile.setVisibility(View.GONE);


        // The adr_desc value is what fills the function slot.
        String function = data.getAsString("adr_desc");
        if(function != null && !function.equals(""))
        {
            viewHolder.contact_function.setText(function);
            viewHolder.contact_function.setVisibility(View.VISIBLE);
        }
        else viewHolder.contact_function.setVisibility(View.GONE);
        // Email.
        String email = data.getAsString("email");
        if(email != null && !email.equals(""))
        {
            viewHolder.contact_email.setText(email);
            viewHolder.contact_email.setVisibility(View.VISIBLE);
        }
        else viewHolder.contact_email.setVisibility(View.GONE);
        // Phone.
        String phone = data.getAsString("phone");
        if(phone != null && !phone.equals(""))
        {
            // Phone, mobile and fax are each prefixed with their localized label and a space.
            viewHolder.contact_phone.setText(ToolsRes.getString(R.string.phone_short) + " " + phone);
            viewHolder.contact_phone.setVisibility(View.VISIBLE);
        }
        else viewHolder.contact_phone.setVisibility(View.GONE);
        // Mobile.
        String mobile = data.getAsString("mobile");
        if(mobile != null && !mobile.equals(""))
        {
            viewHolder.contact_mobile.setText(ToolsRes.getString(R.string.mobile_phone) + " " + mobile);
            viewHolder.contact_mobile.setVisibility(View.VISIBLE);
        }
        else viewHolder.contact_mobile.setVisibility(View.GONE);
        // Fax.
        String fax = data.getAsString("fax");
        if(fax != null && !fax.equals(""))
        {
            viewHolder.contact_fax.setText(ToolsRes.getString(R.string.fax) + " " + fax);
            viewHolder.contact_fax.setVisibility(View.VISIBLE);
        }
        else viewHolder.contact_fax.setVisibility(View.GONE);
    }

    /**
     * References to the row's text views, looked up once in the constructor.
     */
    public static class ViewHolder
    {
        public TextView contact_name;
        public TextView contact_profile;
        public TextView contact_function;
        public TextView contact_email;
        public TextView contact_phone;
        public TextView contact_mobile;
        public TextView contact_fax;
    }
}
