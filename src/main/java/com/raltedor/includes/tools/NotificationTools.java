/*
 * Posts, cancels and clears the app's status-bar notifications. show builds a numeric id from its
 * inputs, builds a high-priority notification whose two action buttons depend on type, and posts
 * it under that id. hide later cancels by the same id, and hideAll removes every notification of
 * the app. The two actions of one notification use request codes id+1 and id+2, so their
 * PendingIntents stay separate.
 */
package com.raltedor.includes.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.raltedor.MainActivity;
import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.fragments.UserFragment;
import com.raltedor.includes.reports.CheckInDb;

public class NotificationTools
{
	/**
	 * Suppression de TOUTES les notifications de l'application
	 */
	@SuppressWarnings("static-access")
	public static void hideAll()
	{
		NotificationManager nm = (NotificationManager)MainApplication.getAppContext().getSystemService(Service.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	
	
	/**
	 * Suppression d'une notification ( ID en payload )
	 * @param payload ( Concat Payload )
	 */
	@SuppressWarnings("static-access")
	public static void hide(int payload)
	{
		// Ids of 0 or less are ignored, so passing back the 0 that show returns when nothing was
		// posted does nothing.
		if(payload > 0 )
		{
			NotificationManager nm = (NotificationManager)MainApplication.getAppContext().getSystemService(Service.NOTIFICATION_SERVICE);
			nm.cancel(payload);			
		}
	}

    public static int show(int type,int id,int action,int compteur,String title,String payload) {
        // The id is the decimal concatenation of the four values. For example type 112, id 45,
        // action 1 and compteur 3 give 1124513. A concatenation above 2147483647 makes
        // Integer.valueOf throw, and then nothing is posted and 0 is returned.
        int notification_id;
        try {
            notification_id = Integer.valueOf(""+type+id+action+compteur);
        } catch (NumberFormatException e) {
            return 0;
        }
        // Below Jelly Bean nothing is posted, but the computed id is still returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Notification.Builder notif = new Notification.Builder(MainApplication.getAppContext())
                        .setTicker(payload)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(payload)
                        .setPriority(Notification.PRIORITY_HIGH);

                Boolean go = false;

                switch(type) {
                    // Check-in type. A missing record returns 0 without posting. Both buttons
                    // broadcast the user id, check-in id and notification id, so the receiver can
                    // act on the record and cancel the notification.
                    case 112:
                        go = true;
                        FdvContentValues rep = CheckInDb.getInstance().get_single(id);
                        if (rep == null) {
                            return 0;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("usr_id", rep.getAsInteger("usr_id"));
                        bundle.putInt("checkin_id", id);
                        bundle.putInt("notification_id", notification_id);
                        Intent oui = new Intent();
                        oui.setAction("CHECKIN_ACTION_YES");
                        oui.putExtras(bundle);
                        Intent non = new Intent();
                        non.setAction("CHECKIN_ACTION_NO");
                        non.putExtras(bundle);
                        // Request codes notification_id+1 and +2 keep the yes and no intents
                        // distinct. FLAG_UPDATE_CURRENT replaces the extras of an earlier intent
                        // with the same code.
                        notif.addAction(R.drawable.btn_check, ToolsRes.getString(R.string.yes), PendingIntent.getBroadcast(MainApplication.getAppContext(), (notification_id + 1), oui, PendingIntent.FLAG_UPDATE_CURRENT));
                        notif.addAction(R.drawable.btn_del, ToolsRes.getString(R.string.no), PendingIntent.getBroadcast(MainApplication.getAppContext(), (notification_id + 2), non, PendingIntent.FLAG_UPDATE_CURRENT));
                        break;
                    // Both buttons open MainActivity with from_notification, the fragment class to
                    // show and an extras bundle. The order screen gets usr_id, and the customer
                    // screen gets id.
                    case 2:
                        go = true;
                        Bundle order_extras = new Bundle();
                        order_extras.putInt("usr_id",id);
                        Intent order = new Intent(MainApplication.getAppContext(), MainActivity.class);
                        order.putExtra("from_notification",true);
                        order.putExtra("class",OrderFragment.class);
                        order.putExtra("extras",order_extras);
                        notif.addAction(R.drawable.ic_orders_hover,ToolsRes.getString(R.string.action_new_order),PendingIntent.getActivity(MainApplication.getAppContext(),(notification_id + 1),order,PendingIntent.FLAG_UPDATE_CURRENT, null)); // Option 1
                        Bundle user_extras = new Bundle();
                        user_extras.putInt("id",id);
                        Intent user = new Intent(MainApplication.getAppContext(), MainActivity.class);
                        user.putExtra("from_notification",true);
                        user.putExtra("class",UserFragment.class);
                        user.putExtra("extras",user_extras);
                        notif.addAction(R.drawable.ic_client_hover,ToolsRes.getString(R.string.customer),PendingIntent.getActivity(MainApplication.getAppContext(),(notification_id + 2),user,PendingIntent.FLAG_UPDATE_CURRENT, null)); // Option 2
                        break;
                    // Any other type leaves go false, so nothing is posted and 0 is returned.
                    default:
                        break;
                }

                // Posting under notification_id means a later show with the same four values
                // replaces this notification instead of adding one.
                if (go) {
                    NotificationManager notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Service.NOTIFICATION_SERVICE);
                    notificationManager.notify(notification_id, notif.build());
                } else {
                    notification_id = 0;
                }
            } catch (Exception ignored) {}
        }
        return notification_id;
    }
}
