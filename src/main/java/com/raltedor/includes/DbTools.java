/*
 * Builds SQL WHERE fragments that exclude sleeping products, letting stock keep them unless
 * configuration hides them.
 */
package com.raltedor.includes;

import com.raltedor.includes.other.ConfigDb;

public class DbTools {

    /**
     * sleeping condition
     * @return String
     */
    public static String prd_sleep_cond() {
        return DbTools.prd_sleep_cond(false);
    }

    public static String prd_sleep_cond(Boolean stock) {
        String cond = "1";

        if (!stock)
            cond = " (not prd_sleep or (sto_qte-sto_prepa)>0) ";

        // Vérification de la configuration
        if (ConfigDb.getBoolean("hide_prd_sleeping"))
            cond = " not prd_sleep ";

        return cond;
    }
}
