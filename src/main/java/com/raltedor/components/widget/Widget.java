/*
 * Base class for home-screen widgets: each instance has an id, a display name and its own
 * SharedPreferences file named by that id. init() runs the steps in a fixed order: initialize()
 * sets the default name and description, then the preferences are opened, then loadParams() reads
 * saved values. Subclasses build the normal card in show(). show_edit() builds an edit card with a
 * name field, an expand toggle and a delete button, and show_new() builds a title-and-description
 * card. Removal is reported through the WidgetInterface set by setInterface().
 */
package com.raltedor.components.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.Const;

public abstract class Widget {

	protected SharedPreferences pref;
	protected String name;
	protected String id;
	protected String class_name;
	protected String description;
	protected LinearLayout layout;
	/**
	 * Remembers whether the edit card's content area is expanded, so a rebuilt edit card reopens
	 * in the same state.
	 */
	protected Boolean content_is_visible = false;

	public interface WidgetInterface {
		void onWidgetRemove(Widget w);
	}

	protected WidgetInterface widget_interface = null;

	/**
	 * For a new widget, the id is class_name, a dash and the current time in milliseconds; a
	 * reading of 1234 gives TurnoverWidget-1234. initialize() runs before pref is opened, so it
	 * must not use pref.
	 */
	public void init(String class_name){
		initialize();
		this.class_name = class_name;
		id = class_name + "-" + System.currentTimeMillis();
		pref = MainApplication.getAppContext().getSharedPreferences(this.id, Context.MODE_PRIVATE);
		loadParams();
	}

	/**
	 * For a widget restored from a saved id; reopening the same preferences file lets loadParams()
	 * see the earlier values.
	 */
	public void init(String class_name, String id){
		initialize();
		this.class_name = class_name;
		this.id = id;
		pref = MainApplication.getAppContext().getSharedPreferences(this.id, Context.MODE_PRIVATE);
		loadParams();
	}

	public String getId(){
		return this.id;
	}

	protected abstract void initialize();
	protected abstract void loadParams();

	public void saveParams(){
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("name", name);
		// commit() writes synchronously; subclasses call this first and then commit their own
		// keys.
		editor.commit();
	}

	public abstract LinearLayout show(final LayoutInflater inflater);

	public LinearLayout show_edit(final LayoutInflater inflater){
		layout = (LinearLayout) inflater.inflate(R.layout.widget_edit, null, false);
		layout.setTag(R.string.TAG_INSTANCE, this);

		((TextView) layout.findViewById(R.id.title)).setText(name);

		final EditText name_et = (EditText) layout.findViewById(R.id.widget_name);
		name_et.setText(name);
		name_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Fires on both gaining and losing focus, and saves whatever text the field holds
				// each time.
				name = ((EditText) view).getText().toString();
				saveParams();
			}
		});

		Button b = (Button) layout.findViewById(R.id.btn_expend);
		LinearLayout l = (LinearLayout) layout.findViewById(R.id.content);

		if(! content_is_visible){
			b.setText("+");
			l.setVisibility(View.GONE);
		}
		else{
			b.setText("-");
			l.setVisibility(View.VISIBLE);
		}
		b.setTag(l);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout to_expend = (LinearLayout) v.getTag();
				// Reads the real visibility first, then flips both the view and the flag, so the
				// flag matches the view after every click.
				content_is_visible = to_expend.getVisibility() == View.VISIBLE;

				if(! content_is_visible){
					((Button) v).setText("-");
					to_expend.setVisibility(View.VISIBLE);
				}
				else{
					((Button) v).setText("+");
					to_expend.setVisibility(View.GONE);
				}
				content_is_visible = !content_is_visible;
			}
		});

		Button del = (Button) layout.findViewById(R.id.button_del);
		del.setTag(R.string.TAG_INSTANCE, this);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The dialog is built on the main activity because an AlertDialog needs an
				// activity window to show.
				new AlertDialog.Builder(Const.main_activity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.confirm)
						.setMessage(R.string.confirm_widget_delete)
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}

						})
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if( widget_interface != null){
									// The instance comes from the button's tag, which is this
									// widget; with no interface set, confirming does nothing.
									widget_interface.onWidgetRemove((Widget) v.getTag(R.string.TAG_INSTANCE));
								}
							}
						}).show();


			}
		});

		return layout;
	}


	/**
	 * Needs layout to hold R.id.widget_name, as the card built by show_edit() does.
	 */
	public void changeWidgetName(String n){
		((EditText) layout.findViewById(R.id.widget_name)).setText(n);
		name = n;
		this.saveParams();
	}

	public LinearLayout show_new(final LayoutInflater inflater){
		layout = (LinearLayout) inflater.inflate(R.layout.widget_new, null, false);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Leaves a 10-pixel gap below the card.
		layoutParams.setMargins(0, 0, 0, 10);
		layout.setLayoutParams(layoutParams);
		layout.setTag(R.string.TAG_INSTANCE, this);
		((TextView) layout.findViewById(R.id.title)).setText(name);
		((TextView) layout.findViewById(R.id.desc)).setText(description);

		return layout;
	}

	public void setInterface(WidgetInterface wi){
		widget_interface = wi;
	}
}
