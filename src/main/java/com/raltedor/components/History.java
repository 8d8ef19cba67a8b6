/*
 * Records an opened object together with the fragment, arguments, title and group needed to show
 * it again as a menu entry.
 */
package com.raltedor.components;

import android.os.Bundle;

import com.raltedor.includes.tools.Strings;

public class History {
	private ObjectClass obj;
	private Class fragment;
	private Bundle param;
	private String name;
	private String group_name;
	public History(ObjectClass objclass, Class frag, Bundle parameters, String title , String group){
		obj = objclass;
		fragment = frag;
		param = parameters;
		name = title;
		group_name = group;
	}
	public MenuElement getMenuElement(){
		// The id is "3" followed by the object's three ids passed to Strings.join with an empty
		// separator. The same object always gives the same id.
		String id = "3"+Strings.join(obj.getIds(), "");
		return new MenuElement(id, name, fragment, param);
	}
	public String getGroupName(){
		return group_name;
	}
	public ObjectClass getObj(){
		return obj;
	}

}
