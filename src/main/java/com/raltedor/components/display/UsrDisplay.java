/*
 * Static helpers that format a customer record as display text: a name, and a multi-line address
 * block that starts with that name.
 */
package com.raltedor.components.display;

import com.raltedor.includes.tools.FdvContentValues;

/**
 * Affichage des informations sur un client
 */

public class UsrDisplay {

    /**
     * Uses society when it is non-empty, otherwise first and last name joined by a space.
     */
    public static String getUsrName(FdvContentValues usr) {
        String str_usr = usr.getAsString("society");
        if (str_usr == null || str_usr.equals(""))
            str_usr = usr.getAsString("adr_firstname")+" "+usr.getAsString("adr_lastname");
        return str_usr;
    }

    public static String getAdrTxt(FdvContentValues usr) {
        String adr_txt = getUsrName(usr)+"\n";
        adr_txt += usr.getAsString("address1")+"\n";
        // Optional address lines are skipped when empty; every line, the last included, ends with
        // a newline.
        if (!usr.getAsString("address2").equals(""))
            adr_txt += usr.getAsString("address2")+"\n";
        if (!usr.getAsString("address3").equals(""))
            adr_txt += usr.getAsString("address3")+"\n";
        adr_txt += usr.getAsString("zipcode")+" "+usr.getAsString("city")+"\n";
        adr_txt += usr.getAsString("country")+"\n";

        return adr_txt;
    }
}
