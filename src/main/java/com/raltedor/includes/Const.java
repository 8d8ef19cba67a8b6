/*
 * Holds the app's shared constants and a small amount of global mutable state: numeric ids for
 * fields, classes, order states, profiles, promotions, menus and tenants, plus the API base
 * address. Most nested classes are plain groups of codes, but a few members read live data.
 * Const.get pulls integer settings from the private SharedPreferences file named by PREF, and when
 * a setting is missing it calls MainApplication.initConfig and reads again. DISPLAY.is_ttc and
 * is_turnover_ttc compare those settings with the DISPLAY price codes. Lists and maps are filled
 * in static initializers, so their contents are fixed when each nested class first loads.
 */
package com.raltedor.includes;

import android.content.Context;
import android.os.Bundle;

import com.raltedor.BuildConfig;
import com.raltedor.MainActivity;
import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.includes.orders.OrdStatesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersProfilesDb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Every member is static. A nested class loads, and its static initializer runs, only the first
 * time it is touched. So DISPLAY, STATS and WIDGET read no configuration, resources or build flags
 * until code first uses them.
 */
public final class Const {

	// Application
	public static final String PATH = "com.raltedor";
	public static final int DATABASE_VERSION = 281;

	// Authentification
	public static final String ACCOUNT_TYPE = "com.raltedor";
	public static final String SYNC_AUTHORITY = "com.raltedor.sync";
	public static final int PAGE_LIMIT = 40;

	// API
	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String PUT = "PUT";
	public static final String DEL = "DELETE";

	// Application
	public static final String PREF = "preference";
	public static final String AUTH_PREF = "auth_pref";

	public static final String ANALYTICS = "UA-00000000-0";

	/**
	 * These hold the current order context and start at zero until code assigns them. Being
	 * static, every screen reads the same values, and they reset to zero when the process
	 * restarts.
	 */
	public static int ord_id = 0;
	public static int ord_usr_id = 0;
	public static int ord_dps_id = 0;

	public static int default_dps_id = 0;

	/**
	 * These are static references to the live order screen and main activity. They are null until
	 * assigned, so readers must check for null before dereferencing them.
	 */
	public static OrderFragment order_fragment = null;
	public static MainActivity main_activity = null;

	public static final int ord_sync_delay = 900;//TODO STOPSYNC
	/**
	 * It starts false. Being static and writable, whatever value is set here holds across screens
	 * for the life of the process.
	 */
	public static Boolean sync_active = false;

	public static final Boolean paper_catalog = false;
	/**
	 * Both values come from BuildConfig, so they are fixed for a given build. Anything that
	 * branches on them, such as the WIDGET list, is decided per build, not at run time.
	 */
	public static final Boolean DEV = BuildConfig.DEV;
	public static final Boolean YUTO = BuildConfig.YUTO;

	public static final String PREF_HOME_WIDGETS = "pref_home_widgets";
	public static final String PREF_HOME_WIDGETS_ACTIVE = "active";

	/**
	 * The list uses double-brace initialization: an anonymous ArrayList subclass whose instance
	 * block adds three Bundles. Each Bundle has an int id, a String name, a String dir and an int
	 * size. Read them back with the matching typed getters, getInt for id and size and getString
	 * for name and dir. The field is final, but the list contents stay mutable.
	 */
	public static final ArrayList<Bundle> catalog_paper = new ArrayList<Bundle>() {{
		Bundle bdl01 = new Bundle();
		bdl01.putInt("id", 1);
		bdl01.putString("name", "Offre spéciales 2014");
		bdl01.putString("dir", "cat1");
		bdl01.putInt("size", 12);
		add(bdl01);

		Bundle bdl02 = new Bundle();
		bdl02.putInt("id", 2);
		bdl02.putString("name", "Plan de promotion");
		bdl02.putString("dir", "cat2");
		bdl02.putInt("size", 8);
		add(bdl02);

		Bundle bdl03 = new Bundle();
		bdl03.putInt("id", 3);
		bdl03.putString("name", "Objectif de campagne");
		bdl03.putString("dir", "cat3");
		bdl03.putInt("size", 1);
		add(bdl03);
	}};

	// Double
	public static final double TVA_RATE_DEFAULT = 1.2;

	/**
	 * Fields
	 */
	public static final class FLD {

		/**
		 * Each constant is a field id. The values are unordered and unrelated to their neighbours,
		 * so none can be derived from the ones around it.
		 */
		public static final int USR_COUNT_CMD = 501;
		public static final int USR_PRC = 456;
		public static final int USR_REF = 455;
		public static final int USR_CAC = 513;
		public static final int USR_DATE_SUBSCRIPT = 497;
		public static final int USR_ENCOURS_LOCK = 1230;
		public static final int USR_SLEEP = 3402;
		public static final int USR_CENTRAL = 3634;

		public static final int PDV_CLIENT_FINAL = 3571;
		public static final int PDV_COEF_FINAL = 3570;
		public static final int USR_ID = 1210;

		public static final int USR_PRF = 1212;

		public static final int PRD_COL_INV_PRODUCT = 3018;
		public static final int PRD_COL_ORD_PRODUCT = 490;
		public static final int PRD_ORD_FREE = 491;
		
		public static final int PRD_PACKAGE_QTE = 3573;

		public static final int ORD_LINE_WEIGHT = 665;

		public static final int BL_LINE_WEIGHT = 663;
		public static final int PRD_NO_DISCOUNT = 3027;
		public static final int PRD_ORD_OPT_ID = 1138;
		public static final int PRD_ORD_DISCOUNT = 3257;
		public static final int PRD_ORD_PRICE_NEGO = 3395;
		public static final int PRD_PURCHASE = 3375;
		public static final int PRD_UDV = 3567;
		public static final int ORD_NOTIFY_KEY = 3264;
		public static final int ORD_PIPE_DATE = 4136;
		
		public static final int EXCLUDE_FROM_STATS = 3784;

		public static final int MODEL = 999999;

		/**
		 * Unlike the numeric ids around them, these two are string keys.
		 */
		public static final String PRICE_USR_HT = "price_usr_ht";
		public static final String PRICE_PUBLIC_HT = "price_public_ht";
		public static final int ADR_CNT_CODE = 3844; // code location
		public static final int PRD_ORD_EXCLUDE_LINK = 3852;
		public static final int PRD_STOCK_DELAY = 3200;

		public static final int ORD_SIGN_DELAY = 4161;
		public static final int ORD_SIGN_RATE = 4162;
		
		public static final int INV_DEADLINE_DATE = 3719;
		public static final int INV_IS_COMPTA = 2827;
		public static final int INV_IS_PAID = 3960;

		// Non traitees
		public static final ArrayList<Integer> fld_id_exlude = new ArrayList<Integer>() {{
			add(1589);
			add(1590);
			add(1591);
			add(1592);
		}};

		/**
		 * Index avec les différents modèles de produit
		 */
		public static final class PRODUCT {
			/**
			 * The list holds two model ids. Test membership with contains, which on an ArrayList
			 * scans every entry.
			 */
			public static final ArrayList<Integer> MODELS = new ArrayList<Integer>() {{
				add(256);
				add(396);
			}};

			public static final int NAME = 518;
			public static final int TITLE = 532;
			public static final int DESC = 533;
			public static final int DESC_LONG = 534;
		}

		/**
		 * Index des catégories - mettre dans les préférences
		 */
		public static final class CATEGORY {
			public static final int NAME = 512;
			public static final int DESC = 530;
		}

		/**
		 * Index des marques - mettre dans les préférences
		 */
		public static final class BRAND {
			public static final int NAME = 522;
			public static final int DESC = 590;
			public static final int TITLE = 591;
		}

		/**
		 * Index des CMS - mettre dans les préférences
		 */
		public static final class CMS {
			public static final int NAME = 524;
			public static final int SHORT_DESC = 540;
			public static final int DESC = 541;
		}

		/**
		 * Index des documents - mettre dans les préférences
		 */
		public static final class DOCUMENT {
			public static final int NAME = 525;
			public static final int DESC = 542;
		}

		/**
		 * Index des types documents - mettre dans les préférences
		 */
		public static final class TYPE_DOCUMENT {
			public static final int NAME = 525;
			public static final int DESC = 542;
		}

		/**
		 * Index des informations de service de CGV - mettre dans les préférences
		 */
		public static final class CGV_ARTICLE {
			public static final int NAME = 550;
			public static final int DESC = 551;
		}

		/**
		 * Index des services DLV - mettre dans les préférences
		 */
		public static final class DLV_SERVICE {
			public static final int NAME = 2185;
			public static final int DESC = 3652;
		}

		/**
		 * Types de champs
		 */
		public static final class TYPES {
			/**
			 * Field type codes run from 1 to 13 with no gaps, so a value outside that range
			 * matches no type.
			 */
			public static final int TXT = 1;
			public static final int TXT_LONG = 2;
			public static final int NUMBER = 3;
			public static final int FLOAT = 4;
			public static final int LIST_UNIQUE = 5;
			public static final int LIST = 6;
			public static final int IMAGE = 7;
			public static final int BOOLEAN = 8;
			public static final int IMAGES = 9;
			public static final int DATE = 10;
			public static final int POINTER = 11;
			public static final int LIST_HIERARCHIQUE = 12;
			public static final int REFERENCE_ID = 13;
		}


	}

	public static final class DISPLAY {

		/**
		 * Layout codes are 1 to 3, and the price-display codes start at 1000. So no layout code
		 * can equal a price code.
		 */
		public final static int list = 2;
		public final static int grid = 1;
		public final static int grid_large = 3;

		public final static int price_ht = 1000;
		public final static int price_ttc = 1001;

		/**
		 * The value is read once from ConfigDb when DISPLAY first loads, defaulting to true. It is
		 * not final, so a later configuration change shows up here only if code reassigns the
		 * field.
		 */
		public static Boolean catalog_prd_publish = ConfigDb.getBoolean("fdv_catalog_prd_publish", true);

		/**
		 * Compares the integer setting display_ttc, fetched through Const.get, with price_ttc. A
		 * stored "1001" gives true and "1000" gives false. Every call reads the preferences again,
		 * and the int comparison is autoboxed into a Boolean.
		 */
		public static final Boolean is_ttc() {
			return Const.get("display_ttc") == price_ttc;
		}

		/**
		 * Runs the same test on a separate setting, turnover_tax. With display_ttc at 1001 and
		 * turnover_tax at 1000, is_ttc returns true while this returns false.
		 */
		public static final Boolean is_turnover_ttc() {
			return Const.get("turnover_tax") == price_ttc;
		}

		/**
		 * @return période pour le cadencier
		 */
		public static final String getCadencierPeriod() {
			// ConfigDb is queried on every call, falling back to "month" when it has no value for
			// the key.
			return ConfigDb.getString("fdv_cadencier_period", "month");
		}
	}

	public static final class WIDGET {

		public static final int DEVIS = 1;
		public static final int LIMIT = 4;

		/**
		 * Widget class names are kept in a fixed order. Without the YUTO flag the list holds 12
		 * names; with it, 13.
		 */
		public static final List<String> available = new ArrayList<String>() {{

			// ADMIN
			add("TurnoverGoalWidget");
			add("MarginGoalWidget");

			// ORDRES
			add("OrdersWidget");

			// CATALOG
			add("CatalogNewWidget");
			add("CatalogWidget");

			// STATS
			add("TurnoverWidget");

			// HISTORY
			add("HistoryOrdWidget");
			add("HistoryPrdWidget");
			add("HistoryUsrWidget");

			// PERSO
			add("ShortlinkWidget");

			// RANKING
			add("BestUserWidget");

			add("UserLateOrdWidget");

			// The if unboxes the Boolean build flag. PipelineWidget is appended last, after
			// UserLateOrdWidget, and only in builds where YUTO is true.
			if (YUTO) add("PipelineWidget");
		}};
	}

	public static final class STATS {

		/**
		 * LinkedHashMap keeps insertion order, so iteration yields day, week, month, quarter,
		 * half, year. Each label is fetched through ToolsRes once, when STATS first loads, and
		 * keeps whatever string was resolved at that moment.
		 */
		public static final LinkedHashMap<String, String> periods = new LinkedHashMap<String, String>() {{
			put("day", ToolsRes.getString(R.string.day));
			put("week", ToolsRes.getString(R.string.week));
			put("month", ToolsRes.getString(R.string.month));
			put("quarter", ToolsRes.getString(R.string.quarter));
			// Here the key is "half" but the label comes from R.string.semester. The key and the
			// resource name differ.
			put("half", ToolsRes.getString(R.string.semester));
			put("year", ToolsRes.getString(R.string.year));

		}};
	}

	public static final class PMT {
		public final static int BASE_PRICE = 0;
		public final static int NEW_PRICE = 1;
		public final static int USR_PRICE = 2;
		public final static int DISCOUNT_VALUE = 3;
		public final static int DISCOUNT_PERCENT = 2;
		public final static int BASE_PRICE_QTE = 1;
		public final static int USR_PRICE_QTE = 3;

		public final static class TYPE {
			/* Le code promo a une valeur de remise (0) ou un pourcentage de remise (1) */
			public final static int CODE_VALUE = 0;
			public final static int CODE_PERCENT = 1;
			/* Le type de promotion : code promo (1), bon d'achat (2), prix special (3), reducation (4), 2 pour 1 (5), achat x qt 1€ (9) */
			public final static int CODE = 1;
			public final static int BA = 2;
			public final static int PRD = 3;
			public final static int REDUC = 4;
			public final static int BUY_X_FREE_Y = 5;
			public final static int REWARD = 6;
			public final static int CHEEKBOOK = 7;
			public final static int GIFTS = 8;
			public final static int REMISE = 9;
		}

		public final static class CDT {
			/**
			 * Condition codes are not declared in numeric order: ORD_NB_LINE is 3 and ORD_SRV is
			 * 6, though both are listed after 7. No constant here holds 8.
			 */
			public final static int ORD_HT = 1;
			public final static int ORD_TTC = 2;
			public final static int ORD_NB_PRD = 4;
			public final static int ORD_WEIGHT = 5;
			public final static int ORD_PAY = 7;
			public final static int ORD_NB_LINE = 3;
			public final static int ORD_SRV = 6;
			public final static int PRD_QTE = 9;
			public final static int PRD_HT = 10;
			public final static int PRD_TTC = 11;

			public final static int PRD_PRICE_HT = 12;
			public final static int PRD_PRICE_TTC = 13;
		}

	}

	public static final class ORD {
		// Obligatoire
		public final static int BASKET = 1;
		public final static int NO_FINISH = 2;
		public final static int WAIT_PAY = 3;
		public final static int PAY_CONFIRM = 4;
		public final static int IN_PROCESS = 5;
		public final static int BL_READY = 6;
		public final static int BL_EXP = 7;
		public final static int INVOICE = 8;
		public final static int CANCEL_USER = 9;
		public final static int CANCEL_MERCHAND = 10;
		public final static int PREPARATION = 11;
		public final static int ARCHIVE = 12;
		public final static int BASKET_CANCEL = 13;
		public final static int BASKET_SAVE = 14;
		public final static int SUPP_STUDY = 15;
		public final static int SUPP_WAIT_LIVR = 16;
		public final static int SUPP_LIVR = 17;
		public final static int SUPP_PARTIEL_LIVR = 18;
		public final static int SUPP_PARTIEL_INV = 19;
		public final static int SUPP_WAIT_CONFIRM = 20;
		public final static int WAIT_VALIDATION = 21;
		public final static int REFUSED = 22;
		
		/**
		 * Ids continue from 23 to 27 after REFUSED. All ORD state ids from 1 to 27 are distinct.
		 */
		public final static int RETURN = 23;
		public final static int BL_STORE = 24; // TODO considéré preparation
		public final static int PAY_WAIT_CONFIRM = 25;
		public final static int MODEL = 26;
		public final static int INV_STORE = 27;

		/**
		 * Looks up the display name through the OrdStatesDb singleton on every call. Nothing is
		 * cached in this class.
		 */
		public static final String getName(int state_id) {

			return OrdStatesDb.getInstance().getName(state_id);

		}

		/**
		 * These are literal numbers rather than ORD constants. The values 3, 4, 5, 7 and 8 match
		 * WAIT_PAY, PAY_CONFIRM, IN_PROCESS, BL_EXP and INVOICE.
		 */
		public static final ArrayList<Integer> common_states = new ArrayList<Integer>() {{
			add(3);
			add(4);
			add(5);
			add(7);
			add(8);
			add(28);
		}};

		/**
		 * Index des status de la commande considéré comme Terminé
		 */
		public final static ArrayList<Integer> finalize_states = new ArrayList<Integer>() {{
			// The list holds eleven state ids. contains works with a plain int because the
			// argument is autoboxed and Integer.equals compares values. For example, contains(8)
			// is true (INVOICE) and contains(9) is false (CANCEL_USER). The list is shared and
			// mutable.
			add(ORD.WAIT_PAY);
			add(ORD.PAY_CONFIRM);
			add(ORD.IN_PROCESS);
			add(ORD.BL_READY);
			add(ORD.BL_EXP);
			add(ORD.INVOICE);
			add(ORD.PREPARATION);
			add(ARCHIVE);
			add(ORD.BL_STORE);
			add(ORD.PAY_WAIT_CONFIRM);
			add(ORD.INV_STORE);
        }};

	}

	public static final class PRF {

		public final static int ADMIN = 1;
		public final static int CUSTOMER = 2;
		public final static int CUST_PRO = 3;
		public final static int RESELLER = 4;
		public final static int SELLER = 5;
		public final static int SUPPLIER = 6;
		/**
		 * PROSPECT is -1, outside the range 1 to 6 that the other profile ids use.
		 */
		public final static int PROSPECT = -1;

		public static final String getName(int profile_id) {

			// Delegates to the UsersProfilesDb singleton on every call, with no caching here.
			return UsersProfilesDb.getInstance().getName(profile_id);

		}
	}
	
	public static final class ADR {
		/**
		 * Civility titles and address types both use the values 1 to 4. The same integer means
		 * different things depending on which of the two it stands for.
		 */
		public final static int MR = 1;
		public final static int MME = 2;
		public final static int MLLE = 3;
		public final static int NC = 4;
		public final static int TYPE_PARTICULIER = 1;
		public final static int TYPE_SOCIETY = 2;
		public final static int TYPE_PRO = 3;
		public final static int TYPE_OTHER = 4;
		
		public static final String getName(int adr_titre_id) {

			// A title id is turned into an array index by subtracting one: MR (1) reads index 0
			// and NC (4) reads index 3. An id of 0, or one past the length of R.array.titles,
			// throws ArrayIndexOutOfBoundsException.
			return MainApplication.getAppContext().getResources().getStringArray(R.array.titles)[adr_titre_id-1];

		}




	}

	public static final class PRD_CAT_SORT {
		/**
		 * Sort codes run from 1 to 12 without gaps.
		 */
		public final static int SORT_PERSO = 1;
		public final static int SORT_ALPHA = 2;
		public final static int SORT_PRICE = 3;
		public final static int SORT_REF = 4;
		public final static int SORT_BRAND = 5;
		public final static int SORT_COMPLETION = 6;
		public final static int SORT_DATE_CREATED = 7;
		public final static int SORT_DATE_PUBLISH = 8;
		public final static int SORT_DATE_PROMO = 9;
		public final static int SORT_SELLED = 10;
		public final static int SORT_RANDOM = 11;
		public final static int SORT_STOCK = 12;
	}

	/**
	 * Index clé UNIQUE pour toutes les classes utilisant une référence unique
	 */
	public static final class CLS {

		/**
		 * Values are not declared in numeric order and some numbers are skipped; no constant here
		 * holds 18, 28 or 31. The Javadoc makes each value a unique key, so a new class needs a
		 * number no existing constant uses.
		 */
		public final static int PRODUCT = 1;
		public final static int USER = 2;
		public final static int CATEGORY = 3;
		public final static int ORDER = 4;
		public final static int BRAND = 5;
		public final static int STORE = 6;
		public final static int MESSAGE = 7;
		public final static int ORD_PRODUCT = 8;
		public final static int PRD_COLISAGE = 9;
		public final static int SECTOR = 10;
		public final static int CMS = 11;
		public final static int TYPE_DOCUMENT = 12;
		public final static int FAQ_CAT = 13;
		public final static int NEWS = 14;
		public final static int NEWS_CAT = 15;
		public final static int FAQ_QST = 16;
		public final static int DOCUMENT = 17;
		public final static int CGV_ARTICLE = 20;
		public final static int BANNER = 19;
		public final static int PRD_RELATIONS = 21;
		public final static int ERRATUM = 22;
		public final static int WEBSITE = 23;
		public final static int INV_PRODUCT = 24;
		public final static int BL_PRODUCT = 25;
		public final static int PL_PRODUCT = 26;
		public final static int INVOICE = 27;
		public final static int CLASSIFY = 30;
		public final static int BL = 29;
		public final static int ACCOUNTING_CATEGORY = 32;
		public final static int PRICE_CATEGORY = 33;
		public final static int PROFIL = 34;
		public final static int NLR_SUBSCRIBERS = 35;
		public final static int PMT_CODE = 36;
		public final static int NLR_CATEGORY = 37;
		public final static int DLV_SERVICE = 40;
		public final static int ORD_PAYMENT = 41;
		public final static int IMAGE = 42;
		public final static int PRICE = 45;
		public final static int RETURN = 52;
		public final static int NOTE = 47;
		public final static int CTR_CATALOGS = 48;
		public final static int WISHLISTS = 49;
		public final static int ADDRESS = 55;
		public final static int USR_PAYMENT = 59;
		public final static int PL = 60;
		public final static int CGV_VERSION = 62;
		public final static int TVA = 61;
		public final static int EXEMPT_TVA = 63;
		public final static int COLISAGE = 64;
		public final static int PRICE_CONDITION = 65;
		public final static int EXEMPT_TVA_CONDITION = 66;
		public final static int RESTRICT_PRODUCT = 67;
		public final static int RESTRICT_CATEGORY = 68;
		public final static int RESTRICT_BRAND = 69;
		public final static int DEPOSIT = 70;
		public final static int STOCK = 71;
		public final static int ORDER_SIGNATURE = 72;
		public final static int RELATION_TYPE = 73;
		public final static int FIELD_PRICE = 74;
		public final static int CTR_MODELS = 75;
		public final static int CTR_MKT = 76;
		public final static int PLAYLIST = 77;
		public final static int VIDEO = 78;
		public final static int CHANNEL = 79;
		public final static int FIELD_TVA = 80;
		public final static int SELL_UNIT = 81;
		public final static int ORD_STATE_NAME = 82;
		public final static int NOM_OPTION = 83;
		public final static int ORD_PAYMENT_MODEL = 84;
		public final static int BANK_DETAIL = 85;
		public final static int REPORT_TYPE = 86;
		public final static int REPORT = 87;
		public final static int RISK_CODE = 88;
		public final static int PRD_RESELLER = 89;
		public final static int RELATIONS = 90;
		public final static int TRADING_RULES = 91;
		/**
		 * CHECKIN sits far above the rest of the range at 112. SYNC.cls refers to it by name.
		 */
		public final static int CHECKIN = 112;


		/**
		 * These three are declared out of sequence as 56, 58 and 57, but they fall in the gap
		 * between ADDRESS (55) and USR_PAYMENT (59), so they collide with no other value here.
		 */
		public final static int STR_SALE_TYPE = 56;
		public final static int PRD_IMAGE = 58;
		public final static int PRD_HIERARCHY = 57;
	}

	public static final class REPORT {
		public final static int TYPE_PRD_CAT = 1;
	}

	public static final class MENU {

		/**
		 * Menu ids are strings whose prefix names the parent entry. USER_PROSPECT_NEW "421" sits
		 * under USER_PROSPECT "42", which sits under USER "4". Compare them with equals rather
		 * than reference identity.
		 */
		public static final String USER = "4";
		public static final String USER_PROSPECT = "42";
		public static final String USER_PROSPECT_NEW = "421";
		public static final String USER_PROSPECT_LIST = "422";
		public static final String USER_CLIENTS = "41";
		public static final String USER_CLIENTS_PRO = "411";
		public static final String USER_CLIENTS_PART = "412";
		public static final String USER_CLIENTS_RESELLER = "413";
		public static final String USER_DELAYED = "43";


		/* STATS */
		public static final String STATS = "6";
		public static final String STATS_TURNOVER = "61";
		public static final String STATS_REPORT = "62";
		public static final String STATS_SPENT_TIME = "63";
		public static final String AGENDA = "7";

		/* CATALOG */
		public static final String CAT = "2";
		public static final String CAT_DOC = "25";
		public static final String CAT_NEW = "21";
		public static final String CAT_PROMO = "22";
		public static final String CAT_CONSULTATION = "23";
		public static final String CAT_DESTOCK = "26";
		public static final String CAT_PAPER = "24";

		/* PARAM */
		public static final String PARAM = "5";
		public static final String PARAM_INDEX = "51";
		public static final String PARAM_HOME = "52";
		public static final String PARAM_SYNC = "53";
		
		public static final String CMS = "9";

		/* ORDER */
		public static final String ORD = "1";
		public static final String ORD_ORDERS = "12";
		public static final String ORD_INVOICES = "13";
		public static final String ORD_BL = "14";
		public static final String ORD_PL = "15";
		public static final String ORD_DEVIS = "11";
		public static final String ORD_DEVIS_NEW = "111";
		public static final String ORD_DEVIS_LIST = "112";
		public static final String ORD_DEVIS_MODEL = "113";

		/* HISTORY */
		public static final String HISTORY = "3";
		public static final String HISTORY_SUB = "31";

		public static final String LOGOUT = "9"; // Déconnexion

	}

	public static final class NOMENCLATURE {

		/**
		 * TYP_NONE is 0, and the remaining nomenclature types run from 1 to 6.
		 */
		public final static int TYP_NONE = 0;
		public final static int TYP_BUILT = 1;
		public final static int TYP_COMPOSED = 2;
		public final static int TYP_COMPONENT = 3;
		public final static int TYP_LINKED = 4;
		public final static int TYP_VARIABLE = 5;
		public final static int TYP_COMPOSE_OPT = 6;

	}

	public static final class STOCK {

		public final static int RULE_NONE = 0;
		public final static int RULE_STOCK_DISPO = 1;
	}

	public static final class IMG_SIZES {

		/**
		 * Sizes are width x height strings. HIGH (500x500) is declared last but lies in size
		 * between MEDIUM and LARGE.
		 */
		public static final String SMALL = "120x120";
		public static final String MEDIUM = "250x250";
		public static final String LARGE = "1000x1000";
		public static final String HIGH = "500x500";
	}

	/**
	 * Returns integer settings. The key sync_frequency is answered by Authenticator and never read
	 * from preferences. Any other key is read as a String from the private PREF file, with "false"
	 * standing in for a missing value.
	 */
	public static final int get(String param) {
		if (param.equals("sync_frequency")) {
			return Authenticator.getSyncFrequency();
		} else {
			// Values are stored as strings, not ints. Code that writes this file must use
			// putString, because getString on a key stored as an int throws ClassCastException.
			String value = MainApplication.getAppContext().getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(param, "false");

			// A missing key and a key stored as the literal "false" are handled the same way.
			// initConfig runs, and the lookup starts again from the top, reading the preferences
			// afresh. The recursive call returns once initConfig has written a value for param.
			if (value.equals("false")) {
				MainApplication.initConfig();
				return get(param);
			} else {
				// The stored text must be an integer. A stored "1001" returns 1001, while text
				// such as "1.5" makes Integer.parseInt throw NumberFormatException.
				return Integer.parseInt(value);
			}
		}
	}

	/**
	 * Shorthand that fetches the current tenant token from Authenticator and hands it to the
	 * one-argument form.
	 */
	public static final String get_api_url() {
		return get_api_url(Authenticator.getTenantToken());
	}

	private static final String API_URL = "https://api.salesapp.example";

	/**
	 * Every tenant gets the same base URL, and the tenant argument is not read. The system property
	 * raltedor.api_url, when set, replaces it (an API on this machine, such as the stand-in server).
	 */
	public static final String get_api_url(String tenant) {

		// System.getProperty returns API_URL whenever the property is unset. The property is read
		// on every call, so setting it later changes the results of later calls.
		return System.getProperty("raltedor.api_url", API_URL);

	}

	public static final class TENANT {

		/**
		 * This is a plain String.equals against the current tenant token, so the match is exact
		 * and case-sensitive. For example, isHim(TENANT.OZ.token) is true only when the current
		 * token equals that constant.
		 */
		public static Boolean isHim(String name_strict) {

			return (Authenticator.getTenantToken().equals(name_strict));

		}

		public final static class RIASTUDIO {
			public final static String token = "d29686";
		}

		public final static class OZ {

			public static final String token = "c4c282";
			public static final int PORT_ID = 843671;
		}

		public final static class DSL {

			public static final String token = "a7273f";
			/**
			 * Two single-entry id lists, queried by membership.
			 */
			public static final ArrayList<Integer> prc_id_is_hugonnet = new ArrayList<Integer>() {{
				add(3450);
			}};
			public static final ArrayList<Integer> prc_id_is_cli = new ArrayList<Integer>() {{
				add(3449);
			}};
		}

		public final static class FREEVOX {
			public static final String token = "f3eb9e";
		}

		public final static class SARDECO {

			public static final String token = "ccd9f2";
			public static final String PORT_REF = "ZPORTSOUMIS";

			public static final int FLD_USR_REGROUP = 3194;
			public static final int FLD_USR_TRUCK = 3202;
			/**
			 * The two lists are consecutive runs, 3384 to 3390 and 3391 to 3393, and share no id.
			 */
			public static final ArrayList<Integer> prc_id_is_hugonnet = new ArrayList<Integer>() {{
				add(3384);
				add(3385);
				add(3386);
				add(3387);
				add(3388);
				add(3389);
				add(3390);
			}};
			public static final ArrayList<Integer> prc_id_is_cli = new ArrayList<Integer>() {{
				add(3391);
				add(3392);
				add(3393);
			}};
			/**
			 * The list holds 52 ids queried by membership, so each contains call scans them all.
			 */
			public static final ArrayList<Integer> cat_with_reappro = new ArrayList<Integer>() {{
				add(24737);
				add(24738);
				add(24739);
				add(24740);
				add(24741);
				add(24742);
				add(24743);
				add(24747);
				add(24749);
				add(24750);
				add(24751);
				add(24752);
				add(24753);
				add(24754);
				add(24755);
				add(24756);
				add(24758);
				add(24760);
				add(24761);
				add(24762);
				add(24763);
				add(24764);
				add(24771);
				add(24772);
				add(24773);
				add(24774);
				add(24818);
				add(24819);
				add(24820);
				add(24821);
				add(24822);
				add(24823);
				add(24824);
				add(24825);
				add(24826);
				add(24827);
				add(24828);
				add(24829);
				add(24830);
				add(24831);
				add(24836);
				add(24837);
				add(24838);
				add(24839);
				add(24840);
				add(24841);
				add(24842);
				add(24846);
				add(24847);
				add(24848);
				add(24849);
				add(24991);
			}};

			/**
			 * Rows share one layout: a two-digit key, then twelve decimal figures, each followed
			 * by a semicolon. Splitting a row on ";" yields 13 parts, with the key in part 0,
			 * because String.split drops the trailing empty part. Keys run from 01 to 95 and then
			 * jump to 98, which sits at index 95. So a row must be found by its key, not by its
			 * position.
			 */
			public static final ArrayList<String> schenker = new ArrayList<String>() {{
				add("01;19.88;22.67;25.46;28.24;29.61;30.26;32.45;34.63;31.32;29.84;27.45;25.35;");
				add("02;20.42;23.28;26.14;29.00;30.40;31.07;33.32;35.56;32.16;30.63;28.17;26.04;");
				add("03;18.29;20.86;23.42;25.97;27.23;27.84;29.85;31.86;28.81;27.44;25.25;23.32;");
				add("04;27.33;31.16;34.99;38.81;40.69;41.59;44.59;47.60;43.05;41.00;37.71;34.84;");
				add("05;27.33;31.16;34.99;38.81;40.69;41.59;44.59;47.60;43.05;41.00;37.71;34.84;");
				add("06;30.52;34.79;39.07;43.34;45.43;46.44;49.80;53.16;48.07;45.78;42.12;38.92;");
				add("07;23.08;26.31;29.54;32.77;34.36;35.11;37.65;40.19;36.35;34.62;31.85;29.43;");
				add("08;23.08;26.31;29.54;32.77;34.36;35.11;37.65;40.19;36.35;34.62;31.85;29.43;");
				add("09;22.01;25.10;28.18;31.26;32.77;33.50;35.92;38.34;34.67;33.02;30.38;28.07;");
				add("10;19.88;22.67;25.46;28.24;29.61;30.26;32.45;34.63;31.32;29.84;27.45;25.35;");
				add("11;22.55;25.70;28.86;32.02;33.56;34.31;36.78;39.26;35.51;33.82;31.11;28.75;");
				add("12;20.42;23.28;26.14;29.00;30.40;31.07;33.32;35.56;32.16;30.63;28.17;26.04;");
				add("13;25.20;28.73;32.26;35.79;37.52;38.35;41.12;43.90;39.69;37.81;34.78;32.13;");
				add("14;18.29;20.86;23.42;25.97;27.23;27.84;29.85;31.86;28.81;27.44;25.25;23.32;");
				add("15;19.36;22.07;24.78;27.49;28.81;29.45;31.58;33.71;30.49;29.03;26.71;24.68;");
				add("16;12.98;14.79;16.61;18.43;19.32;19.75;21.18;22.60;20.44;19.46;17.91;16.55;");
				add("17;10.32;11.76;13.21;14.65;15.36;15.70;16.84;17.97;16.25;15.48;14.24;13.15;");
				add("18;16.70;19.04;21.37;23.71;24.86;25.41;27.25;29.08;26.30;25.05;23.04;21.29;");
				add("19;17.76;20.25;22.73;25.22;26.44;27.03;28.98;30.93;27.97;26.64;24.51;22.64;");
				add("20;50.19;57.22;64.25;71.27;74.72;76.37;81.90;87.42;79.05;75.29;69.26;63.99;");
				add("21;18.82;21.46;24.10;26.73;28.03;28.64;30.72;32.79;29.65;28.23;25.98;24.00;");
				add("22;17.76;20.25;22.73;25.22;26.44;27.03;28.98;30.93;27.97;26.64;24.51;22.64;");
				add("23;16.70;19.04;21.37;23.71;24.86;25.41;27.25;29.08;26.30;25.05;23.04;21.29;");
				add("24;15.10;17.22;19.33;21.44;22.48;22.98;24.64;26.30;23.79;22.65;20.84;19.26;");
				add("25;18.95;21.61;24.26;26.91;28.22;28.84;30.92;33.01;29.84;28.42;26.15;24.16;");
				add("26;21.49;24.49;27.50;30.50;31.98;32.69;35.05;37.42;33.84;32.22;29.65;27.39;");
				add("27;16.17;18.43;20.69;22.96;24.06;24.60;26.38;28.15;25.46;24.25;22.31;20.61;");
				add("28;17.76;20.25;22.73;25.22;26.44;27.03;28.98;30.93;27.97;26.64;24.51;22.64;");
				add("29;18.29;20.86;23.42;25.97;27.23;27.84;29.85;31.86;28.81;27.44;25.25;23.32;");
				add("30;24.14;27.52;30.90;34.28;35.94;36.73;39.39;42.04;38.02;36.21;33.32;30.78;");
				add("31;17.76;20.25;22.73;25.22;26.44;27.03;28.98;30.93;24.86;23.68;21.79;20.13;");
				add("32;19.88;22.67;25.46;28.24;29.61;30.26;32.45;34.63;31.32;29.84;27.45;25.35;");
				add("33;12.98;14.79;16.61;18.43;19.32;19.75;21.18;22.60;20.44;19.46;17.91;16.55;");
				add("34;24.14;27.52;30.90;34.28;35.94;36.73;39.39;42.04;38.02;36.21;33.32;30.78;");
				add("35;14.04;16.00;17.97;19.94;20.90;21.36;22.91;24.45;22.11;21.06;19.38;17.90;");
				add("36;15.10;17.22;19.33;21.44;22.48;22.98;24.64;26.30;23.79;22.65;20.84;19.26;");
				add("37;14.04;16.00;17.97;19.94;20.90;21.36;22.91;24.45;22.11;21.06;19.38;17.90;");
				add("38;22.01;25.10;28.18;31.26;32.77;33.50;35.92;38.34;34.67;33.02;30.38;28.07;");
				add("39;21.49;24.49;27.50;30.50;31.98;32.69;35.05;37.42;33.84;32.22;29.65;27.39;");
				add("40;17.76;20.25;22.73;25.22;26.44;27.03;28.98;30.93;27.97;26.64;24.51;22.64;");
				add("41;16.17;18.43;20.69;22.96;24.06;24.60;26.38;28.15;25.46;24.25;22.31;20.61;");
				add("42;19.36;22.07;24.78;27.49;28.81;29.45;31.58;33.71;30.49;29.03;26.71;24.68;");
				add("43;20.42;23.28;26.14;29.00;30.40;31.07;33.32;35.56;32.16;30.63;28.17;26.04;");
				add("44;12.44;14.18;15.93;17.67;18.53;18.94;20.31;21.67;19.60;18.67;17.18;15.87;");
				add("45;17.23;19.64;22.05;24.46;25.65;26.22;28.11;30.01;27.14;25.84;23.78;21.97;");
				add("46;19.36;22.07;24.78;27.49;28.81;29.45;31.58;33.71;30.49;29.03;26.71;24.68;");
				add("47;17.76;20.25;22.73;25.22;26.44;27.03;28.98;30.93;27.97;26.64;24.51;22.64;");
				add("48;22.55;25.70;28.86;32.02;33.56;34.31;36.78;39.26;35.51;33.82;31.11;28.75;");
				add("49;12.98;14.79;16.61;18.43;19.32;19.75;21.18;22.60;20.44;19.46;17.91;16.55;");
				add("50;18.82;21.46;24.10;26.73;28.03;28.64;30.72;32.79;29.65;28.23;25.98;24.00;");
				add("51;20.95;23.89;26.81;29.75;31.19;31.88;34.19;36.49;33.00;31.43;28.91;26.71;");
				add("52;20.42;23.28;26.14;29.00;30.40;31.07;33.32;35.56;32.16;30.63;28.17;26.04;");
				add("53;16.17;18.43;20.69;22.96;24.06;24.60;26.38;28.15;25.46;24.25;22.31;20.61;");
				add("54;22.01;25.10;28.18;31.26;32.77;33.50;35.92;38.34;34.67;33.02;30.38;28.07;");
				add("55;21.49;24.49;27.50;30.50;31.98;32.69;35.05;37.42;33.84;32.22;29.65;27.39;");
				add("56;16.17;18.43;20.69;22.96;24.06;24.60;26.38;28.15;25.46;24.25;22.31;20.61;");
				add("57;22.01;25.10;28.18;31.26;32.77;33.50;35.92;38.34;34.67;33.02;30.38;28.07;");
				add("58;18.82;21.46;24.10;26.73;28.03;28.64;30.72;32.79;29.65;28.23;25.98;24.00;");
				add("59;20.95;23.89;26.81;29.75;31.19;31.88;34.19;36.49;33.00;31.43;28.91;26.71;");
				add("60;19.36;22.07;24.78;27.49;28.81;29.45;31.58;33.71;30.49;29.03;26.71;24.68;");
				add("61;16.17;18.43;20.69;22.96;24.06;24.60;26.38;28.15;25.46;24.25;22.31;20.61;");
				add("62;20.95;23.89;26.81;29.75;31.19;31.88;34.19;36.49;33.00;31.43;28.91;26.71;");
				add("63;18.29;20.86;23.42;25.97;27.23;27.84;29.85;31.86;28.81;27.44;25.25;23.32;");
				add("64;19.36;22.07;24.78;27.49;28.81;29.45;31.58;33.71;30.49;29.03;26.71;24.68;");
				add("65;19.36;22.07;24.78;27.49;28.81;29.45;31.58;33.71;30.49;29.03;26.71;24.68;");
				add("66;22.55;25.70;28.86;32.02;33.56;34.31;36.78;39.26;35.51;33.82;31.11;28.75;");
				add("67;22.55;25.70;28.86;32.02;33.56;34.31;36.78;39.26;35.51;33.82;31.11;28.75;");
				add("68;24.14;27.52;30.90;34.28;35.94;36.73;39.39;42.04;38.02;36.21;33.32;30.78;");
				add("69;18.29;20.86;23.42;25.97;27.23;27.84;29.85;31.86;28.81;27.44;25.25;23.32;");
				add("70;23.08;26.31;29.54;32.77;34.36;35.11;37.65;40.19;36.35;34.62;31.85;29.43;");
				add("71;20.42;23.28;26.14;29.00;30.40;31.07;33.32;35.56;32.16;30.63;28.17;26.04;");
				add("72;14.04;16.00;17.97;19.94;20.90;21.36;22.91;24.45;22.11;21.06;19.38;17.90;");
				add("73;22.01;25.10;28.18;31.26;32.77;33.50;35.92;38.34;34.67;33.02;30.38;28.07;");
				add("74;22.55;25.70;28.86;32.02;33.56;34.31;36.78;39.26;35.51;33.82;31.11;28.75;");
				add("75;18.29;20.86;23.42;25.97;27.23;27.84;29.85;31.86;28.81;27.44;25.25;23.32;");
				add("76;17.23;19.64;22.05;24.46;25.65;26.22;28.11;30.01;27.14;25.84;23.78;21.97;");
				add("77;17.76;20.25;22.73;25.22;26.44;27.03;28.98;30.93;27.97;26.64;24.51;22.64;");
				add("78;18.29;20.86;23.42;25.97;27.23;27.84;29.85;31.86;28.81;27.44;25.25;23.32;");
				add("79;11.92;13.58;15.25;16.91;17.73;18.13;19.44;20.75;18.76;17.87;16.44;15.19;");
				add("80;19.36;22.07;24.78;27.49;28.81;29.45;31.58;33.71;30.49;29.03;26.71;24.68;");
				add("81;20.42;23.28;26.14;29.00;30.40;31.07;33.32;35.56;32.16;30.63;28.17;26.04;");
				add("82;19.36;22.07;24.78;27.49;28.81;29.45;31.58;33.71;30.49;29.03;26.71;24.68;");
				add("83;28.39;32.37;36.35;40.32;42.27;43.20;46.33;49.45;44.72;42.59;39.18;36.20;");
				add("84;23.61;26.92;30.22;33.53;35.14;35.92;38.52;41.12;37.18;35.42;32.58;30.10;");
				add("85;11.38;12.97;14.57;16.16;16.94;17.32;18.57;19.82;17.93;17.07;15.71;14.51;");
				add("86;13.51;15.40;17.29;19.18;20.11;20.56;22.04;23.52;21.27;20.26;18.64;17.23;");
				add("87;15.10;17.22;19.33;21.44;22.48;22.98;24.64;26.30;23.79;22.65;20.84;19.26;");
				add("88;22.01;25.10;28.18;31.26;32.77;33.50;35.92;38.34;34.67;33.02;30.38;28.07;");
				add("89;19.36;22.07;24.78;27.49;28.81;29.45;31.58;33.71;30.49;29.03;26.71;24.68;");
				add("90;22.55;25.70;28.86;32.02;33.56;34.31;36.78;39.26;35.51;33.82;31.11;28.75;");
				add("91;17.76;20.25;22.73;25.22;26.44;27.03;28.98;30.93;27.97;26.64;24.51;22.64;");
				add("92;18.29;20.86;23.42;25.97;27.23;27.84;29.85;31.86;28.81;27.44;25.25;23.32;");
				add("93;18.82;21.46;24.10;26.73;28.03;28.64;30.72;32.79;29.65;28.23;25.98;24.00;");
				add("94;18.29;20.86;23.42;25.97;27.23;27.84;29.85;31.86;28.81;27.44;25.25;23.32;");
				add("95;18.82;21.46;24.10;26.73;28.03;28.64;30.72;32.79;29.65;28.23;25.98;24.00;");
				add("98;33.71;38.43;43.15;47.87;50.18;51.29;55.01;58.71;53.10;50.57;46.52;42.98;");
			}};
		}

		public final static class FCH {
		
			public static final String token = "90aa91";
			public static final int PORT_ID = 1078657; // produit port
			public static final int PORT_ID_2 = 1078655; // produit port
			public static final int fld_exo_port = 3761;
			
		}
	}

	public static final class SYNC {
		
		public final static int ACTION_ADD = 1;
		public final static int ACTION_UPD = 2;
		public final static int ACTION_DEL = 3;

		/**
		 * Class ids from CLS in a fixed order. Their values are 2, 55, 59, 85, 47, 112, 87 and 4,
		 * so list order is not numeric order, and renumbering a CLS constant changes this list
		 * too.
		 */
		public static final List<Integer> cls = new ArrayList<Integer>() {{
			add(CLS.USER);
			add(CLS.ADDRESS);
			add(CLS.USR_PAYMENT);
			add(CLS.BANK_DETAIL);
			add(CLS.NOTE);
			add(CLS.CHECKIN);
			add(CLS.REPORT);
			add(CLS.ORDER);
		}};
	}
}
