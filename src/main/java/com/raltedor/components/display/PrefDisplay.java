/*
 * Builds a settings page into a given container from the params XML resource, reading current
 * values from the private "preference" shared preferences file. For each page whose id matches,
 * every group becomes a vertical block with an optional title, and every param inside becomes a
 * clickable row showing its name on the left and its current label on the right. Clicking a select
 * row opens a single-choice dialog; picking an option stores its value, notifies the optional
 * listener and rebuilds the whole page in the same container so the new label appears.
 */
package com.raltedor.components.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.tools.XmlTools;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PrefDisplay {

    String id_page;
    ViewGroup layout;

    PrefDisplay.PrefDisplayInterface mInterface;

    public interface PrefDisplayInterface {
        public void OnPrefDisplaySelect(String pref_id, String pref_value);
    }

    public PrefDisplay(String id_page, ViewGroup layout) {
        new PrefDisplay(id_page, layout, null);
    }

    public PrefDisplay(final String id_page, final ViewGroup layout, PrefDisplay.PrefDisplayInterface ownInterface) {
        this.id_page = id_page;
        this.layout = layout;
        this.mInterface = ownInterface;

        // Clears the container first, so a rebuild after a selection replaces the previous rows
        // instead of appending to them.
        layout.removeAllViews();

        // If the resource fails to load, the container is left empty.
        Document docx = XmlTools.load(R.raw.params);
        if (docx != null) {
            // getElementsByTagName returns all matching descendants in document order, so every
            // page with a matching id is rendered, and the same holds for groups, params and
            // options below.
            NodeList pages = docx.getElementsByTagName("page");

            for (int i = 0; i < pages.getLength(); i++) {
                Element page = (Element) pages.item(i);

                if (page.getAttribute("id").equals(id_page)) {
                    NodeList groups = page.getElementsByTagName("group");

                    for (int j = 0; j < groups.getLength(); j++) {
                        Element group = (Element) groups.item(j);


                        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        LinearLayout group_line = new LinearLayout(MainApplication.getAppContext());
                        group_line.setOrientation(LinearLayout.VERTICAL);
                        group_line.setLayoutParams(groupParams);
                        // Bottom padding of 5 separates consecutive groups.
                        group_line.setPadding(0, 0, 0, 5);

                        // DOM returns an empty string for a missing attribute, so groups without a
                        // name get no title line.
                        if (!group.getAttribute("name").equals("")) {
                            TextView group_title = new TextView(MainApplication.getAppContext());
                            group_title.setText(group.getAttribute("name"));
                            group_line.addView(group_title);
                        }

                        NodeList params = group.getElementsByTagName("param");

                        for (int k = 0; k < params.getLength(); k++) {
                            Element param = (Element) params.item(k);

                            String pref_id = param.getAttribute("id");
                            // displayed text: the stored value, or the label of the matching option
                            String pref_label = MainApplication.getAppContext().getSharedPreferences("preference", Context.MODE_PRIVATE).getString(pref_id, param.getAttribute("default"));
                            // pref_value drives option matching and the dialog's checked item,
                            // while pref_label is what the row shows and may be replaced below by
                            // an option's text.
                            String pref_value = pref_label;

                            // sync_frequency takes its value from the authenticator instead of the
                            // stored preference, so option matching and the checked item follow
                            // that setting while the label still starts from the stored string.
                            if (param.getAttribute("id").equals("sync_frequency")) {
                                pref_value = String.valueOf(Authenticator.getSyncFrequency());
                            }

                            // Fixed 40dp rows with a 1-pixel bottom margin, leaving a thin gap
                            // between consecutive white rows.
                            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Tools.dip(40));
                            lineParams.setMargins(0, 0, 0, 1);

                            RelativeLayout line = new RelativeLayout(MainApplication.getAppContext());
                            line.setClickable(true);
                            line.setLayoutParams(lineParams);
                            line.setPadding(Tools.dip(10), 0, Tools.dip(10), 0);
                            line.setBackgroundColor(ToolsRes.getColor(R.color.white));

                            // Everything the click handler needs is stored in a Bundle on the row
                            // tag, so the handler reads it from the clicked view rather than from
                            // loop variables.
                            Bundle pref_data = new Bundle();
                            pref_data.putString("id", param.getAttribute("id"));
                            pref_data.putString("pref_value", pref_value);
                            pref_data.putString("name", param.getAttribute("name"));
                            pref_data.putString("type", param.getAttribute("type"));

                            // Each option's value and text are copied into the bundle; when an
                            // option's value equals pref_value its text becomes the displayed
                            // label, with the last match winning if several are equal. If none
                            // matches, the stored string stays as the label.
                            if (param.getAttribute("type").equals("select")) {
                                ArrayList<Bundle> options = new ArrayList<Bundle>();
                                NodeList opt_group = param.getElementsByTagName("option");
                                for (int l = 0; l < opt_group.getLength(); l++) {
                                    Element option = (Element) opt_group.item(l);

                                    if (pref_value.equals(option.getAttribute("value"))) {
                                        pref_label = option.getTextContent();
                                    }

                                    Bundle data = new Bundle();
                                    data.putString("value", option.getAttribute("value"));
                                    data.putString("name", option.getTextContent());
                                    options.add(data);
                                }
                                pref_data.putParcelableArrayList("options", options);
                            }

                            line.setTag(pref_data);

                            {
                                RelativeLayout.LayoutParams params_title = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                params_title.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                                TextView title_view = new TextView(MainApplication.getAppContext());
                                title_view.setLayoutParams(params_title);
                                title_view.setText(param.getAttribute("name"));
                                title_view.setGravity(Gravity.CENTER_VERTICAL);
                                title_view.setTextSize(16);
                                title_view.setTextColor(ToolsRes.getColor(R.color.text));

                                RelativeLayout.LayoutParams params_content = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                params_content.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                                TextView content_view = new TextView(MainApplication.getAppContext());
                                content_view.setLayoutParams(params_content);
                                content_view.setText(pref_label);
                                content_view.setGravity(Gravity.CENTER_VERTICAL);
                                content_view.setTextSize(16);
                                content_view.setTextColor(ToolsRes.getColor(R.color.text));

                                line.addView(title_view);
                                line.addView(content_view);
                            }


                            line.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    final Bundle data = (Bundle) v.getTag();
                                    String type = data.getString("type", "");

                                    // Only select rows react; rows of any other type are clickable
                                    // but do nothing.
                                    if (type.equals("select")) {

                                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainApplication.getAppContext(), R.layout.dialog_singlechoice);
                                        final ArrayList<Bundle> options = data.getParcelableArrayList("options");
                                        // Stays 0 when no option matches the current value, so the
                                        // first option is preselected; with duplicate values the
                                        // last match is checked.
                                        int checked = 0;
                                        if (options != null) {
                                            for (int i = 0; i < options.size(); i++) {
                                                Bundle option = options.get(i);

                                                if (option.getString("value", "").equals(data.getString("pref_value"))) {
                                                    checked = i;
                                                }

                                                arrayAdapter.add(option.getString("name"));
                                            }
                                        }

                                        // The dialog is built on the main activity, since an
                                        // AlertDialog needs an activity window rather than the
                                        // application context.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Const.main_activity);
                                        builder.setTitle(data.getString("name"));
                                        builder.setSingleChoiceItems(arrayAdapter, checked, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // which indexes options directly because the adapter
                                                // was filled in the same order as the options list.
                                                Bundle option = options.get(which);
                                                SharedPreferences settings = MainApplication.getAppContext().getSharedPreferences("preference", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = settings.edit();
                                                editor.putString(data.getString("id"), option.getString("value"));
                                                // apply updates the in-memory preferences at once
                                                // and writes to disk in the background, so the
                                                // rebuild below already reads the new value.
                                                editor.apply();
                                                dialog.dismiss();

                                                // The listener hears the change before the rebuild,
                                                // so anything it updates, such as the
                                                // authenticator's sync frequency, is visible to the
                                                // new rows.
                                                if (mInterface != null) {
                                                    mInterface.OnPrefDisplaySelect(data.getString("id"), option.getString("value"));
                                                }
                                                // Rebuilds the page into the same container with the
                                                // same listener; for sync_frequency the new label
                                                // depends on what the authenticator reports by then.
                                                new PrefDisplay(id_page, layout, mInterface);
                                            }
                                        });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }

                                }
                            });

                            group_line.addView(line);
                        }

                        // Each group block is added only after all its rows, in XML order.
                        layout.addView(group_line);
                    }

                }
            }

        }
    }
}
