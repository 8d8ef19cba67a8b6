/*
 * Stacks collapsible sections vertically: each element pairs a caller-supplied header with a
 * content view, and clicking the header row toggles the content between visible and gone. Elements
 * are kept in map in creation order, which gives the positions used by open, close and
 * getOpenPosition. The header and content colors and the single-open flag live on the outer view.
 * Elements read the colors when they are built and the flag on each open, so the colors must be
 * set before createElement.
 */
package com.raltedor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class AccordionView extends LinearLayout
{
    /**
     * Non-static so it can read the outer list, colors and single_open flag. Its layout holds an
     * optional divider, the header row (arrow plus header) and the content.
     */
    public class AccordionElement
    {
        private LinearLayout layout;
        private ViewGroup header;
        private ViewGroup content;
        private Boolean is_open;
        private ViewGroup header_wrap;
        private ImageView arrow;


        private Drawable ic_open;
        private Drawable ic_close;

        /**
         * header and content become children of this element's views, so they must not already
         * have a parent, since Android rejects adding a view that has one. The content's layout
         * params are replaced with full width and wrapped height.
         */
        public AccordionElement(ViewGroup header, ViewGroup content)
        {
            this.ic_open = getResources().getDrawable(R.drawable.accordion_open);
            this.ic_close = getResources().getDrawable(R.drawable.accordion_close);

            this.is_open = true;
            this.layout = new LinearLayout(MainApplication.getAppContext());
            layout.setOrientation(LinearLayout.VERTICAL);


            // Séparateur entre deux éléments
            if(map.size() > 0)
            {
                // The element joins map only after its constructor returns, so the first element
                // gets no divider and each later one gets a 2 dp line above its header.
                LinearLayout.LayoutParams divLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Tools.dip(2));
                View v = new View(MainApplication.getAppContext());
                v.setLayoutParams(divLayout);
                v.setBackgroundColor(MainApplication.getAppContext().getResources().getColor(R.color.item_border));
                layout.addView(v);
            }



            LayoutParams listParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            LinearLayout header_wrap = new LinearLayout(getContext());
            header_wrap.setLayoutParams(listParams);
            header_wrap.setOrientation(LinearLayout.HORIZONTAL);
            header_wrap.setClickable(true);
            // The tag is this element itself, which the click listener reads back to toggle it.
            header_wrap.setTag(this);
            header_wrap.setBackgroundColor(header_bg_color);
            header_wrap.setPadding(Tools.dip(15),0,Tools.dip(15),0);
            header_wrap.setGravity(Gravity.CENTER_HORIZONTAL);
            header_wrap.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AccordionElement el = (AccordionElement)view.getTag();
                    if(is_open)
                        el.close();
                    else el.open();
                }
            });


            // The arrow is added before the header, so it sits at the left of the header row;
            // ic_open is shown while the element is open and ic_close while it is closed.
            LayoutParams imgLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            imgLayout.gravity = Gravity.CENTER;
            arrow = new ImageView(getContext());
            arrow.setLayoutParams(imgLayout);
            arrow.setImageDrawable(ic_open);

            header_wrap.addView(arrow);
            header_wrap.addView(header);

            content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
            content.setBackgroundColor(content_bg_color);

            this.header_wrap = header_wrap;
            this.header = header;
            this.content = content;

            this.layout.addView(this.header_wrap);
            this.layout.addView(this.content);
        }
        public View getView()
        {
            return this.layout;
        }
        public ViewGroup getHeader()
        {
            return this.header;
        }
        public ViewGroup getContent()
        {
            return this.content;
        }
        /**
         * With single_open set, every element, this one included, is closed first and this one is
         * then reopened, leaving exactly one open.
         */
        public void open()
        {
            if(single_open == true)
            {
                for(int i = 0; i < map.size(); ++i)
                    map.get(i).close();
            }
            this.is_open = true;
            this.content.setVisibility(View.VISIBLE);
            arrow.setImageDrawable(ic_open);
        }
        public void close()
        {
            this.is_open = false;
            this.content.setVisibility(View.GONE);
            arrow.setImageDrawable(ic_close);
        }
        public Boolean isOpen()
        {
            return this.is_open;
        }
    }


    private List<AccordionElement> map = new ArrayList<AccordionElement>();
    private int header_bg_color;
    private int content_bg_color;
    private Boolean single_open = false;

    public AccordionView(Context context)
    {
        super(context);
        init();
    }
    public AccordionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
    /**
     * New elements start closed even though the constructor marks them open. The element is
     * appended to map and to this view, so its position equals the previous map size.
     */
    public AccordionElement createElement(ViewGroup header,ViewGroup content)
    {
        AccordionElement element = new AccordionElement(header,content);
        element.close();
        this.map.add(element);
        this.addView(element.getView());
        return element;
    }
    /**
     * p is a position in creation order; an out-of-range p makes List.get throw
     * IndexOutOfBoundsException.
     */
    public void open(int p)
    {
        this.map.get(p).open();
    }
    public void close(int p)
    {
        this.map.get(p).close();
    }
    /**
     * Opens each element in turn. With single_open set, each open closes the others, so only the
     * last element stays open.
     */
    public void openAll()
    {
        for(int i = 0; i < map.size(); ++i)
            map.get(i).open();
    }
    /**
     * Returns the first open position, or 0 when none is open, so a result of 0 alone does not
     * tell whether the first element is open.
     */
    public int getOpenPosition()
    {
        for(int i = 0; i < map.size(); ++i)
            if(map.get(i).isOpen())
                return i;
        return 0;
    }
    public void setHeaderBg(int color)
    {
        this.header_bg_color = color;
    }
    public void setContentBg(int color)
    {
        this.content_bg_color = color;
    }
    public void setSingleOpen(Boolean so)
    {
        this.single_open = so;
    }
}
