/*
 * Imports users from JSON into UsersDb, decides whether a user must be left alone because local
 * changes are still queued in SyncDb, and exports local user changes to the server over HTTP. add
 * builds the row and stores zero or missing optional ids as NULL. islock and areAllUnlocked look
 * up SyncDb queues under several numbers. check_related_class hands the address and payment arrays
 * to their secondary tasks. send deletes, creates or updates a user; after a creation it switches
 * local ids to the ones returned by the server before sending the related object values.
 */
package com.raltedor.sync.task.users;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.catalog.prices.PricesCategoriesDb;
import com.raltedor.includes.fld.FldObjNotesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.SiteBankDetailsDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.users.UsersAddressDb;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.fld.ObjectValuesTask;
import com.raltedor.sync.task.users.secondary.UsersAddressTask;
import com.raltedor.sync.task.users.secondary.UsersPaymentsTypesTask;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersTask extends TaskPrimaryCls {

	public UsersTask() {
		this.cls_id = 2;
		this.tsk_name = "Users";
        // The export numbers 2, 55, 59 and 85 are also among the SyncDb queues checked by
        // areAllUnlocked.
        this.export_cls_ids.add(this.cls_id);
        this.export_cls_ids.add(55);
        this.export_cls_ids.add(59);
        this.export_cls_ids.add(85);
        this.db_instance = UsersDb.getInstance();
	}

	@Override
	protected Boolean add(JSONObject json) throws Exception {
		
		ContentValues live_values = new ContentValues();
		live_values.put("usr_id", json.getInt("id"));
		live_values.put("usr_ref", json.getString("ref"));
		live_values.put("usr_email", json.getString("email"));
		live_values.put("usr_prf_id", json.getInt("prf_id"));
		live_values.put("usr_prc_id", json.getInt("prc_id"));
		// optInt returns 0 when these keys are missing or not numeric, so both address columns
		// store 0 rather than NULL, unlike the optional ids below.
		live_values.put("usr_adr_invoices", json.optInt("adr_invoices"));
		live_values.put("usr_adr_delivery", json.optInt("adr_delivery"));
		
		//usr_cac_id
		if(json.optInt("cac_id") > 0)
			live_values.put("usr_cac_id", json.getInt("cac_id"));
		else 
			live_values.putNull("usr_cac_id");	
		
		//usr_img_id
		if(json.optInt("img_id") > 0)
			live_values.put("usr_img_id", json.getInt("img_id"));
		else 
			live_values.putNull("usr_img_id");
		
		//usr_seller_id
		int seller_id = json.optInt("seller_id",0);
		// As with cac_id and img_id, a non-positive seller id is stored as NULL: seller_id 0 or -3
		// gives NULL, while 12 gives 12.
		if(seller_id > 0){
			live_values.put("usr_seller_id",seller_id);
		}else{
			live_values.putNull("usr_seller_id");
		}
	
		int dps_id = json.optInt("dps_id",0);
		if(dps_id > 0){
			live_values.put("usr_dps_id",dps_id);
		} else
			live_values.putNull("usr_dps_id");
		
		
		putDecimalValue(live_values,json,"usr_encours","encours");		
		putDecimalValue(live_values,json,"usr_encours_allow","encours_allow");	
		putStringValue(live_values,json,"usr_naf","naf");	
		putStringValue(live_values,json,"usr_taxcode","taxcode");	
		
		// usr_is_locked ends up as the given value when it is positive and 0 otherwise, so a
		// missing key and -1 both give 0.
		int is_locked = json.optInt("is_locked",0);
		if(is_locked > 0){
			live_values.put("usr_is_locked",is_locked);
		} else
			live_values.put("usr_is_locked",0);
		
		int parent_id = json.optInt("parent_id",0);
		if(parent_id > 0){
			live_values.put("usr_parent_id",parent_id);
		} else
			live_values.putNull("usr_parent_id");	
		
		// opm_id, bnk_id and rco_id are put into live_values only when the key is present in the
		// JSON.
		if(json.has("opm_id")){ 
			putIntValue(live_values,json,"usr_opm_id","opm_id");
		}
		if(json.has("bnk_id")){ 
			putIntValue(live_values,json,"usr_bnk_id","bnk_id");
		}
		if(json.has("rco_id")){ 
			putIntValue(live_values,json,"usr_rco_id","rco_id");
		}
		
		return (UsersDb.getInstance().add_row(live_values) != -1);
	}
	
	@Override
	protected Boolean del(int id, int tab, int field) throws Exception {
		
		return UsersDb.getInstance().del_row(id);
	}	
	
	/**
	 * Indique si tous les utilisateurs sont débloqués
	 */
	public static Boolean areAllUnlocked(){
		
		// A null list from getAllLocked counts the same as an empty one.
		List<FdvContentValues> locked = UsersDb.getInstance().getAllLocked();
		if(locked != null && locked.size() > 0)
			return false;
		
		// Any queued entry under one of these seven numbers makes the result false.
		if(SyncDb.getInstance().get(2).size() > 0)
			return false;
		if(SyncDb.getInstance().get(55).size() > 0)
			return false;
		if(SyncDb.getInstance().get(59).size() > 0)
			return false;
		if(SyncDb.getInstance().get(85).size() > 0)
			return false;
		if(SyncDb.getInstance().get(47).size() > 0)
			return false;	
		if(SyncDb.getInstance().get(112).size() > 0) 
			return false;
		if(SyncDb.getInstance().get(87).size() > 0)
			return false;
		
		// A class 2 id switch still recorded in SyncDb also counts as not unlocked; send writes
		// such switches after creating a user.
		if(SyncDb.getInstance().in_switch(2,0,0,0))
			return false;
		
		return true;
	}
	
	@Override
	protected Boolean islock(int id, int tab, int field, JSONObject json) {
		
		// Returns true at the first match: the user's own lock flag, a queued entry for this id
		// under cls_id or 59, a queued entry for one of its addresses, a queued note attached to
		// it, or queued bank details tied to it.
		if(UsersDb.getInstance().islock(id))
			return true;
		if(SyncDb.getInstance().exists(this.cls_id, id, 0, 0))
			return true;
		if(SyncDb.getInstance().exists(59, id, 0, 0))
			return true;
		
		// On verifie qu'aucune adresse de cet utilisateur n'est en cours de modification
		List<FdvContentValues> usr_adrs = UsersAddressDb.getInstance().getByParent(id);
		// Each address row gives its id in obj_0, and that id is looked up in the class 55 queue.
		for(FdvContentValues usr_adr:usr_adrs){
			if(SyncDb.getInstance().exists(55,usr_adr.getAsInteger("obj_0"), 0, 0))
				return true;
		}	
		
		
		// On verifie qu'aucune note liée à cet utilisateur n'est en cours de modification
		List<FdvContentValues> sgs = SyncDb.getInstance().get(47);
		if(sgs.size() > 0){
			for(FdvContentValues entry:sgs){
				// Each queued class 47 entry gives a note id in obj_0. Only the first row of the
				// note cursor is compared, and a match needs both cls_id 2 and this user's id.
				Cursor cursor = FldObjNotesDb.getInstance().get(entry.getAsInteger("obj_0"));
				if(cursor != null && cursor.getCount() > 0){
					cursor.moveToFirst();
					if((cursor.getInt(cursor.getColumnIndex("cls_id")) == 2) &&
						(cursor.getInt(cursor.getColumnIndex("obj_id")) == id)){
						return true;
					}
				}
				cursor.close();
			}
		}
		
		List<FdvContentValues> bank_details = SyncDb.getInstance().get(85);
		if(bank_details.size() > 0){
			for(FdvContentValues bk_det:bank_details){
				// SiteBankDetailsDb.get is called with the queued bank detail id and this user id;
				// any returned row counts as a lock.
				if(SiteBankDetailsDb.getInstance().get(bk_det.getAsInteger("obj_0"),id).getCount() > 0)
					return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected Boolean check_related_class(int id, int tab, int field, JSONObject json) throws Exception {
		
		// When json is null, each secondary task receives a null array. Addresses are set first,
		// and a false result stops the chain, so payment types are not set when the addresses
		// fail.
		if(!new UsersAddressTask().set(id,tab,field,(json!=null)?json.optJSONArray("address"):null))
			return false;
		if(!new UsersPaymentsTypesTask().set(id,tab,field,(json!=null)?json.optJSONArray("payment"):null))
			return false;
		
		return true;
	}
	
	/**
	 * Permet l'export de l'utilisateur (action => 1 = ajout,2 = modification,3 = supression)
	 */
	public static Boolean send(Integer action, Integer id) throws JSONException, Exception {
				
		// Deletion needs no local row: it sends only the id and throws with the server message
		// when result is false.
		if(action == 3){
			HttpLoader loader = new HttpLoader("/users/", "DELETE");
			loader.addParameter("id", id);
			JSONObject result = loader.loadObject();
			if(!result.getBoolean("result")){
				throw new Exception("Erreur de suppression de l'utilisateur : " + result.getString("message"));
			}
			return true;
			
		} else if(UsersDb.getInstance().islock(id)){
			return false;
		}	
		
		FdvContentValues user = UsersDb.getInstance().get_single(id);
		// A user that has no local row is treated as done and returns true.
		if(user == null){
			return true;
		}
					
		// Verification de l'existence de la catégorie tarifaire
		Cursor res = PricesCategoriesDb.getInstance().get(user.getAsInteger("prc_id"));
		if(res.getCount() <= 0){
			UsersDb.getInstance().set_prc_id(id,ConfigDb.getInt("default_prc_id",0,false));
			Tools.addlog("UserTasks","Changement automatique de la catégorie tarifaire " + user.getAsInteger("prc_id") + " qui n'existe plus par " + ConfigDb.getInt("default_prc_id") + ".");
			return false;
		} else {
			res.close();
		}
		
		// The parameters are built once for a POST; the update branch reuses them unchanged.
		HttpLoader loader = new HttpLoader("/users/", "POST");
		loader.addParameter("ref", user.getAsString("ref"));
		loader.addParameter("email", user.getAsString("email"));
		loader.addParameter("prf", user.getAsInteger("prf_id"));
		loader.addParameter("prc", user.getAsInteger("prc_id"));
		loader.addParameter("adr_invoices", user.getAsInteger("adr_invoices"));
		loader.addParameter("title", user.getAsInteger("title_id"));
		loader.addParameter("firstname", user.getAsString("adr_firstname"));
		loader.addParameter("lastname", user.getAsString("adr_lastname"));
		loader.addParameter("society", user.getAsString("society"));
		loader.addParameter("siret", user.getAsString("siret"));
		loader.addParameter("address1", user.getAsString("address1"));
		loader.addParameter("address2", user.getAsString("address2"));
		loader.addParameter("address3", user.getAsString("address3"));
		loader.addParameter("zipcode", user.getAsString("zipcode"));
		loader.addParameter("city", user.getAsString("city"));
		loader.addParameter("country", user.getAsString("country"));
		loader.addParameter("phone", user.getAsString("phone"));
		loader.addParameter("mobile", user.getAsString("mobile"));
		loader.addParameter("fax", user.getAsString("fax"));
		loader.addParameter("naf", user.getAsString("naf"));
		loader.addParameter("taxcode", user.getAsString("taxcode"));
		
        if(user.getAsInteger("opm_id", null) != null){
            loader.addParameter("opm_id", user.getAsInteger("opm_id"));
        }
        
        // parent and seller_id are sent only when they are positive.
        if(user.getAsInteger("parent_id") > 0){
            loader.addParameter("parent", user.getAsInteger("parent_id"));
        }
        
		if(user.getAsInteger("seller_id") > 0){
            loader.addParameter("seller_id", user.getAsInteger("seller_id"));
        }
		
		switch (action) {
			case 1: // création
				JSONObject result = loader.loadObject();
				if(!result.getBoolean("result")){
					throw new Exception("Erreur d'exportation de l'utilisateur : " + result.getString("message"));
				}
				
				result = result.getJSONObject("content");
				
				// The server returns its own ids for the new user and for its invoice address.
				Integer usr_id = result.getInt("usr_id");
				Integer adr_id = result.getInt("adr_id");
				
				// Basculer l'utilisateur vers le couple usr_id + adr_id 
				if(!usr_id.equals(id)){
					// The server may assign new ids. Switch records for classes 2 and 55 are
					// written before the local rows are renamed, with the pending class 55 entry
					// cleaned under the local adr_id in between.
					SyncDb.getInstance().set_switch(2, id, 0, 0, usr_id, 0, 0,false); 
				}
				// adr_invoices holds the local id of the invoice address and is compared with the
				// server's adr_id in the same way as the user id.
				if(!adr_id.equals(user.getAsInteger("adr_invoices"))){ 
					SyncDb.getInstance().set_switch(55, user.getAsInteger("adr_invoices"), 0, 0, adr_id, 0, 0,false); 
				}
				
				// Nettoyer l'ajout/modification en attente de l'adresse
				SyncDb.getInstance().clean(55, user.getAsInteger("adr_invoices"), 0, 0);
				
				// Example: a user created locally as 5 with invoice address 9 and returned as
				// usr_id 120 and adr_id 340 records the switches 5 to 120 and 9 to 340, and then
				// renames the local rows to 120 and 340.
				if(!usr_id.equals(id)){ 
					UsersDb.getInstance().switch_id(id, usr_id); 
				}
				if(!adr_id.equals(user.getAsInteger("adr_invoices"))){
					UsersAddressDb.getInstance().switch_id(user.getAsInteger("adr_invoices"), adr_id);
				}
				
				// Envoi des données relatives à cet utilisateurs (ajout)
				ObjectValuesTask.send(usr_id, 0, 0);
				
				return true;
				
			case 2: // modification
				
				// The update keeps every POST parameter, changes the method to PUT and adds the
				// user's stored id.
				loader.setMethod("PUT");
				loader.addParameter("id", user.getAsInteger("id"));
				result = loader.loadObject();
				if(!result.getBoolean("result")){
					throw new Exception("Erreur d'exportation de l'utilisateur : " + result.getString("message"));
				}
				
				// Envoi des données relatives à cet utilisateurs (update)
				ObjectValuesTask.send(user.getAsInteger("id"), 0, 0);
				
				return true;
		}	
		// Any action other than 1, 2 or 3 reaches this point and returns false without sending the
		// built request.
		return false;
	}

	@Override
	protected List<FdvContentValues> getByParent(int parent, int tab, int field) throws Exception {
		return null;
	}
}
