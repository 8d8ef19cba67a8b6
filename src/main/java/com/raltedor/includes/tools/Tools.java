package com.raltedor.includes.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.ConfigDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

public class Tools {
    public static int LG_GRAVITY_DEBUG = 1;
    public static int LG_GRAVITY_WARNING = 2;
    public static int LG_GRAVITY_ERROR = 3;

    private static DisplayMetrics dm =
            MainApplication.getAppContext().getResources().getDisplayMetrics();

    /**
     * return if running thread is the SyncService or not
     * @return Boolean
     */
    public static Boolean isSync() {
        return Thread.currentThread().getName().equals("SyncService");
    }

    /**
     * system log in for debug and as different title
     * @param message to log
     */
    public static void verbose(String message) {
        if (Const.DEV)
            Log.v ((Const.YUTO) ? "YUTO" : "FDV", message);
    }

    /**
     * system log in for debug and as different title
     * @param message to log
     */
    public static void log(String message) {
        if (Const.DEV)
            Log.e ((Const.YUTO) ? "YUTO" : "FDV", message);
    }

    /**
     * system log in for debug and as different title
     * @param module module which cause of log
     * @param message to log
     * @param e Throwable exception
     */
    public static void log(String module, String message, Throwable e) {
        log(module, message, e, LG_GRAVITY_ERROR);
    }

    /**
     * system log in for debug and as different title
     * @param module module which cause of log
     * @param message to log
     * @param e Throwable exception
     */
    public static void log(String module, String message, Throwable e, int gravity) {
        if (Const.DEV)
            Log.e ((Const.YUTO) ? "YUTO" : "FDV", message, e);

        if (SqlFactory.isReady() && e != null && e.getMessage() != null) {
            ContentValues cv = new ContentValues();
            cv.put("lg_date", Strings.getCurrentDatetime());
            cv.put("lg_module", module);
            cv.put("lg_message", message + " : " + e.getMessage());
            cv.put("lg_gravity", gravity);

            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);

            Throwable current = e;
            Throwable finalCurrent;
            do {
                finalCurrent = current.getCause();
                if (finalCurrent != null) {
                    StackTraceElement[] elements = finalCurrent.getStackTrace();
                    if ((elements != null) && (elements.length > 0)) {
                        pw.write("Caused By:");
                        finalCurrent.printStackTrace(pw);
                    }
                    current = finalCurrent;
                }
            } while (finalCurrent != null);

            cv.put("lg_trace", errors.toString());
            SqlFactory.insert("logs", cv);
        }
    }

    /**
     * convert array of stack trace element to string
     * @param elements
     * @return string
     */
    public static String StackTraceToString(StackTraceElement[] elements) {
        if (elements == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement line: elements) {
            sb.append(line.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * insert log in DB
     * @param message string to log
     */
    public static void addlog(String module, String message) {
        addlog(module, message, "", LG_GRAVITY_ERROR);
    }

    /**
     * insert log in DB
     * @param message string to log
     * @param trace stringify stack trace to log
     */
    public static void addlog(String module, String message, String trace) {
        addlog(module, message, trace, LG_GRAVITY_ERROR);
    }

    /**
     * insert log in DB
     * @param message string to log
     * @param trace stringify stack trace to log
     * @param gravity integer to describe gravity of error
     */
    public static void addlog(String module, String message, String trace, int gravity) {
        if (SqlFactory.isReady()) {
            ContentValues cv = new ContentValues();
            cv.put("lg_date", Strings.getCurrentDatetime());
            cv.put("lg_module", module);
            cv.put("lg_message", message);
            cv.put("lg_trace", trace);
            cv.put("lg_gravity", gravity);
            SqlFactory.insert("logs", cv);

            log(message);
        }
    }

    /**
     * affichage d'un message de succès en popup
     * @param message to alert
     */
    public static void alertSuccess(String message) {
        Toast toast = Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_SHORT);
        View toastView = toast.getView();
        toastView.setBackgroundColor(ToolsRes.getColor(R.color.success));
        TextView text = (TextView) toastView.findViewById(android.R.id.message);
        text.setTextColor(ToolsRes.getColor(R.color.white));
        toast.show();
    }

    /**
     * affichage d'un message d'erreur en popup
     * @param message
     */
    public static void alertError(String message) {
        Toast toast = Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_SHORT);
        View toastView = toast.getView();
        toastView.setBackgroundColor(ToolsRes.getColor(R.color.error));
        TextView text = (TextView) toastView.findViewById(android.R.id.message);
        text.setTextColor(ToolsRes.getColor(R.color.white));
        toast.show();
    }

    /**
     * notify un message a l'utilisateur
     * @param message
     */
    public static void notify(final String message, String type) {
        Handler handler = new Handler(MainApplication.getAppContext().getMainLooper());
        switch (type.toLowerCase()) {
            case "error":
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Tools.alertError(message);
                    }
                });
                break;
            case "success":
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Tools.alertSuccess(message);
                    }
                });
                break;
        }
    }

    /**
     * get device ID by Settings application to set client ID
     * @return device ID
     */
    public static String deviceID() {
        return (Const.YUTO ? "com.raltedor." : "") +
                Settings.Secure.getString(
                MainApplication.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * get Android model
     * @return String
     */
    public static String deviceModel() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        return model.replace(manufacturer, "").trim();
    }

    /**
     * get Android brand
     * @return String
     */
    public static String deviceBrand() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * get Version app
     * @return int
     */
    public static int AppVersion() {
        try {
            PackageInfo pInfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(
                    MainApplication.getAppContext().getPackageName(), 0);
            return pInfo.versionCode;
        }
        catch(PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * check if variable is empty
     * @param string
     * @return Boolean
     */
    public static Boolean empty(String string) {
        return (string == null || string.isEmpty());
    }

    /**
     * check if device is connected in Wifi or 3G network
     * @return Boolean
     */
    public static Boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ((ni !=null) && (ni.isConnectedOrConnecting()));
    }

    /**
     * check if location by network or GPS is enabled
     * @return  Boolean
     */
    public static Boolean isLocationenabled() {
        LocationManager lm = (LocationManager) Const.main_activity.getSystemService(Context.LOCATION_SERVICE);

        return (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * check if device is plugged on AC or USB power
     * @return Boolean
     */
    public static boolean isPowerConnected() {
        Intent statusPower = MainApplication.getAppContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int power = statusPower.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return power == BatteryManager.BATTERY_PLUGGED_AC
                || power == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * check if device is connected in Wifi network
     * @return Boolean
     */
    public static Boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ni.isConnected();
    }

    /**
     * get pourcent of battery level of the device by Android service
     * @return double, 50 if level is unknown
     */
    public static double getBatteryLevel() {
        Intent batteryIntent = MainApplication.getAppContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level != -1 && scale != -1) {
            return ((double) level / (double) scale) * 100.0d;
        }
        return 50.0d;
    }

    /**
     * check if string is numeric
     * @param str
     * @return Boolean
     */
    public static Boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
        }
        catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * check if string is double
     * @param str
     * @return Boolean
     */
    public static Boolean isDouble(String str) {
        try {
            Double.parseDouble(str);
        }
        catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * convert DIP to no DIP phone resolution
     * @param input int
     * @return int
     */
    public static int dip(int input) {
        return (int) (input * dm.density);
    }

    /**
     * open other APK with Android default
     * @param path
     */
    public static void openFile(String path) {
        Tools.log("open file : " + path);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri uri = Uri.fromFile(new File(path));

        if (path.toString().contains(".doc") || path.toString().contains(".docx")) {
            intent.setDataAndType(uri, "application/msword");
        } else if (path.toString().contains(".pdf")) {
            intent.setDataAndType(uri, "application/pdf");
        } else if (path.toString().contains(".ppt") || path.toString().contains(".pptx")) {
            intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
        } else if (path.toString().contains(".xls") || path.toString().contains(".xlsx")) {
            intent.setDataAndType(uri, "application/vnd.ms-excel");
        } else if (path.toString().contains(".zip") || path.toString().contains(".rar")) {
            intent.setDataAndType(uri, path.toString().contains(".rar") ? "application/x-rar-compressed" : "application/zip");
        } else if (path.toString().contains(".rtf")) {
            intent.setDataAndType(uri, "application/rtf");
        } else if (path.toString().contains(".wav") || path.toString().contains(".mp3")) {
            intent.setDataAndType(uri, "audio/x-wav");
        } else if (path.toString().contains(".gif")) {
            intent.setDataAndType(uri, "image/gif");
        } else if (path.toString().contains(".jpg") || path.toString().contains(".jpeg") || path.toString().contains(".png")) {
            intent.setDataAndType(uri, "image/jpeg");
        } else if (path.toString().contains(".txt")) {
            intent.setDataAndType(uri, "text/plain");
        } else if (path.toString().contains(".3gp") || path.toString().contains(".mpg") ||
                path.toString().contains(".mpeg") || path.toString().contains(".mpe") ||
                path.toString().contains(".mp4") || path.toString().contains(".avi")) {
            intent.setDataAndType(uri, "video/*");
        } else {
            intent.setDataAndType(uri, "*/*");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainApplication.getAppContext().startActivity(intent);
    }

    /**
     * called after activity load to have focus or not on EditText
     * @param view edittext
     */
    public static void getFocus(final EditText view) {
        getFocus(view, 200);
    }

    /**
     * called after activity load to have focus or not on EditText
     * @param view edittext
     * @param delay time to wait after activity loader
     */
    public static void getFocus(final EditText view, int delay) {
        new Handler().postDelayed (new Runnable () {
            @Override
            public void run() {
                view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, delay);
    }

    /**
     * hide keyboard of device
     */
    public static void hideKeyboard() {
        if (Const.main_activity == null)
            return;
        View view = Const.main_activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) Const.main_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * show keyboard of device
     */
    public static void showKeyboard() {
        if (Const.main_activity == null)
            return;
        View view = Const.main_activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) Const.main_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * send log in error status on to riashop
     * @return String error, empty string if no problem
     */
    public static String sendLog(int position) {
        if (position > 10)
            return "";

        if (SqlFactory.scalarInt("select 1 from logs where lg_gravity=" + Tools.LG_GRAVITY_ERROR, 0) > 0) {
            List<FdvContentValues> logs = SqlFactory.queryList(
                    "select * from logs where lg_gravity=" + Tools.LG_GRAVITY_ERROR + " limit 0, 100");

            if (logs.size() > 0) {
                List<Object> created = new ArrayList<>();

                try {
                    JSONArray author = new JSONArray();
                    HttpLoader loader = new HttpLoader("/devices/logs/", "POST");

                    for (FdvContentValues log : logs) {
                        created.add(log.getAsInteger("lg_id"));

                        author.put(log.getAsString("lg_date") + " " + log.getAsString("lg_module") +
                                " " + log.getAsString("lg_message") + "\n\t" +
                                log.getAsString("lg_trace"));
                    }

                    loader.setRaw(author);
                    if (!loader.loadObject().getBoolean("result"))
                        throw new Exception("Résultat riashop faux");

                    SqlFactory.sql("delete from logs where lg_id in (" + Strings.join(created, ",")
                            + ")");
                }
                catch (Exception e) {
                    log("Erreur dans l'envoi des logs sur riashop "+ e.getMessage());
                    return "Erreur dans l'envoi des logs sur riashop " + e.getMessage();
                }

                sendLog(position + 1);
            }
        }

        SqlFactory.sql("delete from logs where datetime(lg_date,'+60 days') < datetime('now','localtime')");
        SqlFactory.sql("delete from sync_log where datetime(sync_date_created,'+60 days') < datetime('now','localtime')");
        SqlFactory.sql("delete from logs_switch where datetime(lgs_date_created,'+60 days') < datetime('now','localtime')");
        return "";
    }

    /**
     * ask synchronisation application in usr config
     */
    public static void requestSync() {
        Account[] accounts = AccountManager.get(
                MainApplication.getAppContext()).getAccountsByType("com.raltedor");
        Bundle settingsBundle = new Bundle();
        for (Account account : accounts) {
            if (!Boolean.valueOf(ContentResolver.getSyncAutomatically(account, "com.raltedor.sync"))) {
                ConfigDb.set("sync_only_one", 1);
                setSync(15);
            }

            log("REQUEST SYNC");
            ContentResolver.requestSync(account, "com.raltedor.sync", settingsBundle);
        }
    }

    /**
     * defini la periode de synchronisation de l'application en seconde
     * @param minute
     */
    public static void setSync(int minute) {
        Account[] accounts = AccountManager.get(
                MainApplication.getAppContext()).getAccountsByType("com.raltedor");
        Bundle settingsBundle = new Bundle();

        for (Account account : accounts) {
            int seconde = (minute > 0) ? minute * 60 : 0;

            if (seconde > 0) {
                ContentResolver.setSyncAutomatically(account, "com.raltedor.sync", true);
                ContentResolver.removePeriodicSync(account, "com.raltedor.sync", settingsBundle);
                ContentResolver.addPeriodicSync(account, "com.raltedor.sync", settingsBundle, seconde);
            } else {
                ContentResolver.setSyncAutomatically(account, "com.raltedor.sync", false);
            }
        }
    }

    private static ProgressDialog dialog;

    /**
     * display wait window with custom text
     * @param text string
     */
    public static void showLoader(String text) {
        hideLoader();
        dialog = ProgressDialog.show(Const.main_activity, "Veuillez patienter", text, true);
    }

    /**
     * close wait window opened
     */
    public static void hideLoader() {
        if (dialog != null)
            dialog.dismiss();
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (;;) {
                final int result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    /**
     * send a broadcast through the main activity, with an empty bundle if none is given
     * @param action
     * @param bundle
     */
    public static void sendBroadcast(String action, Bundle bundle) {
        if (Const.main_activity != null) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            Const.main_activity.sendBroadcast(action, bundle);
        }
    }

    /**
     * copy the whole input stream into the output stream
     * @param in
     * @param out
     * @throws IOException
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    public static String copyDbToExternalStorage() {
        File oldFile = MainApplication.getAppContext().getDatabasePath("raltedor.db");
        File newFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "raltedor.db");

        try (OutputStream fos = new FileOutputStream(newFile);
             InputStream is = new FileInputStream(oldFile)) {
            copyFile(is, fos);

        } catch (IOException e) {
            log("Tools", "copyDbToExternalStorage", e);
            return null;
        }

        return newFile.getPath();
    }

    public static class Proj {
        public double x = 0;
        public double y = 0;
        public Proj(double x , double y){
            this.x = x;
            this.y = y;
        }
    }

    public static Proj convertToPoint(double lat ,double lng){
        double siny = Math.sin(lat * Math.PI / 180);

        double x = 1000 * (0.5 + lng / 360);
        double y = 1000 * (0.5 - Math.log((1 + siny) / (1 - siny)) / (4 * Math.PI));
        return new Proj(x,y);
    }

    public static void pricelog(String message) {
    }

    public static void promolog(String message) {
    }
}
