package com.raltedor.includes.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.exceptions.DatabaseException;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Table {
    private SQLiteDatabase db;
    private String name = "";
    /**
     * True only when the type passed to the constructor is exactly "virtual"; it switches creation
     * to FTS3 and makes any missing column force a rebuild.
     */
    private Boolean is_virtual = false;
    private ArrayList<TableField> fields = new ArrayList<>();
    private ArrayList<String> primary = new ArrayList<>();
    /**
     * Each entry is the column list of one index; check skips empty lists.
     */
    private ArrayList<List<String>> index = new ArrayList<>();

    public Table(String name, String type) {
        this.name = name;
        this.is_virtual = (type != null && type.equals("virtual"));
    }

    public  void addFields(TableField field) {
        this.fields.add(field);
    }
    public  void addPrimary(String col) {
        this.primary.add(col);
    }
    public  void addIndex(List<String> cols) {
        this.index.add(cols);
    }
    public String getName() {
        return this.name;
    }
    /**
     * A virtual table lists only field names, since fts3 columns carry no types, e.g. fields a and
     * b give "CREATE VIRTUAL TABLE t USING fts3(a,b, tokenize=porter)". A plain table joins each
     * field's getSql and appends a PRIMARY KEY clause only when primary columns were added.
     */
    public String getCreateSql() throws DatabaseException {
        String sql = "";
        if (this.is_virtual) {
            sql = "CREATE VIRTUAL TABLE " + this.name + " USING fts3(";

            List<String> fields = new ArrayList<>();
            for (TableField field : this.fields) {
                fields.add(field.getName());
            }
            sql += Strings.join(fields, ",");
            sql += ", tokenize=porter)";
        }
        else {
            sql = "CREATE TABLE " + this.name + " (";

            List<String> fields = new ArrayList<>();
            for (TableField field : this.fields) {
                fields.add(field.getSql());
            }
            if (this.primary.size() > 0) {
                fields.add("PRIMARY KEY (" + Strings.join(this.primary, ",") + ")");
            }
            sql += Strings.join(fields, ",");
            sql += ")";
        }
        return sql;
    }
    /**
     * Must be called before isNew, check or populateData, which all dereference db.
     */
    public void setDb(SQLiteDatabase db) {
        this.db = db;
    }
    public Boolean isNew() {
        // The table name is bound as a parameter; a count of zero means no table of that name
        // exists yet.
        Cursor tables = this.db.rawQuery("select name from sqlite_master where type='table' and name=? ", new String[]{this.name});
        int size = tables.getCount();
        tables.close();

        return size == 0;
    }
    public void check() throws DatabaseException{
        if (this.isNew()) {
            db.execSQL(this.getCreateSql());
            Tools.log("Création de la table : "+this.name);
        }
        else {
            Tools.log("CheckStructure de la table : "+this.name);
            ArrayList<TableField> cols = new ArrayList<>();
            ArrayList<String> prim = new ArrayList<>();

            // recuperation structure table sqlite
            Cursor tables = db.rawQuery("pragma table_info("+this.name+")", new String[]{});
            if (tables.getCount()<=0) {
                tables.close();
                throw new DatabaseException("La table ne comporte aucune colonne.");
            }

            while (tables.moveToNext()) {
                // Each live column is turned back into a TableField so it can be compared
                // attribute by attribute with the declared fields.
                String name = tables.getString( tables.getColumnIndex("name") );
                // Spaces are removed so that "decimal(10, 2)", as written by TableField.getSql,
                // matches the decimal pattern below; lower case, as SQLite reports INTEGER and TEXT.
                String type = tables.getString( tables.getColumnIndex("type") ).replace(" ", "").toLowerCase();
                String default_val = tables.getString( tables.getColumnIndex("dflt_value") );
                // Quotes are stripped because SQLite reports a text default as 'abc' while the
                // declared default is abc.
                if (default_val != null) default_val = default_val.replace("'", "");
                // A notnull value of "0" means the column accepts NULL.
                Boolean nullable = ( tables.getString( tables.getColumnIndex("notnull") ).equals("0") );
                Integer length = 0;
                Integer precision = 0;
                Integer scale = 0;

                // ex varchar(50) ou int(1)
                if ( type.matches("(int|varchar|text|tinyint)[(]([0-9]+)[)]") ) {
                    length = Integer.parseInt(type.replaceFirst("(int|varchar|text|tinyint)[(]([0-9]+)[)]", "$2"));
                    type = type.replaceFirst("(int|varchar|text|tinyint)[(]([0-9]+)[)]", "$1");
                }
                else if ( type.matches("(decimal)[(]([0-9]+),([0-9]+)[)]") ) {
                    precision = Integer.parseInt(type.replaceFirst("(decimal)[(]([0-9]+),([0-9]+)[)]", "$2"));
                    scale = Integer.parseInt(type.replaceFirst("(decimal)[(]([0-9]+),([0-9]+)[)]", "$3"));
                    type = type.replaceFirst("(decimal)[(]([0-9]+),([0-9]+)[)]", "$1");
                }
                cols.add(new TableField(type, name, nullable, default_val, length, precision, scale));

                // A non-zero pk value marks the column as part of the live primary key, whatever
                // its position in the key.
                if ( !tables.getString( tables.getColumnIndex("pk") ).equals("0") )
                    prim.add(name);
            }
            tables.close();

            // verification de chaque col a creer
            Boolean findCol = true;
            Boolean update = false;
            // A primary key that differs from the declared one needs a rebuild.
            if (!this.is_virtual && !(prim.containsAll(this.primary) && this.primary.containsAll(prim))) update = true;
            // Collects only columns present in both the declared and the live table; the rebuild
            // copies just these, so dropped columns lose their data and new ones get their
            // defaults.
            ArrayList<String> columns = new ArrayList<>();
            for (TableField field : this.fields) {
                findCol = true;
                for (TableField tableField : cols) {
                    // recherche de la colonne
                    if (field.name.equals(tableField.name)) {
                        findCol = false;

                        // verification de la colonne (type & nullable)
                        columns.add(field.name);
                        // The default is compared only when the declared one is non-null, so a
                        // live default left on a column declared without one does not trigger a
                        // rebuild.
                        if (!field.type.equals(tableField.type)              || !field.nullable.equals(tableField.nullable) ||
                            (field.default_val != null && !field.default_val.equals(tableField.default_val)) ||
                            !field.length.equals(tableField.length)          || !field.precision.equals(tableField.precision)         ||
                            !field.scale.equals(tableField.scale))
                            update = true;
                    }
                }
                // colonne introuvable
                if (findCol) {
                    // colonne virtuelle : rebuild
                    if (this.is_virtual) {
                        update = true;
                        continue;
                    }
                    // datetime avec défaut
                    if (field.type.equals("datetime") && field.default_val != null) {
                        update = true;
                        continue;
                    }
                    // ajout de la colonne
                    Tools.log("alter table "+this.name+" add "+ field.getSql());
                    // A column added here is not in columns, so if a rebuild follows it is filled
                    // with its default again, which loses nothing because it holds no data yet.
                    db.execSQL("alter table "+this.name+" add "+ field.getSql());
                }
            }

            // reconstruction table
            if (update) {
                Tools.log("update complet");
                // The order matters: the rename frees the name for the fresh CREATE, and the
                // shared columns are copied out of the _tmp copy before it is dropped.
                String msg_1 = "alter table "+this.name+" RENAME TO "+ this.name + "_tmp";
                String msg_2 = this.getCreateSql();
                String msg_3 = "insert into "+this.name+" ("+ Strings.join(columns, ",") + ") select "+ Strings.join(columns, ",")+ " from "+this.name+"_tmp";
                String msg_4 = "drop table " + this.name + "_tmp";
                db.execSQL(msg_1);
                db.execSQL(msg_2);
                db.execSQL(msg_3);
                db.execSQL(msg_4);
            }
        }

        // creation des index non unique
        if (this.index.size() > 0) {
            for (List<String> cols : this.index) {
                if (cols.size() > 0) {
                    Tools.log("create index if not exists idx_"+this.name+"_"+Strings.join(cols, "_")+" on "+this.name+" ("+Strings.join(cols, ",")+")");
                    try {
                        db.execSQL("create index if not exists idx_"+this.name+"_"+Strings.join(cols, "_")+" on "+this.name+" ("+Strings.join(cols, ",")+")");
                    }
                    catch (Exception e) {
                        Tools.log("Erreur index : "+e.getMessage());
                    }
                }
            }
        }
    }
    /**
     * Reads this table's rows from the schema_data XML resource and upserts each one, matching on
     * the primary-key columns present in the row, or on all its columns when it has none.
     * Attributes that are not declared fields are dropped.
     */
    public void populateData() {
        // The application context supplies the resources, so callers need not pass a Context.
        Context context = MainApplication.getAppContext();
        Resources res = context.getResources();

        XmlResourceParser xpp = null;
        try {
            xpp = res.getXml(R.xml.schema_data);

            int eventType = xpp.getEventType();

            // True only between the start and end tags of the <table> element whose name attribute
            // equals this table's name.
            Boolean findTable = false;
            String tableName;
            HashMap<String, String> row = new HashMap<String, String>();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and document events, but it is only read inside the
                // START_TAG and END_TAG cases.
                tableName = xpp.getName();
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        if (tableName.equals("table")) {
                            findTable = getName().equals( xpp.getAttributeValue(null, "name") );
                        }
                        else if (findTable && tableName.equals("row")) {
                            // Each <row> start tag replaces the map with that row's attributes,
                            // which are written at the matching end tag.
                            row = new HashMap<String, String>();
                            for (int i=0; i < xpp.getAttributeCount(); i++) {
                                row.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (tableName.equals("table")) {
                            findTable = false;
                        }
                        else if (findTable && tableName.equals("row")) {

                            List <String> columns = new ArrayList<String>();
                            List <String> values  = new ArrayList<String>();

                            // Keeps only attributes that name a declared field; columns and values
                            // stay index-aligned for the lookups below.
                            for (Map.Entry<String, String> r : row.entrySet()) {
                                for (TableField field : this.fields) {
                                    if (field.name.equals(r.getKey())) {
                                        columns.add(r.getKey());
                                        values.add(r.getValue());
                                        break;
                                    }
                                }
                            }

                            // Thrown outside the inner try, so the outer catch logs it and
                            // rethrows it as a new SQLException.
                            if (columns.size() == 0) throw new SQLException("Aucune valeur dispo.");
                            try {
                                List <String> values_where  = new ArrayList<String>();
                                String where = "";

                                // A row with no key column, as in a table without a primary key,
                                // is matched on all its columns, so it is inserted once.
                                for (String field : Collections.disjoint(this.primary, columns) ? columns : this.primary) {
                                    if( columns.contains(field) ) {
                                        if (!where.equals("")) where += " and ";
                                        where += field+"=?";
                                        values_where.add( values.get(columns.indexOf(field)) );
                                    }
                                }

                                String[] where_args = values_where.toArray( new String[values_where.size()] );
                                ContentValues content = new ContentValues();
                                for (String field : columns) {
                                    content.put(field, values.get(columns.indexOf(field)));
                                }

                                // Selects the constant 1 only to count matching rows.
                                Cursor query = this.db.query(this.name, new String[]{"1"}, where, where_args, "", "", "");
                                try {
                                    if (query.getCount()>0) {
                                        this.db.update(this.name, content, where, where_args);
                                    }
                                    else {
                                        // Values are written as single-quoted literals in the same
                                        // order as columns, so every value goes in as a text
                                        // literal.
                                        db.execSQL("insert into "+this.name+" ( "+ Strings.join(columns, ",") +" ) values ( '"+ Strings.join(values, "','") +"' )");
                                    }
                                }
                                finally {
                                    query.close();
                                }
                            }
                            catch (Exception e) {
                                // Wraps any failure of this row with its message; the outer catch
                                // then logs and wraps it once more.
                                throw new SQLException("bug insert."+e.getMessage());
                            }
                        }
                        break;
                }
                eventType = xpp.next();
            }
        }
        catch (Exception e) {
            Tools.log("Database table", "Erreur de population de donnée", e);
            throw new SQLException("Erreur de population de donnée:"+e.getMessage());
        }
        finally {
            // The parser is closed whether parsing finished or threw.
            if (xpp != null) xpp.close();
        }
    }
}
