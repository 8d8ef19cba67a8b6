package com.raltedor.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.database.Cursor;

import com.raltedor.includes.Const;
import com.raltedor.includes.database.SqlFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter button for choosing a seller, after the pattern of DateFilterView. The choices are
 * "all sellers" (id 0) and the users of the seller profile in the database, by their seller id.
 * The filter is on whenever a seller is chosen.
 */
public class SellerFilterView extends FilterView
{
    static final String ALL_SELLERS = "Tous les vendeurs";
    List<Integer> _ids = new ArrayList<Integer>();
    List<String> _names = new ArrayList<String>();
    int _selected = 0;
    SellerFilterViewInterface mInterface;

    public SellerFilterView(Context context)
    {
        super(context, ALL_SELLERS, false);
        this.setAutoStateChange(false);

        _ids.add(0);
        _names.add(ALL_SELLERS);
        Cursor c = SqlFactory.query("select usr_seller_id as id, " +
                "CASE WHEN adr_society IS NULL OR adr_society = '' THEN adr_lastname || ' ' || adr_firstname ELSE adr_society END as name " +
                "from gu_users join gu_adresses on usr_adr_invoices = adr_id " +
                "where usr_prf_id = ? and usr_seller_id > 0 and usr_is_mask = 0 order by name",
                new String[]{String.valueOf(Const.PRF.SELLER)});
        // query gives null when it fails; the list then holds "all sellers" only.
        if (c != null)
        {
            while (c.moveToNext())
            {
                _ids.add(c.getInt(0));
                _names.add(c.getString(1));
            }
            c.close();
        }

        addOnClickListener(new FilterView.OnClickListener()
        {
            @Override
            public void onClick(FilterView v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Const.main_activity);
                builder.setSingleChoiceItems(_names.toArray(new CharSequence[0]), _selected, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        _selected = which;
                        refresh_view();
                        dialog.dismiss();
                        // mInterface must be set through set_interface before any choice.
                        mInterface.onValid(_ids.get(which));
                    }
                });
                builder.create().show();
            }
        });
    }

    public void set_interface(SellerFilterViewInterface cls)
    {
        this.mInterface = cls;
    }

    /**
     * Shows the seller of this id as chosen, without calling the interface; an id not in the
     * list shows "all sellers".
     */
    public void setDefaultSeller(int seller_id)
    {
        _selected = Math.max(0, _ids.indexOf(seller_id));
        refresh_view();
    }

    private void refresh_view()
    {
        this.setText(_names.get(_selected));
        this.setState(_selected > 0);
    }

    public interface SellerFilterViewInterface
    {
        public void onValid(Integer seller_id);
    }
}
