package com.raltedor.includes.database;

import com.raltedor.components.exceptions.DatabaseException;
import com.raltedor.includes.tools.Strings;

import java.util.ArrayList;

public class TableField {
    protected String name = "";
    protected String type = "";
    protected String default_val = null;
    protected Integer length = 0;
    protected Integer precision = 0;
    protected Integer scale = 0;
    protected Boolean nullable = false;
    /**
     * Types whose default value is written in single quotes.
     */
    protected ArrayList<String> typeStr = new ArrayList<String>() { {
        add("varchar"); add("char"); add("nvarchar"); add("nchar"); add("text");
    } };

    public TableField(String type, String name, Boolean nullable, String default_val, Integer length, Integer precision, Integer scale) {
        this.type = type;
        this.name = (name==null ? "" : name);
        this.nullable = nullable;
        this.default_val = default_val;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
    }

    /**
     * For example decimal with precision 10, scale 2, not null and default 0 gives "price
     * decimal(10, 2) NOT NULL DEFAULT 0"; varchar with length 50, nullable and default abc gives
     * "name varchar(50) NULL DEFAULT 'abc'"; length -1 gives "(max)". Without a default the clause
     * ends with a space.
     */
    public String getSql() throws DatabaseException  {
        String sql = this.name;
        sql += " " + this.type;
        if (this.precision > 0 || this.scale > 0)
            sql += "(" + this.precision +", "+this.scale+")";
        else if (this.length > 0) sql += "("+this.length+")";
        else if (this.length==-1) sql += "(max)";
        sql += " ";
        if (this.nullable) sql += "NULL ";
        else sql += "NOT NULL ";
        if (this.default_val != null) {
            if (typeStr.contains(this.type)) sql += "DEFAULT '" + Strings.addslashes(this.default_val) + "'";
            else sql += "DEFAULT " + Strings.addslashes(this.default_val);
        }
        return sql;
    }
    public Boolean isStr() {
        return typeStr.contains(this.type);
    }
    public String getName() {
        return this.name;
    }
}
