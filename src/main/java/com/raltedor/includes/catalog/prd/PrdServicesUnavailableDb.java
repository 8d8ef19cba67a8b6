/*
 * Gives access to the product-to-service unavailability table through TableDb, keyed by the pair
 * of product id and service id.
 */
package com.raltedor.includes.catalog.prd;

import com.raltedor.includes.TableDb;

public class PrdServicesUnavailableDb extends TableDb
{
    private static PrdServicesUnavailableDb INSTANCE = null;

    public PrdServicesUnavailableDb()
    {
        table_name = "prd_services_unavailable";
        col_obj_1 = "psu_prd_id";
        col_obj_2 = "psu_srv_id";
    }

    public static PrdServicesUnavailableDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdServicesUnavailableDb();
        }
        return INSTANCE;
    }
}
