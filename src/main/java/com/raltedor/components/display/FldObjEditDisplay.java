/*
 * Builds Android input views for one field definition and wires them to a change callback.
 * showField looks up the field by id in FieldsDb, picks views according to its type_id and returns
 * them in a list, which is empty when the field is missing or its type is not handled.
 * setChangeInterface takes such a list and makes each input call the callback's onChange when its
 * value changes.
 */
package com.raltedor.components.display;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.fld.FieldsDb;
import com.raltedor.includes.fld.ModelsDb;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FldObjEditDisplay {
    /**
     * Callback fired by the listeners from setChangeInterface; it carries no value, so the
     * receiver must read the views itself.
     */
    public interface FldObjEditDisplayInterface {
        void onChange();
    }

    /**
     * Returns one view for most types, one CheckBox per list value for type 6, and nothing for
     * other types. Views are inflated without a parent, so the caller must add them to a layout.
     */
    public static List<View> showField(int id, int cls_id, int obj_id, int parent_id) {
        List<View> display = new ArrayList<>();
        Iterator<FdvContentValues> fields = FieldsDb.getInstance().get(id).iterator();
        View view;
        // only the first field definition is displayed
        if (fields.hasNext()) {
            FdvContentValues data = fields.next();
            // type_id is unboxed by the switch, so the field row must carry it.
            switch (data.getAsInteger("type_id")) {
                case 2:
                    // The inflated root is cast to TextView when added, so the layout's root must
                    // be one.
                    view = (View) Const.main_activity.getLayoutInflater().inflate(R.layout.form_textarea, null);
                    display.add((TextView) view);
                    break;
                case 3:
                case 4:
                    view = (EditText) Const.main_activity.getLayoutInflater().inflate(R.layout.form_edittext, null);
                    ((EditText) view).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    display.add((TextView) view);
                    break;
                case 5:
                    List<FdvContentValues> lstValues = ModelsDb.getInstance().getListValues(id);
                    ArrayList<String> spinnerArray = new ArrayList<String>();
                    // The blank first entry lets the spinner show no choice, so list value i sits
                    // at spinner position i + 1.
                    spinnerArray.add("");
                    for(FdvContentValues value : lstValues){
                        // Names are translated with the cls_id stored in the field definition row.
                        value.translate(data.getAsInteger("cls_id"));
                        spinnerArray.add(value.getAsString("name"));
                    }
                    view = (Spinner) Const.main_activity.getLayoutInflater().inflate(R.layout.form_spinner, null);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(Const.main_activity,
                            R.layout.simple_spinner_item, spinnerArray);
                    adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                    ((Spinner)view).setAdapter(adapter);
                    display.add((Spinner)view);
                    break;
                case 8:
                    view = (View) Const.main_activity.getLayoutInflater().inflate(R.layout.form_boolean, null);
                    // The layout's root must be a RadioGroup for this cast to succeed.
                    display.add((RadioGroup) view);
                    break;
                case 6:
                    List<FdvContentValues> lstValues2 = ModelsDb.getInstance().getListValues(id);
                    // An empty value list adds no checkbox, so the returned list stays empty.
                    if (lstValues2.size() > 0) {
                        for (FdvContentValues value : lstValues2) {
                            value.translate(data.getAsInteger("cls_id"));
                            CheckBox chk = (CheckBox) Const.main_activity.getLayoutInflater().inflate(R.layout.checkbox, null);
                            chk.setText(value.getAsString("name"));
                            display.add(chk);
                        }
                    }
                    break;
                case 1:
                    view = (EditText) Const.main_activity.getLayoutInflater().inflate(R.layout.form_edittext, null);
                    display.add((EditText) view);
                    break;
                default:
                    break;
            }
        }
        return display;
    }

    /**
     * Attaches one listener to each view according to its class; views that are not a Spinner,
     * EditText, RadioGroup or CheckBox get none. The spinner, radio and checkbox setters replace
     * any listener already set, while the text watcher is added alongside existing ones.
     */
    public static void setChangeInterface(List<View> views, final FldObjEditDisplayInterface mInterface){
        for(View view : views) {
            if (view instanceof Spinner) {
                ((Spinner) view).setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        mInterface.onChange();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else if (view instanceof EditText) {
                ((EditText) view).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Fires after every text change, including setText calls made from code,
                        // not only after typing.
                        mInterface.onChange();
                    }
                });
            } else if (view instanceof RadioGroup) {
                ((RadioGroup) view).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        mInterface.onChange();
                    }
                });
            } else if (view instanceof CheckBox) {
                ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mInterface.onChange();
                    }
                });
            }
        }
    }
}
