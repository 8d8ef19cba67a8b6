/*
 * Synchronises sales orders between the local order tables and a remote HTTP API, with one path
 * for each direction. On import, convert, add, del, islock and check_related_class turn each
 * incoming JSON order into an ord_ row, then hand its product lines and signature to the secondary
 * tasks. They skip or refuse an order while it is locked, pending export in the sync table, or
 * being switched to a new id. On export, sendV2 rebuilds a local order as a JSON payload and
 * creates, updates or cancels it remotely, depending on the create mode and on what the server
 * already holds. Both paths share the SyncDb entries of class 4 and the OrdersDb locks, so a
 * change to either side's checks affects the other.
 */
package com.raltedor.sync.task.orders;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;

import com.raltedor.components.exceptions.LockException;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.orders.OrdPmtOffersDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdSignaturesDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.fld.ObjectValuesTask;
import com.raltedor.sync.task.orders.secondary.OrdProductsTask;
import com.raltedor.sync.task.orders.secondary.OrdSignaturesTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersTask extends TaskPrimaryCls {

	public OrdersTask() {
		// The static helpers below use the literal 4 with SyncDb instead of cls_id, so the two
		// values must stay equal.
		cls_id = 4;
		tsk_name = "Commandes";
		db_instance = OrdersDb.getInstance();
	}
	@Override
	protected ContentValues convert(JSONObject json_obj) throws JSONException {
		ContentValues cv = new ContentValues();
		cv.put("ord_id", json_obj.getInt("id"));
		cv.put("ord_date", json_obj.getString("date_en"));
		cv.put("ord_products", json_obj.getInt("products"));
		cv.put("ord_total_ht", json_obj.getDouble("total_ht"));
		cv.put("ord_total_ttc", json_obj.getDouble("total_ttc"));
		// optInt yields 0 for a missing or non-numeric key, so each optional reference is stored
		// only when it is positive. For example, adr_invoices 0 or absent gives SQL NULL, and
		// adr_invoices 152 gives 152.
		if ( json_obj.optInt("adr_invoices") > 0 ) {
			cv.put("ord_adr_invoices", json_obj.getInt("adr_invoices"));
		} else {
			cv.putNull("ord_adr_invoices");
		}
		if ( json_obj.optInt("adr_delivery") > 0 ) {
			cv.put("ord_adr_delivery", json_obj.getInt("adr_delivery"));
		} else {
			cv.putNull("ord_adr_delivery");
		}
		cv.put("ord_state_id", json_obj.getInt("state_id"));
		cv.put("ord_piece", json_obj.getString("piece"));
		cv.put("ord_ref", json_obj.getString("ref"));
		cv.put("ord_date_livr", json_obj.getString("ord_livr"));
		if ( json_obj.optInt("user") > 0 ) {
			cv.put("ord_usr_id", json_obj.getInt("user"));
		} else {
			cv.putNull("ord_usr_id");
		}
		if ( json_obj.optInt("srv_id") > 0 ) {
			cv.put("ord_srv_id", json_obj.getInt("srv_id"));
		} else {
			cv.putNull("ord_srv_id");
		}
		cv.put("ord_dlv_notes", json_obj.getString("dlv-notes"));
		cv.put("ord_comments", json_obj.getString("comments"));
		cv.put("ord_need_sync", json_obj.getInt("nsync"));
		if ( json_obj.optInt("pay_id") > 0 ) {
			cv.put("ord_pay_id", json_obj.getInt("pay_id"));
		} else {
			cv.putNull("ord_pay_id");
		}
		if ( json_obj.optInt("pmt_id") > 0 ) {
			cv.put("ord_pmt_id", json_obj.getInt("pmt_id"));
		} else {
			cv.putNull("ord_pmt_id");
		}
		if ( json_obj.optInt("seller_id") > 0 ) {
			cv.put("ord_seller_id", json_obj.getInt("seller_id"));
		} else {
			cv.putNull("ord_seller_id");
		}
		this.putStringValue(cv, json_obj, "ord_date_archived", "date_archived");
		if ( json_obj.optInt("wst_id") > 0 ) {
			cv.put("ord_wst_id", json_obj.getInt("wst_id"));
		} else {
			cv.putNull("ord_wst_id");
		}
		return cv;
	}

	@Override
	protected Boolean add(JSONObject json_obj) throws LockException, Exception {
		// On vérifie que la commande n'est pas déjà dans la table de sync
		List<FdvContentValues> sync_contents =
				SyncDb.getInstance().get(cls_id, json_obj.getInt("id"), 0, 0);
		if ( sync_contents.size() > 0 ) {
			if (!ConfigDb.getString("sync_export_lock", "",false).equals("")) {
				throw new Exception("La tache d'export est en cours d'execution en parallèle d'un import.");
			} else {
				Tools.addlog("DEBUG ALEX IMPORTANT", "Tentative d'ajout d'une commande avec un id présent dans la table de sync"+json_obj.getInt("id")+", duplicata possible ???");
				return false;

			}
		}
		// Si la commande est masquée, aucun enregistrement n'est ajouté
		if ( json_obj.getInt("masked") == 1 ) return true;
		long addRes = OrdersDb.getInstance().add_row(this.convert(json_obj));
		if ( addRes == -1 ) return false;
		return true;
	}

	@Override
	protected Boolean del(int obj_id, int obj_id_2, int obj_id_3)
			throws LockException, Exception {
		// Orders are keyed by their id alone, so obj_id_2 and obj_id_3 are ignored.
		return OrdersDb.getInstance().del_row(obj_id);
	}

	/**
	 * Returns true only when three checks all pass: no order is locked, no class-4 row is pending
	 * in the sync table, and no order switch is in progress. The first check that fails returns
	 * false.
	 */
	public static Boolean areAllUnlocked() {
		List<FdvContentValues> locked_orders = OrdersDb.getInstance().getAllLocked();
		if ( locked_orders != null && locked_orders.size() > 0 ) return false;
		List<FdvContentValues> syncList = SyncDb.getInstance().get(4);
		if ( syncList.size() > 0 ) return false;
		// On vérifie qu'aucune commande est en cours de switch
		if ( SyncDb.getInstance().in_switch(4, 0, 0, 0) ) return false;
		return true;
	}
	@Override
	public Boolean islock(int obj_id, int obj_id_2, int obj_id_3, JSONObject json_obj) {
		if ( OrdersDb.getInstance().islock(obj_id) ) return true;
		if ( SyncDb.getInstance().exists(4, obj_id, 0, 0) ) {
			if ( SqlFactory.scalarInt("select ord_usr_id from ord_orders where ord_id="+obj_id, 0) > 0 ){
				return true;
			}
		}
		if ( SyncDb.getInstance().in_switch(4, obj_id, 0, 0) ) {
			Tools.addlog("DEBUG ALEX IMPORTANT", "La commande est en cours de switch "+obj_id+", duplicata possible ?");
			return true;
		}
		return false;
	}

	@Override
	protected Boolean check_related_class(int obj_id, int obj_id_2, int obj_id_3, JSONObject json_obj) throws Exception {
		// Traite les produits commandés puis les signatures
		OrdProductsTask ordProductTask = new OrdProductsTask();
		if ( !ordProductTask.set(obj_id, obj_id_2, obj_id_3, json_obj!=null ? json_obj.optJSONArray("products"): null) ) return false;

		OrdSignaturesTask ordSignaturesTask = new OrdSignaturesTask();
		if ( !ordSignaturesTask.set(obj_id, obj_id_2, obj_id_3, json_obj!=null ? json_obj.optJSONArray("signature"): null) ) return false;

		return true;
	}

	/**
	 * Create mode 1 adds the order, 2 updates it (and may be turned into an add), and 3 cancels
	 * it. A false result means nothing was settled remotely for this order. A true result means
	 * the work is done or there is nothing to send. Failed server calls throw, except during the
	 * final validation step, which has its own recovery.
	 */
	public static Boolean sendV2(Integer ordCreateMode, Integer ordId, Boolean toDel) throws JSONException, Exception {
		// Si la commande est en cours d'édition, on ne doit pas l'enregistrer
		if ( OrdersDb.getInstance().islock(ordId) ) return false;
		// An order still editable locally is not exported, unless toDel is set.
		if ( !toDel && OrdersDb.getInstance().editable(ordId, true) ) return false;

		// Cancel path. A missing remote order returns true. Only remote states 28, 1, 14 and 21
		// are moved to state 10; any other remote state is left as it is, and true is still
		// returned.
		if ( ordCreateMode == 3 ) {
			HttpLoader loader = new HttpLoader("/orders/", "GET");
			loader.addParameter("id", ordId);
			loader.addParameter("masked", "1");
			JSONObject ordRes = loader.loadObject();
			if ( !ordRes.getBoolean("result") ) {
				return true;
			}
			JSONObject ordResContent = ordRes.getJSONObject("content");
			if ( ordResContent.getInt("state_id") == 28 ||
					ordResContent.getInt("state_id") == 1 ||
					ordResContent.getInt("state_id") == 14 ||
					ordResContent.getInt("state_id") == 21 ) {

				HttpLoader ordEditStateLoader = new HttpLoader("/orders/state/", "PUT");
				ordEditStateLoader.addParameter("ord", ordId);
				ordEditStateLoader.addParameter("state", 10);
				JSONObject ordEditStateRes = ordEditStateLoader.loadObject();
				if ( !ordEditStateRes.getBoolean("result") ) {
					throw new Exception ("Erreur de lors du changement de status annulé de la commande "+ordId+": "+ordEditStateRes.getString("message"));
				}
			} else {
				return true;
			}
			return true;
		}
		// The map returned by getSingle uses its own keys, such as "id", "state_id", "inv_id",
		// "dlv_id" and "user", which the rest of this method relies on.
		FdvContentValues ordContentValues = OrdersDb.getInstance().getSingle(ordId);
		if ( ordContentValues == null ) return true;
		Integer stattusId = ordContentValues.getAsInteger("state_id");
		// Seuls ces états peuvent être envoyés, sinon une exception est levée
		List<Integer> allowedStatus = new ArrayList<Integer>();
		allowedStatus.add(28);
		allowedStatus.add(1);
		allowedStatus.add(3);
		allowedStatus.add(4);
		if ( !allowedStatus.contains(stattusId) ) {
			throw new Exception ("Une commande à été modifié à un état incorrect n°"+ordId+" état n°"+stattusId);
		}

		// Dans certains cas la mise à jour est transformée en ajout
		Integer adaptedOrdCreateMode = ordCreateMode;
		Boolean retryAddingDuplicataInRiashop = false;
		// Vérifie sur riashop si la commande est présente, sinon elle est recréée ; des doublons sont possibles
		if ( ordCreateMode == 2) {
			HttpLoader loader = new HttpLoader("/orders/", "GET");
			loader.addParameter("id", ordContentValues.getAsInteger("id"));
			loader.addParameter("masked", "1");
			JSONObject ordRes = loader.loadObject();
			// When the order is absent remotely, a local order in state 3 or 4 is re-added as new.
			// A local order in state 28 or 1 returns false and stays on the device.
			if ( !ordRes.getBoolean("result") ) {
				if ( stattusId == 3 ||
						stattusId == 4 ) {
					Tools.addlog("DEBUGALEX IMPORTANT", "Commande non trouve sur riashop "+ordContentValues.getAsInteger("id")+" : ajout d'un nouvel ord_id (duplication?) ");
					adaptedOrdCreateMode = 1;
				} else {
					Tools.addlog("DEBUGALEX IMPORTANT", "Commande non trouve sur riashop "+ordContentValues.getAsInteger("id")+" mais modifie en tant que devis dans la tablette." +
								" ( blocage de la mise a jour, la commande n'est pas retire de la tablette )");
					return false;
				}
			} else {
				JSONObject ordResContent = ordRes.getJSONObject("content");

				// Commande masquée sur riashop
				if ( ordResContent.getInt("masked") == 1 ) {
					Tools.addlog("DEBUGALEX IMPORTANT", "La commande est masqué sur riashop, tentative d'ajout d'une nouvelle commande riashopsync en cours ? : "+ordContentValues.getAsInteger("id"));
					return false;
				} else {
					// When the remote order is in state 10 and the local one is in state 3 or 4 or
					// has need_sync 1, the order is re-added. Otherwise the mode stays at 2 and a
					// PUT is sent.
					if (
							ordResContent.getInt("state_id") == 10 ) {
						// Si la commande à été annulé sur riashop et doit être validé dans la tablette, il faut forcer la création de la commande.
						if (stattusId == 3 ||
								stattusId == 4 ||
								ordContentValues.getAsInteger("need_sync") == 1) {
							Tools.addlog("DEBUGALEX IMPORTANT", "Commande annulée sur riashop, recréation de la commande " + ordContentValues.getAsInteger("id"));
							adaptedOrdCreateMode = 1;
						}
					} else if (
							(
									ordResContent.getInt("need_sync") == 1 && ordResContent.getInt("state_id") == 28 ||
									ordResContent.getInt("state_id") != 28) &&
									ordResContent.getInt("state_id") != 1 &&
									ordResContent.getInt("state_id") != 14 &&
									ordResContent.getInt("state_id") != 21
							) {
						// Commande validée sur riashop
						// Vérifie si la commande n'a pas déjà été réunie
						if ( stattusId == 3 || stattusId == 4 || ordContentValues.getAsInteger("need_sync") == 1 ) {

							Tools.addlog("DEBUGALEX IMPORTANT", "Commande validé des 2 côtés "+ordContentValues.getAsInteger("id"));

							// The two sides are taken as the same order when invoice address,
							// product count, rounded total_ht and user all match. For example,
							// totals of 99.6 and 100.4 both round to 100 and match. A match
							// returns true without sending anything; a mismatch re-adds the order
							// but flags it so that it is not validated.
							if ( ordResContent.getInt("adr_invoices") == ordContentValues.getAsInteger("inv_id") &&
									ordResContent.getInt("products") == ordContentValues.getAsInteger("products") &&
									Math.round(ordResContent.getDouble("total_ht")) == Math.round(ordContentValues.getAsDouble("total_ht")) &&
									ordResContent.getInt("user") == ordContentValues.getAsInteger("user")
									) {
								// les 2 commandes ont été réunies
								Tools.addlog("DEBUGALEX IMPORTANT", "Commande similaire sur riashop et sur la tablette doublons évité : "+ordContentValues.getAsInteger("id"));
								return true;
							} else {
								Tools.addlog("DEBUGALEX IMPORTANT", "Duplicata ? "+ordContentValues.getAsInteger("id"));
								retryAddingDuplicataInRiashop = true;
								adaptedOrdCreateMode = 1;
							}
						} else {
							// The remote side is validated but the local one is not, so the local
							// order is sent as a new record.
							adaptedOrdCreateMode = 1;
							Tools.addlog("DEBUGALEX IMPORTANT", "Commande valide sur riashop "+ordContentValues.getAsInteger("id")+" mais pas sur la tablette, ajout d'un nouveau devis sur riashop.");
						}
					}
				}
			}
		}
		// The payload has a "head" object, a "lines" array, and optional "discount" and
		// "signature" objects. Some keys are renamed on the way out, such as user to usr,
		// date_livr to date-livr and dlv-notes to dlv_notes. dps_id, date-livr and dlv_notes are
		// sent only when not null, and pmt_id only when above 0.
		JSONObject postRaw = new JSONObject();
		JSONObject headRaw = new JSONObject();
		headRaw.put("id", ordContentValues.getAsInteger("id"));
		headRaw.put("date", ordContentValues.getAsString("date_en"));
		headRaw.put("products", ordContentValues.getAsInteger("products"));
		headRaw.put("total_ht", ordContentValues.getAsDouble("total_ht"));
		headRaw.put("total_ttc", ordContentValues.getAsDouble("total_ttc"));
		headRaw.put("adr_invoices", ordContentValues.getAsInteger("inv_id"));
		headRaw.put("adr_delivery", ordContentValues.getAsInteger("dlv_id"));
		headRaw.put("piece", ordContentValues.getAsString("piece"));
		headRaw.put("ref", ordContentValues.getAsString("ref"));
		headRaw.put("need_sync", ordContentValues.getAsInteger("need_sync"));
		if ( ordContentValues.getAsString("dps_id")!=null )
			headRaw.put("dps_id", ordContentValues.getAsInteger("dps_id"));
		if ( ordContentValues.getAsString("date_livr")!=null )
			headRaw.put("date-livr", ordContentValues.getAsString("date_livr"));
		headRaw.put("usr", ordContentValues.getAsInteger("user"));
		headRaw.put("srv_id", ordContentValues.getAsInteger("srv_id"));
		if ( ordContentValues.getAsString("dlv-notes")!=null )
			headRaw.put("dlv_notes", ordContentValues.getAsString("dlv-notes"));
		headRaw.put("pay_id", ordContentValues.getAsInteger("pay_id"));
		if ( ordContentValues.getAsInteger("pmt_id")>0 )
			headRaw.put("pmt_id", ordContentValues.getAsInteger("pmt_id"));
		headRaw.put("seller_id", ordContentValues.getAsInteger("seller_id"));
		// clé de notification
		String ord_notify_key = FldObjValuesDb.getInstance().getString(ordId, 0, 0, 3264);
		if ( !ord_notify_key.equals("") )
			headRaw.put("ord_notify_key", ord_notify_key);
		// La commande est toujours envoyée à l'état 28, la validation se fait ensuite
		headRaw.put("state", 28);
		headRaw.put("fields", ObjectValuesTask.getJsonObj(ordId, 0, 0));
		
		postRaw.put("head", headRaw);
		
		// Commandes produits
		Bundle filters = new Bundle();
		filters.putInt("ord_id", ordId);
		filters.putInt("with_childs", 1);
		Cursor ordProductsCursor = OrdProductsDb.getInstance().get(filters);
		JSONArray jsonProductsArray = new JSONArray();
		if ( ordProductsCursor.getCount()>0 ) {
			while ( ordProductsCursor.moveToNext() ) {
				JSONObject jsonProduct = new JSONObject();
				jsonProduct.put("ord", ordId);
				jsonProduct.put("prd", ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("id")));
				jsonProduct.put("line", ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("line")));
				jsonProduct.put("qte", ordProductsCursor.getDouble(ordProductsCursor.getColumnIndex("qte")));
				jsonProduct.put("ref", ordProductsCursor.getString(ordProductsCursor.getColumnIndex("ref")));
				jsonProduct.put("name", ordProductsCursor.getString(ordProductsCursor.getColumnIndex("name")));
				jsonProduct.put("notes", ordProductsCursor.getString(ordProductsCursor.getColumnIndex("notes")));
				jsonProduct.put("price_ht", ordProductsCursor.getDouble(ordProductsCursor.getColumnIndex("price_ht")));
				jsonProduct.put("tva", ordProductsCursor.getDouble(ordProductsCursor.getColumnIndex("tva_rate")));
				jsonProduct.put("date_created", ordProductsCursor.getString(ordProductsCursor.getColumnIndex("date_created")));
				jsonProduct.put("price_ttc", ordProductsCursor.getDouble(ordProductsCursor.getColumnIndex("price_ttc")));
				jsonProduct.put("ecotaxe", ordProductsCursor.getDouble(ordProductsCursor.getColumnIndex("ecotaxe")));
				// A null delivery date is sent as an empty string, not as JSON null.
				jsonProduct.put("datelivr", !ordProductsCursor.isNull(ordProductsCursor.getColumnIndex("date_livr_en")) ?
						ordProductsCursor.getString(ordProductsCursor.getColumnIndex("date_livr_en")) : "");
				// Remise unitaire ( colonne cachée/spéciale )
				Double discount = FldObjValuesDb.getInstance().getDouble(ordId, ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("id")), ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("line")), 3257);
				if ( discount != null && discount > 0 )
					jsonProduct.put("discount", discount);
				if ( ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("parent")) > 0 )
					jsonProduct.put("parent", ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("parent")));
				if ( ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("child-line")) > 0 )
					jsonProduct.put("child_line",ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("child-line")));
				if ( ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("cod")) > 0 )
					jsonProduct.put("cod_id", ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("cod")));
				// colis
				Integer parcelNumber = FldObjValuesDb.getInstance().getInteger(ordId, ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("id")), ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("line")), 490);
				if ( parcelNumber != null && parcelNumber > 0 )
					jsonProduct.put("col", parcelNumber);
				// si offert
				Boolean freeProduct = FldObjValuesDb.getInstance().getBoolean(ordId, ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("id")), ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("line")), 491);
				if ( freeProduct != null && freeProduct ) 
					jsonProduct.put("free", 1);
				jsonProduct.put("fields", ObjectValuesTask.getJsonObj(ordId, ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("id")), ordProductsCursor.getInt(ordProductsCursor.getColumnIndex("line"))));
				jsonProductsArray.put(jsonProduct);
			}
		}
		// The cursor is closed only after the loop, and before the offer and signature cursors are
		// opened.
		ordProductsCursor.close();
		postRaw.put("lines", jsonProductsArray);
		// Remise commande
		Cursor ordPmtOffersCursor = OrdPmtOffersDb.getInstance().get(ordId);
		if ( ordPmtOffersCursor.moveToFirst() ) {
			JSONObject discount = new JSONObject();
			discount.put("discount", ordPmtOffersCursor.getDouble(ordPmtOffersCursor.getColumnIndex("discount")));
			discount.put("discount_type", ordPmtOffersCursor.getInt(ordPmtOffersCursor.getColumnIndex("discount_type")));
			discount.put("apply_on", ordPmtOffersCursor.getString(ordPmtOffersCursor.getColumnIndex("apply_on")));
			postRaw.put("discount", discount);
		}
		ordPmtOffersCursor.close();
		// Signature client
		Cursor signature_cursor = OrdSignaturesDb.getInstance().get(ordId);
		if ( signature_cursor.getCount()>0 ) {
            signature_cursor.moveToFirst();
            JSONObject jsonSignature = new JSONObject();
            jsonSignature.put("signature", signature_cursor.getString(signature_cursor.getColumnIndex("signature")));
            jsonSignature.put("usr_id", signature_cursor.getInt(signature_cursor.getColumnIndex("usr_id")));
            jsonSignature.put("firstname", signature_cursor.getString(signature_cursor.getColumnIndex("firstname")));
            jsonSignature.put("lastname", signature_cursor.getString(signature_cursor.getColumnIndex("lastname")));
            jsonSignature.put("function", signature_cursor.getString(signature_cursor.getColumnIndex("function")));
            postRaw.put("signature", jsonSignature);
		}
		signature_cursor.close();
		switch ( adaptedOrdCreateMode ) {
		case 1:
			// The user check runs only for an add, so an update is sent even when the user is 0.
			if ( ordContentValues.getAsInteger("user")==0 ) return false; // il n'y a pas d'identifiant utilisateur associé à la commande, on doit pas l'enregistrer.
			HttpLoader loader = new HttpLoader("/orders/complete/", "POST");
			loader.setRaw(postRaw);
			JSONObject res = loader.loadObject();
			if ( !res.getBoolean("result") ) {
				throw new Exception ("Erreur d'ajout de commande : "+res.getString("message"));
			}
			// The sync row is set under the old id before switch_id moves the local order to the
			// id chosen by the server. ordId is then reassigned so that the state change below
			// targets the new remote order.
			SyncDb.getInstance().set(4, ordId, 0, 0, 2);
			int newOrdId = res.getJSONObject("content").getInt("ord_id");
			if ( newOrdId != ordId ) {
				OrdersDb.getInstance().switch_id(ordId, newOrdId, false);
			}
			ordId = newOrdId;
			break;
		case 2:
			// The update body is the same payload as the add, including the head state 28.
			loader = new HttpLoader("/orders/complete/", "PUT");
			loader.setRaw(postRaw);
			res = loader.loadObject();
			if ( !res.getBoolean("result") ) {
				throw new Exception ("Erreur d'ajout de commande : "+res.getString("message"));
			}
			break;
		case 3:
			break;
		}
		
		// Validation du devis
		if ( ordContentValues.getAsInteger("state_id") == 3 ||
				ordContentValues.getAsInteger("state_id") == 4 ) {
			try {
				// Si un duplicata est demandé, ne lance pas la validation de la commande dans riashop
				if ( retryAddingDuplicataInRiashop ) {
					Tools.addlog("DEBUGALEX IMPORTANT", "Un doublons a voulu être validé dans riashop. La commande "+ordContentValues.getAsString("id")+".");
					return true;
				}

				// Une commande ayant déjà un numéro de pièce n'est pas validée
				if ( !ordContentValues.getAsString("piece").trim().equals("") ) {
					Tools.addlog("DEBUGALEX IMPORTANT", "Une commande avec un numéro de pièce "+ordContentValues.getAsString("piece")+" à voulu être validé dans riashop. La commande "+ordContentValues.getAsString("id")+" est retiré de la table de sync.");
					return true;
				} else {
					HttpLoader loaderStateChange = new HttpLoader("/orders/state/", "PUT");
					loaderStateChange.addParameter("ord", ordId);
					loaderStateChange.addParameter("state", ordContentValues.getAsInteger("state_id"));
					JSONObject resSteateChange = loaderStateChange.loadObject();
					if ( !resSteateChange.getBoolean("result") ) {
						throw new Exception ("Erreur de lors du changement de status de la commande "+ordId+": "+resSteateChange.getString("message"));
					}
					// The placeholder piece, for example "TMP5123" for order 5123, makes later
					// calls return early at the piece check instead of validating again.
					OrdersDb.getInstance().update_piece(ordId, "TMP"+ordId);
				}
			} catch ( Exception e ) {
				Tools.addlog("DEBUGALEX IMPORTANT", "Erreur de lors du changement de status de la commande "+ordId+", la requete sur riashop n'a pas abouti");
				//Attend 10 secondes et vérifie si la commande sur riashop à le même status que la tablette
				SystemClock.sleep(10000);
				HttpLoader loader = new HttpLoader("/orders/", "GET");
				loader.addParameter("id", ordId);
				loader.addParameter("masked", "1");
				JSONObject ordRes = loader.loadObject();
				if ( ordRes.getBoolean("result") ) {
					if ( ordRes.getJSONObject("content").getInt("state_id") == ordContentValues.getAsInteger("state_id") ) {
						Tools.addlog("DEBUGALEX IMPORTANT", "L'etat de la commande identique");
						return true;
					} else {
						Tools.addlog("DEBUGALEX IMPORTANT", "L'etat de la commande est différent on retentera une validation plus tard");
						return false;
					}
				} else {
					Tools.addlog("DEBUGALEX IMPORTANT", "Erreur de lors du changement de status : commande non trouve sur riashop");
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj_id, int obj_id_2,
			int obj_id_3) throws Exception {
		// Returns null rather than an empty list, so callers must handle null.
		return null;
	}

}
