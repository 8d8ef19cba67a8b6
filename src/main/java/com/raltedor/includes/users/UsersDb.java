/*
 * Data access for the gu_users table, built on TableDb, with the queries an Android sales app runs
 * over customer accounts. The main entry point is get(Bundle): it builds one SQL string from
 * optional filters, profile groups, sorting and paging, joins each user to its invoice address,
 * and returns rows via SqlFactory.queryList. Small getters and setters read or write single
 * columns, and get_cac_id, get_prc_id and get_users_by_seller keep results in the shared Cache.
 * switch_id moves a user to a new id across every dependent table in numbered steps, storing
 * progress in SyncDb so a failed run can resume.
 */
package com.raltedor.includes.users;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.raltedor.MainApplication;
import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.catalog.prd.PrdDepositsDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.LocationDb;
import com.raltedor.includes.other.SearchDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance is reached through getInstance; the constructor's fields configure the
 * inherited TableDb behaviour for this table.
 */
public class UsersDb extends TableDb {

	/**
	 * Created lazily on the first getInstance call and reused for the life of the process.
	 */
	private static UsersDb INSTANCE;
	
	public UsersDb() {
		super();

		// Class id 2 is also the key switch_id passes to SyncDb, and the literal 2 used in the
		// search, notes, field-value, sync, history and search_cache filters below.
		this.cls_id = 2;
		this.is_editable = true;
		this.table_name = "gu_users";
		this.col_obj_1 = "usr_id";
		this.col_lock = "usr_is_lock";
		this.is_searchable = true;
		this.search_col_ref = "usr_ref";
		this.search_col_text_2 = "usr_email";
	
	}
	
	static public UsersDb getInstance() {
		if( UsersDb.INSTANCE == null) {
			UsersDb.INSTANCE = new UsersDb();
		}		
		return UsersDb.INSTANCE;
	}	
	
	/**
	 * Answers from the shared Cache.usr_sellers list whenever it already holds ids. Otherwise it
	 * fills that list from gu_users rows whose usr_seller_id matches, and returns the same list
	 * object.
	 */
	public List<Integer> get_users_by_seller(int seller_id) {
		if (Cache.usr_sellers.size() > 0)
			return Cache.usr_sellers;

		for (FdvContentValues item : SqlFactory.queryList("select usr_id as id from " + this.table_name + " where usr_seller_id = " + seller_id)) {
			Cache.usr_sellers.add(item.getAsInteger("id"));
		}

		return Cache.usr_sellers;
	}

	/**
	 * The address is escaped with sqlEscapeString and compared exactly, so only an identical
	 * stored usr_email makes it taken.
	 */
	public Boolean isEmailFree(String email) {
		Cursor cu = SqlFactory.query("select 1 from gu_users where usr_email = " + DatabaseUtils.sqlEscapeString(email));
		boolean free = cu.getCount() == 0;
		cu.close();
		return free;
	}

	/**
	 * True only when the query returns the row, which needs three things: the user exists, the
	 * profile is outside 1, 4, 5 and 6, and there is no order with a state outside the listed set
	 * within the configured window. get(Bundle) builds the same test as its -1 profile filter.
	 */
	public Boolean isProspect(Integer usr_id) {
		String sql 	= "";
		
		sql += "select 1 ";
		sql += "from gu_users ";
		sql += "where usr_id = " + usr_id + " ";
		sql += "	and usr_prf_id not in( 1, 4, 5, 6 ) ";
		sql += "	and not exists ( ";
		sql += "		select 1";
		sql += "		from ord_orders";
		sql += "		where ord_usr_id = usr_id";
		sql += "			and ord_state_id not in (28,1,13, ";
		sql += "			14,10,9) ";
		// The window in months comes from config key fdv_usr_prospect_ord_month, default 120,
		// giving for example datetime('now','-120 months').
		sql += "			and ord_date > datetime('now','-" + ConfigDb.getInt("fdv_usr_prospect_ord_month", 120) + " months') ";
		sql += "	)";
		
		return SqlFactory.scalarInt(sql) == 1;
	}

	/**
	 * Reads field 3402 for the user from FldObjValuesDb; a null value counts as not set.
	 */
	public Boolean is_sleep(int usr_id) {
		Boolean sleep = FldObjValuesDb.getInstance().getBoolean(usr_id, 0, 0, 3402);
		return sleep != null && sleep;
	}

	public Boolean is_locked(int usr_id) {
		Integer is_locked = SqlFactory.scalarInt("select usr_is_locked from gu_users where usr_id = " + usr_id);
		return is_locked == 1;
	}

	/**
	 * Checks run in order and the first failing one returns false.
	 */
	public Boolean can_order(int usr_id) {
		if (is_sleep(usr_id))
			return false;

		// The lock only blocks ordering when config fdv_usr_locked_can_order is false; its default
		// true lets locked users order.
		if(!ConfigDb.getBoolean("fdv_usr_locked_can_order", true)) {
			if ( is_locked(usr_id) )
				return false;
		}

		// A null usr_rco_id becomes -1 through ifnull, and -1 is also the scalarInt fallback. Such
		// users are refused only if -1 appears in the fdv_ord_rco_exclude list.
		int usr_rco_id = SqlFactory.scalarInt("select ifnull(usr_rco_id,-1) from gu_users where usr_id="+usr_id, -1);
		if ( ConfigDb.getListInteger("fdv_ord_rco_exclude").contains(usr_rco_id))
			return false;
			
		return true;
	}

	/**
	 * Returns the first row from get(usrId), or null when the user is masked, missing or lacks an
	 * unmasked invoice address.
	 */
	public FdvContentValues get_single(Integer usrId){
		List<FdvContentValues> sqlusrId = get(usrId);
		return sqlusrId.size() > 0 ? sqlusrId.get(0) : null;
	}

	public List<FdvContentValues> get(Integer usrId){
		Bundle opt = new Bundle();
		opt.putInt("id", usrId);
		return get(opt);		
	}

	/**
	 * Keys present in opt add SQL clauses in a fixed order: select list, joins, where filters,
	 * profile filters, order by, then limit. Bundle.getInt returns 0 for a missing key, so absent
	 * id, page, offset and limit act as 0.
	 */
	public List<FdvContentValues> get(Bundle opt) {
		
		String sql = "";

		// only_ids keeps just the _id column; the joins and filters below still apply.
		if (opt.containsKey("only_ids"))
			sql += "select " + "usr_id as _id ";
		else {

			// printable_name is the society when it is non-empty, else lastname and firstname
			// joined by a space.
			sql += "select ";
			sql += " 	CASE";
			sql += "     	WHEN adr_society IS NULL OR adr_society == \"\" THEN adr_lastname || ' ' || adr_firstname";
			sql += "     	ELSE adr_society";
			sql += " 	END as printable_name,";

			// adr_delivery falls back to the invoice address when usr_adr_delivery is null. The
			// orders column counts only orders whose state is in Const.ORD.finalize_states, and
			// the ord-asc and ord-desc sorts use it.
			sql += " usr_id as _id, usr_id as id, usr_ref as ref, usr_email as email, usr_prf_id as prf_id, usr_prc_id as prc_id"
			  + ", usr_cac_id as cac_id, 	usr_adr_invoices as adr_invoices, IFNULL(usr_adr_delivery, usr_adr_invoices) as adr_delivery, adr_title_id as title_id, 	adr_type_id as type_id, adr_society as society, adr_siret as siret"
			  + ", adr_phone as phone, adr_fax as fax, adr_mobile as mobile, 	adr_firstname, adr_lastname, adr_address1 as address1, adr_address2 as address2, adr_address3 as address3, adr_postal_code as zipcode, usr_parent_id as parent_id, 	adr_city as city, adr_country as country, adr_cnt_code as cnt_code, adr_email, adr_desc, usr_seller_id as seller_id, usr_naf as naf"
			  + ",     usr_taxcode as taxcode, usr_is_locked as is_locked"
			  + ",     ( select count(*) from ord_orders where ord_usr_id=usr_id and ord_state_id in (" + Strings.join(Const.ORD.finalize_states, ",") + ")) as orders"
			  + ",     usr_img_id as img_id, prf_name, adr_latitude as latitude, adr_longitude as longitude"
			  + ",     usr_encours_allow as encours_allow, usr_encours as encours"
			  + ", usr_opm_id as opm_id, usr_bnk_id as bnk_id, usr_rco_id as rco_id "
			;
		}

		sql += "from gu_users ";
		// This inner join drops any user whose invoice address does not belong to that user or is
		// masked.
		sql += "join gu_adresses on (usr_adr_invoices=adr_id and adr_usr_id=usr_id) and adr_is_mask=0 ";
		sql += "left join gu_profiles on usr_prf_id=prf_id ";

		// The search subquery comes from SearchDb for class 2 and is matched on obj_0.
		if(opt.containsKey("search"))
			sql += "join ( " + SearchDb.getInstance().search_sql(opt.getString("search"), 2) + ") as search on usr_id = search.obj_0 ";

		sql += "where usr_is_mask=0 ";
		
		// ids takes priority over id. An id of 0 or below adds no id filter.
		if( opt.containsKey("ids"))
			sql += " and usr_id in ( " + Strings.join(opt.getIntegerArrayList("ids"), ",") + ")";
		else if ( opt.getInt("id") > 0 )
			sql += " and usr_id = " + opt.getInt("id");

		// Case-insensitive substring match on ref, society or lastname, with the pattern escaped;
		// ref_like "Ab" becomes '%ab%'.
		if(opt.containsKey("ref_like")) {
			sql += " and (";
			sql += "	lower(usr_ref) like " + DatabaseUtils.sqlEscapeString("%" + opt.getString("ref_like").toLowerCase() + "%");
			sql += "	or ";
			sql += "	lower(adr_society) like " + DatabaseUtils.sqlEscapeString("%" + opt.getString("ref_like").toLowerCase() + "%");
			sql += "	or ";
			sql += "	lower(adr_lastname) like " + DatabaseUtils.sqlEscapeString("%" + opt.getString("ref_like").toLowerCase() + "%");
			sql += ")";
		}

		// Keeps users with a non-empty email on either the account or the invoice address.
		if(opt.containsKey("email_isnt_null") && opt.getBoolean("email_isnt_null")) {
			sql += " and";
			sql += " (( usr_email IS NOT NULL and usr_email != \"\") ";
			sql += " or";
			sql += " ( adr_email IS NOT NULL and adr_email != \"\")) ";
		}
		
		// A negative parent_id gives no parent filter, yet it still skips the default profile
		// filter in the else branch.
		if(opt.containsKey("parent_id")) {
			if(opt.getInt("parent_id") >= 0)
				sql += " and usr_parent_id=" +  opt.getInt("parent_id") + " ";
		} else if ( !opt.containsKey("id") ){
			// sub SRs not show on lists by default
			
			sql += " and usr_prf_id in (3,2,4) ";
		}
		
		ArrayList<Integer> prf_ids = new ArrayList<Integer>(); 
		if(opt.containsKey("prf_id"))
			prf_ids.add(opt.getInt("prf_id"));
		// prf_ids replaces any single prf_id. The list is cloned so the removals below leave the
		// caller's Bundle list untouched.
		if(opt.containsKey("prf_ids"))
			prf_ids = (ArrayList<Integer>) opt.getIntegerArrayList("prf_ids").clone();

		// Subquery true when the user has an order with a state outside the listed set, dated
		// within the configured month window; each profile group below uses it with exists or not
		// exists.
		final String prospects_filter = 
				  "(   select 1 "
				+ "	from ord_orders "
				+ "	where ord_usr_id = usr_id "
				+ "		and ord_state_id not in (28,1,13,"
				+ "			14,10,9)  "
				+ "    and ord_date > datetime('now','-" + ConfigDb.getInt("fdv_usr_prospect_ord_month", 120) + " months') "
				+ "	) ";

		// The pseudo profile -1 selects users outside profiles 1, 4, 5 and 6 with no qualifying
		// recent order. It is removed so it never reaches the generic in-list.
		if(prf_ids.contains(-1)) {
			// filtre Prospects
			prf_ids.remove(prf_ids.indexOf((Integer) (-1) ));

			sql += " and usr_prf_id not in( 1, 4, 5, 6 ) ";
			sql += " and not exists " + prospects_filter;
		}

		// Profile 5 keeps only users without a qualifying recent order, the opposite of the
		// generic profiles handled next.
		if(prf_ids.contains(5)) {
			// filtre Clients
			prf_ids.remove(prf_ids.indexOf((Integer) 5));

			sql += " and usr_prf_id in( 5 ) ";
			sql += " and not exists " + prospects_filter;
		}
		
		// Remaining profile ids need a qualifying recent order. For prf_ids [-1, 3], -1 is
		// consumed above and 3 reaches this clause.
		if (prf_ids.size() > 0) {
			sql += " and usr_prf_id in (" + Strings.join(prf_ids, ",") + ")";
			sql += " and exists " + prospects_filter;
		}

		// An unknown sort value adds no order by clause; ids-asc is honoured only when ids is also
		// given.
		if ( opt.containsKey("sort") ) {
			if ( opt.getString("sort").equals("ids-asc") && opt.containsKey("ids") ) {
			    sql += " order by " + Strings.getSqlOrderByArray(opt.getIntegerArrayList("ids"), "usr_id", "asc", "usr_ref");
			}
			else if ( opt.getString("sort").equals("name-asc") ) {
				sql += " order by ";
				sql += " CASE";
				sql += "     WHEN adr_society IS NULL OR adr_society == \"\" THEN adr_lastname";
				sql += "     ELSE adr_society";
				sql += " END";
				sql += " asc";
			}
			else if ( opt.getString("sort").equals("name-desc") ) {
				sql += " order by ";
				sql += " CASE";
				sql += "     WHEN adr_society IS NULL OR adr_society == \"\" THEN adr_lastname";
				sql += "     ELSE adr_society";
				sql += " END";
				sql += " desc";
			}
			else if ( opt.getString("sort").equals("ref-asc") ) {
				sql += " order by usr_ref asc";
			}
			else if ( opt.getString("sort").equals("ref-desc") ) {
				sql += " order by usr_ref desc";
			}
			else if ( opt.getString("sort").equals("ord-asc") ) {
				sql += " order by orders asc";
			}
			else if ( opt.getString("sort").equals("ord-desc") ) {
				sql += " order by orders desc";
			}
			else if ( opt.getString("sort").equals("zipcode-asc") ) {
				sql += " order by adr_postal_code asc";
			}
			else if ( opt.getString("sort").equals("zipcode-desc") ) {
				sql += " order by adr_postal_code desc";
			}
			else if ( opt.getString("sort").equals("city-asc") ) {
				sql += " order by adr_city asc";
			}
			else if ( opt.getString("sort").equals("city-desc") ) {
				sql += " order by adr_city desc";
			}
			else if ( opt.getString("sort").equals("ord-sum-asc") ) {
				sql += " order by (select sum(ord_total_ttc) as total_ttc from ord_orders where ord_usr_id=usr_id and ord_state_id in ("
						+ Strings.join(Const.ORD.finalize_states, ",") + ") ) asc";
			}
			else if ( opt.getString("sort").equals("ord-sum-desc") ) {
				sql += " order by (select sum(ord_total_ttc) as total_ttc from ord_orders where ord_usr_id=usr_id and ord_state_id in ("
						+ Strings.join(Const.ORD.finalize_states, ",") + ") ) desc";
			}

			else if ( opt.getString("sort").equals("nearest") ) {
				// Uses the last stored location. With no location row, the cursor is closed and no
				// ordering is added.
				Cursor loc = LocationDb.getInstance().getLast();
				if(loc != null && loc.getCount() > 0) {
					loc.moveToFirst();
					Tools.Proj loc_proj = Tools.convertToPoint(loc.getDouble(loc.getColumnIndex("lat")), loc.getDouble(loc.getColumnIndex("lng")));
					loc.close();
					// Orders by squared planar distance to the projected position; skipping the
					// square root keeps the same order. A null adr_proj_x or adr_proj_y is
					// replaced by 9999 in the distance formula.
					sql += "order by (ifnull(adr_proj_x,9999)-("+loc_proj.x+"))*(ifnull(adr_proj_x,9999)-("+loc_proj.x+")) + (ifnull(adr_proj_y,9999)-("+loc_proj.y+"))*(ifnull(adr_proj_y,9999)-("+loc_proj.y+")) asc";
				} else if (loc != null) {
					loc.close();
				}
			}
			
			
		}
		
		// page is 1-based with 40 rows per page, so page 3 gives limit 80, 40.
		int num_per_page = 40;
		if(opt.getInt("page") > 0) {
			sql += " limit " + ((Integer.valueOf(opt.getInt("page")) - 1) * num_per_page) + ", " + num_per_page;
		} else if(opt.getInt("offset") >= 0 && opt.getInt("limit") > 0 ) {
			sql += " limit " + opt.getInt("offset") + ", " + opt.getInt("limit");
		} else if(opt.getInt("limit") > 0 ) {
			sql += " limit 0, " + opt.getInt("limit");
		}
		
		return SqlFactory.queryList(sql);
	}

	/**
	 * This setter and the ones below send usr_id along with the changed column; each returns true
	 * only when upd_row returns 1.
	 */
	public Boolean set_inv_address(Integer usr_id, Integer adr_id) {
		
		ContentValues cv = new ContentValues();
		cv.put("usr_id", usr_id );
		cv.put("usr_adr_invoices", adr_id);

		return upd_row(cv) == 1;
	}

	public Boolean set_dlv_address(Integer usr_id, Integer adr_id) {
		
		ContentValues cv = new ContentValues();
		cv.put("usr_id", usr_id );
		cv.put("usr_adr_delivery", adr_id);

		return upd_row(cv) == 1;
	}

	public Boolean set_pay_model(Integer usr_id, Integer pay_mod_id) {
		
		ContentValues cv = new ContentValues();
		cv.put("usr_id", usr_id );
		// A pay mode id of 0 or below is stored as NULL, so 0 clears it; set_bnk_id applies the
		// same rule.
		cv.put("usr_opm_id", pay_mod_id > 0 ? pay_mod_id : null);

		return upd_row(cv) == 1;
	}

	public Boolean set_bnk_id(Integer usr_id, Integer pay_mod_id) {
		ContentValues cv = new ContentValues();
		cv.put("usr_id", usr_id );
		cv.put("usr_bnk_id", pay_mod_id > 0 ? pay_mod_id : null);

		return upd_row(cv) == 1;
	}

	public Boolean set_prc_id(Integer usr_id, Integer prc_id) {
		
		ContentValues cv = new ContentValues();
		cv.put("usr_id", usr_id );
		cv.put("usr_prc_id", prc_id);

		return upd_row(cv) == 1;
	}

	/**
	 * Results are memoised per user in Cache.usr_get_cac_id, so later calls return the first value
	 * read without querying again.
	 */
	public Integer get_cac_id(int usr_id) {
		
		if(Cache.usr_get_cac_id.containsKey(usr_id))
			return Cache.usr_get_cac_id.get(usr_id);

		int cac_id = SqlFactory.scalarInt("select usr_cac_id from gu_users where usr_id =" + usr_id);
		Cache.usr_get_cac_id.put(usr_id, cac_id);

		return cac_id;
	}

	public String get_ref(int usr_id) {
		return SqlFactory.scalarString("select usr_ref from gu_users where usr_id =" + usr_id, "" );
	}

	public Integer get_seller_id(int usr_id) {
		return SqlFactory.scalarInt("select usr_seller_id from gu_users where usr_id =" + usr_id);
	}

	/**
	 * User 0, or config prd_deposits set to use-main, always gives the main deposit. Otherwise the
	 * user's usr_dps_id is used, with the main deposit when it is null.
	 */
	public Integer get_dps_id(int usr_id) {
		
		if(usr_id == 0 || ConfigDb.getString("prd_deposits").equals("use-main"))
			return PrdDepositsDb.getInstance().get_main();

		return SqlFactory.scalarInt("select IFNULL(usr_dps_id," + PrdDepositsDb.getInstance().get_main() + ") from gu_users where usr_id =" + usr_id);
	}

	/**
	 * User id 0 returns 0 here and in the address, bank and pay-model getters below, without a
	 * query.
	 */
	public Integer get_prf_id(int usr_id) {
		
		if(usr_id == 0) return 0;
		
		return SqlFactory.scalarInt("select usr_prf_id from gu_users where usr_id =" + usr_id);
	}

	public Integer get_adr_inv_id(int usr_id) {

		if(usr_id == 0) return 0;
		
		return SqlFactory.scalarInt("select usr_adr_invoices from gu_users where usr_id =" + usr_id);
	}

	public Integer get_adr_dlv_id(int usr_id) {

		if(usr_id == 0) return 0;
			
		return SqlFactory.scalarInt("select usr_adr_delivery from gu_users where usr_id =" + usr_id);
	}

	public Integer get_bnk_id(int usr_id) {
		
		if(usr_id == 0) return 0;
			
		return SqlFactory.scalarInt("select usr_bnk_id from gu_users where usr_id =" + usr_id);
	}
	
	public Integer get_pay_model(int usr_id) {
		
		if(usr_id == 0) return 0;
			
		return SqlFactory.scalarInt("select usr_opm_id from gu_users where usr_id =" + usr_id);
	}

	/**
	 * User 0 gets config default_prc_id directly. Other users get usr_prc_id, or that default when
	 * null, memoised in Cache.usr_prc_id.
	 */
	public Integer get_prc_id(int usr_id) {

		if(usr_id == 0)
			return ConfigDb.getInt("default_prc_id");

		if(Cache.usr_prc_id.containsKey(usr_id))
			return Cache.usr_prc_id.get(usr_id);

		int prc_id = SqlFactory.scalarInt("select IFNULL(usr_prc_id," + ConfigDb.getInt("default_prc_id") + ") from gu_users where usr_id =" + usr_id);

		Cache.usr_prc_id.put(usr_id, prc_id);

		return prc_id;
	}

	/**
	 * Renumbers a user from old_usr_id to new_usr_id in numbered steps. After each finished step,
	 * set_switch_action stores the next step number under (cls_id, old_usr_id), so a call after an
	 * exception resumes at the failed step. Equal ids return true at once.
	 */
	public Boolean switch_id(int old_usr_id, int new_usr_id) throws Exception {
		
		// a faire lors qu'on passe qq chose en sync

		if (old_usr_id == new_usr_id) return true;

		Tools.verbose("Sync switch old_usr_id " + old_usr_id + " - new_usr_id " + new_usr_id + " start");
		
		int error_occured_before;
		error_occured_before = SyncDb.getInstance().get_switch_action(cls_id, old_usr_id, 0, 0);

		// A stored value of -1 registers the switch with set_switch and starts at step 0. Any
		// other value resumes at that step.
		if (error_occured_before == -1)  {
			SyncDb.getInstance().set_switch(
				cls_id,
				old_usr_id, 0, 0,
				new_usr_id, 0, 0
			, false);
			error_occured_before++;
		}
		
		//-----------------------------
		if(error_occured_before == 0) {
			// Step 0 masks the old row so get(Bundle), which needs usr_is_mask=0, hides it while
			// references move. The flag travels with the row through step 12 until the final
			// unmask.
			SqlFactory.sql("update gu_users set usr_is_mask=1 where usr_id=" + old_usr_id);
			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
		}

		//-----------------------------
		if ( error_occured_before == 1) {
			// Step 1 clears the target id. An existing row there is first moved to max(usr_id)+1
			// by a recursive switch_id; for example, with max 130 it moves to 131. A locked
			// occupant raises an exception instead.
			Cursor cu = SqlFactory.query("select 1 from gu_users where usr_id = " + new_usr_id);
			boolean occupied = cu != null && cu.getCount() > 0;
			if (cu != null) cu.close();
			if(occupied){ // qq chose dans new_usr_id, on déplace

				if( islock(new_usr_id)) { 
					throw new Exception("Lock sur new_id");
				}

				int free_id = SqlFactory.scalarInt("select max(usr_id) from gu_users") + 1;
				switch_id(new_usr_id, free_id);
			}
			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
		}
		
		//-----------------------------
		if ( error_occured_before == 2) {
			
			ContentValues cv = new ContentValues();
			cv.put("ord_usr_id", new_usr_id  );
			// Steps 2 to 11 point each dependent table from the old id to the new one before the
			// user row itself changes in step 12.
			SqlFactory.update("ord_orders", cv, "ord_usr_id = " + old_usr_id);
			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
			Tools.verbose("Sync switch old_usr_id " + old_usr_id + " - new_usr_id " + new_usr_id + " ord_orders");
		}
		
		//-----------------------------
		if ( error_occured_before == 3) {
			
			ContentValues cv = new ContentValues();
			cv.put("adr_usr_id", new_usr_id  );
			SqlFactory.update("gu_adresses", cv, "adr_usr_id = " + old_usr_id);
			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
			Tools.verbose("Sync switch old_usr_id " + old_usr_id + " - new_usr_id " + new_usr_id + " gu_adresses");
		}
		
		//-----------------------------
		if ( error_occured_before == 4) {
			
			ContentValues cv = new ContentValues();
			cv.put("upt_usr_id", new_usr_id  );
			SqlFactory.update("gu_users_payment_types", cv, "upt_usr_id = " + old_usr_id);
			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
			Tools.verbose("Sync switch old_usr_id " + old_usr_id + " - new_usr_id " + new_usr_id + " gu_users_payment_types");
		}
		
		//-----------------------------
		if ( error_occured_before == 5) {

			ContentValues cv = new ContentValues();
			cv.put("sig_usr_id", new_usr_id);
			SqlFactory.update("ord_orders_signature", cv, "sig_usr_id = " + old_usr_id);
			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
			Tools.verbose("Sync switch old_usr_id " + old_usr_id + " - new_usr_id " + new_usr_id + " ord_orders_signature");
		}
				
		//-----------------------------
		if ( error_occured_before == 6) {
			
			ContentValues cv = new ContentValues();
			cv.put("ono_obj_id_0", new_usr_id  );
			// Only notes of class 2 are moved, so note rows of other classes that share the
			// numeric id stay put.
			SqlFactory.update("fld_object_notes", cv, "ono_cls_id=2 and ono_obj_id_0 = " + old_usr_id);
			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
			Tools.verbose("Sync switch old_usr_id " + old_usr_id + " - new_usr_id " + new_usr_id + " fld_object_notes");
		}
				
		//-----------------------------
		if ( error_occured_before == 7) {
			
			// Field values of class 2 move through FldObjValuesDb's own switch_id.
			FldObjValuesDb.getInstance().switch_id(2, old_usr_id, 0, 0, new_usr_id, 0, 0);
			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
			Tools.verbose("Sync switch old_usr_id " + old_usr_id + " - new_usr_id " + new_usr_id + " fld_object_values");
		}
		
		//-----------------------------
		if ( error_occured_before == 8) {
			
			// Steps 8 to 11 wrap their update so a failure is raised again with a message naming
			// the table; the step counter is not advanced.
			try {
				
				ContentValues cv = new ContentValues();
				cv.put("bnk_usr_id", new_usr_id  );
				SqlFactory.update("site_bank_details", cv, "bnk_usr_id=" + old_usr_id);

			} catch(Exception ex) {
				throw new Exception(	"Erreur de changement dans la table des ribs : " + ex.getMessage());
			}

			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
		}
		
		//-----------------------------
		if ( error_occured_before == 9) {
			
			try {

				ContentValues cv = new ContentValues();
				cv.put("rpr_usr_id", new_usr_id  );
				SqlFactory.update("rp_reports", cv, "rpr_usr_id = " + old_usr_id);

			} catch(Exception ex) {
				throw new Exception(	"Erreur de changement dans la table des rapports : " + ex.getMessage());
			}
			
			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
		}
		
		//-----------------------------
		if ( error_occured_before == 10) {
			
			try {

				ContentValues cv = new ContentValues();
				cv.put("rck_usr_id", new_usr_id  );
				SqlFactory.update("rp_checkin", cv, "rck_usr_id = " + old_usr_id);

			} catch(Exception ex) {
				throw new Exception(	"Erreur de changement dans la table des checkin : " + ex.getMessage());
			}	
			
			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
		}
			
		//-----------------------------
		if ( error_occured_before == 11) {
			
			try {
				
				ContentValues cv = new ContentValues();
				cv.put("usr_parent_id", new_usr_id);
				// Step 11 re-parents child users whose usr_parent_id was the old id.
				SqlFactory.update("gu_users", cv, "usr_parent_id = " + old_usr_id);
				Tools.verbose("Sync switch old_usr_id " + old_usr_id + " - new_usr_id " + new_usr_id + " gu_users child");
			} catch(Exception ex) {
				throw new Exception("Erreur de changement dans la table gu_users child : " + ex.getMessage());
			}
			
			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
		}
			
		//-----------------------------
		if ( error_occured_before == 12) {

			ContentValues cv = new ContentValues();
			cv.put("usr_id", new_usr_id);
			// Step 12 renames the user row and must change exactly one row, otherwise it throws
			// with the counter still at 12.
			if(SqlFactory.update("gu_users", cv, "usr_id = " + old_usr_id) != 1 )
				throw new Exception("Erreur de changement dans la table gu_users");
			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
		}
		
		// verif sur que c'est bien changé
		Cursor cu_test = SqlFactory.query("select 1 from gu_users where usr_id=" + new_usr_id);
		// Runs on every call that reaches this point, resumed ones too: without a row at the new
		// id, the method throws before touching sync, history and the search cache.
		if(cu_test == null || cu_test.getCount() == 0) {
			if (cu_test != null) cu_test.close();
			throw new Exception("Erreur de récupération");
		}
		cu_test.close();

		//-----------------------------
		if ( error_occured_before == 13) {
			
			try {

				ContentValues cv = new ContentValues();
				cv.put("sync_obj_0", new_usr_id  );
				// Sync entries of class 2 and class 59 whose sync_obj_0 is the old id both move to
				// the new id.
				SqlFactory.update("sync", cv, "sync_cls_id=2 and sync_obj_0 = " + old_usr_id);
				SqlFactory.update("sync", cv, "sync_cls_id=59 and sync_obj_0 = " + old_usr_id);

			} catch(Exception ex) {
				throw new Exception(	"Erreur de changement dans la table de sync : " + ex.getMessage());
			}	

			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
		}
			
		//-----------------------------
		if ( error_occured_before == 14) {
			
			try {

				ContentValues cv = new ContentValues();
				cv.put("h_obj_0", new_usr_id);
				SqlFactory.update("history", cv, "h_cls_id=2 and h_obj_0 = " + old_usr_id);

			} catch(Exception ex) {
				throw new Exception(	"Erreur de changement dans la table de history : " + ex.getMessage());
			}
			
			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
		}

		//-----------------------------
		if ( error_occured_before == 15) {

			try {

				ContentValues cv = new ContentValues();
				cv.put("sc_obj_id_0", new_usr_id);
				SqlFactory.update("search_cache", cv, "sc_cls_id=2 and sc_obj_id_0 = " + old_usr_id);

			} catch(Exception ex) {
				throw new Exception(	"Erreur de changement dans la table de search_cache : " + ex.getMessage());
			}

			SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, ++error_occured_before);
		}

		// Resets progress to -1 so the next switch from this old id starts again at set_switch.
		SyncDb.getInstance().set_switch_action(cls_id, old_usr_id, 0, 0, -1);

		// Unmasks the renamed row that step 0 masked.
		SqlFactory.sql("update gu_users set usr_is_mask=0 where usr_id=" + new_usr_id);

		Tools.verbose("Sync switch old_usr_id " + old_usr_id + " - new_usr_id " + new_usr_id + " end");
			
		// Broadcasts tell the users list, the old user's screen and each unmasked order of the new
		// user to refresh.
		MainApplication.getAppContext().sendBroadcast(new Intent("com.raltedor.UsersFragment"));
		MainApplication.getAppContext().sendBroadcast(new Intent("com.raltedor.UserFragment-" + old_usr_id));

		Cursor ord_orders = SqlFactory.query("select ord_id from ord_orders where ord_is_mask=0 and ord_usr_id = " + new_usr_id);
		if(ord_orders != null && ord_orders.getCount() > 0){
			while(ord_orders.moveToNext()) {
				MainApplication.getAppContext().sendBroadcast(new Intent("com.raltedor.OrderFragment-" + ord_orders.getInt(ord_orders.getColumnIndex("ord_id"))));
			}
		}
		ord_orders.close();
		
		return true;
	}
	
	/**
	 * True when at least one invoice of the user has field 3719 earlier than local now and field
	 * 3960 not equal to 0, 'true', or 'oui' in any case.
	 */
	public Boolean has_invoice_deadline_expired(Integer usrid) {

		String sql = "";
		sql += "select 1 from ord_invoices as inv ";
		sql += "left join fld_object_values as fld1 on fld1.pv_obj_id_0 = inv.inv_id and fld1.pv_fld_id = 3719 ";
		sql += "left join fld_object_values as fld2 on fld2.pv_obj_id_0 = inv.inv_id and fld2.pv_fld_id = 3960 ";
		sql += "where 1 ";
		// These where conditions on fld1 and fld2 drop invoices lacking either field, so the left
		// joins match like inner joins.
		sql += "and fld1.pv_value < datetime('now','localtime') ";
		sql += "and fld2.pv_value != 0 ";
		sql += "and inv_usr_id = " + usrid + " ";
		sql += "and lower(fld2.pv_value) != 'oui' ";
		sql += "and fld2.pv_value != 'true' ";

		Cursor cu = SqlFactory.query(sql);
		int count = cu.getCount();
		cu.close();

		return count != 0;
	}

}
