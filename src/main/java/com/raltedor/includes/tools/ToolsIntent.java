package com.raltedor.includes.tools;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.Html;

import com.raltedor.R;
import com.raltedor.fragments.ParentFragment;
import com.raltedor.includes.Const;
import com.google.zxing.integration.android.IntentIntegrator;

import java.net.URLEncoder;

public class ToolsIntent {
    /**
     * open other APK with Android default to join geoloc
     * @param address to join geoloc
     */
    public static void openMap(String address) {
        try {
            String adresse = "geo:0,0?q=" + URLEncoder.encode(address, "utf-8");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adresse));
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            Const.main_activity.startActivity(intent);
        }
        catch (Exception e) {
            Tools.alertError("Une erreur est survenue lors du lancement de la carte Google");
        }
    }

    /**
     * open other APK with Android default to send email
     * @param to email adresse
     * @param subject string of subject sended
     * @param body string of body of mail
     * @param isHTML Boolean
     */
    public static void sendMail(String to, String subject, String body, Boolean isHTML) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        if (isHTML)
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        else
            intent.putExtra(Intent.EXTRA_TEXT, body);
        Const.main_activity.startActivityForResult(Intent.createChooser(intent, ToolsRes.getString(R.string.action_send_email)), 1);
    }

    /**
     * open other APK for Scan barcode
     */
    public static void barcodeScan(ParentFragment fragment) {
        Const.main_activity.setFragmentWaitResult(fragment);
        IntentIntegrator scanIntegrator = new IntentIntegrator(Const.main_activity);
        scanIntegrator.initiateScan(IntentIntegrator.PRODUCT_CODE_TYPES);
    }

    /**
     * open other APK for Calendar native
     */
    public static void openCalendar() {
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, System.currentTimeMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(builder.build());
        Const.main_activity.startActivity(intent);
    }

    /**
     * add Task in calendar
     * @param title define text of task
     */
    public static void openCalendarNewTask(String title) {
        openCalendarNewTask(title, "");
    }

    /**
     * add Task in calendar
     * @param title define text of task
     * @param description define text of description
     */
    public static void openCalendarNewTask(String title, String description) {
        if (title.equals(""))
            title = "Rendez vous";

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("title", title);

        if (!description.equals(""))
            intent.putExtra("description", description);
        Const.main_activity.startActivityForResult(intent, 1);
    }
}
