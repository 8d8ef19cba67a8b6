/*
 * Prices a product from trading rules stored in gu_trading_rules. The class is a lazily created
 * singleton whose constructor fills in the table metadata inherited from TableDb. get builds one
 * filtered and ordered SQL select of rules joined with their field definitions. get_min takes
 * those rules in that order and, for each one, builds SQL conditions over products, brands and
 * categories. It then runs up to three probe queries for the given product and stops at the first
 * rule that matches. That rule's price field, rate and discount turn a base price, read from
 * prd_products.prd_purchase_avg or from ProductsDb.get_price, into the returned value, which is
 * clamped at zero.
 */
package com.raltedor.includes.users;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.raltedor.auth.Authenticator;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.fld.FieldsDb;
import com.raltedor.includes.fld.FldRestrictedValuesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class TradingRulesDb extends TableDb {

    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static TradingRulesDb INSTANCE = null;

    public static TradingRulesDb getInstance() {
        if (INSTANCE == null)
            INSTANCE = new TradingRulesDb();
        return INSTANCE;
    }
    /**
     * String.valueOf turns a null argument into the text "null", so null is quoted as 'null'
     * instead of failing. sqlEscapeString wraps the text in single quotes and doubles any inner
     * quote, so O'Neil becomes 'O''Neil'.
     */
    private static String literal(String s) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(s));
    }

    /**
     * Doubles any embedded double quote and wraps the name in double quotes, so my"col becomes
     * "my""col". Null and empty names are returned unchanged, and get_min reads an empty result as
     * "no physical column" and uses the fld_object_values subqueries instead.
     */
    private static String quoteIdentifier(String name) {
        if (name == null || name.isEmpty()) return name;
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * cls_id, table_name and col_obj_1 are fields inherited from TableDb, which presumably uses
     * them for its generic table operations.
     */
    public TradingRulesDb() {
        this.cls_id     = 91;
        this.table_name = "gu_trading_rules";
        this.col_obj_1  = "gtr_id";
    }


    /**
     * Fonctions générique de get
     * @param id : id de la règle à rechercher
     */
    public List<FdvContentValues> get(int id, int user_id, int fld_id, int value_id, int price_fld_id, double min_ord) {

        // A negative quantity returns null rather than an empty list, so callers must test for
        // both.
        if (min_ord < 0){
            return null;
        }

        String query = "";

        // Each column is given an alias such as price_rate or physical_name, and get_min reads the
        // rows by these keys.
        query  = "\tselect gtr_id as id, gtr_usr_id as usr_id, gtr_fld_id as fld_id, gtr_value as value, gtr_price_fld_id as price_fld_id, gtr_price_rate as price_rate, ";
        query +=  "\t\t        gtr_price_discount as price_discount, gtr_min_ord as min_ord, gtr_date_created as date_created, gtr_date_modified as date_modified, ";
        query += "\t\t        fld_name, fld_type_id as type_id, fld_cls_id as cls_id, fld_physical_name as physical_name ";
        query += "\t        from gu_trading_rules ";
        // The left join keeps rules that have no field, and for those rows the fld_ columns come
        // back null.
        query += "\t        left join fld_fields on gtr_fld_id=fld_id ";
        // "where 1" is always true, which lets every optional filter below be appended with a
        // plain "and".
        query += "\t        where 1 ";

        // An id of 0 or below applies no filter on the rule id.
        if(id > 0) {
            query += " and gtr_id="+id+" ";
        }

        // A non-negative user keeps that user's rules plus the shared rules of user 0, so user_id
        // 7 gives "in (7, 0)". A negative user applies no user filter.
        if(user_id >= 0) {
            query += " and gtr_usr_id in ("+user_id+", 0) ";
        }


        // A positive fld_id filters on that field, and -1 selects only rules without a field. Any
        // other value, such as 0, applies no field filter.
        if(fld_id > 0) {
            query += " and gtr_fld_id="+fld_id+" ";
        }
        else if(fld_id == -1) {
            query += " and gtr_fld_id is null ";
        }

        // A price_fld_id of 0 or below applies no filter on the price field.
        if(price_fld_id > 0) {
            query += " and gtr_price_fld_id="+price_fld_id+" ";
        }


        // Keeps the rules whose minimum order is at most the given quantity. A quantity of 5.0
        // keeps rules with gtr_min_ord from 0 up to 5.
        query += " and gtr_min_ord <= "+min_ord+" ";
        // Soft-deleted rules are never returned.
        query += " and gtr_date_deleted is null ";
        query += "order by ";
        // Rows are sorted user-specific first (usr_id DESC puts user 7 before user 0), then
        // product fields, then brand fields, then category fields, then every other class. A null
        // fld_cls_id matches no WHEN and falls to ELSE 0. get_min keeps the first rule that
        // matches, so this order sets the rule priority.
        query += " usr_id DESC, ( case fld_cls_id ";
        query += " WHEN 1 THEN 1000"; //Produits
        query += " WHEN 5 THEN 900"; //Marque
        query += " WHEN 3 THEN 800"; //Catégorie
        query += "\tELSE 0 END )";
        query += "\tDESC ";


        return SqlFactory.queryList(query);

    }

    /**
     * Same as the three-argument form with a quantity of 1.
     */
    public Double get_min(int usr_id, int prd_id) {
        return get_min(usr_id, prd_id, 1);
    }

    /**
     * Returns null when an id is negative, when no rule is found, or when no rule matches the
     * product. Otherwise it returns the price built from the first matching rule.
     */
    public Double get_min(int usr_id, int prd_id, double quantity) {

        //Vérification des paramètre
        if (usr_id < 0) {
            return null;
        }
        if (prd_id < 0) {
            return null;
        }

        // The rules are looked up for Authenticator.getUserId(), not for usr_id. usr_id is used
        // again only for the price_usr_ht base price.
        List<FdvContentValues> resultat = get( 0, Authenticator.getUserId(), 0, 0, 0, quantity);
        if (resultat == null || resultat.size() <= 0) {
            // Retries with the shared user-0 rules only when the first query returned null or an
            // empty list.
            resultat = get(0, 0, 0, 0, 0, quantity);
            if (resultat == null || resultat.size() <= 0) {
                return null;
            }
        }

        Tools.log("Sam: Trading_rule found");
        // ppfi, price_rate and price_discount are overwritten on every pass. Because the loop
        // breaks on a match, after the loop they hold the values of the matching rule.
        boolean negative = false;
        boolean trouve = false;
        String ppfi = "";
        double price_rate = 1, price_discount = 0;

        //Boucle de recherche
        for (FdvContentValues rule : resultat) {
            String value = rule.getAsString("value");
            ppfi = rule.getAsString("price_fld_id");
            String fld_name = quoteIdentifier(rule.getAsString("physical_name"));
            int fld_cls_id = rule.getAsInteger("cls_id");
            price_rate = rule.getAsDouble("price_rate");
            price_discount = rule.getAsDouble("price_discount");
            // pv is the SQL expression for the stored value and sql_value is the rule's value as
            // an SQL expression. multiple_and_or, when set, replaces their equality test. fn_open
            // and fn_close wrap a physical column so that it is normalised the same way as
            // sql_value.
            String pv = "pv_value";
            String sql_value = literal(value);
            String multiple_and_or = "";
            // Condition utilisée quand l'objet n'a pas de valeur (ex. produit sans marque)
            String empty_test = "0";
            String fn_open = "";
            String fn_close = "";

            //Rectification de format si besoin
            switch (rule.getAsInteger("type_id")) { //fld_id

                case 5: //Autocomplete
                case 1: //String
                    pv = "lower(pv_value)";
                    sql_value = "lower(" + literal(value) + ")";
                    if ("=".equals("LIKE") || "=".equals("NOT LIKE")) {
                        sql_value = "lower(" + literal("%" + value + "%") + ")";
                        empty_test = "('' = " + sql_value + ")";
                    }
                    fn_open = "lower(";
                    fn_close = ")";
                    negative = false;
                    break;

                // Both sides become a truth expression in which '1', or 'oui' in any case, counts
                // as true.
                case 8: //Boolean
                    pv = "(pv_value='1' or lower(pv_value)='oui')";
                    sql_value = "(" + literal(value) + "='1' or lower(" + literal(value) + ")='oui')";
                    empty_test = "(0 = " + sql_value + ")";
                    negative = ( value == "0" || value == "non" );
                    fn_open = "";
                    fn_close = "";
                    break;

                // Both sides are cast to integers, so the value '04' compares equal to a stored 4.
                case 3: //integer
                    sql_value = "cast(" + literal(value) + " as signed)";
                    pv = "cast(pv_value as signed)";
                    empty_test = "(0 = " + sql_value + ")";
                    negative = false;
                    break;

                case 13: //Nombre décimal
                    sql_value = "cast(" + literal(value) + " as decimal)";
                    pv = "cast(pv_value as signed)";
                    fn_open = "";
                    fn_close = "";
                    break;

                // empty_test treats 1900-01-01 00:00:00 as the "no value" date.
                case 10: //Datetime
                    sql_value = "cast(" + literal(value) + " as datetime)";
                    pv = "cast(pv_value as datetime)";
                    empty_test = "('1900-01-01 00:00:00' = " + sql_value + ")";
                    negative = false;
                    break;

                // Loads the restricted values through FldRestrictedValuesDb, using the rule's
                // value parsed as an integer. A value that is not numeric throws
                // NumberFormatException here.
                case 12: //Multiple Select
                    Cursor a_multiple = FldRestrictedValuesDb.getInstance().get(0, 0, Integer.parseInt(value));
                    List<Integer> a_multiple_id = new ArrayList<>();
                    List<String> a_multiple_value = new ArrayList<>();

                    a_multiple_id.add(Integer.parseInt(value));

                    //Si multi and ou or:
                    boolean ou = "=" != "=";

                    if (a_multiple.getCount() > 0) {
                        a_multiple.moveToFirst();

                        while (a_multiple.moveToNext()) {
                            a_multiple_id.add(a_multiple.getInt(a_multiple.getColumnIndex("id")));
                            // The four patterns match an entry in a comma-separated stored list:
                            // in the middle as ", x,", at the start as "x, ", at the end as ", x",
                            // or as the whole value "x".
                            a_multiple_value.add("pv_value " + ((ou == true) ? "not " : "") +  "like " + literal("%, " + a_multiple.getString(a_multiple.getColumnIndex("pvvalue")) + ",%"));
                            a_multiple_value.add("pv_value " + ((ou == true) ? "not " : "") +  "like " + literal(a_multiple.getString(a_multiple.getColumnIndex("pvvalue")) + ", %"));
                            a_multiple_value.add("pv_value " + ((ou == true) ? "not " : "") +  "like " + literal("%, " + a_multiple.getString(a_multiple.getColumnIndex("pvvalue"))));
                            a_multiple_value.add("pv_value " + ((ou == true) ? "!" : "") +  "= " + literal(a_multiple.getString(a_multiple.getColumnIndex("pvvalue"))));
                        }
                    }
                    // All the collected patterns are combined into one parenthesised condition
                    // with Strings.join.
                    multiple_and_or = " ("+Strings.join(a_multiple_value, ((ou == true) ?  " and " : " or ") )+")";
                    negative = false;
                    break;

                // Matches the rule's value as one entry of a comma-separated stored list, without
                // regard to case. The value Blue matches stored lists such as "Red, Blue, Green",
                // "Blue, Red" and "Red, Blue", and also the single value "Blue".
                case 6: //Multi_select
                    boolean inverse = "=" != "=";
                    String like = ((inverse == true) ? "not " : "") + "like ";
                    //Comparaison de l'intérieur

                    //Au milieu
                    multiple_and_or = "(lower(pv_value) " + like + "lower(" + literal("%, " + rule.getAsString("value") + ",%") + ") " + ((inverse == true) ? " and " : " or ");

                    //En début
                    multiple_and_or += " lower(pv_value) " + like + "lower(" + literal(rule.getAsString("value") + ", %") + ") " + ((inverse == true) ? " and " : " or ");

                    //À la fin
                    multiple_and_or += "lower(pv_value) " + like + "lower(" + literal("%, " + rule.getAsString("value")) + ") " + ((inverse == true) ? " and " : " or ");

                    //Unique
                    multiple_and_or += "lower(pv_value) " + ((inverse == true) ? "!" : "") + "= lower(" + literal(rule.getAsString("value")) + ")";

                    multiple_and_or += ")";
                    negative = false;

                    break;

                case 4: //double
                    sql_value = "cast(" + literal(value) + " as decimal)";
                    pv = "cast(pv_value as decimal)";
                    empty_test = "(0 = " + sql_value + ")";
                    negative = false;
                    break;

                // Any other type compares the raw text of pv_value with the quoted value.
                default:
                    negative = false;
                    break;

            }


            // Selects the ids of objects whose stored value for this rule's field matches, keeping
            // only single-key rows where pv_obj_id_1 and pv_obj_id_2 are 0. It is used whenever
            // the field has no physical column.
            String wh = "     select pv_obj_id_0 from fld_object_values ";
            wh += "   where pv_fld_id=" + rule.getAsInteger("fld_id");
            wh += "    and pv_obj_id_1=0 and pv_obj_id_2=0";
            String schemas = "";

            if(negative){
                schemas += wh;
            }

            String where_clause = "";

            // where_clause adds either the typed equality or the pattern group to the subquery.
            // For an integer value 4 it reads: and cast(pv_value as signed) = cast('4' as signed).
            if (multiple_and_or == "") {
                where_clause = wh + " and " + pv + " = " + sql_value;
            } else {
                where_clause = wh + " and " + multiple_and_or;
            }

            // These are the product, brand and category conditions for the three probes below. For
            // a field class other than 1, 3 or 5 they stay " 1", so the first probe matches any
            // existing product with this id.
            String brd = " 1";
            String prd = " 1";
            String cat = " 1";
            if (rule.getAsInteger("cls_id") == null) {
                trouve = true;
                break;
            } // Par correspondance de produit
            else if ( fld_cls_id == 1 ) {

                // For a product field, prd tests the product itself. It compares the physical
                // column when there is one, and otherwise tests membership in the value subquery.
                String query = "";


                if (!fld_name.equals("")) {
                    prd = fn_open + "prd." + fld_name + fn_close + " = " + sql_value + " ";

                } else {
                    prd = "( prd.prd_id in (" + where_clause + ") ";
                    if (schemas.trim().equals("")) {
                        prd += " or prd.prd_id not in (" + schemas + ")";
                    }
                    prd += " ) ";
                }


                // cat matches a category c that classifies a matching product, either directly or
                // through prd_cat_hierarchy as a parent of that product's category.
                query = " exists (";
                query += "\t\tselect 1 from prd_classify as clyrec";
                query += "\t\twhere clyrec.cly_cat_id=c.cat_id";
                query += "\t\tand exists (";
                query += "\t\t\t\tselect 1 from prd_products as prdrec";

                query += "\t\t\t\twhere prdrec.prd_id=clyrec.cly_prd_id";
                query += "\t\t\t\tand";

                if (!fld_name.equals("")) {
                    query +=  " " + fn_open + "prdrec." + fld_name + fn_close + " = " + sql_value;
                } else {
                    query += " and ( prdrec.prd_id in (" + where_clause + ")";
                    if (schemas.trim().equals("")) {
                        query += " or prdrec.prd_id not in (" + schemas + ")";
                        query += " )";
                    }
                }

                query += " ) ";
                query += " union all ";
                query += " select 1 from prd_classify as clyrec ";
                query += " join prd_cat_hierarchy as hryrec on clyrec.cly_cat_id=hryrec.cat_child_id ";
                query += " where hryrec.cat_parent_id=c.cat_id ";
                query += " and exists ( ";
                query += "\tselect 1 from prd_products as prdrec ";
                query += " where prdrec.prd_id=clyrec.cly_prd_id ";
                query += " and ";

                if (!fld_name.equals("")) {
                    query += " " + fn_open + "prdrec." + fld_name + fn_close + " = " + sql_value;
                } else {
                    query += " ( prdrec.prd_id in (" + where_clause + ")";

                    if (!schemas.trim().equals("")) {
                        query += " or prdrec.prd_id not in (";
                        query += schemas;
                        query += ")";
                    }
                    query += " )";
                }


                query += " ) ) ";
                cat = query;


                // brd matches a brand that has at least one product satisfying the rule.
                String req = " exists (";
                req += "\tselect 1 from prd_products as prec";
                req += " where prec.prd_brd_id=brd_id ";
                req += " and ";

                if (!fld_name.equals("")) {
                    req += fn_open + "prec." + fld_name + fn_close + " = " + sql_value + " ";
                } else {
                    req += "( prec.prd_id in (";
                    req += where_clause;
                    req += ") ";

                    if (schemas.trim().equals("")) {
                        req += " or prec.prd_id not in (";
                        req += schemas;
                        req += ") ";
                    }
                    req += " ) ";
                }
                req += " ) ";

                brd = req;
            } // Par correspondance de catégorie
            else if (fld_cls_id == 3) { //Categories

                // For a category field, prd matches a product classified in a matching category,
                // or in a child category whose hierarchy parent matches.
                String query;

                if (!fld_name.equals("")) {
                    query = " exists (";
                    query += "\t\tselect 1 from prd_classify as clycnd ";
                    query += "\t\tjoin prd_categories as catcnd on clycnd.cly_cat_id=catcnd.cat_id ";
                    query += "\t\twhere 1 ";
                    query += " and " + fn_open + "catcnd." + fld_name + fn_close + " = " + sql_value + " ";
                    query += " and clycnd.cly_prd_id=prd.prd_id ";
                    query += " union all ";
                    query += " select 1 from prd_classify as clycnd ";
                    query += " join prd_cat_hierarchy as hrycnd on clycnd.cly_cat_id=hrycnd.cat_child_id ";
                    query += " join prd_categories as catcnd on hrycnd.cat_parent_id=catcnd.cat_id ";
                    query += " where 1 ";
                    query += " and " + fn_open + "catcnd." + fld_name + fn_close + " = " + sql_value + " ";
                    query += " and clycnd.cly_prd_id=prd.prd_id )";
                } else {
                    query = " exists ( ";
                    query += "\t\tselect 1 from prd_classify as clycnd ";
                    query += "\t\twhere clycnd.cly_cat_id in (" + where_clause + ") ";
                    if (schemas.trim().equals("")) {
                        query += "or clycnd.cly_cat_id not in (" + schemas + ") ";
                    }
                    query += " ) and clycnd.cly_prd_id = prd.prd_id ";
                    query += " union all ";
                    query += " select 1 from prd_classify as clycnd ";
                    query += " join prd_cat_hierarchy as hrycnd on clycnd.cly_cat_id=hrycnd.cat_child_id ";
                    query += " where hrycnd.cat_parent_id in (" + where_clause + ") ";
                    if (schemas.trim().equals("")) {
                        query += "or hrycnd.cat_parent_id not in (" + schemas + ") ";
                    }
                    query += ") and clycnd.cly_prd_id = prd.prd_id) ";
                }

                prd = query;

                // cat matches category c when c itself, one of its hierarchy parents or one of its
                // hierarchy children satisfies the rule.
                if (!fld_name.equals("")) {
                    cat = " (" + fn_open + fld_name + fn_close + " = " + sql_value + " or exists ( ";
                    cat += "\t\tselect 1 from prd_cat_hierarchy as hryrec ";
                    cat += " join prd_categories as catrec on hryrec.cat_parent_id=catrec.cat_id ";
                    cat += " where hryrec.cat_child_id=c.cat_id ";
                    cat += " and " + fn_open + "catrec." + fld_name + fn_close + " = " + sql_value;
                    cat += " ) or exists (";
                    cat += " \t\tselect 1 from prd_cat_hierarchy as hryrec ";
                    cat += " join prd_categories as catrec on hryrec.cat_child_id=catrec.cat_id ";
                    cat += " where hryrec.cat_parent_id=c.cat_id ";
                    cat += " and " + fn_open + "catrec." + fld_name + fn_close + " = " + sql_value;
                    cat += " )";
                    cat += " )";
                } else {
                    cat = " ( ( cat_id in (";
                    cat += where_clause + ") ";
                    if (schemas.trim().equals("")) {
                        cat += " or cat_id not in (";
                        cat += schemas + ") ";
                    }

                    cat += " ) or exists (";

                    cat += " \t\tselect 1 from prd_cat_hierarchy as hryrec ";
                    cat += " join prd_categories as catrec on hryrec.cat_parent_id=catrec.cat_id ";
                    cat += " where hryrec.cat_child_id=c.cat_id ";
                    cat += " and ( ";
                    cat += " \t\tcatrec.cat_id in (";
                    cat += where_clause + ") ";

                    if (schemas.trim().equals("")) {
                        cat += " or catrec.cat_id not in (";
                        cat += schemas + ") ";
                    }

                    cat += " )";
                    cat += " ) or exists ( ";
                    cat += " \t\tselect 1 from prd_cat_hierarchy as hryrec ";
                    cat += " join prd_categories as catrec on hryrec.cat_child_id=catrec.cat_id ";
                    cat += " where hryrec.cat_parent_id=c.cat_id ";
                    cat += " and ( ";
                    cat += " \t\tcatrec.cat_id in (";
                    cat += where_clause + ')';

                    if (schemas.trim().equals("")) {
                        cat += " or catrec.cat_id not in (";
                        cat += schemas + ") ";
                    }

                    cat += " ) ) ) ";
                }

                // brd matches a brand that owns a product classified in a matching category, or in
                // a category whose hierarchy parent matches.
                String query2 = " exists (";
                query2 += " \t\tselect 1 from prd_products as prec";
                query2 += " \t\twhere 1 ";
                query2 += " and exists (";

                query2 += " \tselect 1 from prd_classify as clyrec ";
                query2 += " where clyrec.cly_prd_id=prec.prd_id";
                if (!fld_name.equals("")) {
                    query2 += " and exists (";
                    query2 += "\t\tselect 1 from prd_categories as catrec ";
                    query2 += " where catrec.cat_id=clyrec.cly_cat_id ";
                    query2 += " and " + fn_open + "catrec." + fld_name + fn_close + " = " + sql_value + " ";
                    query2 += " ) ";
                } else {
                    query2 += " and (clyrec.cly_cat_id in (";
                    query2 += where_clause;
                    query2 += ")";
                    if (schemas.trim().equals("")) {
                        query2 += " or clyrec.cly_cat_id not in (";
                        query2 += schemas + ")";
                    }
                    query2 += ")";
                }

                query2 += " union all";

                query2 += " select 1 from prd_classify as clyrec";
                query2 += " join prd_cat_hierarchy as hryrec on clyrec.cly_cat_id=hryrec.cat_child_id";

                query2 += " where clyrec.cly_prd_id=prec.prd_id";
                if (!fld_name.equals("")) {
                    query2 += " and exists (";
                    query2 += "\t\tselect 1 from prd_categories as catrec ";
                    query2 += " where catrec.cat_id=hryrec.cat_parent_id";
                    query2 += "  and " + fn_open + "catrec." + fld_name + fn_close + " = " + sql_value + " ";
                    query2 += " )";
                } else {
                    query2 += " and (\thryrec.cat_parent_id in (";
                    query2 += where_clause;
                    query2 += ")";
                    if (schemas.trim().equals("")) {
                        query2 += " or hryrec.cat_parent_id not in (";
                        query2 += schemas + ")";
                    }
                    query2 += ")";
                }

                query2 += "\t) and prec.prd_brd_id=brd_id)";
                brd = query2;

            }// Par correspondance de marque
            else if (fld_cls_id == 5) { //Marques

                // For a brand field, prd matches a product whose brand satisfies the rule. A
                // product with no brand matches only when empty_test is true, and empty_test
                // defaults to the false value "0".
                if (!fld_name.equals("")) {
                    prd = "( exists (";
                    prd += "\t\tselect 1 from prd_brands as brdcnd";
                    prd += "\t\twhere 1 ";
                    prd += " and " + fn_open + "brdcnd." + fld_name + fn_close + " = " + sql_value + " ";
                    prd += " and brdcnd.brd_id=prd.prd_brd_id ";

                    prd += " ) or (";
                    prd += "\t\tprd.prd_brd_id is null and " + empty_test + " ";
                    prd += " ) )";
                } else {
                    String query0 = " and (prd.prd_brd_id in (";
                    prd = query0 + where_clause + ")";
                    if (schemas.trim().equals("")) {
                        prd += " or prd.prd_brd_id not in (" + schemas + ")";
                    }
                    prd += " or ( prd.prd_brd_id is null and " + empty_test + " ))";
                }


                // cat matches a category that classifies a product with a matching brand, either
                // directly or through one of its hierarchy children.
                String query = " exists (";
                query += "\t\tselect 1 from prd_classify as reccly";
                query += "\t\twhere reccly.cly_cat_id=cat_id";
                query += "\t\tand exists (";
                query += "\t\t\t\tselect 1 from prd_products as prec";
                query += "\t\t\t\twhere reccly.cly_prd_id=prec.prd_id ";
                if (!fld_name.equals("")) {
                    query += " and (";
                    query += "\t\texists (";
                    query += "\t\t\t\tselect 1 from prd_brands as brec ";
                    query += "\t\t\t\twhere brec.brd_id=prec.prd_brd_id ";
                    query += " and " + fn_open + "brec." + fld_name + fn_close + " = " + sql_value + " ";
                    query += " ) or (";
                    query += "\t\tprec.prd_brd_id is null and " + empty_test;
                    query += " )";
                    query += " )";
                } else {
                    query += " and (";
                    query += "\t\tprec.prd_brd_id in (";
                    query += where_clause + ") ";
                    if (schemas.trim().equals("")) {
                        query += " or prec.prd_brd_id not in (" + schemas + ") ";
                    }

                    query += " or ( prec.prd_brd_id is null and " + empty_test + " ) ";

                    query += " )";
                }

                query += "    )";
                query += "    union all";
                query += "    select 1 from prd_cat_hierarchy as rechry";
                query += "    join prd_classify as reccly on rechry.cat_child_id=reccly.cly_cat_id";
                query += "    where rechry.cat_parent_id=cat_id";
                query += "    and exists (";
                query += "\t    select 1 from prd_products as prec";
                query += "    where prec.prd_id=reccly.cly_prd_id";
                if (!fld_name.equals("")) {
                    query += " and (";
                    query += "\t\texists (";
                    query += "\t\t\t\tselect 1 from prd_brands as brec";
                    query += "\t\t\t\twhere brec.brd_id=prec.prd_brd_id ";
                    query += "                and " + fn_open + "brec." + fld_name + fn_close + " = " + sql_value;
                    query += "                ) or (";
                    query += "\t\t        prec.prd_brd_id is null and " + empty_test;
                    query += "        )";
                    query += "    )";
                } else {
                    query += " and ( prec.prd_brd_id in (";
                    query += where_clause + ") ";
                    if (schemas.trim().equals("")) {
                        query += " or prec.prd_brd_id not in (" + schemas + ") ";
                        query += " or ( prec.prd_brd_id is null and " + empty_test + " ) ) ";
                    }
                }

                query += " ) ) ";

                // brd is tested on the brand row itself, because the probe below joins prd_brands.
                if (!fld_name.equals("")) {
                    brd = fn_open + fld_name + fn_close + " = " + sql_value;
                } else {
                    brd = "( brd_id in (" + where_clause + ") ";
                    if (schemas.trim().equals("")) {
                        brd += " or brd_id not in (" + schemas + ") ";
                    }
                    brd += " ) ";
                }


                cat = query;

            }


            //Recherche du produit
            String query = "    select prd.prd_id as id from prd_products as prd";
            query += "   where 1 ";
            if (prd.length() > 0) {
                query += " and (" + prd + ")";
            } else {
                // An empty condition becomes "and 0", which matches no row.
                query += " and 0";
            }

            query += " and prd.prd_id = " + prd_id;

            Cursor test = SqlFactory.query(query);



            if (test != null && test.getCount() > 0) {
                trouve = true;
                break;
            }



            //Récupération de la marque

            String query2 = "   select brd_id as id";
            query2 += "             from prd_brands";
            query2 += "         join prd_products on brd_id=prd_brd_id";
            query2 += "         where 1 ";

            if (brd.length() > 0) {
                query2 += " and (" + brd + ")";
            } else {
                query2 += " and 0";
            }

            query2 += " and prd_id = " + prd_id;

            Cursor test2 = SqlFactory.query(query2);


            if (test2 != null && test2.getCount() > 0) {
                trouve = true;
                break;
            }



            //Recherche par catégorie

            String query3 = "   select c.cat_id as id ";
            query3 += "         from prd_categories as c ";
            query3 += "         join prd_classify on cat_id=cly_cat_id ";
            query3 += "         where 1 ";

            if (cat.length() > 0) {
                query3 += " and (" + cat + ")";
            } else {
                query3 += " and 0";
            }

            query3 += " and cly_prd_id=" + prd_id;

            Cursor test3 = SqlFactory.query(query3);

            if (test3 != null && test3.getCount() > 0) {
                trouve = true;
                break;
            }

            negative = false;
        }



        // No rule matched the product, so there is no price.
        if (!trouve) {
            Tools.log("Sam: Product not found");
            return null;
        }

        Tools.log("Sam: Product found");

        Cursor price_recuperation;

        Integer fld_publicht;

        // A numeric price field id is looked up through FieldsDb. Other text, such as
        // price_public_ht, goes to -1, and when that lookup returns no field the name switch below
        // handles it.
        if(Tools.isNumeric(ppfi)) {
            fld_publicht = Integer.valueOf(ppfi);
        }else{
            fld_publicht = -1;
        }


        List<FdvContentValues> fld_pp = FieldsDb.getInstance().get(fld_publicht);

        double before_rate = 0d;

        //On recherche d'abord le prix d'achat
        if (fld_pp.size() > 0) {
            // The prd_purchase_avg column is read only for this one field id. Any other field
            // found there leaves before_rate at 0.
            if (fld_pp.get(0).getAsInteger("id") == 3375) { //Si c'est le prix d'achat
                price_recuperation = SqlFactory.query("select prd_purchase_avg as purchase_avg from prd_products where prd_id=" + prd_id);
                if (price_recuperation != null && price_recuperation.getCount() > 0) {
                    price_recuperation.moveToFirst();
                    before_rate = price_recuperation.getDouble(price_recuperation.getColumnIndex("purchase_avg"));
                    price_recuperation.close();
                }
            }

        } else { //Calcul des prix de base

            Bundle price_bundle;

            // price_public_ht asks get_price for user 0 and price_usr_ht asks for usr_id, both
            // with the same quantity. Any other name leaves before_rate at 0.
            switch (ppfi) {
                case "price_public_ht":
                    price_bundle = ProductsDb.getInstance().get_price(Integer.valueOf(prd_id), 0, 0, 0, quantity, 0);
                    break;

                case "price_usr_ht":
                    price_bundle = ProductsDb.getInstance().get_price(Integer.valueOf(prd_id), usr_id, 0, 0, quantity, 0);
                    break;

                default:
                    price_bundle = null;
                    break;
            }

            if (price_bundle != null && price_bundle.size() > 0) {
                // The base price is read from the bundle's price_ht entry.
                before_rate = price_bundle.getDouble("price_ht");
            }

        }

        Tools.log("Sam: Le tarif est trouvé puis calculé :");
        Tools.log("Sam:                          -> tarif          :"+Strings.viewPrice(before_rate));

        // price_rate is stored as a factor around 1, so the formula works out to (base − discount)
        // × (2 − rate). With base 100, discount 5 and rate 1.2, the adjusted rate is 0.2 and the
        // price is 95 × 0.8 = 76, logged as 20 %. A rate of 1 leaves base − discount unchanged.
        price_rate -= 1;  //Ajustement avant le calcul
        double price = (((before_rate) - (price_discount)) * (1 - price_rate)) ;

        Tools.log("Sam:                          -> price_discount :"+Strings.viewPrice(price_discount));
        Tools.log("Sam:                          -> price_rate     :"+Strings.roundInt(price_rate * 100)+ " %");
        Tools.log("Sam:                   ========> Tarif final    :"+Strings.viewPrice(price));

        // A discount larger than the base would give a negative price, so it is clamped to 0
        // before Strings.round(price, 2).
        price = price < 0 ? 0 : price;
        return  Strings.round(price, 2);
    }
}
