/*
 * Reads the options attached to products, each with its quantity and free flag, joined to the
 * product's name and reference and the option's name. The shorter get overloads delegate to the
 * three-argument form, with 0 or null meaning no filter. getByParent returns the link keys in the
 * obj_0/obj_1/obj_2 shape.
 */
package com.raltedor.includes.catalog.prd;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

/**
 * Product Options Entity (One-to-many relation with options)
 */
public class PrdNomenclaturesOptionsDb extends TableDb
{
    private static PrdNomenclaturesOptionsDb INSTANCE = null;
    
    public PrdNomenclaturesOptionsDb()
    {
        table_name = "prd_nomenclatures_options";
        col_obj_1 = "prd_id";
        col_obj_2 = "prd_opt_id";
    }
    
    public static PrdNomenclaturesOptionsDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdNomenclaturesOptionsDb();
        }
        return INSTANCE;
    }


    public Cursor get(int id)
    {
        // Option id 0 and a null free flag turn those filters off.
        return get(id, 0, null);
    }

    public Cursor get(int id, int optId)
    {
        return get(id, optId, null);
    }

    public Cursor get(int id, int optId, Boolean free)
    {
        String query = "";
        query += "select ";
        query += "p.prd_id as id, ";
        query += "p.prd_name as name, ";
        query += "p.prd_ref as ref, ";
        query += "o.opt_id as opt, ";
        // The alias is quoted because it contains a hyphen.
        query += "o.opt_name as \"opt-name\", ";
        query += "no.prd_opt_qte as qte, ";
        query += "no.prd_opt_free as free ";
        // The tables are joined through the where clause, so a link appears only when both its
        // product and its option exist.
        query += "from prd_products as p, prd_options as o, prd_nomenclatures_options as no ";
        query += "where no.prd_id=p.prd_id and ";
        query += "no.prd_opt_id=o.opt_id ";
        // The test is against 0 and not against a positive value, so a negative id still becomes a
        // filter.
        if (id != 0)
        {
            query += " and p.prd_id=" + id;
        }
        if (optId != 0)
        {
            query += " and o.opt_id=" + optId;
        }
        // The flag has three states: null skips the filter, true matches 1, and false matches 0.
        if (free != null)
        {
            query += " and no.prd_opt_free=" + (free ? 1 : 0);
        }
        // Rows come grouped by product, then by option id.
        query += " order by p.prd_id, o.opt_id";
        
        Cursor c = SqlFactory.query(query);
        return c;
    }
    
    public List<FdvContentValues> getByParent(int prd_id)
    {
        if (prd_id <= 0)
        {
            // A non-positive id returns null rather than an empty list.
            return null;
        }
        String query = "";
        query += "select prd_id as obj_0, prd_opt_id as obj_1, 0 as obj_2 ";
        query += "from prd_nomenclatures_options ";
        query += "where prd_id = " + prd_id;
        List<FdvContentValues> lCV = SqlFactory.queryList(query);
        return lCV;
    }
}
