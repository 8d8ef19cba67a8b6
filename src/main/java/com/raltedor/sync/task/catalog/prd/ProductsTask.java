/*
 * Maps one product JSON object onto a products table row, then syncs the product's dependent data.
 * convert turns the JSON into ContentValues, add inserts that row and del removes it; all three
 * are overrides of TaskPrimaryCls. check_related_class hands each sub-array of the same JSON
 * (hierarchy, classification, colisage, images, nomenclature, options, unavailable services) to
 * its own secondary task in a fixed order. Once those succeed, it recomputes availability for each
 * deposit row.
 */
package com.raltedor.sync.task.catalog.prd;

import android.content.ContentValues;

import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdDepositsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.catalog.prd.secondary.ClassifyTask;
import com.raltedor.sync.task.catalog.prd.secondary.PrdColisageClassifyTask;
import com.raltedor.sync.task.catalog.prd.secondary.PrdHierarchyTask;
import com.raltedor.sync.task.catalog.prd.secondary.PrdImagesTask;
import com.raltedor.sync.task.catalog.prd.secondary.PrdNomenclaturesTask;
import com.raltedor.sync.task.catalog.prd.secondary.PrdOptionsTask;
import com.raltedor.sync.task.catalog.prd.secondary.PrdServicesUnavailableTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsTask extends TaskPrimaryCls {

    /**
     * Sets the fields inherited from TaskPrimaryCls: a class id, a display name and the products
     * database singleton.
     */
    public ProductsTask() {
        cls_id      = 1;
        tsk_name    = "Produits";
        db_instance = ProductsDb.getInstance();
    }

    /**
     * Builds the row one column at a time. Keys read with getInt or getString are mandatory and
     * throw JSONException when absent. Optional keys go through optInt, optString or optDouble,
     * which return 0, an empty string or NaN when the key is missing; most of these defaults are
     * then stored as SQL NULL.
     */
    @Override
    protected ContentValues convert(JSONObject obj)
            throws Exception
    {
        ContentValues cv = new ContentValues();

        cv.put("prd_id", obj.getInt("id"));
        cv.put("prd_ref", obj.getString("ref"));
        cv.put("prd_name", obj.getString("name"));
        cv.put("prd_title", obj.getString("title"));
        cv.put("prd_desc", obj.getString("desc"));
        cv.put("prd_desc_long", obj.getString("desc-long"));
        cv.put("prd_publish", obj.getInt("publish"));
        cv.put("prd_publish_cat", obj.getInt("publish_cat"));

        // A missing or empty date stores NULL instead of passing an empty string to
        // Strings.convertDateFrToEn.
        if (!(obj.optString("date_published").equals("")))
            cv.put("prd_date_published",
                    Strings.convertDateFrToEn(obj.getString("date_published")));
        else
            cv.putNull("prd_date_published");

        // Only a positive id is stored; 0, a negative number or a missing key all give NULL, so
        // brd_id 0 leaves prd_brd_id NULL rather than 0.
        if (obj.optInt("brd_id") > 0) {
            cv.put("prd_brd_id", obj.getInt("brd_id"));
        } else {
            cv.putNull("prd_brd_id");
        }

        putIntValue(cv, obj, "prd_weight", "weight");
        putIntValue(cv, obj, "prd_weight_net", "weight_net");

        if (obj.optInt("length") > 0) {
            cv.put("prd_length", obj.getInt("length"));
        } else {
            cv.putNull("prd_length");
        }

        if (obj.optInt("width") > 0) {
            cv.put("prd_width", obj.getInt("width"));
        } else {
            cv.putNull("prd_width");
        }

        if (obj.optInt("height") > 0) {
            cv.put("prd_height", obj.getInt("height"));
        } else {
            cv.putNull("prd_height");
        }

        if (obj.optInt("garantie") > 0) {
            cv.put("prd_garantie", obj.getInt("garantie"));
        } else {
            cv.putNull("prd_garantie");
        }

        if (!(obj.optString("stock_livr").equals("")))
            cv.put("prd_stock_livr", Strings.convertDateFrToEn(obj.getString("stock_livr")));
        else
            cv.putNull("prd_stock_livr");

        if (!(obj.optString("date_created").equals("")))
            cv.put("prd_date_created",
                    Strings.convertDateFrToEn(obj.getString("date_created")));
        else
            cv.putNull("prd_date_created");

        if (obj.optInt("img_id") > 0) {
            cv.put("prd_img_id", obj.getInt("img_id"));
        } else {
            cv.putNull("prd_img_id");
        }

        // orderable falls back to 0 rather than NULL when missing.
        cv.put("prd_orderable", obj.optInt("orderable", 0));
        cv.put("prd_countermark", obj.getInt("countermark"));
        cv.put("prd_childonly", obj.getInt("childonly"));
        // A missing new_rule falls back to "0", and an empty string is also mapped to "0" before
        // parsing, so "" becomes 0 and "3" becomes 3. Any other non-numeric text makes
        // Integer.parseInt throw NumberFormatException.
        cv.put("prd_new", Integer.parseInt(obj.optString("new_rule", "0").equals("") ? "0" : obj.optString("new_rule", "0")));
        cv.put("prd_sleep", obj.getInt("sleep"));
        cv.put("prd_taxcode", obj.getString("taxcode"));
        cv.put("prd_barcode", obj.getString("barcode"));

        if (obj.optInt("selled") > 0) {
            cv.put("prd_selled", obj.getInt("selled"));
        } else {
            cv.putNull("prd_selled");
        }

        // optDouble returns NaN for a missing key, and NaN > 0.0 is false, so both a missing
        // purchase_avg and 0.0 store NULL.
        if (obj.optDouble("purchase_avg") > 0.0) {
            cv.put("prd_purchase_avg", obj.getDouble("purchase_avg"));
        } else {
            cv.putNull("prd_purchase_avg");
        }

        cv.put("prd_nomenclature_type", obj.getInt("nomenclature_type"));
        cv.put("prd_sell_weight", obj.getInt("sell_weight"));
        // ecotaxe has no positive check: the optDouble result is stored as returned, which is NaN
        // when the key is missing.
        cv.put("prd_ecotaxe", obj.optDouble("ecotaxe"));

        if (obj.optInt("selled_web") > 0) {
            cv.put("prd_selled_web", obj.getInt("selled_web"));
        } else {
            cv.putNull("prd_selled_web");
        }

        cv.put("prd_follow_stock", obj.getInt("follow_stock"));

        if (obj.optInt("sun_id") > 0) {
            cv.put("prd_sun_id", obj.getInt("sun_id"));
        } else {
            cv.putNull("prd_sun_id");
        }

        return cv;
    }

    @Override
    protected Boolean add(JSONObject obj)
            throws Exception
    {
        // add_row returns -1 when the insert fails, which becomes false; any other id counts as
        // success.
        int id = ProductsDb.getInstance().add_row(convert(obj));

        if (id == -1)
            return false;

        return true;
    }

    @Override
    protected Boolean del(int obj1, int obj2, int obj3)
            throws Exception
    {
        // Only obj1, the product id, selects the row to delete; obj2 and obj3 are ignored.
        return ProductsDb.getInstance().del_row(obj1);
    }

    @Override
    protected List<FdvContentValues> getByParent(int obj1, int obj2, int obj3)
            throws Exception
    {
        // Products have no parent lookup, so this returns null.
        return null;
    }

    /**
     * Runs each dependent sync in turn and returns false at the first one that fails, so the later
     * tasks and the availability refresh are skipped. When obj is null, every secondary task
     * receives a null array and no availability refresh happens.
     */
    @Override
    protected Boolean check_related_class(int obj1, int obj2, int obj3, JSONObject obj)
            throws Exception
    {
        // Gathers the child entries first and then the parent entries into one array. If both are
        // missing or empty, PrdHierarchyTask gets null rather than an empty array.
        JSONArray prd_hierarchy = new JSONArray();

        if (obj != null) {
            JSONArray ph = obj.optJSONArray("child");

            if (ph != null && ph.length() > 0) {
                prd_hierarchy = Strings.mergeJSONArray(prd_hierarchy, ph);
            }

            ph = obj.optJSONArray("parent");

            if (ph != null && ph.length() > 0) {
                prd_hierarchy = Strings.mergeJSONArray(prd_hierarchy, ph);
            }
        }

        /*
        prd_id = obj1; on prend l'id du produit de la mise a jour donc parent
        l'id du produit enfant sera e prendre dans les donnees du JSON
         */
        if (!new PrdHierarchyTask().set(obj1, obj2, obj3,
                prd_hierarchy.length() <= 0 ? null : prd_hierarchy
            ))
            return false;

        /* On place un marquage sur les produits classes */
        if (!new ClassifyTask().set(obj1, obj2, obj3,
                (obj != null) ? obj.optJSONArray("classify") : null
            ))
            return false;

        /* On place un marquage sur les produits colises */
        if (!new PrdColisageClassifyTask().set(obj1, obj2, obj3,
                (obj != null) ? obj.optJSONArray("colisage") : null
            ))
            return false;

        /* On met a jour les images du produits */
        if (!new PrdImagesTask().set(obj1, obj2, obj3,
                (obj != null) ? obj.optJSONArray("image") : null
            ))
            return false;

        /* On met a jour les nomenclatures du produits */
        if (!new PrdNomenclaturesTask().set(obj1, obj2, obj3,
                (obj != null) ? obj.optJSONArray("prd-nomen") : null
            ))
            return false;

        /* On met a jour les options du produits */
        if (!new PrdOptionsTask().set(obj1, obj2, obj3,
                (obj != null) ? obj.optJSONArray("options") : null
            ))
            return false;

        /* On met a jour les services indisponibles du produit */
        if (!new PrdServicesUnavailableTask().set(obj1, obj2, obj3,
                (obj != null) ? obj.optJSONArray("srv-unavailable") : null
            ))
            return false;

        /* Disponibilites du produit pour chaque depot */
        if (obj != null) {
            // Recomputes availability for this product against each deposit row, using that row's
            // id column. This runs only when a JSON payload was supplied.
            List<FdvContentValues> cvs = PrdDepositsDb.getInstance().get();

            for (FdvContentValues cv : cvs) {
                ProductsDb.getInstance().refresh_prd_availability(
                        obj1, cv.getAsInteger("id")
                );
            }
        }

        return true;
    }
}
