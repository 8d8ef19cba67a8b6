package com.raltedor.includes.tools;

import android.graphics.drawable.Drawable;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;

import com.raltedor.MainApplication;

public class ToolsRes {

    public static String getString(int idString) {
        return MainApplication.getAppContext().getResources().getString(idString);
    }

    /**
     * format a string resource, null arguments are shown as "n/a"
     * @param id
     * @param arguments
     * @return formatted string, empty string on error
     */
    public static String getString(int id, Object... arguments) {
        try {
            if (arguments == null) {
                return getString(id);
            }
            else {
                int i = 0;
                Object[] clean = new Object[arguments.length];
                for (Object arg : arguments) {
                    if (arg == null) {
                        clean[i] = "n/a";
                    } else {
                        clean[i] = arg;
                    }
                    i++;
                }
                return String.format(getString(id), clean);
            }
        }
        catch (Exception e) {
            Tools.log("DEBUG SAM", "Erreur lors du formatage de chaîne de caractère de ToolsRes.getString()", e);
            return "";
        }
    }

    /**
     * plural string for the given number
     * @param idString
     * @return
     */
    public static String getQuantityString(@PluralsRes int idString, int number) {
        return getQuantityString(idString, -1, number);
    }

    public static String getQuantityString(@PluralsRes int idString, @StringRes int defaultRes, int number) {
        if (number == 0 && defaultRes > 0) {
            return MainApplication.getAppContext().getResources().getString(defaultRes);
        }
        else {
            return MainApplication.getAppContext().getResources().getQuantityString(idString, number, number);
        }
    }

    /**
     * color value of a resource
     * @param idColor
     * @return
     */
    public static int getColor(int idColor) {
        return MainApplication.getAppContext().getResources().getColor(idColor);
    }

    /**
     * integer value of a resource
     * @param idDim
     * @return
     */
    public static int getDim(int idDim) {
        return MainApplication.getAppContext().getResources().getInteger(idDim);
    }

    /**
     * drawable of a resource
     * @param idDrawable
     * @return
     */
    public static Drawable getDrawable(int idDrawable) {
        return MainApplication.getAppContext().getResources().getDrawable(idDrawable);
    }
}
