/*
 * Answers whether particular synchronization tasks are active in riashopsync_tasks, through a
 * lazily created shared instance. Each check selects 1 for its fixed tta_tsk_id with
 * tta_is_active=1 and returns true exactly when scalarInt yields 1.
 */
package com.raltedor.includes.other;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class RiashopSyncTasksDb extends TableDb {
    private static RiashopSyncTasksDb INSTANCE;

    public RiashopSyncTasksDb() {
        table_name = "riashopsync_tasks";
        col_obj_1 = "tta_tsk_id";
    }

    public static RiashopSyncTasksDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RiashopSyncTasksDb();
        }

        return INSTANCE;
    }

    public Boolean isExportDevisActive() {
        String SQL = "select 1 from riashopsync_tasks where tta_tsk_id=329 and tta_is_active=1";
        return (SqlFactory.scalarInt(SQL)==1);
    }

    public Boolean isEcoTaxeAsLinkActive() {
        String SQL = "select 1 from riashopsync_tasks where tta_tsk_id=120 and tta_is_active=1";
        return (SqlFactory.scalarInt(SQL)==1);
    }

    public Boolean isInvLinesPurchaseAvgActive() {
        String SQL = "select 1 from riashopsync_tasks where tta_tsk_id=606 and tta_is_active=1";
        return (SqlFactory.scalarInt(SQL)==1);
    }
}
