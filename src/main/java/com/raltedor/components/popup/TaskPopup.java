/*
 * Runs a step-by-step popup for one user, starting either at a menu that chooses between recording
 * a visit report and managing the visit, or directly at the list of report types. Each step builds
 * a new vertical layout and replaces the previous popup through show_popup. Previous and Next
 * buttons call the step methods again, so going back rebuilds a screen from the fields that hold
 * the choices made so far: type, ticked product ranges and note values. A report goes from its
 * type, through product ranges for type 1, then through notes if the type has criteria, to a
 * comment screen whose Next button writes the report, its linked objects and its notes, and
 * removes them all if an insert fails or nothing was entered. When Const.YUTO is set, the type
 * list also shows the current check-in, or a date, time and duration picker that saves a new
 * check-in whose id is later linked to the report.
 */
package com.raltedor.components.popup;

import android.animation.LayoutTransition;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.display.ReportDisplay;
import com.raltedor.components.display.UsrDisplay;
import com.raltedor.components.display.UsrMdlDisplay;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.CategoriesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.reports.CheckInDb;
import com.raltedor.includes.reports.ReportNotesDb;
import com.raltedor.includes.reports.ReportObjectsDb;
import com.raltedor.includes.reports.ReportTypeNotesDb;
import com.raltedor.includes.reports.ReportTypesDb;
import com.raltedor.includes.reports.ReportsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsIntent;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TaskPopup
{

    /**
     * usr_id selects the user the report or task is about, and check_in is an existing check-in id
     * or 0. Any initial_step other than STEP_REPORT_TYPES opens the option menu first. With a null
     * parent nothing is built and no popup appears.
     */
    public TaskPopup(ViewGroup parent, int usr_id, int check_in, int initial_step)
    {
        if (parent == null) return;

        // Must be set before any step runs, because addActions, the range checkboxes, the comment
        // field and the time picker all inflate layouts with it.
        inflater = Const.main_activity.getLayoutInflater();

        this.parent = parent;
        this.usr_id = usr_id;
        this.check_in = check_in;
        this.initial_step = initial_step;
        // Loaded once for the subtitle of the report type step; the phone call entry in show_opt2
        // loads its own copy at click time.
        this.user = UsersDb.getInstance().get_single(usr_id);

        if (initial_step != STEP_REPORT_TYPES)
        {
            show_opt();
        }
        else
        {
            show_report_types();
        }
    }

    /**
     * Every step starts from one of these: full width, height of its content and 10 dp padding on
     * each side. The type list and the time picker also use one each as inner containers.
     */
    private LinearLayout createVerticalWrapper()
    {
        LinearLayout.LayoutParams wrapper_params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout wrapper = new LinearLayout(Const.main_activity);
        wrapper.setLayoutParams(wrapper_params);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setPadding(Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10));
        wrapper.setFocusable(true);

        return wrapper;
    }

    private void show_popup(LinearLayout wrapper, String title)
    {
        show_popup(wrapper, title, "");
    }

    /**
     * Only one popup is open at a time. The current one is closed before its replacement is shown,
     * and the field keeps the new one so that a successful save can close it.
     */
    private void show_popup(LinearLayout wrapper, String title, String subtitle)
    {
        if (popup != null)
        {
            popup.close();
        }

        popup = new Popup(title, subtitle, wrapper);
        popup.shadow_is_clicable(false);
        popup.show(parent, true);
    }

    private TextView addTextView(String text, View.OnClickListener onclick_listener)
    {
        return addTextView(text, onclick_listener, null);
    }

    /**
     * Default look for list entries: the item background with the normal text color.
     */
    private TextView addTextView(String text, View.OnClickListener onclick_listener, Bundle tag)
    {
        Bundle styles = new Bundle();
        styles.putInt("backgroundColor", R.color.item_background);
        styles.putInt("textColor", R.color.text);

        return addTextView(text, onclick_listener, tag, styles);
    }

    /**
     * Colors are read from the Bundle as resource ids. A missing key, or a value of 0 or less,
     * leaves the view's own color. The optional Bundle tag carries data for the click listener, as
     * the report type entries do with type_id and type_name.
     */
    private TextView addTextView(String text, View.OnClickListener onclick_listener, Bundle tag, @NonNull Bundle styles)
    {
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.setMargins(0, 0, 0, Tools.dip(5));

        TextView textview  = new TextView(MainApplication.getAppContext());
        textview.setText(text);
        textview.setLayoutParams(params3);
        textview.setClickable(true);
        textview.setPadding(Tools.dip(20), Tools.dip(15), Tools.dip(15), Tools.dip(15));
        textview.setOnClickListener(onclick_listener);

        if (styles.containsKey("backgroundColor") && styles.getInt("backgroundColor") > 0)
        {
            textview.setBackgroundColor(ToolsRes.getColor(styles.getInt("backgroundColor")));
        }
        if (styles.containsKey("textColor") && styles.getInt("textColor") > 0)
        {
            textview.setTextColor(ToolsRes.getColor(styles.getInt("textColor")));
        }

        // Stored with the plain setTag, which is separate from the keyed TAG_VIEW tag that the
        // action buttons use.
        textview.setTag(tag);

        return textview;
    }

    /**
     * Add action buttons
     */
    private RelativeLayout addActions(View.OnClickListener onclick_listener_next, View.OnClickListener onclick_listener_previous, ViewGroup wrapper)
    {
        // Builds the bottom row of a step, with Next pinned right and Previous pinned left. A null
        // listener leaves that button out, so addActions(null, null, w) gives an empty padded row.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout wrapper2 = new RelativeLayout(Const.main_activity);
        wrapper2.setPadding(0, Tools.dip(10), 0, Tools.dip(10));
        wrapper2.setLayoutParams(params2);

        if (onclick_listener_next != null)
        {

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            Button b = (Button) inflater.inflate(R.layout.btn_upd, null);
            b.setLayoutParams(params);
            b.setText("Suivant");
            // Each button carries the step's wrapper under TAG_VIEW so its listener can find views
            // of that step. The comment step relies on this to read its text field.
            b.setTag(R.string.TAG_VIEW, wrapper);
            b.setOnClickListener(onclick_listener_next);
            wrapper2.addView(b);
        }

        if (onclick_listener_previous != null)
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            Button b = (Button) inflater.inflate(R.layout.btn_upd, null);
            b.setLayoutParams(params);
            b.setText("Précédent");
            b.setOnClickListener(onclick_listener_previous);
            b.setTag(R.string.TAG_VIEW, wrapper);
            wrapper2.addView(b);
        }

        return wrapper2;
    }

    /******************
     * Reset data     *
     ******************/

    private void resetData()
    {
        // Only this method clears the selections, and only the type list calls it. So ticked
        // ranges and notes survive moves back and forth between the later steps, but a new pass
        // through the type list starts empty.
        prd_cat_checked = new ArrayList<>();
        prd_cat_comment_view_id = 0;
        type_id = 0;
        type_name = "";
        notes = new HashMap<>();
    }

    /*******************************************
     * Ask for report or manage visit          *
     * *****************************************/

    private void show_opt()
    {
        // Top-level menu with two entries. Its action row has no buttons, and the report entry
        // leads to the type list, whose Previous button returns here.
        LinearLayout wrapper = createVerticalWrapper();

        String text = ToolsRes.getString(R.string.report_visit);

        wrapper.addView(addTextView(text, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                show_report_types();
            }
        }));

        text = ToolsRes.getString(R.string.task_manage_visit);

        wrapper.addView(addTextView(text, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                show_opt2();
            }
        }));

        // With both listeners null this adds only an empty padded row at the bottom.
        wrapper.addView(addActions(null, null, wrapper));

        show_popup(wrapper, "Que souhaitez vous enregistrer ?");
    }

    /************************
     * 1- SELECT REPORT TYPE
     *************************/

    /**
     *  Reports, liste of report types
     */
    private void show_report_types()
    {
        resetData();

        LinearLayout wrapper = createVerticalWrapper();

        // The check-in label goes first, above the type list. It adds nothing unless YUTO is on
        // and a known check-in record exists.
        show_check_in(wrapper);

        List<FdvContentValues> list = ReportTypesDb.getInstance().get();

        // Kept in a field because the time selector inserts its button row at the top of it and
        // hides or shows it as a whole.
        wrapper_types = createVerticalWrapper();

        if (list.size() > 0)
        {
            int cat_id = 0;

            // A group header is added each time rtg_id differs from the previous item's, starting
            // from 0. Items of one group share a single header only when they are next to each
            // other in the list, and leading items with rtg_id 0 get no header because cat_id
            // already equals 0.
            for (int y = 0; y < list.size(); y++)
            {
                FdvContentValues item = list.get(y);

                if (cat_id != item.getAsInteger("rtg_id"))
                {
                    String[] types = MainApplication.getAppContext().getResources().getStringArray(R.array.report_type_groups);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, Tools.dip(5));

                    TextView textview = new TextView(MainApplication.getAppContext());
                    textview.setLayoutParams(params);
                    textview.setPadding(Tools.dip(5), Tools.dip(10), Tools.dip(5), 0);
                    textview.setTextColor(ToolsRes.getColor(R.color.black));

                    // A positive rtg_id n takes entry n - 1 of report_type_groups, so group 1
                    // shows the first entry and group 3 the third. An rtg_id of 0 or less shows
                    // Autres.
                    if (item.getAsInteger("rtg_id") > 0)
                    {
                        textview.setText(types[item.getAsInteger("rtg_id") - 1]);
                    }
                    else
                    {
                        textview.setText("Autres");
                    }

                    wrapper_types.addView(textview);

                    cat_id = item.getAsInteger("rtg_id");
                }

                // The type's id and name travel in the view tag and are copied into type_id and
                // type_name only on click, just before show_report reads them.
                Bundle tag = new Bundle();
                tag.putString("type_name", item.getAsString("name"));
                tag.putInt("type_id", item.getAsInteger("id"));

                TextView text = addTextView(item.getAsString("name"), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Bundle tag = (Bundle) v.getTag();
                        if (tag != null)
                        {
                            type_name = tag.getString("type_name");
                            type_id = tag.getInt("type_id");

                            show_report();
                        }

                    }
                }, tag);

                wrapper_types.addView(text);
            }
        }

        wrapper.addView(wrapper_types);

        // Must run after wrapper_types exists, because the selector inserts its opening button row
        // into it and toggles its visibility. The picker itself is added to wrapper, below the
        // list.
        show_time_seletor(wrapper);

        // When the wizard was opened directly on this step there is no menu to go back to, so
        // Previous is left out.
        View.OnClickListener onclick_previous = (initial_step == STEP_REPORT_TYPES) ? null : new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                show_opt();
            }
        };

        // The action row goes inside wrapper_types, so it is hidden along with the list while the
        // time picker is open.
        wrapper_types.addView(addActions(null, onclick_previous, wrapper_types));

        show_popup(wrapper, "Rapport de visite", UsrDisplay.getUsrName(user));
    }


    /*************
     * 2- REPORT
     *************/

    /**
     * Show the product ranges to tick for type 1, the notation otherwise
     */
    private void show_report()
    {
        // Previous from the range list returns to the type list, which calls resetData and so
        // drops the ticked ranges.
        final View.OnClickListener onclick_previous = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                show_report_types();
            }
        };

        LinearLayout wrapper = createVerticalWrapper();

        // Only type 1 asks for product ranges. Every other type goes straight to the notes, whose
        // Previous also returns to the type list.
        if (type_id != 1)
        {
            show_report_notation(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    show_report_types();
                }
            });

            return;
        }

        String title = type_name + " : Gammes de produits présentées";

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, Tools.dip(5));

        // Const.ord_usr_id is switched to this user only while the categories are fetched and
        // translated. It is restored right after the loop, so code that reads it later sees its
        // earlier value.
        int ord_usr_id = Const.ord_usr_id;
        Const.ord_usr_id = usr_id;

        Bundle where = new Bundle();
        where.putInt("parent", ConfigDb.getInt("cat_root"));
        // Lists the children of the category configured as cat_root. A null or empty result leaves
        // only the action row on this screen.
        List<FdvContentValues> cats = CategoriesDb.getInstance().get(where);

        if (cats != null && cats.size() > 0)
        {
            for (FdvContentValues cat : cats)
            {
                cat.translate(3);

                CheckBox checkbox = (CheckBox) inflater.inflate(R.layout.form_checkbox, null);
                checkbox.setText(cat.getAsString("name"));
                checkbox.setLayoutParams(params);
                // The category id is stored on the checkbox under TAG_CAT_ID so the listener can
                // read it back.
                checkbox.setTag(R.string.TAG_CAT_ID, cat.getAsInteger("id"));
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Keeps prd_cat_checked free of duplicates: an id is added only when the
                        // box is checked and the id is absent, and removed only when the box is
                        // unchecked and the id is present.
                        Integer checkbox_value = (Integer) buttonView.getTag(R.string.TAG_CAT_ID);

                        if (prd_cat_checked.contains(checkbox_value))
                        {
                            if (!isChecked)
                            {
                                prd_cat_checked.remove(checkbox_value);
                            }
                        }
                        else
                        {
                            if (isChecked)
                            {
                                prd_cat_checked.add(checkbox_value);
                            }
                        }
                    }
                });

                // recreate check
                if (prd_cat_checked.contains(cat.getAsInteger("id")))
                {
                    // setChecked fires the listener set above, but the id is already in the list,
                    // so it is not added twice. This restores the ticks when Previous comes back
                    // from the notes.
                    checkbox.setChecked(true);
                }

                wrapper.addView(checkbox);
            }
        }

        // Restores the value saved before the category query.
        Const.ord_usr_id = ord_usr_id;

        View.OnClickListener onclick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // At least one range must be ticked before the notes open; otherwise an error is
                // shown and the screen stays as it is.
                if (prd_cat_checked.size() == 0)
                {
                    Tools.alertError("Veuillez sélectionner une gamme de produit");
                }
                else
                {
                    // Previous from the notes rebuilds this screen, whose checkboxes come back
                    // ticked from prd_cat_checked.
                    show_report_notation(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            show_report();
                        }
                    });
                }
            }
        };

        wrapper.addView(addActions(onclick, onclick_previous, wrapper));

        show_popup(wrapper, title);
    }

    /**
     * onclick_previous is the step that led here: the range list for type 1, the type list
     * otherwise. It is passed on so that the comment step can come back here and still go further
     * back from this screen.
     */
    private void show_report_notation(View.OnClickListener onclick_previous)
    {
        ReportTypeNotesDb db = ReportTypeNotesDb.getInstance();

        // db.get(0, type_id) gives the note criteria for this report type. With none, the notes
        // screen is skipped and the comment screen receives the same Previous.
        List<FdvContentValues> list = db.get(0, type_id);

        if (list.size() > 0)
        {
            LinearLayout wrapper = createVerticalWrapper();

            for (int i = 0; i < list.size(); i++)
            {
                // Each criterion starts at 5, and that default goes into notes immediately, so
                // every criterion shown is saved even if its slider is never touched. A value
                // already in notes, from an earlier visit to this screen, takes precedence.
                int val = 5;

                if (notes.containsKey(list.get(i).getAsInteger("id")))
                {
                    val = notes.get(list.get(i).getAsInteger("id"));
                }
                else
                {
                    this.notes.put(list.get(i).getAsInteger("id"), 5);
                }

                // A fresh view id for each slider lets findViewById locate it inside the view that
                // ReportDisplay returns.
                int id = Tools.generateViewId();

                ViewGroup view = ReportDisplay.getNotesView(id, list.get(i).getAsString("name"), val);

                final TextView text = (TextView) view.findViewById(R.id.rate_text);

                SeekBar seekBar = (SeekBar) view.findViewById(id);
                seekBar.setProgress(val);

                // The label follows the same 0–2, 3–5, 6–7 and 8–10 steps as the listener below.
                text.setText(val <= 2 ? R.string.rate_step_1 : val <= 5 ? R.string.rate_step_2 : val <= 7 ? R.string.rate_step_3 : R.string.rate_step_4);

                // The criterion id is kept on the slider so the listener knows which entry of
                // notes to write.
                seekBar.setTag(list.get(i).getAsInteger("id"));

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only the label follows the drag. For example, progress 7 shows
                        // rate_step_3 and 8 shows rate_step_4. Values outside 0 to 10 match no
                        // case and leave the label unchanged.
                        switch (progress)
                        {
                            case 0:
                            case 1:
                            case 2:
                                text.setText(R.string.rate_step_1);
                                break;

                            case 3:
                            case 4:
                            case 5:
                                text.setText(R.string.rate_step_2);
                                break;

                            case 6:
                            case 7:
                                text.setText(R.string.rate_step_3);
                                break;

                            case 8:
                            case 9:
                            case 10:
                                text.setText(R.string.rate_step_4);
                                break;
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // The value is committed to notes only when a touch drag ends. A
                        // setProgress call from code changes the slider but not the stored note.
                        notes.put((Integer) seekBar.getTag(), seekBar.getProgress());
                    }
                });

                wrapper.addView(view);
            }

            wrapper.addView(addActions(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The comment step's Previous rebuilds this screen with the original Previous,
                    // so the chain back to the range list or type list is kept. The slider values
                    // come back from notes.
                    show_report_comment(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            show_report_notation(onclick_previous);
                        }
                    });
                }
            }, onclick_previous, wrapper));

            show_popup(wrapper, type_name + " : Notes");
        }
        else
        {
            show_report_comment(onclick_previous);
        }
    }

    private void show_report_comment(View.OnClickListener onclick_previous)
    {
        LinearLayout wrapper = createVerticalWrapper();

        // Kept in a field so the Next listener, which reaches this step only through the button's
        // TAG_VIEW wrapper, can find this text field by id.
        prd_cat_comment_view_id = Tools.generateViewId();

        EditText edittext = (EditText) inflater.inflate(R.layout.form_edittext, null);
        edittext.setId(prd_cat_comment_view_id);
        edittext.setSingleLine(false);
        edittext.setLines(5);
        wrapper.addView(edittext);

        wrapper.addView(addActions(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LinearLayout wrapper = (LinearLayout) v.getTag(R.string.TAG_VIEW);

                EditText edittext = (EditText) wrapper.findViewById(prd_cat_comment_view_id);

                // has_error becomes true when any child row insert returns -1. is_empty stays true
                // until at least one range or note row has been attempted.
                Boolean has_error = false;
                Boolean is_empty = true;

                ContentValues data = new ContentValues();

                data.put("rpr_rpt_id", type_id);
                data.put("rpr_usr_id", usr_id);
                data.put("rpr_author_id", Authenticator.getUserId());
                data.put("rpr_author_name", "moi");
                data.put("rpr_comments", edittext.getText().toString());
                data.put("rpr_date_created", Strings.getCurrentDatetime());

                // The report row is inserted first because every object row and note row needs its
                // id. If the id is 0 or less, nothing else happens and no message is shown.
                int report_id = ReportsDb.getInstance().add_row(data);

                if (report_id > 0)
                {
                    // A known check-in, passed to the constructor or saved from the time picker,
                    // is linked to the report as an object row with class 112 and zero second and
                    // third object ids.
                    if (check_in > 0)
                    {
                        ContentValues check_in_data = new ContentValues();
                        check_in_data.put("rpro_rpr_id", report_id);
                        check_in_data.put("rpro_cls_id", 112);
                        check_in_data.put("rpro_obj_id_0", check_in);
                        check_in_data.put("rpro_obj_id_1", 0);
                        check_in_data.put("rpro_obj_id_2", 0);

                        if (ReportObjectsDb.getInstance().add_row(check_in_data) == -1)
                        {
                            has_error = true;
                        }
                    }

                    // Only type 1 collects ranges. Each ticked category id becomes its own object
                    // row with class 3.
                    if (type_id == 1)
                    {
                        for (int i = 0; i < prd_cat_checked.size(); i++)
                        {
                            ContentValues catdata = new ContentValues();
                            catdata.put("rpro_rpr_id", report_id);
                            catdata.put("rpro_cls_id", 3);
                            catdata.put("rpro_obj_id_0", prd_cat_checked.get(i));
                            catdata.put("rpro_obj_id_1", 0);
                            catdata.put("rpro_obj_id_2", 0);

                            if (ReportObjectsDb.getInstance().add_row(catdata) == -1)
                            {
                                has_error = true;
                            }

                            is_empty = false;
                        }
                    }

                    // Notes are not written once an earlier insert has failed, because the whole
                    // report is then removed below.
                    if (!has_error && notes.size() > 0)
                    {
                        for (Map.Entry<Integer, Integer> entry : notes.entrySet())
                        {
                            ContentValues note_data = new ContentValues();
                            note_data.put("rprn_rpr_id", report_id);
                            note_data.put("rprn_rptn_id", entry.getKey());
                            note_data.put("rprn_value", entry.getValue());

                            if (ReportNotesDb.getInstance().add_row(note_data) == -1)
                            {
                                has_error = true;
                            }

                            is_empty = false;
                        }
                    }

                    // && binds tighter than ||, so the report is removed when an insert failed, or
                    // when it has no range, no note and a blank comment. For example, a type with
                    // two criteria always has two notes from the defaults, so a blank comment
                    // still saves it. A type other than 1 with no criteria and a blank comment is
                    // removed, and the user is asked for a comment.
                    if (is_empty && edittext.getText().toString().trim().equals("") || has_error)
                    {
                        // Removes the report row, then its object rows and note rows by report id.
                        // The popup stays open with the comment kept, and pressing Next again
                        // inserts a new report.
                        ReportsDb.getInstance().del_row(report_id);
                        ReportObjectsDb.getInstance().del(report_id);
                        ReportNotesDb.getInstance().del_row(report_id);

                        if (is_empty)
                        {
                            Tools.alertError("Veuillez saisir un commentaire.");
                        }
                        else
                        {
                            Tools.alertError("Erreur lors de l'enregistrement du rapport. Veuillez réessayer");
                        }
                    }
                    else
                    {
                        // Only on success does the popup close, after the user's broadcast key has
                        // been notified.
                        Tools.alertSuccess("Rapport ajouté");
                        Tools.sendBroadcast("UserFragment-" + usr_id, null);
                        popup.close();
                    }
                }
            }
        }, onclick_previous, wrapper));

        show_popup(wrapper, type_name + " : Commentaire");
    }

    /****************
     * 2- OPT 2 : Manage visit
     *******************/

    private void show_opt2()
    {
        // Visit management menu. Each entry hands off to the calendar through ToolsIntent and
        // leaves this popup open behind it; Previous returns to the option menu.
        LinearLayout wrapper = createVerticalWrapper();

        String text = ToolsRes.getString(R.string.task_get_appointment);

        wrapper.addView(addTextView(text, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                UsersDb.getInstance().get_single(usr_id);

                ToolsIntent.openCalendar();
            }
        }));

        text = ToolsRes.getString(R.string.task_phone_call);

        wrapper.addView(addTextView(text, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reloads the user at click time and lists only the non-empty numbers in the task
                // description, one per line. With neither number set, the description is empty.
                FdvContentValues user = UsersDb.getInstance().get_single(usr_id);

                String description = "";

                if (!user.getAsString("phone").equals(""))
                {
                    description += "Téléphone fixe : " + user.getAsString("phone") + "\n";
                }

                if (!user.getAsString("mobile").equals(""))
                {
                    description += "Téléphone mobile : " + user.getAsString("mobile") + "\n";
                }

                // The task title is the phone call label, then " : ", then the user's display
                // name.
                ToolsIntent.openCalendarNewTask(ToolsRes.getString(R.string.task_phone_call) + " : " + UsrDisplay.getUsrName(user), description);
            }
        }));

        text = ToolsRes.getString(R.string.task_delay_appointment);

        wrapper.addView(addTextView(text, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ToolsIntent.openCalendar();
            }
        }));

        text = ToolsRes.getString(R.string.task_cancel_appointment);

        wrapper.addView(addTextView(text, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ToolsIntent.openCalendar();
            }
        }));

        wrapper.addView(addActions(null, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                show_opt();
            }
        }, wrapper));

        text = ToolsRes.getString(R.string.task_manage_visit);

        show_popup(wrapper, text);
    }

    private void show_opt5()
    {
        // Shows one view for each module id in the fdv_usr_mdl_editable config list, in list
        // order, and skips ids whose view is null. Previous returns to the option menu.
        LinearLayout wrapper = createVerticalWrapper();

        List<Integer> fdv_usr_mdl_editable = ConfigDb.getListInteger("fdv_usr_mdl_editable");

        if (fdv_usr_mdl_editable.size() > 0)
        {
            for (int i = 0; i < fdv_usr_mdl_editable.size(); i++)
            {
                UsrMdlDisplay mdl = new UsrMdlDisplay(usr_id, fdv_usr_mdl_editable.get(i));

                View view = mdl.getView();

                if (view != null)
                {
                    wrapper.addView(view);
                }
            }
        }

        wrapper.addView(addActions(null, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                show_opt();
            }
        }, wrapper));

        show_popup(wrapper, "Avancés");
    }




    /*************
     * CHECK IN
     ************/

    /**
     * Show check in in popup if one is available
     */
    private void show_check_in(ViewGroup wrapper)
    {
        // The check-in label is shown only when YUTO is on.
        if (!Const.YUTO) return;

        // 0 means there is no check-in. A submit from the time picker replaces it with the new id,
        // so the label appears the next time the type list is built.
        if (check_in == 0) return;

        FdvContentValues check = CheckInDb.getInstance().get_single(check_in);

        if (check == null) return;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, Tools.dip(5));

        TextView textview = new TextView(MainApplication.getAppContext());
        textview.setLayoutParams(params);
        textview.setPadding(Tools.dip(5), Tools.dip(10), Tools.dip(5), 0);
        textview.setTextColor(ToolsRes.getColor(R.color.black));
        // The label is Check-in followed by the record's date_start_en value converted to French
        // text.
        textview.setText(String.valueOf("Check-in " + Strings.convertDateEnToFrenchTxt(check.getAsString("date_start_en"))));
        wrapper.addView(textview);
    }

    /**
     * Holds the years shown by year_picker, last year then this year. A picker index is turned
     * back into a year through this list.
     */
    private List<String> year_list;
    /**
     * The pickers are created again on each call of show_time_seletor and read one another from
     * their listeners.
     */
    private NumberPicker delay_picker;
    private NumberPicker day_picker;
    private NumberPicker month_picker;
    private NumberPicker year_picker;
    private NumberPicker hour_picker;
    private NumberPicker minute_picker;

    /**
     * Start as detached views. show_time_seletor replaces them with the Date and Durée tabs, and
     * the listeners always use whichever view the field holds at that moment.
     */
    private TextView b1_t = new TextView(MainApplication.getAppContext());
    private TextView b2_t = new TextView(MainApplication.getAppContext());

    /**
     * Becomes true after any date or time picker edit. From then on the delay picker no longer
     * moves the start, and submit starts from c instead of cc_temp. It is never set back to false.
     */
    private boolean change = false;
    /**
     * c is the start the user edits. cc_temp is now minus the chosen duration and is used as the
     * start while change is false.
     */
    private Calendar c, cc_temp;
    /**
     * Shows the chosen start next to the Saisir temps button after submit.
     */
    private TextView report_time;
    /**
     * Holds the picker layout, hidden until Saisir temps is pressed.
     */
    LinearLayout wrapper_time_picker;

    /**
     * Show selector to enter a custom time, defaulting to now minus one period
     */
    private void show_time_seletor(LinearLayout wrapper)
    {
        // Also skipped when a check-in already exists, so once one has been saved the type list
        // offers no time entry.
        if (!Const.YUTO) return;

        if (check_in > 0) return;

        wrapper_time_picker = createVerticalWrapper();
        wrapper_time_picker.setVisibility(View.GONE);

        // c and cc both start as now. c is edited by the pickers, while cc stays fixed and sets
        // the upper limit for day, month and year.
        c = Calendar.getInstance();
        final Calendar cc = Calendar.getInstance();

        LinearLayout edit_picker = (LinearLayout) inflater.inflate(R.layout.report_datetime, null, false);

        delay_picker = (NumberPicker) edit_picker.findViewById(R.id.delay_picker);
        delay_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        delay_picker.setMinValue(0);
        delay_picker.setMaxValue(7); // up to 2 hours
        delay_picker.setWrapSelectorWheel(false);
        delay_picker.setValue(0);
        delay_picker.setFormatter(new NumberPicker.Formatter()
        {
            @Override
            public String format(int value)
            {

                // Delay value v stands for v + 1 quarter hours: 0 shows 15 minutes, 3 shows one
                // hour and 7 shows two hours.
                return Strings.convert_seconds_to_time((value + 1) * 60 * 15);
            }
        });

        // The default start is now minus the duration, so the visit ends now. With value 0, the
        // start is 15 minutes ago.
        cc_temp = (Calendar) c.clone();
        cc_temp.add((Calendar.SECOND), -(delay_picker.getValue() + 1) * 60 * 15);

        delay_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Until a date or time field has been edited, a new duration moves the start so
                // that it still ends now, and copies that start into every picker. For example, at
                // 10:00 value 3 (one hour) sets the pickers to 09:00. After an edit, only the
                // Durée label changes.
                if (!change)
                {
                    cc_temp = (Calendar) c.clone();
                    cc_temp.add((Calendar.SECOND), -(newVal + 1) * 60 * 15);

                    day_picker.setValue(cc_temp.get(Calendar.DAY_OF_MONTH));
                    month_picker.setValue(cc_temp.get(Calendar.MONTH));
                    year_picker.setValue(cc_temp.get(Calendar.YEAR));
                    hour_picker.setValue(cc_temp.get(Calendar.HOUR_OF_DAY));
                    minute_picker.setValue(cc_temp.get(Calendar.MINUTE));

                    day_picker.invalidate();
                    month_picker.invalidate();
                    year_picker.invalidate();
                    hour_picker.invalidate();
                    minute_picker.invalidate();

                    b1_t.setText(String.valueOf("Date: " + Strings.convertDateEnToFrenchTxt(Strings.convertDateJavaToEN(cc_temp.getTime()))));
                }

                // The Durée tab is refreshed on every change, whether or not the start follows it.
                b2_t.setText(String.valueOf("Durée: " + Strings.convert_seconds_to_time((delay_picker.getValue() + 1) * 60 * 15)));
            }
        });

        // step the picker once through its internal method
        try
        {
            // Looks up a non-public NumberPicker method by name. If it is missing or throws, the
            // stack trace is printed and setup continues with the picker's current value.
            Method method = delay_picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(delay_picker, true);
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }

        // Days first run from 1 to today's day, so no later day of the current month can be
        // picked.
        day_picker = (NumberPicker) edit_picker.findViewById(R.id.day_picker);
        day_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        day_picker.setMinValue(1);
        day_picker.setMaxValue(c.get(Calendar.DAY_OF_MONTH));
        day_picker.setWrapSelectorWheel(false);
        day_picker.setValue(cc_temp.get(Calendar.DAY_OF_MONTH));
        day_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Sets only the day of c. The month and year listeners change the allowed day
                // range.
                change = true;
                c.set(Calendar.DAY_OF_MONTH, newVal);
                b1_t.setText(String.valueOf("Date: " + Strings.convertDateEnToFrenchTxt(Strings.convertDateJavaToEN(c.getTime()))));
            }
        });

        day_picker.setFormatter(new NumberPicker.Formatter()
        {
            @Override
            public String format(int value)
            {
                // Each day shows the capitalised weekday name for that day in c's month and year,
                // followed by the number.
                Calendar cc = (Calendar) c.clone();
                cc.set(Calendar.DAY_OF_MONTH, value);

                String str = Strings.ucfirst(cc.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
                str += " " + value;

                return str;
            }
        });

        try
        {
            Method method = day_picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(day_picker, true);
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }

        // Months use Calendar's 0-based numbers, with 0 for January, up to the current month.
        month_picker = (NumberPicker) edit_picker.findViewById(R.id.month_picker);
        month_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        month_picker.setMinValue(0);
        month_picker.setMaxValue(c.get(Calendar.MONTH));
        month_picker.setWrapSelectorWheel(false);
        month_picker.setValue(cc_temp.get(Calendar.MONTH) + 1);

        month_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                change = true;

                // Adding the difference keeps c in the chosen month: a 31st becomes the 30th of a
                // 30-day month instead of spilling into the next one.
                c.add(Calendar.MONTH, newVal - c.get(Calendar.MONTH));

                // In the current month or later of the current year or later, the day limit is
                // today's day and a later day of c is pulled back to it. Otherwise it allows the
                // whole month, such as 29 for February of a leap year.
                if (newVal + 1 >= (cc.get(Calendar.MONTH) + 1) && c.get(Calendar.YEAR) >= cc.get(Calendar.YEAR))
                {
                    c.set(Calendar.DAY_OF_MONTH, Math.min(c.get(Calendar.DAY_OF_MONTH), cc.get(Calendar.DAY_OF_MONTH)));
                    day_picker.setMaxValue(cc.get(Calendar.DAY_OF_MONTH));
                }
                else
                {
                    day_picker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
                }

                b1_t.setText(String.valueOf("Date: " + Strings.convertDateEnToFrenchTxt(Strings.convertDateJavaToEN(c.getTime()))));
                day_picker.invalidate();
            }
        });

        month_picker.setFormatter(new NumberPicker.Formatter()
        {
            @Override
            public String format(int value)
            {
                // The name comes from a calendar of the current year set to that month, short
                // form, in the default locale, capitalised.
                Calendar cc = Calendar.getInstance();
                cc.set(Calendar.MONTH, value);

                return Strings.ucfirst(cc.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
            }
        });

        try
        {
            Method method = month_picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(month_picker, true);
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }

        // Index 0 is last year and 1 is this year; the labels come from displayed values.
        year_picker = (NumberPicker) edit_picker.findViewById(R.id.year_picker);
        year_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        year_picker.setMinValue(0);
        year_picker.setMaxValue(1);

        year_list = new ArrayList<>();
        for (int i = c.get(Calendar.YEAR) - 1; i <= c.get(Calendar.YEAR); i++)
        {
            year_list.add(String.valueOf(i));
        }

        year_picker.setDisplayedValues(year_list.toArray(new String[0]));
        year_picker.setWrapSelectorWheel(false);
        // Selects the index of cc_temp's year. For example, just after midnight on January 1st the
        // 15-minute default falls in the previous year, which is index 0.
        year_picker.setValue(year_list.indexOf(String.valueOf(cc_temp.get(Calendar.YEAR))));

        year_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                change = true;

                c.set(Calendar.YEAR, Integer.valueOf(year_list.get(newVal)));

                // Choosing this year clamps c to today and caps both pickers there. For example,
                // with today 10 June and c on 20 August of last year, c's day is pulled to 10 and
                // its month to June. Choosing last year opens the full range, with the month
                // maximum at 11 from getActualMaximum.
                if (c.get(Calendar.MONTH) >= cc.get(Calendar.MONTH) && Integer.valueOf(year_list.get(newVal)) >= cc.get(Calendar.YEAR))
                {
                    if (c.get(Calendar.DAY_OF_MONTH) > cc.get(Calendar.DAY_OF_MONTH))
                    {
                        c.set(Calendar.DAY_OF_MONTH, cc.get(Calendar.DAY_OF_MONTH));
                        day_picker.setValue(cc.get(Calendar.DAY_OF_MONTH));
                    }

                    if (c.get(Calendar.MONTH) > cc.get(Calendar.MONTH))
                    {
                        c.set(Calendar.MONTH, cc.get(Calendar.MONTH));
                        month_picker.setValue(cc.get(Calendar.MONTH));
                    }

                    day_picker.setMaxValue(cc.get(Calendar.DAY_OF_MONTH));
                    month_picker.setMaxValue(cc.get(Calendar.MONTH));
                }
                else
                {
                    // Last year, or an earlier month of this year, allows every day of c's month
                    // and every month.
                    day_picker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
                    month_picker.setMaxValue(c.getActualMaximum(Calendar.MONTH));
                }

                b1_t.setText(String.valueOf("Date: " + Strings.convertDateEnToFrenchTxt(Strings.convertDateJavaToEN(c.getTime()))));
                day_picker.invalidate();
                month_picker.invalidate();
            }
        });

        hour_picker = (NumberPicker) edit_picker.findViewById(R.id.hour_picker);
        hour_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hour_picker.setMinValue(0);
        hour_picker.setMaxValue(23);
        hour_picker.setWrapSelectorWheel(false);

        hour_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Hour and minute write directly into c and refresh the Date tab. Only the 0 to 23
                // and 0 to 59 ranges limit them.
                change = true;
                c.set(Calendar.HOUR_OF_DAY, newVal);
                b1_t.setText(String.valueOf("Date: " + Strings.convertDateEnToFrenchTxt(Strings.convertDateJavaToEN(c.getTime()))));
            }
        });

        hour_picker.setValue(cc_temp.get(Calendar.HOUR_OF_DAY));

        minute_picker = (NumberPicker) edit_picker.findViewById(R.id.minute_picker);
        minute_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minute_picker.setMinValue(0);
        minute_picker.setMaxValue(59);
        minute_picker.setWrapSelectorWheel(false);
        minute_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                change = true;
                c.set(Calendar.MINUTE, newVal);
                b1_t.setText(String.valueOf("Date: " + Strings.convertDateEnToFrenchTxt(Strings.convertDateJavaToEN(c.getTime()))));
            }
        });

        minute_picker.setValue(cc_temp.get(Calendar.MINUTE));

        minute_picker.setFormatter(new NumberPicker.Formatter()
        {
            @Override
            public String format(int value)
            {
                // %02d pads single digits, so 5 shows as 05.
                return String.format("%02d", value);
            }
        });

        wrapper_time_picker.addView(edit_picker);
        wrapper.addView(wrapper_time_picker);

        Bundle button_styles = new Bundle();
        // White on primary marks the selected tab. The Durée tab starts selected because the delay
        // section is the one visible at first.
        button_styles.putInt("textColor", R.color.white);
        button_styles.putInt("backgroundColor", R.color.primary);

        final LinearLayout datetime_wrapper = (LinearLayout) edit_picker.findViewById(R.id.datetime_wrapper);
        // Animates the date section's layout as its children change.
        LayoutTransition transition = new LayoutTransition();
        datetime_wrapper.setLayoutTransition(transition);

        final LinearLayout delay_wrapper = (LinearLayout) edit_picker.findViewById(R.id.delay_wrapper);
        delay_wrapper.setVisibility(View.VISIBLE);

        b1_t = addTextView(String.valueOf("Date: " + Strings.convertDateEnToFrenchTxt(Strings.convertDateJavaToEN(cc_temp.getTime()))), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The Date tab shows the date section, hides the delay section and swaps the two
                // tabs' colors; the Durée tab below does the opposite.
                datetime_wrapper.setVisibility(View.VISIBLE);
                delay_wrapper.setVisibility(View.GONE);

                b1_t.setTextColor(ToolsRes.getColor(R.color.white));
                b1_t.setBackgroundColor(ToolsRes.getColor(R.color.primary));
                b2_t.setTextColor(ToolsRes.getColor(R.color.text));
                b2_t.setBackgroundColor(ToolsRes.getColor(R.color.item_background));
            }
        }, null);

        b2_t = addTextView(String.valueOf("Durée: " + Strings.convert_seconds_to_time((delay_picker.getValue() + 1) * 60 * 15)), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                datetime_wrapper.setVisibility(View.GONE);
                delay_wrapper.setVisibility(View.VISIBLE);

                b2_t.setTextColor(ToolsRes.getColor(R.color.white));
                b2_t.setBackgroundColor(ToolsRes.getColor(R.color.primary));
                b1_t.setTextColor(ToolsRes.getColor(R.color.text));
                b1_t.setBackgroundColor(ToolsRes.getColor(R.color.item_background));
            }
        }, null, button_styles);

        // Inserted at child positions 0 and 2 of the inflated layout, so the Date tab comes first,
        // then the layout's original first child, then the Durée tab.
        edit_picker.addView(b1_t, 0);
        edit_picker.addView(b2_t, 2);

        LinearLayout wrapper2 = new LinearLayout(MainApplication.getAppContext());
        wrapper2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button b = new Button(MainApplication.getAppContext());
        b.setText(String.valueOf("Saisir temps"));
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the picker and hides the whole type list, including its action row.
                wrapper_time_picker.setVisibility(View.VISIBLE);
                wrapper_types.setVisibility(View.GONE);
            }
        });
        wrapper2.addView(b);

        report_time = new TextView(MainApplication.getAppContext());
        report_time.setTextColor(ToolsRes.getColor(R.color.black));
        report_time.setPadding(20, 0, 0, 0);
        wrapper2.addView(report_time);

        // Index 0 puts this button row above the group headers and type entries.
        wrapper_types.addView(wrapper2, 0);

        Button cancel = (Button) edit_picker.findViewById(R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel puts c back to now and returns to the type list without saving anything.
                c = Calendar.getInstance();
                wrapper_time_picker.setVisibility(View.GONE);
                wrapper_types.setVisibility(View.VISIBLE);
            }
        });

        Button submit = (Button) edit_picker.findViewById(R.id.submit);

        submit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Calendar _c;
                ContentValues check_data = new ContentValues();

                // Start is cc_temp while no date or time field was edited, otherwise c. Copies are
                // used so that adding the duration leaves the fields unchanged.
                if (!change)
                {
                    _c = (Calendar) cc_temp.clone();
                    report_time.setText(Strings.convertDateEnToFrenchTxt(Strings.convertDateJavaToEN(cc_temp.getTime())));
                    check_data.put("rck_date_start", Strings.convertDateJavaToEN(cc_temp.getTime()));
                }
                else
                {
                    _c = (Calendar) c.clone();
                    report_time.setText(Strings.convertDateEnToFrenchTxt(Strings.convertDateJavaToEN(c.getTime())));
                    check_data.put("rck_date_start", Strings.convertDateJavaToEN(c.getTime()));
                }

                // The end is the start plus the duration. For example, a start of 10:00 with
                // delay value 1 (30 min) gives an end of 10:30.
                _c.add((Calendar.SECOND), (delay_picker.getValue() + 1) * 60 * 15);
                check_data.put("rck_date_end", Strings.convertDateJavaToEN(_c.getTime()));

                // An existing check-in id is sent as rck_id, otherwise null. confirmed is 1, and
                // the position comes from notif_lat and notif_lng, 0.0 when absent.
                check_data.put("rck_id", check_in > 0 ? check_in : null);
                check_data.put("rck_usr_id", usr_id);
                check_data.put("rck_author_id", Authenticator.getUserId());
                check_data.put("rck_confirmed", 1);
                check_data.put("rck_latitude", ConfigDb.getDouble("notif_lat", 0.0));
                check_data.put("rck_longitude", ConfigDb.getDouble("notif_lng", 0.0));
                check_data.put("rck_date_created", Strings.getCurrentDatetime());

                // The returned id replaces check_in, so the next report saved from this popup gets
                // a check-in object row. A -1 result makes check_in negative, which the report
                // save treats the same as no check-in.
                check_in = CheckInDb.getInstance().add_row(check_data);

                wrapper_time_picker.setVisibility(View.GONE);
                wrapper_types.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Current popup
     */
    Popup popup;

    /**
     * Layout inflater from an activity
     */
    LayoutInflater inflater;

    /**
     * ViewGroup parent
     */
    ViewGroup parent;

    /**
     * LinearLayout with types of report
     */
    LinearLayout wrapper_types;

    /**
     * From constructor
     */
    int initial_step = 0, usr_id = 0, check_in = 0;

    /**
     * User
     */
    FdvContentValues user = null;

    /**
     * For products cats
     */
    private List<Integer> prd_cat_checked = new ArrayList<>();

    /**
     * Maps each criterion id to its 0 to 10 value for the current report. show_report_notation
     * fills it, and the comment step writes one note row per entry.
     */
    private HashMap<Integer, Integer> notes = new HashMap<>();
    /**
     * type_id 1 is the only type that collects product ranges. The comment view id is regenerated
     * each time the comment screen is built.
     */
    private int prd_cat_comment_view_id = 0, type_id = 0;
    /**
     * Shown in the titles of the range, notes and comment screens.
     */
    private String type_name = "";

    /**
     * Report types
     */
    public static final int STEP_REPORT_TYPES = 1;


}
