/*
 * Pushes locally queued changes out through per-class send tasks, all within one constructor call.
 * It first reads a timestamp lock from config and returns early if that lock was set less than 15
 * minutes ago. Otherwise it stores the current time as the lock and replays pending id switches
 * from the sync table onto the local tables. It then walks Const.SYNC.cls in order, sending each
 * queued row through the matching task and deleting the row on success, and calls
 * ObjectValuesTask.sendAll. The finally block clears the lock and broadcasts a sync status intent.
 */
package com.raltedor.sync.task.export;

import android.content.Intent;
import android.os.Bundle;

import com.raltedor.MainApplication;
import com.raltedor.components.exceptions.LockException;
import com.raltedor.components.exceptions.NetworkException;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.fld.FldObjNotesDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.SiteBankDetailsDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.reports.CheckInDb;
import com.raltedor.includes.reports.ReportsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.users.UsersAddressDb;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.sync.task.fld.FldObjNotesTask;
import com.raltedor.sync.task.fld.ObjectValuesTask;
import com.raltedor.sync.task.orders.OrdersTask;
import com.raltedor.sync.task.other.SiteBankDetailsTask;
import com.raltedor.sync.task.reports.CheckInTask;
import com.raltedor.sync.task.reports.ReportsTask;
import com.raltedor.sync.task.users.UsersTask;
import com.raltedor.sync.task.users.secondary.UsersAddressTask;
import com.raltedor.sync.task.users.secondary.UsersPaymentsTypesTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Creating an instance performs one export pass; an exception thrown while reading the lock
 * propagates before the try, so neither the lock nor the broadcast is touched.
 */
public class ExportTask
{
    // CONSTRUCTEUR
    public ExportTask( Boolean debug ) throws Exception
    {
        // A null class list means no filter, so the check in the main loop lets every class in
        // Const.SYNC.cls through.
        this( debug, null );
    }

    // CONSTRUCTEUR
    public ExportTask( Boolean debug, ArrayList<Integer> cls ) throws Exception
    {
        // VERROUILLAGE
        String lock = ConfigDb.getString( "sync_export_lock", "", false );
        // An empty value means no export holds the lock; a non-empty value is the datetime string
        // written when a run starts.
        if( !lock.equals( "" ) )
        {
            // If the stored string converts to null, the lock is ignored and the export proceeds.
            Date dateLock = Strings.convertDateEnToJava( lock );
            if( dateLock != null )
            {
                Calendar cal = Calendar.getInstance();
                cal.setTime( dateLock );
                // The lock expires 15 minutes after it was written; for example, a lock set at
                // 10:00 blocks runs until 10:15, so a value that was never cleared stops blocking.
                cal.add( Calendar.MINUTE, 15 );

                Calendar now = Calendar.getInstance();
                now.setTime( new Date() );

                if ( now.before( cal ) )
                {
                    // Returning here skips the try, so the finally block does not run: the lock is
                    // left as is and no broadcast is sent.
                    return;
                }
            }
        }

        // From the lock write onward everything sits in this try, so the finally block clears the
        // lock even when an exception escapes.
        try
        {
            Tools.log( "Exportation ... " );
            // REGISTRE VERROUILLAGE
            ConfigDb.set( "sync_export_lock", Strings.getCurrentDatetime() );
            // SYNCHRONISATION DES SWITCH
            List<FdvContentValues> res = SyncDb.getInstance().get_switch();
            // Switch rows map an old id to a new one per class and are applied before any row is
            // sent; only action > 0 applies a switch, and rows for classes without a case are
            // skipped.
            if( res.size() > 0 )
            {
                try
                {
                    for (FdvContentValues row_sync : res)
                    {
                        // Each column is unboxed into an int, so a null value throws here and is
                        // turned into the abort below.
                        int cls_id = row_sync.getAsInteger("cls_id");
                        int old_obj_0 = row_sync.getAsInteger("old_obj_0");
                        int old_obj_1 = row_sync.getAsInteger("old_obj_1");
                        int old_obj_2 = row_sync.getAsInteger("old_obj_2");
                        int new_obj_0 = row_sync.getAsInteger("new_obj_0");
                        int new_obj_1 = row_sync.getAsInteger("new_obj_1");
                        int new_obj_2 = row_sync.getAsInteger("new_obj_2");
                        int action = row_sync.getAsInteger("action");
                        Tools.log("Switch retry : " + cls_id + " : " + old_obj_0 + " : " + old_obj_1 + " : " + old_obj_2 + " : " + new_obj_0 + " : " + new_obj_1 + " : " + new_obj_2 + " : " + action);
                        switch (cls_id) {
                            case 47: // notes
                                if (action > 0)
                                    FldObjNotesDb.getInstance().switch_id(old_obj_0, new_obj_0);
                                break;
                            case 4: // commandes
                                if (action > 0)
                                    OrdersDb.getInstance().switch_id(old_obj_0, new_obj_0, true);
                                break;
                            case 2: // utilisateurs
                                if (action > 0)
                                    UsersDb.getInstance().switch_id(old_obj_0, new_obj_0);
                                break;
                            case 55: // adresses
                                if (action > 0)
                                    UsersAddressDb.getInstance().switch_id(old_obj_0, new_obj_0);
                                break;
                            case 87: // rapports
                                if (action > 0)
                                    ReportsDb.getInstance().switch_id(old_obj_0, new_obj_0);
                                break;
                            case 112: // check-in
                                if (action > 0)
                                    CheckInDb.getInstance().switch_id(old_obj_0, new_obj_0);
                                break;
                            case 85: // coordonnees bancaires
                                if (action > 0)
                                    SiteBankDetailsDb.getInstance().switch_id(old_obj_0, new_obj_0);
                                break;
                        }
                    }
                }
                catch( Exception e )
                {
                    // Any switch failure aborts the whole export with a new exception that carries
                    // only the message; the send loop never runs, but the finally block still
                    // unlocks.
                    throw new Exception( "Erreur de switch blocage de la synchronisation " + e.getMessage() );
                }
            }
            // SYNCHRONISATION
            for( int i = 0 ; i < Const.SYNC.cls.size() ; i++ )
            {
                // Classes go out in the order of Const.SYNC.cls; with cls = [4], only class 4 rows
                // are exported and every other class is skipped.
                if( cls == null || cls.contains( Const.SYNC.cls.get( i ) ) )
                {
                    List<FdvContentValues> res2 = SyncDb.getInstance().get( Const.SYNC.cls.get( i ) );
                    if( res2.size() != 0 )
                    {
                        for (FdvContentValues row_sync : res2) {
                            Boolean synced = false;
                            Bundle options = new Bundle();
                            options.putInt("id", row_sync.getAsInteger("id"));
                            // Each row is read again by id just before sending and skipped if it
                            // no longer exists, for example when it was deleted after the class
                            // list was fetched.
                            List<FdvContentValues> res_sync = SyncDb.getInstance().get(options);
                            if (res_sync == null || res_sync.size() == 0)
                                continue;

                            FdvContentValues row = res_sync.get(0);
                            int sync_id = row.getAsInteger("id");
                            int cls_id = row.getAsInteger("cls_id");
                            int obj_0 = row.getAsInteger("obj_0");
                            int obj_1 = row.getAsInteger("obj_1");
                            int obj_2 = row.getAsInteger("obj_2");
                            int action = row.getAsInteger("action");

                            // A row whose three object ids are all zero refers to nothing, so it
                            // is deleted without being sent.
                            if (obj_0 == 0 && obj_1 == 0 && obj_2 == 0) {
                                SqlFactory.sql("delete from sync where sync_id = " + sync_id);
                                continue;
                            }

                            Tools.log("Exportation : " + cls_id + " : " + obj_0 + " : " + obj_1 + " : " + obj_2 + " : " + action);

                            try {
                                // Every task receives obj_0 as its object id, and only class 59
                                // also receives obj_1; a cls_id without a case leaves synced
                                // false, so its row stays queued.
                                switch (cls_id) {
                                    case 47: // notes
                                        synced = FldObjNotesTask.send(action, obj_0);
                                        break;
                                    case 4: // commandes
                                        // Orders are the only class whose send also takes the
                                        // debug flag.
                                        synced = OrdersTask.sendV2(action, obj_0, debug);
                                        break;
                                    case 2: // utilisateurs
                                        synced = UsersTask.send(action, obj_0);
                                        break;
                                    case 55: // adresses
                                        synced = UsersAddressTask.send(action, obj_0);
                                        break;
                                    case 59: // moyens de paiement
                                        synced = UsersPaymentsTypesTask.send(action, obj_0, obj_1);
                                        break;
                                    case 87: // rapports
                                        synced = ReportsTask.send(action, obj_0);
                                        break;
                                    case 112: // check-in
                                        synced = CheckInTask.send(action, obj_0);
                                        break;
                                    case 85: // coordonnees bancaires
                                        synced = SiteBankDetailsTask.send(action, obj_0);
                                        break;
                                }
                                // A row is removed only when its task returns true; a false result
                                // keeps it for the next export.
                                if (synced)
                                    SqlFactory.sql("delete from sync where sync_id = " + sync_id);
                            } catch (NetworkException | LockException e) {
                                // Network and lock failures are logged as warnings and break out
                                // of this class's rows; the remaining rows wait for the next
                                // export while the outer loop moves on to the next class.
                                Tools.log("Sync to riashop", e.getMessage() + " cls_id = " + cls_id + " obj_0 = " + obj_0 + " obj_1 = " + obj_1 + " obj_2 = " + obj_2 + " action = " + action, e, Tools.LG_GRAVITY_WARNING);
                                // arret de la classe en cours en cas d'erreur
                                break;
                            } catch (Exception e) {
                                // Any other exception is logged at default gravity but handled the
                                // same way: this class stops and the next one continues.
                                Tools.log("Sync to riashop", e.getMessage() + " cls_id = " + cls_id + " obj_0 = " + obj_0 + " obj_1 = " + obj_1 + " obj_2 = " + obj_2 + " action = " + action, e);
                                break;
                            }
                        }
                    }
                }
            }

            // Runs after every class, even when some classes stopped early; an exception here
            // propagates, but the finally block still runs.
            ObjectValuesTask.sendAll();
        }
        finally
        {
            // DEVERROUILLAGE
            ConfigDb.set( "sync_export_lock", "" );
            // Sent after the lock is cleared, on both success and failure, so listeners are told
            // the run has ended.
            MainApplication.getAppContext().sendBroadcast(new Intent("com.raltedor.sync_status"));
        }
    }
}
