/*
 * Builds and fills one report row. The constructor inflates the report layout and keeps its child
 * views in a ViewHolder under TAG_HOLDER; setData reads that holder back and binds the report's
 * header, an expandable content area, a read-only widget area and an optional comment. The widget
 * area is emptied and hidden on each bind, then refilled with disabled category checkboxes for
 * reports of type 1 and with disabled rating bars for any notes, so a recycled row never keeps
 * another report's widgets. A long click offers deletion only for reports that pass a SyncDb
 * check, and a confirmed deletion broadcasts "ReportsList" so the list is rebuilt.
 */
package com.raltedor.components.display.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.display.ReportDisplay;
import com.raltedor.components.popupmenu.ReportPopupMenu;
import com.raltedor.components.popupmenu.ReportPopupMenuInterface;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.CategoriesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.reports.ReportNotesDb;
import com.raltedor.includes.reports.ReportObjectsDb;
import com.raltedor.includes.reports.ReportsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

import java.util.ArrayList;
import java.util.List;

public class ReportListDisplay extends ListDisplay
{
    public ReportListDisplay()
    {
        LayoutInflater inflater = LayoutInflater.from(MainApplication.getAppContext());
        retView = inflater.inflate(R.layout.listview_reports, null, false);
        ViewHolder viewHolder  = new ViewHolder();
        viewHolder.report_widget       = (LinearLayout)retView.findViewById(R.id.report_widget);
        viewHolder.report_toggle       = (RelativeLayout)retView.findViewById(R.id.report_toggle);
        viewHolder.report_content      = (RelativeLayout)retView.findViewById(R.id.report_content);
        viewHolder.report_name         = (TextView)retView.findViewById(R.id.report_name);
        viewHolder.report_date         = (TextView)retView.findViewById(R.id.report_date);
        viewHolder.report_author       = (TextView)retView.findViewById(R.id.report_author);
        viewHolder.report_comment      = (TextView)retView.findViewById(R.id.report_comment);
        retView.setTag(R.string.TAG_HOLDER, viewHolder);
    }

    /**
     * Populate data.
     */
    public static void setData(View view, FdvContentValues data, int cell_color)
    {
        // There is no null check: the view must come from this class's constructor, and data must
        // hold id, type_id and a non-null comments value, since type_id is unboxed and comments is
        // trimmed below.
        ViewHolder viewHolder = (ViewHolder)view.getTag(R.string.TAG_HOLDER);
        viewHolder.report_toggle.setTag(R.string.TAG_REPORT_ID, data.getAsInteger("id"));
        // The listener reads the holder back from the clicked view's tag, so it always acts on the
        // row the toggle belongs to.
        viewHolder.report_toggle.setTag(R.string.TAG_INSTANCE, viewHolder);
        // On affiche le contenu
        viewHolder.report_toggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                ViewHolder instance = (ViewHolder) view.getTag(R.string.TAG_INSTANCE);
                // isShown is true only when the content and all its ancestors are visible; a click
                // hides shown content and shows it otherwise.
                if (Boolean.valueOf(instance.report_content.isShown())) {
                    instance.report_content.setVisibility(View.GONE);
                } else {
                    instance.report_content.setVisibility(View.VISIBLE);
                }
            }
        });
        // Deletion is offered only when SyncDb.exists returns true for this report id with these
        // fixed arguments.
        if (SyncDb.getInstance().exists(87, data.getAsInteger("id"), 0, 0, 1))
        {
            viewHolder.report_toggle.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    // The popup menu is anchored on the toggle and hands a report id back to
                    // onDeleteReport, which then waits for the user's answer in a confirmation
                    // dialog.
                    new ReportPopupMenu((ViewGroup) v, new ReportPopupMenuInterface()
                    {
                        public void onDeleteReport(final int report_id)
                        {
                            new AlertDialog.Builder(Const.main_activity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(ToolsRes.getString(R.string.note_del_confirm))
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Answering no only closes the dialog and keeps the
                                        // report.
                                        dialog.cancel();
                                    }
                                })
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                                {
                                    // Answering yes deletes the report's local row through
                                    // ReportsDb; on success the broadcast rebuilds the list and
                                    // the id is logged, on failure an error alert is shown.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // suppression de la note en local
                                        if (ReportsDb.getInstance().del_row(report_id))
                                        {
                                            // On reconstruit la liste.
                                            Const.main_activity.sendBroadcast("ReportsList");

                                            Tools.log("Note id: " + report_id + "supprimée");
                                        }
                                        else
                                        {
                                            Tools.alertError(ToolsRes.getString(R.string.note_del_error));
                                        }
                                    }
                                })
                                .show();
                        }
                    }).show();
                    // Returning true consumes the long click, so no ordinary click follows it.
                    return true;
                }
            });
        }
        else
        {
            // Cleared so a recycled row does not keep the delete action of a previous report.
            viewHolder.report_toggle.setOnLongClickListener(null);
        }
        view.setBackgroundDrawable(ToolsRes.getDrawable(cell_color));
        // Widgets from a previous bind are removed and the area and comment hidden; each branch
        // below shows them again only when it has something to add.
        viewHolder.report_widget.removeAllViews();
        viewHolder.report_widget.setVisibility(View.GONE);
        viewHolder.report_comment.setVisibility(View.GONE);
        // En fonction du type de rapport.
        if (data.getAsInteger("type_id") == 1)
        {
            viewHolder.report_widget.setVisibility(View.VISIBLE);
            // Listage des objets.
            final List<Integer> obj_ids = new ArrayList<Integer>();
            // The obj_id_0 value of each report object is collected and later compared with
            // category ids.
            List<FdvContentValues> tmpObj = ReportObjectsDb.getInstance().get(data.getAsInteger("id"));
            for (int i = 0; i < tmpObj.size(); i++)
            {
                obj_ids.add(tmpObj.get(i).getAsInteger("obj_id_0"));
            }
            Bundle options  = new Bundle();
            options.putInt("parent", ConfigDb.getInt("cat_root"));
            // Categories are fetched with cat_root from ConfigDb as the parent option.
            List<FdvContentValues> categories = CategoriesDb.getInstance().get(options);

            if (categories != null && categories.size() > 0)
            {
                for (FdvContentValues category : categories)
                {
                    // Filtre sur les catégories enregistrées.
                    if (!obj_ids.contains(category.getAsInteger("id"))) continue;

                    // Traduction colonnes.
                    category.translate(3);
                    LinearLayout.LayoutParams checkbox_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Each checkbox fills the width, with a 5 dip bottom margin before the next
                    // one.
                    checkbox_params.setMargins(0, 0, 0, Tools.dip(5));
                    CheckBox chk = (CheckBox) Const.main_activity.getLayoutInflater().inflate(R.layout.form_checkbox, null);
                    chk.setLayoutParams(checkbox_params);
                    chk.setText(category.getAsString("name"));
                    if (obj_ids.contains(category.getAsInteger("id")))
                    {
                        chk.setChecked(true);
                    }
                    // On the item_background cell colour, checkboxes and note views get a white
                    // background of their own.
                    if (cell_color == R.color.item_background)
                    {
                        chk.setBackgroundDrawable(ToolsRes.getDrawable(R.color.white));
                    }

                    chk.setEnabled(false);
                    viewHolder.report_widget.addView(chk);
                }
            }
        }
        // Les notes
        List<FdvContentValues> notes = ReportNotesDb.getInstance().get(data.getAsInteger("id"));
        if (notes.size() > 0)
        {
            viewHolder.report_widget.setVisibility(View.VISIBLE);
            for (int i = 0; i < notes.size(); i++)
            {
                // A fresh view id is generated per note and passed to getNotesView; the seek bar
                // is found later by this same id, so several notes in one row do not collide.
                int report_note_id = Tools.generateViewId();
                ViewGroup report_note = ReportDisplay.getNotesView(report_note_id, notes.get(i).getAsString("name"), notes.get(i).getAsInteger("value"));
                // On retrouve le label de la note
                TextView rate_seekbar_label = (TextView) report_note.findViewById(R.id.rate_text);
                // The note value is mapped to four labels: 0–2 step 1, 3–5 step 2, 6–7 step 3,
                // 8–10 step 4, e.g. 7 shows rate_step_3. Other values leave the label as
                // getNotesView set it.
                switch (notes.get(i).getAsInteger("value"))
                {
                    case 0:
                    case 1:
                    case 2:
                        rate_seekbar_label.setText(R.string.rate_step_1);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        rate_seekbar_label.setText(R.string.rate_step_2);
                        break;
                    case 6:
                    case 7:
                        rate_seekbar_label.setText(R.string.rate_step_3);
                        break;
                    case 8:
                    case 9:
                    case 10:
                        rate_seekbar_label.setText(R.string.rate_step_4);
                        break;
                }
                SeekBar seekbar = (SeekBar) report_note.findViewById(report_note_id);
                // Disabled so the rating is shown but cannot be changed from the list.
                seekbar.setEnabled(false);
                if (cell_color == R.color.item_background)
                {
                    report_note.setBackgroundDrawable(ToolsRes.getDrawable(R.color.white));
                }
                viewHolder.report_widget.addView(report_note);
            }
        }
        String comment  = data.getAsString("comments");
        viewHolder.report_name.setText(data.getAsString("type_name"));
        viewHolder.report_date.setText(Strings.convertDateEnToFr(data.getAsString("date_created")));
        // The author is shown as "moi" when the logged-in user's id equals author_id, otherwise by
        // author_name.
        viewHolder.report_author.setText((Authenticator.getUserId().equals(data.getAsInteger("author_id"))) ? "moi" : data.getAsString("author_name"));
        // commentaire
        if (!comment.trim().equals(""))
        {
            // The comment view, hidden earlier, is shown only when the comment is not blank after
            // trimming.
            viewHolder.report_comment.setVisibility(View.VISIBLE);
            viewHolder.report_comment.setText(comment);
        }
    }

    /**
     * report_toggle is the clickable header and report_content the part it shows or hides.
     */
    public static class ViewHolder
    {
        public LinearLayout report_widget;
        public RelativeLayout report_toggle;
        public RelativeLayout report_content;
        public TextView report_name;
        public TextView report_date;
        public TextView report_author;
        public TextView report_comment;
    }
}
