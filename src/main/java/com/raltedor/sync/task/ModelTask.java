/*
 * Refreshes the local field and model metadata from the server, one metadata class at a time, in
 * the order of the list built in getRiashopList. Each class is fetched with its id as meta_cls_id,
 * and the switch picks how its items are stored. Fields and models are added row by row, and
 * afterwards rows whose ids were not added are deleted. Restricted values, their translations,
 * model fields, price fields and tva fields are cleared and fully reinserted. A false result or a
 * JSON error stops the loop and propagates, leaving the classes already processed updated.
 */
package com.raltedor.sync.task;

import android.content.ContentValues;
import android.content.Context;

import com.raltedor.includes.catalog.prices.PricesFieldsDb;
import com.raltedor.includes.catalog.prices.PricesTvaFieldsDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.fld.FieldsDb;
import com.raltedor.includes.fld.FldRestrictedValuesDb;
import com.raltedor.includes.fld.FldRestrictedValuesTranslateDb;
import com.raltedor.includes.fld.ModelsDb;
import com.raltedor.includes.fld.ModelsFieldsDb;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelTask
{
    /**
     * Metadata class ids sent to the server as meta_cls_id, which the switch below matches on.
     */
    private static final int META_CLS_CLASS                 = 1;
    private static final int META_CLS_FIELD                 = 2;
    private static final int META_CLS_RESTRICT_VALUE        = 3;
    private static final int META_CLS_UNIT                  = 4;
    private static final int META_CLS_MODEL                 = 5;
    private static final int META_CLS_OBJ_MODEL             = 6;
    private static final int META_CLS_FLD_MODEL             = 7;
    private static final int META_CLS_FLD_PRICE             = 9;
    private static final int META_CLS_FLD_TVA               = 10;
    private static final int META_CLS_RESTRICT_VALUE_TRANSLATE = 11;
    
    public void performSync(Context context) throws Exception
	{
        Tools.log("Lancement tache Model");
        getRiashopList();
	}
    
    protected void getRiashopList() throws Exception
    {
        // List order sets the request order. Each class costs one GET, and a failure on one class
        // stops all later ones.
        List<Integer> list_cls = new ArrayList<Integer>();
        list_cls.add( META_CLS_CLASS );
        list_cls.add( META_CLS_FIELD );
        list_cls.add( META_CLS_RESTRICT_VALUE );
        list_cls.add( META_CLS_RESTRICT_VALUE_TRANSLATE );
        list_cls.add( META_CLS_UNIT );
        list_cls.add( META_CLS_MODEL );
        list_cls.add( META_CLS_OBJ_MODEL );
        list_cls.add( META_CLS_FLD_MODEL );
        list_cls.add( META_CLS_FLD_PRICE );
        list_cls.add( META_CLS_FLD_TVA );
        
        for( Integer cls_id : list_cls )
        {
            HttpLoader client_cls = new HttpLoader("/devices/meta/", "GET");
            // The class id is the only parameter, and every class uses the same endpoint.
            client_cls.addParameter("meta_cls_id", cls_id );
            
            JSONObject jResult = client_cls.loadObject();
            
            // The result flag is compared as text, so both a boolean false and the string false
            // stop the task with the server message.
            if ( jResult.getString("result").equals("false") ) {
                throw new Exception("Erreur chargement model " + cls_id + " : " + jResult.getString("message"));
            }
            
            // content is this class's item array, and each item nests its row data in its own
            // content object.
            JSONArray jItems = jResult.getJSONArray("content");
            
            switch( (int)cls_id )
            {
                case META_CLS_FIELD:
                    List<Integer> fld_ids = new ArrayList<Integer>();
                    for ( int i = 0; i < jItems.length(); ++i )
                    {
                        JSONObject jItem = jItems.getJSONObject(i);
                        // A missing key makes getJSONObject or getInt throw, which aborts the
                        // whole task, not just this item.
                        JSONObject content = jItem.getJSONObject("content");
                        
                        ContentValues cv = new ContentValues();
                        cv.put("fld_id", content.getInt("id") );
                        cv.put("fld_name", content.getString("name") );
                        cv.put("fld_type_id", content.getInt("type_id") );
                        cv.put("fld_old_txt_type", content.getInt("old_txt_type") );
                        // optInt yields 0 when the key is absent or not numeric, so a related
                        // class or unit of 0 or below is left out of the row values.
                        if ( content.optInt("related_class") > 0 ) {
                            cv.put("fld_related_class", content.getInt("related_class") );
                        }
                        if ( content.optInt("unit_id") > 0 ) {
                            cv.put("fld_unit_id", content.getInt("unit_id") );
                        }
                        cv.put("fld_cls_id", content.getInt("cls_id") );
                        // pos and physical fall back to 0 when absent, while physical-name is
                        // required and throws if missing.
                        cv.put("fld_pos", content.optInt("pos") );
                        cv.put("fld_is_physical", content.optInt("physical") );
                        cv.put("fld_physical_name", content.getString("physical-name") );
                        
                        if ( FieldsDb.getInstance().add_row(cv) == -1 ) {
                            Tools.addlog("Sync Model : " + cls_id, "Erreur d'ajout pour fld id : " + content.getInt("id") );
                        }
                        else {
                            // Only ids whose add_row succeeded are kept, so the delete below also
                            // removes the local row of any field whose insert failed. For example,
                            // server ids 4, 7 and 9 with 7 failing give the list 4,9, so row 7 and
                            // any other id not listed are deleted.
                            fld_ids.add( content.getInt("id") );
                        }
                    }
                    
                    // The delete runs after the loop, once every item of the class has been tried,
                    // so it reflects the final keep-list.
                    SqlFactory.sql("delete from fld_fields where fld_id not in ("+ Strings.join(fld_ids,",")+")");
                    break;
                  
                case META_CLS_RESTRICT_VALUE_TRANSLATE:
                    // Translations are wiped before the loop, so after a failure part way through,
                    // the table holds only the rows inserted in this run.
                    SqlFactory.sql("delete from fld_restricted_values_translates where 1");
                    
                    for ( int i = 0; i < jItems.length(); ++i )
                    {
                        JSONObject jItem = jItems.getJSONObject(i);
                        JSONObject content = jItem.getJSONObject("content");
                        
                        ContentValues cv = new ContentValues();
                        cv.put("vlg_lng_code", content.getString("lng") );
                        // Each translation row is keyed by the language code and the item id, and
                        // name and alias are required strings.
                        cv.put("vlg_val_id", content.getInt("id") );
                        cv.put("vlg_name", content.getString("name") );
                        cv.put("vlg_alias", content.getString("alias") );
                        
                        if ( FldRestrictedValuesTranslateDb.getInstance().add_row(cv) == -1 ) {
                            Tools.addlog("Sync restricted values translate: " + cls_id, "Erreur d'ajout pour la valeur id : " + content.getInt("id") + " | champ : " + content.getInt("id") + " | lng: " + content.getString("lng") );
                        }
                    }
                    break;
                
                case META_CLS_RESTRICT_VALUE:
                    // Same wipe and reinsert as the translations. A parent or pos of 0 or below is
                    // left out of the row values.
                    SqlFactory.sql("delete from fld_restricted_values where 1");
                    
                    for ( int i = 0; i < jItems.length(); ++i )
                    {
                        JSONObject jItem = jItems.getJSONObject(i);
                        JSONObject content = jItem.getJSONObject("content");
                        
                        ContentValues cv = new ContentValues();
                        cv.put("val_id", content.getInt("id") );
                        cv.put("val_name", content.getString("name") );
                        cv.put("val_fld_id", content.getInt("fld_id") );
                        cv.put("val_alias", content.getString("alias") );
                        if ( content.optInt("parent") > 0 ) {
                            cv.put("val_parent_id", content.optInt("parent") );
                        }
                        if ( content.optInt("pos") > 0 ) {
                            cv.put("val_pos", content.optInt("pos") );
                        }
                        
                        if ( FldRestrictedValuesDb.getInstance().add_row(cv) == -1 ) {
                            Tools.addlog("Sync restricted values : " + cls_id, "Erreur d'ajout pour la valeur id : " + content.getInt("id") + " | champ : " + content.getInt("fld_id") );
                        }
                    }
                    break;
                
                case META_CLS_MODEL:
                    // Models use the same keep-list pattern as fields, so ids that failed to
                    // insert are not listed and their rows get deleted.
                    List<Integer> mdl_ids = new ArrayList<Integer>();
                    for ( int i = 0; i < jItems.length(); ++i )
                    {
                        JSONObject jItem = jItems.getJSONObject(i);
                        JSONObject content = jItem.getJSONObject("content");
                        
                        ContentValues cv = new ContentValues();
                        cv.put("mdl_id", content.getInt("id") );
                        cv.put("mdl_name", content.getString("name") );
                        // desc is read with getString, so a model item without it aborts the task.
                        cv.put("mdl_desc", content.getString("desc") );
                        cv.put("mdl_cls_id", content.getInt("cls_id") );
                        if ( content.optInt("pos") > 0 ) {
                            cv.put("mdl_pos", content.getInt("pos") );
                        }
                        
                        if ( ModelsDb.getInstance().add_row(cv) == -1) {
                            Tools.addlog("Sync Model : " + cls_id, "Erreur d'ajout pour model id : " + content.getInt("id") );
                        }
                        else {
                            mdl_ids.add(content.getInt("id"));
                        }
                    }
                    
                    SqlFactory.sql("delete from fld_models where mdl_id not in ("+ Strings.join(mdl_ids,",")+")");
                    break;
                
                case META_CLS_FLD_MODEL:
                    // Model-field links are cleared and rebuilt in full, and fld_pos falls back to
                    // 0 when absent.
                    SqlFactory.sql("delete from fld_model_fields where 1");
                    
                    for ( int i = 0; i < jItems.length(); ++i )
                    {
                        JSONObject jItem = jItems.getJSONObject(i);
                        JSONObject content = jItem.getJSONObject("content");
                        
                        ContentValues cv = new ContentValues();
                        cv.put("mf_mdl_id", content.getInt("mdl_id") );
                        cv.put("mf_fld_id", content.getInt("fld_id") );
                        cv.put("mf_fld_pos", content.optInt("fld_pos") );
                        
                        if ( ModelsFieldsDb.getInstance().add_row(cv) == -1 ) {
                            Tools.addlog("Sync Model : " + cls_id, "Erreur d'ajout pour model id : " + content.getInt("mdl_id") + " | champ : " + content.getInt("fld_id") );
                        }
                    }
                    break;
                
                case META_CLS_FLD_PRICE:
                    // Price fields are rebuilt in full. Every key, including the three extra field
                    // ids and priority, is read with getInt and must be present.
                    SqlFactory.sql("delete from prc_price_fields where 1");
                    
                    for ( int i = 0; i < jItems.length(); ++i )
                    {
                        JSONObject jItem = jItems.getJSONObject(i);
                        JSONObject content = jItem.getJSONObject("content");
                        
                        ContentValues cv = new ContentValues();
                        cv.put("ppf_id", content.getInt("id") );
                        cv.put("ppf_fld_id", content.getInt("fld_id") );
                        cv.put("ppf_fld_id_1", content.getInt("fld_id_1") );
                        cv.put("ppf_fld_id_2", content.getInt("fld_id_2") );
                        cv.put("ppf_fld_id_3", content.getInt("fld_id_3") );
                        cv.put("ppf_priority", content.getInt("priority") );
                        
                        if ( PricesFieldsDb.getInstance().add_row(cv) == -1 ) {
                            Tools.addlog("Sync prices fields : " + cls_id, "Erreur d'ajout pour le champ : " + content.getInt("fld_id") );
                        }
                    }
                    break;
                
                case META_CLS_FLD_TVA:
                    // Tva fields are rebuilt in full, with only the field id on each row.
                    SqlFactory.sql("delete from prc_tva_fields where 1");
                    
                    for ( int i = 0; i < jItems.length(); ++i )
                    {
                        JSONObject jItem = jItems.getJSONObject(i);
                        JSONObject content = jItem.getJSONObject("content");
                        
                        ContentValues cv = new ContentValues();
                        cv.put("ptf_fld_id", content.getInt("fld_id") );
                        
                        if ( PricesTvaFieldsDb.getInstance().add_row(cv) == -1 ) {
                            Tools.addlog("Sync tva fields : " + cls_id, "Erreur d'ajout pour le champ : " + content.getInt("fld_id") );
                        }
                    }
                    break;
            }
        }
    }
}
