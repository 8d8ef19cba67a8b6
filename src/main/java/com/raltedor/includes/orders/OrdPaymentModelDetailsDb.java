/*
 * Reads payment-model detail rows from the local database and turns them into readable payment
 * terms. Each row pairs a payment model with a payment type and carries day and amount settings.
 * getInstance hands out one lazily created shared object. get builds a filtered join with the
 * model and type tables, and getByParent returns only the key columns for one model. describe
 * walks the cursor from get and passes each row's fields to UsersPaymentTypesDb.describe_payment,
 * joining the results with newlines.
 */
package com.raltedor.includes.orders;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.users.UsersPaymentTypesDb;

import java.util.List;

public class OrdPaymentModelDetailsDb extends TableDb {
    private static OrdPaymentModelDetailsDb INSTANCE = null;

    /**
     * Stores the table name and the three key column names in the inherited fields.
     */
    public OrdPaymentModelDetailsDb()
    {
        super();
        table_name = "ord_payment_model_details";
        col_obj_1 = "omd_opm_id";
        col_obj_2 = "omd_pay_id";
        col_obj_3 = "omd_days";
    }

    /**
     * Builds the object on the first call and returns that same object on every later call.
     */
    public static OrdPaymentModelDetailsDb getInstance()
    {
        if(INSTANCE == null)
            INSTANCE = new OrdPaymentModelDetailsDb();

        return INSTANCE;
    }

    /**
     * A negative id for either argument returns null, and 0 drops that filter. For example, get(3,
     * 0) returns every detail of model 3, sorted by payment type position.
     */
    public Cursor get(int opm_id, int pay_id)
    {
        if(opm_id < 0)
            return null;

        if(pay_id < 0)
            return null;

        String q = "";
        q += "select ";
        q += " omd_opm_id as opm_id, omd_pay_id as pay_id, omd_days as days, omd_days_type as days_type, omd_day_stop as day_stop, ";
        q += " omd_amount_type as amount_type, omd_amount_value as amount_value, pay_name, opm_name ";
        q += "from ord_payment_model_details ";
        q += "join ord_payment_models on omd_opm_id=opm_id ";
        q += "join ord_payment_types on omd_pay_id=pay_id ";
        // "where 1" is always true, so each optional filter can simply append " and ...".
        q += "where 1";
        if(opm_id > 0)
            q += " and omd_opm_id=" + opm_id;

        if(pay_id > 0)
            q += " and omd_pay_id=" + pay_id;

        // A single payment type is ordered by model id; otherwise the rows follow the payment
        // types' pay_pos order.
        if(pay_id > 0)
            q += " order by omd_opm_id asc ";
        else
            q += " order by pay_pos asc ";

        return SqlFactory.query(q);
    }

    /**
     * Returns null for a non-positive parent; otherwise the keys of each detail row come back as
     * obj_0 to obj_2.
     */
    public List<FdvContentValues> getByParent(int parent_id)
    {
        if(parent_id <= 0)
            return null;

        String q = "";
        q += "select ";
        q += "omd_opm_id as obj_0, omd_pay_id as obj_1, omd_days as obj_2 ";
        q += "from ord_payment_model_details ";
        q += "where omd_opm_id=" + parent_id;

        return SqlFactory.queryList(q);
    }

    public String describe(int opm_id)
    {
        String s = "";

        // Passing pay_id 0 fetches every payment type of the model in pay_pos order.
        Cursor rows_payment = getInstance().get(opm_id, 0);
        if(rows_payment.getCount() > 0)
        {
            while(rows_payment.moveToNext())
            {
                // A newline goes only between entries, so the text never starts with one.
                if(!s.equals(""))
                    s += "\n";

                s += UsersPaymentTypesDb.getInstance().describe_payment(
                                                            rows_payment.getString(rows_payment.getColumnIndex("pay_name")),
                                                            rows_payment.getInt(rows_payment.getColumnIndex("days_type")),
                                                            rows_payment.getInt(rows_payment.getColumnIndex("days")),
                                                            rows_payment.getInt(rows_payment.getColumnIndex("day_stop")),
                                                            rows_payment.getInt(rows_payment.getColumnIndex("amount_type")),
                                                            rows_payment.getDouble(rows_payment.getColumnIndex("amount_value"))
                );
            }
        }
        // The cursor is closed after the loop; a model with no details yields an empty string.
        rows_payment.close();

        return s;
    }
}
