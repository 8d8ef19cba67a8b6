/*
 * A vertical, clickable button built in code: a 30×30 dp icon centered above a label, both read
 * from the "ic" styleable attributes. Its only constructor takes an AttributeSet, as supplied
 * during XML inflation. Afterwards setImage can replace the icon; the label has no setter.
 */
package com.raltedor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.includes.tools.Tools;

public class IcBtnView extends LinearLayout {
    ImageView _img;

	public IcBtnView(Context context, AttributeSet attrs) {
		super(context, attrs);
        // No default style attribute or resource is given, so only values set in XML or the theme
        // apply. The finally block recycles the array even if building the children throws.
        TypedArray a=context.getTheme().obtainStyledAttributes(attrs,R.styleable.ic,0,0);
        try {	//get the attributes specified in attrs.xml using the name we included
            this.setOrientation(LinearLayout.VERTICAL);
            this.setClickable(true);

            //image part: index 0 of the "ic" styleable
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(Tools.dip(30),Tools.dip(30));
            lParam.gravity=Gravity.CENTER;
            _img = new ImageView(context);
            // getDrawable returns null when the attribute is unset, leaving the icon empty.
            _img.setImageDrawable(a.getDrawable(0));
            _img.setLayoutParams(lParam);
            _img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(_img);
            //end images

            //text part: index 1 of the "ic" styleable
            LinearLayout.LayoutParams lParamTxt = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            lParamTxt.gravity= Gravity.CENTER_HORIZONTAL;
            // Leaves a 5 dp gap between the icon and the label.
            lParamTxt.setMargins(0,Tools.dip(5),0,0);
            TextView t = new TextView(context);
            t.setText(a.getString(1));
            t.setLayoutParams(lParamTxt);
            t.setTextColor(getResources().getColor(R.color.text));
            addView(t);
            //end text
        }
        finally {
            a.recycle();
        }
	}

    public void setImage(Drawable img) {
        _img.setImageDrawable(img);
    }

}
