/*
 * Maps the gu_adresses table for the shared TableDb machinery and adds address-specific behaviour.
 * Writes compute a projected x/y from latitude and longitude before they reach the base class.
 * Reads build SQL that always hides masked rows. switch_id renumbers an address across every table
 * that points to it, as a step counter stored through SyncDb. The remaining queries feed
 * parent-child lookups, the map of user locations and the backfill of missing projections.
 */
package com.raltedor.includes.users;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.raltedor.MainApplication;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.other.SearchDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;

import java.util.List;

/**
 * Used as a lazily created singleton through getInstance; cls_id 55 is the key under which SyncDb
 * and FldObjValuesDb file this table's records.
 */
public class UsersAddressDb extends TableDb {

    private static UsersAddressDb INSTANCE;

    public UsersAddressDb() {
        cls_id = 55;
        is_editable = true;
        table_name = "gu_adresses";
        col_obj_1 = "adr_id";
        col_lock = "adr_is_lock";
    }

    public static UsersAddressDb getInstance() {
        if (INSTANCE == null)
            INSTANCE = new UsersAddressDb();
        return INSTANCE;
    }

    @Override
    public int add_row(ContentValues values) {

        // Projection is only recomputed when both coordinates are present and non-null in this
        // write; a write that carries just one of them leaves adr_proj_x and adr_proj_y unchanged.
        if (values.containsKey("adr_longitude") && values.getAsDouble("adr_longitude") != null
                && values.containsKey("adr_latitude") && values.getAsDouble("adr_latitude") != null) {

            Tools.Proj proj = Tools.convertToPoint(values.getAsDouble("adr_latitude"), values.getAsDouble("adr_longitude"));
            values.put("adr_proj_x", proj.x);
            values.put("adr_proj_y", proj.y);
        }

        return super.add_row(values);
    }

    @Override
    public int upd_row(ContentValues values) {

        // Same rule as add_row, so updates and inserts keep the projected columns consistent with
        // the coordinates they carry.
        if (values.containsKey("adr_longitude") && values.getAsDouble("adr_longitude") != null
                && values.containsKey("adr_latitude") && values.getAsDouble("adr_latitude") != null) {

            Tools.Proj proj = Tools.convertToPoint(values.getAsDouble("adr_latitude"), values.getAsDouble("adr_longitude"));
            values.put("adr_proj_x", proj.x);
            values.put("adr_proj_y", proj.y);
        }

        return super.upd_row(values);

    }

    @Override
    public void setSearch(int obj_0, int obj_1, int obj_2, ContentValues values) {

        // on indexe que les adr_invoices
        int usr_id = values.getAsInteger("adr_usr_id");
        // scalarInt gives 1 only when this address (obj_0) is the invoice address of its user, so
        // the search index holds one entry per user, keyed by usr_id rather than by the address.
        if (SqlFactory.scalarInt("select 1 from " + "gu_users" + " where usr_adr_invoices=" + obj_0 + " and usr_id=" + usr_id) != 1) return;

        String society = values.getAsString("adr_society");
        String firstname_lastname = values.getAsString("adr_firstname") + " " + values.getAsString("adr_lastname");
        String zipcode = values.getAsString("adr_postal_code");
        String city = "";

        // The city argument is always empty here, so only society, name and postal code are
        // searchable.
        SearchDb.getInstance().set_content(2, usr_id, 0, 0, "", society, firstname_lastname, "", zipcode, city);
    }

    public FdvContentValues get_single(Integer id) {
        Cursor cursor = this.get(id);
        FdvContentValues values = null;
        // Returns null when no unmasked row has this id; the cursor is closed in both cases.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            values = CursorDb.toFdvContentValues(cursor);
        }
        cursor.close();

        return values;
    }

    public Cursor get(Integer id) {

        // Only "id" is set, so bundle.getInt("usr_id") in get(Bundle) reads 0 and the user filter
        // is skipped.
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        return this.get(bundle);
    }

    public Cursor get(Bundle bundle) {

        // _id concatenates user and address ids as text, for example usr 3 and adr 17 give "317".
        // adr_is_mask=0 hides addresses that switch_id is still renumbering.
        String sql = "select adr_usr_id||adr_id as _id, adr_usr_id as usr_id, adr_id as id, adr_type_id as type_id, " +
                "adr_title_id as title_id, adr_desc as desc, adr_firstname as firstname, adr_lastname as lastname, " +
                "adr_society as society, adr_siret as siret, adr_address1 as address1, adr_address2 as address2, adr_address3 as address3," +
                "adr_postal_code as zipcode, adr_city as city, adr_country as country, adr_phone as phone, adr_fax as fax, adr_mobile as mobile, " +
                "adr_phone_work as phone_work, adr_email as email, adr_latitude as latitude, adr_longitude as longitude, adr_manual_location as manual_location, " +
                "adr_date_location as date_location from " + table_name + " where adr_is_mask=0 ";

        // Bundle.getInt returns 0 for a missing key, so with neither key set this returns every
        // unmasked address. The user filter replaces the base query, and the id filter is then
        // appended to whichever query was chosen.
        if (bundle.getInt("usr_id") > 0)
            sql = "select adr_usr_id||adr_id as _id, adr_usr_id as usr_id, adr_id as id, adr_type_id as type_id, " +
                    "adr_title_id as title_id, adr_desc as desc, adr_firstname as firstname, adr_lastname as lastname, " +
                    "adr_society as society, adr_siret as siret, adr_address1 as address1, adr_address2 as address2, adr_address3 as address3," +
                    "adr_postal_code as zipcode, adr_city as city, adr_country as country, adr_phone as phone, adr_fax as fax, adr_mobile as mobile, " +
                    "adr_phone_work as phone_work, adr_email as email, adr_latitude as latitude, adr_longitude as longitude, adr_manual_location as manual_location, " +
                    "adr_date_location as date_location from " + table_name + " where adr_is_mask=0 " + " and adr_usr_id = " + bundle.getInt("usr_id");

        if (bundle.getInt("id") > 0)
            sql += " and adr_id = " + bundle.getInt("id");

        return SqlFactory.query(sql);
    }


    /**
     * Moves an address from old_adr_id to new_adr_id in every table that refers to it. Progress is
     * a counter saved through SyncDb after each step, and each block runs only when the counter
     * equals its step. A call therefore starts at the step read back from SyncDb, and steps
     * already recorded as done are skipped. Returns true, or throws when the target is locked or a
     * row cannot be found or updated.
     */
    public Boolean switch_id(int old_adr_id, int new_adr_id) throws Exception {

        if (old_adr_id == new_adr_id) return true; // check that its diffrent

        int action = 0;

        Tools.verbose("Sync switch old_adr_id " + old_adr_id + " - new_adr_id " + new_adr_id + " start");

        // check if not commited yet at 0
        action = SyncDb.getInstance().get_switch_action(cls_id, old_adr_id, 0, 0);
        if (action == -1) {
            // no action yet, set it in commited
            SyncDb.getInstance().set_switch(cls_id, old_adr_id, 0, 0, new_adr_id, 0, 0, false);
            action++;
        }

        // mask the old address while switching
        if (action == 0) {
            // The old row is masked first so that the get queries hide it while references point
            // partly to the old id and partly to the new one.
            SqlFactory.sql("update " + table_name + " set adr_is_mask=1 where adr_id=" + old_adr_id);
            SyncDb.getInstance().set_switch_action(cls_id, old_adr_id, 0, 0, ++action);
        }

        // check new_id is not present in db
        if (action == 1) {
            // If another address already uses new_adr_id, that address is switched first,
            // recursively, to max(adr_id)+1. For example, with ids up to 40 and 12 taken, 12 moves
            // to 41 and then 5 can become 12. A locked occupant aborts with an exception before
            // anything of it is moved.
            Cursor c = this.get(new_adr_id);
            try {
                if (c != null && c.getCount() > 0) {
                    if (islock(new_adr_id))
                        throw new Exception("Lock sur new_id");
                    switch_id(new_adr_id, SqlFactory.scalarInt("select max(adr_id) from " + table_name) + 1);
                }
            } finally {
                c.close();
            }

            SyncDb.getInstance().set_switch_action(cls_id, old_adr_id, 0, 0, ++action);
        }

        // switch invoice address of orders
        if (action == 2) {
            // Steps 2 to 6 repoint orders, users and field values from old to new. Each saves its
            // step number right after its update, so a later call starts at the first step not yet
            // saved.
            ContentValues values = new ContentValues();
            values.put("ord_adr_invoices", new_adr_id);
            SqlFactory.update("ord_orders", values, "ord_adr_invoices = " + old_adr_id);

            SyncDb.getInstance().set_switch_action(cls_id, old_adr_id, 0, 0, ++action);

            Tools.verbose("Sync switch old_adr_id " + old_adr_id + " - new_adr_id " + new_adr_id + " " + "ord_orders");
        }

        // switch delivery address of orders
        if (action == 3) {
            ContentValues values = new ContentValues();
            values.put("ord_adr_delivery", new_adr_id);
            SqlFactory.update("ord_orders", values, "ord_adr_delivery = " + old_adr_id);

            SyncDb.getInstance().set_switch_action(cls_id, old_adr_id, 0, 0, ++action);

            Tools.verbose("Sync switch old_adr_id " + old_adr_id + " - new_adr_id " + new_adr_id + " " + "ord_orders");
        }

        // switch delivery address of users
        if (action == 4) {
            ContentValues values = new ContentValues();
            values.put("usr_adr_delivery", new_adr_id);
            SqlFactory.update("gu_users", values, "usr_adr_delivery = " + old_adr_id);

            SyncDb.getInstance().set_switch_action(cls_id, old_adr_id, 0, 0, ++action);

            Tools.verbose("Sync switch old_adr_id " + old_adr_id + " - new_adr_id " + new_adr_id + " " + "gu_users");
        }

        // switch invoice address of users
        if (action == 5) {
            ContentValues values = new ContentValues();
            values.put("usr_adr_invoices", new_adr_id);
            SqlFactory.update("gu_users", values, "usr_adr_invoices = " + old_adr_id);

            SyncDb.getInstance().set_switch_action(cls_id, old_adr_id, 0, 0, ++action);

            Tools.verbose("Sync switch old_adr_id " + old_adr_id + " - new_adr_id " + new_adr_id + " " + "gu_users");
        }

        // switch fld
        if (action == 6) {
            FldObjValuesDb.getInstance().switch_id(cls_id, old_adr_id, 0, 0, new_adr_id, 0, 0);

            SyncDb.getInstance().set_switch_action(cls_id, old_adr_id, 0, 0, ++action);

            Tools.verbose("Sync switch old_adr_id " + old_adr_id + " - new_adr_id " + new_adr_id + " " + "fld_object_values");
        }

        // switch adr_id in the address table
        if (action == 7) {
            ContentValues values = new ContentValues();
            values.put(col_obj_1, new_adr_id);
            // Exactly one address row must change; zero or several rows raise, and the counter
            // stays at 7.
            if (SqlFactory.update(table_name, values, col_obj_1 + " = " + old_adr_id) != 1)
                throw new Exception("Erreur de changement dans la table " + table_name);

            SyncDb.getInstance().set_switch_action(cls_id, old_adr_id, 0, 0, ++action);
        }

        // The row is read back under its new id for the user id used by the broadcast below; this
        // runs on every call and throws if the row is absent.
        Cursor cursor = SqlFactory.query("select adr_usr_id as usr_id from gu_adresses where adr_id=" + new_adr_id);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            throw new Exception("Erreur de récupération");
        }
        cursor.moveToFirst();

        // switch sync
        if (action == 8) {
            try {
                ContentValues values = new ContentValues();
                values.put("sync_obj_0", new_adr_id);
                SqlFactory.update("sync", values, "sync_cls_id=" + cls_id + " and sync_obj_0 = " + old_adr_id);
            } catch (Exception e) {
                // The cursor is closed before rethrowing so that a failed sync update does not
                // leave it open.
                cursor.close();
                throw new Exception("Erreur de changement dans la table de sync : " + e.getMessage());
            }

            SyncDb.getInstance().set_switch_action(cls_id, old_adr_id, 0, 0, ++action);
        }

        // Resetting the counter to -1 marks the switch as finished, so a later switch of the same
        // old id starts again from the beginning.
        SyncDb.getInstance().set_switch_action(cls_id, old_adr_id, 0, 0, -1);

        // Unmasks the renumbered row; it was masked under the old id at step 0 and keeps that flag
        // through the id change.
        SqlFactory.sql("update " + table_name + " set adr_is_mask=0 where adr_id=" + new_adr_id);

        Tools.verbose("Sync switch old_adr_id " + old_adr_id + " - new_adr_id " + new_adr_id + " end");

        // Intent actions carry the user id, or below the order id, in their name, so a receiver
        // must register for the exact id it shows.
        MainApplication.getAppContext().sendBroadcast(
                new Intent("com.raltedor.UserFragment-" + cursor.getInt(cursor.getColumnIndex("usr_id"))));
        cursor.close();

        // Every order that now uses the new id as delivery or invoice address gets its own
        // broadcast.
        cursor = SqlFactory.query("select ord_id from ord_orders where ord_adr_delivery = " + new_adr_id + " or ord_adr_invoices = " + new_adr_id);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                MainApplication.getAppContext().sendBroadcast(
                        new Intent("com.raltedor.OrderFragment-" + cursor.getInt(cursor.getColumnIndex("ord_id"))));
            }
        }
        cursor.close();

        return true;
    }

    public List<FdvContentValues> getByParent(int par_id) {
        // Returns null, not an empty list, for a missing parent; each row is the three-part object
        // key, with the unused parts at 0.
        if (par_id <= 0) return null;

        String sql = "";

        sql += "select adr_id as obj_0, 0 as obj_1, 0 as obj_2 ";


        sql += "from gu_adresses ";

        sql += "where adr_usr_id=" + par_id;

        return SqlFactory.queryList(sql);
    }

    /**
     * One row per user, joined through the invoice address.
     */
    public List<FdvContentValues> get_users_locations() {
        String sql = "";

        sql += "select ";
        sql += "\tadr_latitude as latitude, adr_longitude as longitude, adr_id as adr_id, usr_id as usr_id, " +
                "adr_society as society, adr_lastname as lastname, adr_firstname as firstname, usr_ref as ref, usr_prf_id as prf_id,";
        sql += "\tadr_address1, adr_address2, adr_address3, adr_postal_code, adr_city ";

        sql += "\tfrom gu_users";

        sql += "\tjoin gu_adresses on adr_id = usr_adr_invoices";

        sql += "\twhere 1";

        // Keeps only coordinates that are non-null, non-zero and not the text 'null'; a point with
        // a latitude or longitude of exactly 0 is therefore left out.
        sql += " and ( adr_latitude > 0.0 or adr_latitude < 0.0 ) and adr_latitude is not null and adr_latitude != 'null' ";

        sql += " and ( adr_longitude > 0.0 or adr_longitude < 0.0 ) and adr_longitude is not null and adr_longitude != 'null' ";

        return SqlFactory.queryList(sql);
    }

    /**
     * Finds addresses with usable coordinates but no projection, such as rows written without
     * passing through add_row or upd_row, so their x and y can be computed.
     */
    public List<FdvContentValues> get_adr_whithout_proj() {
        String sql = "";
        sql += " select * ";
        sql += " from gu_adresses ";
        sql += " where (adr_proj_x is null or adr_proj_y is null) ";
        sql += " and ( adr_latitude > 0.0 or adr_latitude < 0.0 ) and adr_latitude is not null and adr_latitude != 'null' ";
        sql += " and ( adr_longitude > 0.0 or adr_longitude < 0.0 ) and adr_longitude is not null and adr_longitude != 'null' ";
        return SqlFactory.queryList(sql);
    }
}
