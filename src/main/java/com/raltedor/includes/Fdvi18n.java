/*
 * Applies a locale to the application resources and replaces the translatable columns of a record
 * with their text in the current language. getClsTranslation returns the record unchanged when
 * Const.YUTO is false or when the current language equals the i18n_lng setting. Otherwise it
 * picks, by cls_id, a map from field ids to the record's column names. It then passes that map and
 * the record's id to FieldsDb.fld_translates_get.
 */
package com.raltedor.includes;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.raltedor.MainApplication;
import com.raltedor.includes.fld.FieldsDb;
import com.raltedor.includes.other.ConfigDb;

import java.util.LinkedHashMap;
import java.util.Locale;

public class Fdvi18n {

    public static void initLocale(Locale locale) {
        Resources resources = MainApplication.getAppContext().getResources();
        Configuration config = resources.getConfiguration();
        // The default locale is set here because getLang reads Locale.getDefault(), so it reports
        // the new language from now on.
        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLayoutDirection(config.locale);
            config.setLocale(locale);
        } else
            config.locale = locale;

        // Pushes the changed configuration into the shared Resources, so strings loaded afterwards
        // use the new locale.
        resources.updateConfiguration(config, MainApplication.getAppContext().getResources().getDisplayMetrics());
    }

    public static String getLang() {
        return Locale.getDefault().getLanguage();
    }

    static public ContentValues getClsTranslation(int cls_id, ContentValues data) {
        if (!Const.YUTO)
            return data;

        // Si la langue correspond à la langue SQL, pas besoin de traduire parce que c'est déjà ce qu'on a.
        String current_lang = getLang();
        if (ConfigDb.getString("i18n_lng").equals(current_lang))
            return data;

        // Insertion order is kept, so the field ids reach fld_translates_get in the order each
        // case lists them.
        LinkedHashMap<Integer, String> cols_to_translate = new LinkedHashMap<>();

        // A cls_id not listed here leaves the map empty.
        switch(cls_id) {
            case 1:
                cols_to_translate.put(518, "name");
                cols_to_translate.put(532, "title");
                cols_to_translate.put(533, "desc");
                cols_to_translate.put(534, "desc_long");
                break;
            case 3:
                cols_to_translate.put(512, "name");
                cols_to_translate.put(530, "desc");
                break;
            case 5:
                cols_to_translate.put(522, "name");
                break;
            case 11:
                cols_to_translate.put(524, "name");
                cols_to_translate.put(541, "desc");
                cols_to_translate.put(540, "short_desc");
                break;
            case 12:
                cols_to_translate.put(525, "type_name");
                break;
            case 40:
                cols_to_translate.put(2185, "name");
                cols_to_translate.put(3652, "desc");
                break;
            case 17:
                cols_to_translate.put(525, "name");
                cols_to_translate.put(542, "desc");
                break;
            case 20:
                cols_to_translate.put(550, "name");
                cols_to_translate.put(551, "desc");
                break;
        }

        // For example, cls_id 3 fills two entries and is passed through as is, while an unlisted
        // cls_id such as 2 runs the lookup with class 0 and an empty map.
        if (cls_id > 0 && cols_to_translate.size() > 0)
            data = FieldsDb.fld_translates_get(cls_id, data.getAsInteger("id"), 0, 0, current_lang, data, cols_to_translate);
        else
            data = FieldsDb.fld_translates_get(0, data.getAsInteger("id"), 0, 0, current_lang, data, cols_to_translate);

        return data;
    }



}
