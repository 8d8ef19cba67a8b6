package com.raltedor.components.popup;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.includes.Const;

import java.util.ArrayList;

/**
 * Wraps the inflated R.layout.popup in a PopupWindow. Every window shown is registered in
 * Const.main_activity._popup, so any later popup can dismiss it.
 */
public class Popup
{

    PopupWindow popupWindow = null;
    FrameLayout popup = null;
    Boolean shadow_is_clicable = true;
    PopupInterface mInterface = null;

    /**
     * Callbacks fired when the popup is shown or closed
     */
    public interface PopupInterface
    {
        void onPopupShow();
        void onPopupClose();
    }

    public Popup( String title, String description, ViewGroup content)
    {
        popup = (FrameLayout) Const.main_activity.getLayoutInflater().inflate(R.layout.popup, null);

        TextView title_component = (TextView) popup.findViewById(R.id.popup_title_1);
        title_component.setText(title);
        // An empty title hides its view. Because equals is called on title, a null title throws
        // here.
        if(title.equals("")) title_component.setVisibility(View.GONE);

        TextView description_component = (TextView) popup.findViewById(R.id.popup_title_2);
        description_component.setText(description);
        if(description.equals("")) description_component.setVisibility(View.GONE);

        ((LinearLayout)popup.findViewById(R.id.popup_header)).setClickable(true);

        content.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        ((ScrollView) popup.findViewById(R.id.popup_content)).addView(content);

        ImageButton close_button = (ImageButton) popup.findViewById(R.id.popup_close);
        close_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                close();
            }
        });

        View shadow = (View) popup.findViewById(R.id.popup_shadow);
        shadow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(shadow_is_clicable)
                    close();

            }
        });
    }

    public void setInterface(PopupInterface _interface)
    {
        this.mInterface = _interface;

    }
    public void show(ViewGroup view,Boolean hide_others_popup)
    {

        if(popup == null)
            return;

        // Dismisses every registered window that is showing. Each dismissed popup reports its own
        // onPopupClose through its dismiss listener.
        if(hide_others_popup && Const.main_activity._popup != null && Const.main_activity._popup.size() > 0)
        {
            for(PopupWindow _pw : new ArrayList<PopupWindow>(Const.main_activity._popup))
            {
                if(_pw.isShowing())
                {
                    _pw.dismiss();
                }
            }
            // The list is replaced after the loop instead of being changed inside the for-each, so
            // the iteration never sees a modified list.
            Const.main_activity._popup = new ArrayList<PopupWindow>();
        }

        // While the activity is paused nothing is shown, registered or reported, but the hide step
        // above has already run.
        if(Const.main_activity._in_pause)
            return;

        // Each show builds a new PopupWindow, after dismissing the one from an earlier show. The
        // field keeps only the latest one, and close() acts only on that window.
        close();
        popupWindow = new PopupWindow(popup,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background lets the window react to outside touches and the back key on older
        // platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Any dismissal (close button, Back, another popup) unregisters the window and reports
        // onPopupClose once.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                Const.main_activity._popup.remove(popupWindow);
                if(mInterface != null)
                    mInterface.onPopupClose();
            }
        });
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        // Focusability set after showAtLocation takes effect only through the update() call below.
        popupWindow.setFocusable(true);
        popupWindow.update();

        Const.main_activity._popup.add(popupWindow);

        if(this.mInterface != null)
            this.mInterface.onPopupShow();
    }

    public void close()
    {
        // Does nothing if the popup was never shown or is already dismissed, so onPopupClose (from
        // the dismiss listener) fires at most once per show.
        if(popupWindow != null &&  popupWindow.isShowing())
        {
            popupWindow.dismiss();

            Const.main_activity._popup.remove(popupWindow);

        }
    }

    /**
     * With false, taps on the shadow are ignored; the close button still works.
     */
    public void shadow_is_clicable(Boolean clickable)
    {

        this.shadow_is_clicable = clickable;
    }


}
