package com.raltedor.components.form;

import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.raltedor.components.exceptions.FormErrorException;
import com.raltedor.includes.Const;

/**
 * Base of the user screen forms. Each form inflates its own layout with inflater; the screen adds
 * getView() to its page, fills it with populate(), and calls validate() before save().
 */
public abstract class Form
{
	protected ViewGroup layout;
	protected LayoutInflater inflater = Const.main_activity.getLayoutInflater();

	public abstract ViewGroup getView();

	public abstract Boolean validate();

	public abstract void populate(ContentValues values);

	public abstract Boolean save() throws FormErrorException;
}
