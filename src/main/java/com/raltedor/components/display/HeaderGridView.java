package com.raltedor.components.display;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with header rows above its items, each as wide as the grid. Headers must be added
 * before setAdapter. A header takes one whole row: its first cell holds the header, stretched to
 * the grid's width, and the other cells hold empty fillers of the same height. Item positions
 * seen by the grid's listeners therefore start after the header cells.
 */
public class HeaderGridView extends GridView {

    private final List<Header> headers = new ArrayList<Header>();
    private int row_width = 0;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v, Object data, boolean isSelectable) {
        Header header = new Header(getContext());
        header.addView(v);
        header.data = data;
        header.selectable = isSelectable;
        headers.add(header);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Read by the headers, which the grid measures inside super.onMeasure.
        row_width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
    }

    private class Header extends FrameLayout {
        Object data;
        boolean selectable;

        Header(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(row_width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * The given adapter's items after headers.size() rows of header cells.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter items;

        HeaderAdapter(ListAdapter adapter) {
            items = adapter;
            items.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int columns() {
            // Before the first measure the grid has no column count yet.
            return Math.max(1, getNumColumns());
        }

        private int headerCells() {
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + items.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (position >= headerCells()) return items.getItem(position - headerCells());
            return position % columns() == 0 ? headers.get(position / columns()).data : null;
        }

        @Override
        public long getItemId(int position) {
            return position >= headerCells() ? items.getItemId(position - headerCells()) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position >= headerCells()) return items.isEnabled(position - headerCells());
            return position % columns() == 0 && headers.get(position / columns()).selectable;
        }

        @Override
        public int getViewTypeCount() {
            return items.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position >= headerCells() ? items.getItemViewType(position - headerCells()) : IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) return items.getView(position - headerCells(), convertView, parent);
            final Header header = headers.get(position / columns());
            if (position % columns() == 0) return header;
            // The grid starts the next row under the last cell of a row, so the filler takes the
            // header's height.
            return new View(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
                }
            };
        }
    }
}
