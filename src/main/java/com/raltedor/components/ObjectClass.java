package com.raltedor.components;

import android.database.Cursor;

import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.users.UsersDb;

import java.util.ArrayList;
import java.util.List;

/**
 * Refers to a stored object by class id and up to three object ids.
 */
public class ObjectClass {
	Integer cls_id = 0;
	Integer obj_0 = 0;
	Integer obj_1 = 0;
	Integer obj_2 = 0;
	List<FdvContentValues> data = new ArrayList<FdvContentValues>();

	public ObjectClass(Integer cls_i, Integer obj_i, Integer obj_j, Integer obj_k){
		cls_id = cls_i;
		obj_0 = obj_i;
		obj_1 = obj_j;
		obj_2 = obj_k;
	}

	public List<FdvContentValues> getData(){
		// les data sont en cache, pour éviter de faire trop de requêtes SQLite à chaque fois qu'on voudra récupérer les données / ce sont en fait juste des repères pour retrouver l'objet en session
		if(data != null && !data.isEmpty()){
			return data;
		}
		// Class id 1 reads products, 2 reads users and 4 reads orders, each by obj_0. Any other id
		// leaves data unchanged.
		switch(cls_id){
		case 1 :
			ProductsDb prdk = ProductsDb.getInstance();
			Cursor c = prdk.get(obj_0);
			c.getCount();
			data = CursorDb.toArray(c);
			c.close();
			break;
		case 2 :
			UsersDb usk = UsersDb.getInstance();
			data = usk.get(obj_0);
			break;
		case 4 :
			OrdersDb otk = OrdersDb.getInstance();
			Cursor cc = otk.get(obj_0);
			cc.getCount();
			data = CursorDb.toArray(cc);
			cc.close();
			break;
		}
		return data;
	}

	public String getUniqueKey(){
		// Class 1 with ids 12, 0, 0 gives "1-12-0-0".
		return getCls()+"-"+obj_0+"-"+obj_1+"-"+obj_2;
	}

	public Integer getCls(){
		return cls_id;
	}

	public Integer getId(){
		return obj_0;
	}

	public ArrayList<Integer> getIds(){
		// Returns a new list on each call, always in the order obj_0, obj_1, obj_2.
		return new ArrayList<Integer>(){{
			  add(obj_0);
			  add(obj_1);
			  add(obj_2);
		}};
	}

}
