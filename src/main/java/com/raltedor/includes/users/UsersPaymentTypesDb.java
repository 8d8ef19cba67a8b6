/*
 * Reads the payment terms linked to users and turns them into display text. get joins each user
 * term to its payment type, with the filters chosen by the caller, and sorts by the payment type's
 * position. describe takes a row from that cursor and passes its columns to describe_payment,
 * which composes the text from string resources.
 */
package com.raltedor.includes.users;

import android.database.Cursor;

import com.raltedor.R;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;

import java.util.List;

/**
 * Rows are keyed by user and payment type (col_obj_1 and col_obj_2), and cls_id 59 is this table's
 * class id.
 */
public class UsersPaymentTypesDb extends TableDb {

    private static UsersPaymentTypesDb INSTANCE;

    public UsersPaymentTypesDb() {
        table_name = "gu_users_payment_types";

        col_obj_1 = "upt_usr_id";
        col_obj_2 = "upt_pay_id";

        is_editable = true;

        cls_id = 59;
    }

    public static UsersPaymentTypesDb getInstance() {
        if (INSTANCE == null)
            INSTANCE = new UsersPaymentTypesDb();
        return INSTANCE;
    }

    public Cursor get() {
        return get(0, 0);
    }

    /**
     * A value of 0 or less for either argument removes that filter, so get(0, 0) lists every
     * user's terms; "where 1" lets each filter start with "and".
     */
    public Cursor get(Integer usr_id, Integer pay_id) {
        String sql = "";

        sql += "select";
        sql += " \t upt_usr_id as usr, pay_id as id, pay_name as name, upt_days as days, upt_days_type as days_type, upt_day_stop as day_stop,";
        sql += " \t upt_amount_type as amount_type, upt_amount_value as amount_value";

        sql += " from gu_users_payment_types";
        sql += " \tjoin ord_payment_types on upt_pay_id = pay_id";

        sql += " where 1";

        if (usr_id > 0)
            sql += " and upt_usr_id = " + usr_id;

        if (pay_id > 0)
            sql += " and upt_pay_id = " + pay_id;

        sql += " order by pay_pos ";

        return SqlFactory.query(sql);
    }

    /**
     * Returns null, not an empty list, for a missing parent; keys are user, payment type and an
     * unused 0.
     */
    public List<FdvContentValues> getByParent(int par_id) {
        if (par_id <= 0) return null;

        String sql = "";

        sql += "select upt_usr_id as obj_0, upt_pay_id as obj_1, 0 as obj_2 ";


        sql += "from gu_users_payment_types ";

        sql += "where upt_usr_id=" + par_id;

        return SqlFactory.queryList(sql);
    }

    /**
     * The cursor must come from get and already sit on a row, because the column names it reads
     * are that query's aliases.
     */
    public String describe(Cursor cursor) {
        return describe_payment(
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getInt(cursor.getColumnIndex("days_type")),
                cursor.getInt(cursor.getColumnIndex("days")),
                cursor.getInt(cursor.getColumnIndex("day_stop")),
                cursor.getInt(cursor.getColumnIndex("amount_type")),
                cursor.getDouble(cursor.getColumnIndex("amount_value"))
        );
    }

    /**
     * The text is built as prefix, amount, a space, then a term phrase. pay_type picks the amount:
     * 0 formats pay_value with the percent_number resource, 1 the fixed word, 2 a price. Any other
     * pay_type leaves it empty, and any days_type other than 0, 1 or 2 returns an empty string.
     * For example, name "Cheque", pay_type 2, days_type 0, days 30 and day_stop 0 give "Cheque, "
     * + payment (lowercased) + " " + price + " " + payement_x_days filled with "30".
     */
    public String describe_payment(String name, int days_type, int days, int day_stop, int pay_type, double pay_value) {
        String ret = "";

        ret += "";

        String pay_str = "";
        switch (pay_type) {
            case 0: // pourcentage
                pay_str = ToolsRes.getString(R.string.percent_number, pay_value);
                break;
            case 1: // équilibré
                pay_str = "équilibré";
                break;
            case 2: // montant
                pay_str = Strings.viewPrice(pay_value);
                break;
        }

        String str = "";
        // An empty name turns the prefix into a bare comma.
        if (name.equals(""))
            str += ",";
        else
            str += name + ", " + ToolsRes.getString(R.string.payment).toLowerCase() + " ";

        switch (days_type) {
            case 0:
                // A positive day_stop selects the template that takes both the day count and the
                // stop day.
                if (day_stop > 0)
                    ret += str + pay_str + " " + ToolsRes.getString(R.string.payement_x_days_th, days, String.valueOf(day_stop));
                else
                    ret += str + pay_str + " " + ToolsRes.getString(R.string.payement_x_days, String.valueOf(days));
                break;
            case 1:
                ret += str + pay_str + " " + ToolsRes.getString(R.string.payement_end_of_month_civil, String.valueOf(days));
                break;
            case 2:
                ret += str + pay_str + " " + ToolsRes.getString(R.string.payement_end_of_month, String.valueOf(days));
                break;
        }

        return ret.toString();
    }

}
