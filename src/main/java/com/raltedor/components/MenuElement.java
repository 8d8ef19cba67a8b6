/*
 * Describes one menu entry. An entry either opens a fragment class with its arguments or holds a
 * submenu. An entry may also carry icon resources, a hidden flag and the View built for it.
 */
package com.raltedor.components;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MenuElement {
	/**
	 * Defaults used when a constructor does not set the value. The image ids default to 0, and the
	 * submenu defaults to an empty list.
	 */
	private String id = "0";
	private String name = "n/a";
	private Integer img = 0;
	private Integer img_hover = 0;
	private Boolean hide = false;
	private List<MenuElement> submenu = new ArrayList<MenuElement>();
	private Bundle fragmentParams = new Bundle();
	private Class fragmentClass;
	/**
	 * Not set by any constructor. It stays null until setView is called.
	 */
	private View view;
	
	public MenuElement(String i, String n){
		id = i;
		name = n;
	}
	public MenuElement(String i, String n, Class c, Bundle b){
		id = i;
		name = n;
		fragmentClass = c;
		fragmentParams = b;
	}
	public MenuElement(String i, String n, List<MenuElement> s){
		id = i;
		name = n;
		submenu = s;
	}
	public MenuElement(String i, String n, List<MenuElement> s, Integer logo, Integer logo_hover, Boolean isHide){
		id = i;
		name = n;
		submenu = s;
		img = logo;
		img_hover = logo_hover;
		hide  = isHide;
	}

	public String getId(){
		return id;
	}
	public View getView(){
		return view;
	};
	public void setView(View v){
		view = v;
	};
	public Class getFragmentClass(){
		return fragmentClass;
	}
	public Bundle getFragmentParams(){
		return fragmentParams;
	}
	public String getName(){
		return name;
	}
	public Integer getImg(){
		return img;
	}
	public Integer getImgHover(){
		return img_hover;
	}
	public Boolean isHiding(){
		return hide;
	}
	/**
	 * True only when the submenu list holds at least one element.
	 */
	public Boolean hasMenu(){
		if(submenu.size() > 0){
			return true;
		}else{
			return false;
		}
	}
	public List<MenuElement> getMenu(){
		return submenu;
	}

}
