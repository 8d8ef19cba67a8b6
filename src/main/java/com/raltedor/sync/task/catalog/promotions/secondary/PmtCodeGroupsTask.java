/*
 * Stores the rule groups of a promotion code, with lng_id as the owning code id. Deletion lists
 * the code's groups through PmtCodesDb.groups_get and removes each one by its id through
 * PmtCodeGroupsDb.
 */
package com.raltedor.sync.task.catalog.promotions.secondary;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.catalog.promotions.PmtCodeGroupsDb;
import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class PmtCodeGroupsTask extends TaskSecondary {
    @Override
    protected Boolean add (int lng_id, int parent_id, int parent_type, JSONObject row) throws Exception {
        ContentValues values = new ContentValues();
        // The group's own id comes from the row. rule and rule_items are stored as strings,
        // exactly as received.
        values.put("grp_id", row.getInt("id"));
        values.put("grp_rule", row.getString("rule"));
        values.put("grp_rule_items", row.getString("rule_items"));
        values.put("grp_priority", row.getInt("priority"));
        // lng_id links the group to its code. The row carries no code id here.
        values.put("grp_cod_id", lng_id);
        return PmtCodeGroupsDb.getInstance().add_row(values) != -1;
    }

    @Override
    protected Boolean del (int lng_id, int parent_id, int parent_type) throws Exception {
        // Each group is deleted by its id column from the cursor, so a code with three groups
        // makes three del_row calls.
        Cursor rowset = PmtCodesDb.getInstance().groups_get(lng_id);
        if (rowset.getCount() > 0) {
            while (rowset.moveToNext()) {
                PmtCodeGroupsDb.getInstance().del_row(rowset.getInt(rowset.getColumnIndex("id")));
            }
        };
        rowset.close();
        // Returns true regardless of the del_row results. The cursor is already closed at this
        // point.
        return true;
    }
}
