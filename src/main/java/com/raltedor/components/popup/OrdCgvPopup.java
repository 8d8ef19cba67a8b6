/*
 * Shows the CgvDb records as an accordion with every section open, followed by decline and accept
 * buttons, inside a Popup. Each record becomes one accordion element: a title row from its "name"
 * and an HTML-rendered body from its "desc". Both buttons close the popup through the main
 * activity. Only accept then calls the fragment's ord_cgv_accepted, so declining reports nothing
 * back to the fragment.
 */
package com.raltedor.components.popup;

import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.other.CgvDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.AccordionView;

import java.util.List;

public class OrdCgvPopup implements Popup.PopupInterface {
	OrderFragment fragment		= null;
	AccordionView accordionView;
	LayoutInflater inflater;
	
	public OrdCgvPopup(OrderFragment fragment_instance, ViewGroup parent) {
		fragment 				= fragment_instance;

        inflater 				= Const.main_activity.getLayoutInflater();
        // This one params object is set on the wrapper, on every title row, body wrapper and text
        // view, and on the button row, so changing it changes all of them.
        LinearLayout.LayoutParams params 	= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout wrap		= new LinearLayout( Const.main_activity );
		wrap.setLayoutParams(params);
		wrap.setOrientation(LinearLayout.VERTICAL);
		wrap.setBackgroundColor(ToolsRes.getColor(R.color.item_background));
		wrap.setPadding(Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10));

		accordionView		= new AccordionView( Const.main_activity );
		wrap.addView(accordionView);
		// With no records the accordion is empty and only the two buttons appear.
		List<FdvContentValues> datas = CgvDb.getInstance().get();
		for (FdvContentValues data : datas) {
			// translate(20) runs before "name" and "desc" are read, so the shown text is whatever
			// the record holds after that call.
			data.translate(20);

			TextView title_v 				= new TextView( Const.main_activity );
			RelativeLayout title_w 			= new RelativeLayout( Const.main_activity );
			title_w.setLayoutParams(params);
			title_w.setGravity(Gravity.CENTER_VERTICAL);
			title_w.setPadding(Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10));
			title_v.setText(data.getAsString("name"));
			title_v.setLayoutParams(params);
			title_v.setTextSize(24.0F);
			title_v.setTextColor(ToolsRes.getColor(R.color.text));
			title_w.addView(title_v);
			
			TextView body_t					= new TextView( Const.main_activity );
			LinearLayout body_w 			= new LinearLayout( Const.main_activity );
			body_w.setLayoutParams(params);
			body_w.setOrientation(LinearLayout.VERTICAL);
			body_w.setPadding(Tools.dip(50), Tools.dip(10), Tools.dip(50), Tools.dip(20));
			// desc is rendered as HTML, so tags in it become formatting rather than literal text.
			body_t.setText(Html.fromHtml(data.getAsString("desc")));
			body_t.setLayoutParams(params);
			body_t.setTextSize(16.0F);
			body_t.setTextColor(ToolsRes.getColor(R.color.text));
            body_w.addView(body_t);
			
			accordionView.createElement(title_w, body_w);
		}
		// Opening every section after all are built means each body is visible when the popup
		// first shows.
		accordionView.openAll();
		
		LinearLayout.LayoutParams bparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Shared by both buttons, leaving 10dp on each side of each button.
		bparams.setMargins(Tools.dip(10), 0, Tools.dip(10), 0);
		
		Button btn_decline = (Button) inflater.inflate(R.layout.btn_del, null);
		btn_decline.setText( ToolsRes.getString(R.string.decline) );
		btn_decline.setLayoutParams(bparams);
		btn_decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Const.main_activity.closePopup();
			}
		});
		Button btn_accept = (Button) inflater.inflate(R.layout.btn_upd, null);
		btn_accept.setText( ToolsRes.getString(R.string.accept) );
		btn_accept.setLayoutParams(bparams);
		btn_accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The popup is closed first, then the fragment is told the terms were accepted.
                Const.main_activity.closePopup();
				fragment.ord_cgv_accepted();
			}
		});

		LinearLayout button_wrap		= new LinearLayout( Const.main_activity );
		button_wrap.setGravity(Gravity.CENTER);
		button_wrap.setLayoutParams(params);
		button_wrap.setOrientation(LinearLayout.HORIZONTAL);
		button_wrap.setPadding(0, Tools.dip(10), 0, 0);
		button_wrap.addView(btn_decline);
		button_wrap.addView(btn_accept);
		wrap.addView(button_wrap);
		
		Popup popup = new Popup("", ToolsRes.getString(R.string.cgv), wrap);
		popup.show(parent, true);
	}
	
	/**
	 * Both callbacks are empty, so nothing happens here when the popup shows or closes.
	 */
	@Override
	public void onPopupShow() {
		
	}

	@Override
	public void onPopupClose() {
		
	}
}
