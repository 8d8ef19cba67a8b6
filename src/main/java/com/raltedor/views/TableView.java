/*
 * Builds an Android TableLayout from cell views kept in memory. Callers set column weights with
 * setSize and add header, footer and body cells; getView then inflates the table and attaches the
 * header row, the body rows and the footer row, in that order. Body cells are stored as a list of
 * rows, each a list of views, and getBodyView wraps each stored row in a new TableRow on every
 * call. sort reorders the stored rows and rebuilds only the body rows inside the table that
 * getView already built, so getView must be called before sort.
 */
package com.raltedor.views;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TableView {
	// widgets
	TableLayout table;


	/**
	 * Rows built by the latest getBodyView call; sort removes exactly these from the table before
	 * inserting the re-sorted ones.
	 */
	List<TableRow> body_temp;

	/**
	 * Column count, used only by sort to ignore a column index that is out of range.
	 */
	private int nbCol = 0;

	TableLayout.LayoutParams wrap_param_row;

	private int _marginBottom = 0;
	private int _marginTop = 0;
	/**
	 * Column weights in percent, indexed by column; getColSize divides them by 100.
	 */
	private List<Integer> sizes = new ArrayList();
	private List<View> header = new ArrayList();
	private List<View> footer = new ArrayList();
	/**
	 * views from inflated-resources
	 */
	private List<List<View>> body = new ArrayList<List<View>>();
	/**
	 * Maximum number of body rows shown; 0 or less shows every row.
	 */
	Integer limit = 0;

	/**
	 *
	 * @param nbCol__
	 *            from 1 (not 0)
	 */
	public TableView(int nbCol__) {
		this.nbCol = nbCol__;
		// One params object is shared by every row: full width, height wrapping the cells.
		wrap_param_row = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * set column's width
	 * 
	 * @param col
	 *            from 0
	 * @param width
	 */
	public void setSize(int col, int width) {
		// List.add(index, value) inserts and shifts later entries, so widths must be set in column
		// order starting at 0. A col greater than the number already set throws
		// IndexOutOfBoundsException.
		sizes.add(col, width);
	}

	public void setLimit(int limit_) {
		this.limit = limit_;
	}

	public ViewGroup getView() {
		// layout_params
		LayoutParams l_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		l_params.setMargins(0, Tools.dip(_marginTop), 0, Tools.dip(_marginBottom));
		// apply
		table = (TableLayout) Const.main_activity.getLayoutInflater().inflate(R.layout.table, null);
		table.setLayoutParams(l_params);

		if (header.size() > 0) {
			// entete
			TableRow tr = new TableRow(MainApplication.getAppContext());
			tr.setLayoutParams(wrap_param_row);
			for (int col = 0; col < header.size(); ++col)
				tr.addView(header.get(col));
			table.addView(tr);
		}

		// body
		for (TableRow tr: getBodyView())
			table.addView(tr);

		if (footer.size() > 0) {
			// pied
			TableRow tr = new TableRow(MainApplication.getAppContext());
			tr.setLayoutParams(wrap_param_row);
			for (int col = 0; col < footer.size(); ++col)
				tr.addView(footer.get(col));
			table.addView(tr);
		}

		// return parent view
		return table;
	}

	public List<TableRow> getBodyView() {
		body_temp = new ArrayList<TableRow>();
		for (int idx = 0; idx < body.size(); ++idx) {
			// row
			TableRow tr = new TableRow(MainApplication.getAppContext());
			// Each body row is tagged with the TAG_HOLDER string, and this happens on every
			// rebuild.
			tr.setTag(ToolsRes.getString(R.string.TAG_HOLDER));
			tr.setLayoutParams(wrap_param_row);

			List<View> row = this.body.get(idx);
			// cell's
			for (int cell = 0; cell < row.size(); ++cell) {
				// detach from a previous row before re-adding
				if ((row.get(cell)).getParent() != null)
					((ViewGroup) (row.get(cell)).getParent()).removeView(row.get(cell));
				// Without the removal above, addView throws IllegalStateException, because the
				// cell is still the child of the TableRow built by the previous call.
				tr.addView(row.get(cell));
			}

			body_temp.add(tr);
			// idx + 1 is the number of rows built so far; with limit 3 the loop stops after idx 2,
			// giving three rows.
			if (limit > 0 && idx + 1 == limit)
				break;
		}

		return body_temp;
	}

	private Float getColSize(int col, int span) {
		// The weight is percent / 100 × span; a column set to 25 with span 2 gives 0.25 × 2 = 0.5.
		// A column never passed to setSize throws IndexOutOfBoundsException.
		return sizes.get(col) / Float.valueOf(100) * Float.valueOf(span);
	}

	public void addHeadCell(int col, String val) {
		addHeadCell(col, val, Gravity.CENTER);
	}

	public void addHeadCell(int col, String val, int gravity) {
		// A width of 0 with a weight makes the row share its width among the cells in proportion
		// to their weights.
		TableRow.LayoutParams cellParam = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT);
		cellParam.weight = getColSize(col, 1);
		// The table_cell_head layout must have an FdvTextView as its root, otherwise this cast
		// fails.
		FdvTextView cell = (FdvTextView) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_head, null);
		cell.setText(val);
		cell.setLayoutParams(cellParam);
		cell.setGravity(gravity);
		this.header.add(cell);
	}

	public void addFooterCell(int index, String str) {
		addFooterCell(index, str, Gravity.CENTER, 1);
	}

	public void addFooterCell(int index, String str, int gravity) {
		addFooterCell(index, str, gravity, 1);
	}

	public void addFooterCell(int index, String str, int gravity, int span) {
		TableRow.LayoutParams cellParam = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT);
		cellParam.weight = getColSize(index, span);
		// Footer cells reuse the header cell layout, so they look like header cells.
		FdvTextView cell = (FdvTextView) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_head, null);
		cell.setText(str);
		cell.setLayoutParams(cellParam);
		cell.setGravity(gravity);
		this.footer.add(cell);
	}

	public TextView addCell(int row, int col, String val) {
		return addCell(row, col, val, Gravity.CENTER_VERTICAL | Gravity.LEFT);
	}

	public TextView addCell(int row, int col, String val, int gravity) {
		return addCell(row, col, val, gravity, 1);
	}

	public TextView addCell(int row, int col, String val, int gravity, int span) {
		return addCell(row, col, val, gravity, span, null);
	}

	public TextView addCell(int row, int col, String val, int gravity, int span, Object tag) {
		TableRow.LayoutParams cellParam = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT);
		cellParam.weight = getColSize(col, span);
		FdvTextView cell = (FdvTextView) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell, null);
		cell.setText(val);
		cell.setLayoutParams(cellParam);
		cell.setGravity(gravity);
		// sort reads this tag with Float.class.cast, so a sortable number must be passed as a
		// Float; any other tag type throws ClassCastException during sort.
		if (tag != null)
			cell.setTag(R.string.TAG_VIEW, tag);

		// A new row list is inserted at index row, which needs row ≤ body.size(); together with
		// this check that means row == body.size(). Inserting into an empty list needs col 0. So
		// rows are filled in order, each starting at column 0: (0,0), (0,1), (1,0) works, while
		// starting with (1,1) throws.
		if (this.body.size() > row)
			((List<View>) this.body.get(row)).add(col, cell);
		else {
			List<View> r = new ArrayList<View>();
			r.add(col, cell);
			this.body.add(row, r);
		}
		return cell;
	}

	public void addCellView(int row, int col, View cellView, int span) {
		addCellView(row, col, cellView, span, Gravity.LEFT);
	}

	public void addCellView(int row, int col, View cellView, int span, int gravity) {
		TableRow.LayoutParams cellParam = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT);
		cellParam.weight = getColSize(col, span);
		// The given view is wrapped in a LinearLayout; sort compares the tag or text of the
		// wrapper's first child.
		LinearLayout cell = (LinearLayout) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_view, null);
		cell.setGravity(gravity);
		cell.setLayoutParams(cellParam);
		cell.addView(cellView);
		if (this.body.size() > row)
			((List<View>) this.body.get(row)).add(col, cell);
		else {
			List<View> r = new ArrayList<View>();
			r.add(col, cell);
			this.body.add(row, r);
		}
	}

	public void setMarginBottom(int margin) {
		this._marginBottom = margin;
	}

	public void setMarginTop(int margin) {
		this._marginTop = margin;
	}

	/**
	 *
	 * @param col_num
	 *            from 0
	 * @param way
	 */
	public void sort(final int col_num, final String way) {
		// colonne existe ?
		if (col_num + 1 > nbCol)
			return;

		// prepare
		Collections.sort(body, new Comparator<List<View>>() {

			@Override
			public int compare(List<View> object1, List<View> object2) {
				// Every row must have a cell at col_num, or get throws IndexOutOfBoundsException.
				View view1 = object1.get(col_num);
				View view2 = object2.get(col_num);
				// TextView
				if (view1 instanceof TextView && view2 instanceof TextView) {
					// cell value
					if (view1.getTag(R.string.TAG_VIEW) != null && view2.getTag(R.string.TAG_VIEW) != null) {
						// number number
						if (way.equals("asc"))
							return Float.class.cast(view1.getTag(R.string.TAG_VIEW)).compareTo(Float.class.cast(view2.getTag(R.string.TAG_VIEW)));
						else if (way.equals("desc"))
							return Float.class.cast(view2.getTag(R.string.TAG_VIEW)).compareTo(Float.class.cast(view1.getTag(R.string.TAG_VIEW)));
					}
					// string string

					if (way.equals("asc"))
						return TextView.class.cast(view1).getText().toString().compareTo(TextView.class.cast(view2).getText().toString());
					else if (way.equals("desc"))
						return TextView.class.cast(view2).getText().toString().compareTo(TextView.class.cast(view1).getText().toString());
				}
				// LinearLayout
				else if (view1 instanceof LinearLayout && view2 instanceof LinearLayout) {
					// cell-value
					if (LinearLayout.class.cast(view1).getChildAt(0).getTag(R.string.TAG_VIEW) != null && LinearLayout.class.cast(view2).getChildAt(0).getTag(R.string.TAG_VIEW) != null) {
						// number number
						if (way.equals("asc"))
							return Float.class.cast(LinearLayout.class.cast(view1).getChildAt(0).getTag(R.string.TAG_VIEW))
									.compareTo(Float.class.cast(LinearLayout.class.cast(view2).getChildAt(0).getTag(R.string.TAG_VIEW)));
						else if (way.equals("desc"))
							return Float.class.cast(LinearLayout.class.cast(view2).getChildAt(0).getTag(R.string.TAG_VIEW))
									.compareTo(Float.class.cast(LinearLayout.class.cast(view1).getChildAt(0).getTag(R.string.TAG_VIEW)));
					}
					// string string
					else if (way.equals("asc"))
						return TextView.class.cast(LinearLayout.class.cast(view1).getChildAt(0)).getText().toString().compareTo(TextView.class.cast(((LinearLayout) view2).getChildAt(0)).getText().toString());
					else if (way.equals("desc"))
						return TextView.class.cast(((LinearLayout) view2).getChildAt(0)).getText().toString().compareTo(TextView.class.cast(LinearLayout.class.cast(view1).getChildAt(0)).getText().toString());
				}
				// Reached when the two cells are of different kinds or when way is neither "asc"
				// nor "desc". Collections.sort is stable, so these rows keep their relative order.
				// Text is compared with String.compareTo, character by character, so "10" sorts
				// before "9".
				return 0;
			}
		});

		// delete old
		if (body_temp.size() > 0)
			for (TableRow r: body_temp)
				table.removeView(r);

		// create
		int count = 0;
		for (TableRow r: getBodyView()) {
			// The insert index is offset by one when a header row exists, so with a header the
			// body rows land at 1, 2, 3 and so on, before the footer row.
			table.addView(r, (header.size() > 0 ? 1 : 0) + count);
			++count;
			if (limit > 0 && limit == count)
				break;
		}
		// refresh
		table.invalidate();
	}
}
