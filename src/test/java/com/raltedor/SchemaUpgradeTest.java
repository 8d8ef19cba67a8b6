package com.raltedor;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltedor.includes.database.Database;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.database.Table;
import com.raltedor.includes.database.TableField;

import org.junit.Test;

/** Table.check on a database that an older version of the app left: the rows stay. */
public class SchemaUpgradeTest extends AppCase {

	@Test
	public void checkOnAnOlderDatabaseKeepsTheRows() throws Exception {
		firstStart();
		SQLiteDatabase db = Database.getSqlInstance();
		int users = count("gu_users"), products = count("prd_products"), search = count("search_cache");
		assertTrue(users > 0 && products > 0 && search > 0);
		String ref = SqlFactory.scalarString("select usr_ref from gu_users order by usr_id limit 1");
		String name = SqlFactory.scalarString("select prd_name from prd_products order by prd_id limit 1");

		// An older gu_users without usr_rco_id, an older prd_products whose prd_weight was a varchar
		db.execSQL("alter table gu_users rename to gu_users_old");
		db.execSQL("create table gu_users as select usr_id, usr_ref, usr_email, usr_prf_id from gu_users_old");
		db.execSQL("drop table gu_users_old");
		db.execSQL("create table prd_old as select * from prd_products");
		db.execSQL("drop table prd_products");
		db.execSQL("create table prd_products (prd_id integer NOT NULL, prd_name varchar(255) NULL, prd_weight varchar(11) NULL, PRIMARY KEY (prd_id))");
		db.execSQL("insert into prd_products select prd_id, prd_name, prd_weight from prd_old");
		db.execSQL("drop table prd_old");
		// A table the check must leave as it is: a rebuild would drop this index
		db.execSQL("create index marker on ord_orders (ord_ref)");

		SqlFactory.refreshDatabase();

		assertEquals(users, count("gu_users"));
		assertEquals(products, count("prd_products"));
		assertEquals(search, count("search_cache"));
		assertEquals(ref, SqlFactory.scalarString("select usr_ref from gu_users order by usr_id limit 1"));
		assertEquals(name, SqlFactory.scalarString("select prd_name from prd_products order by prd_id limit 1"));
		Cursor c = db.rawQuery("select usr_rco_id, usr_seller_id from gu_users", null);
		c.close();
		c = db.rawQuery("select prd_ref, prd_publish from prd_products", null);
		c.close();
		assertEquals(1, SqlFactory.scalarInt("select count(*) from sqlite_master where name='marker'"));
		assertEquals(0, SqlFactory.scalarInt("select count(*) from sqlite_master where name like '%_tmp'"));
	}

	/** Table.populateData on a table declared without a primary key: each row goes in, once. */
	@Test
	public void populateWithoutPrimaryKeyKeepsEveryRow() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("create table tasks (tsk_id integer, tsk_name varchar(50))");
		Table tasks = new Table("tasks", null);
		tasks.addFields(new TableField("integer", "tsk_id", false, null, 0, 0, 0));
		tasks.addFields(new TableField("varchar", "tsk_name", true, null, 50, 0, 0));
		tasks.setDb(db);
		tasks.populateData();
		tasks.populateData();
		Cursor c = db.rawQuery("select count(*), count(distinct tsk_id) from tasks", null);
		c.moveToFirst();
		assertEquals(40, c.getInt(0));
		assertEquals(40, c.getInt(1));
		c.close();
		db.close();
	}
}
