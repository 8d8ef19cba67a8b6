/*
 * Shows one preference section built by PrefDisplay and applies two chosen values at once: the
 * sync frequency and the interface language.
 */
package com.raltedor.fragments.params;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.display.PrefDisplay;
import com.raltedor.fragments.ParentFragment;
import com.raltedor.includes.Fdvi18n;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

import java.util.Locale;

public class ParamIndexFragment extends ParentFragment implements PrefDisplay.PrefDisplayInterface {

    /**
     * Section shown when the arguments carry no non-empty id.
     */
    String id = "index";
    Context context = MainApplication.getAppContext();

    public ParamIndexFragment() {
        menu_select.clear();
        menu_select.add("5");
        menu_select.add("51");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_params_index, container, false);
        breadcrumb = ToolsRes.getString(R.string.generals_settings);
        activity.refreshBreadcrumb();

        Bundle args = getArguments();
        // getArguments is used without a null check, so the fragment needs an arguments bundle; a
        // missing or empty id keeps "index".
        if (!args.getString("id", "").equals("")) {
            id = args.getString("id");
        }

        new PrefDisplay(id, layout, this);

        return layout;
    }

    @Override
    public void OnPrefDisplaySelect(String key, String value) {
        switch (key) {
            case "sync_frequency":
                // The value is parsed as an integer, so a non-numeric value throws.
                Tools.setSync(new Integer(value));
                break;
            case "lang":
                // The new locale is applied, then the activity redraws its breadcrumb.
                Fdvi18n.initLocale(new Locale(value));
                activity.refreshBreadcrumb();
                break;
        }
    }
}
