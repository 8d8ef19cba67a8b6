/*
 * Builds a scrollable form that creates a customer record, or, when a positive usr_id argument is
 * passed, loads an existing one for editing. The form is split into sub-forms: the main record, an
 * optional coefficient, one contact form per configured contact profile, the delivery address,
 * payments, comments and models. onCreateView reads the arguments and checks configuration flags,
 * then fills the sub-forms and may lock them before adding their views in display order. On save,
 * every sub-form is validated first, then the main record is saved to get the user id, which each
 * dependent sub-form receives before it is saved.
 */
package com.raltedor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.asynctask.OrdUserUpdAsyncTask;
import com.raltedor.components.exceptions.FormErrorException;
import com.raltedor.components.form.ContactsForm;
import com.raltedor.components.form.ModelsForm;
import com.raltedor.components.form.UsersForm;
import com.raltedor.components.form.UsrCoefForm;
import com.raltedor.components.form.UsrCommentsForm;
import com.raltedor.components.form.UsrDeliveryForm;
import com.raltedor.components.form.UsrPaymentsForm;
import com.raltedor.includes.Const;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersAddressDb;
import com.raltedor.includes.users.UsersDb;

import java.util.ArrayList;
import java.util.List;

public class UserNewFragment extends ParentFragment {

    /**
     * Sub-forms are kept as fields so that the save listener, which runs later, can reach the
     * instances built in onCreateView.
     */
    UsersForm form_users;
    UsrCoefForm form_usr_coef;
    UsrDeliveryForm form_usr_delivery;
    UsrPaymentsForm form_usr_payments;
    UsrCommentsForm form_usr_comments;
    ModelsForm form_usr_models;
    /**
     * Holds one contact form per entry of fdv_usr_contacts_profiles, in that list's order, filled
     * in onCreateView and walked through on save.
     */
    List<ContactsForm> form_contacts = new ArrayList<>();
    /**
     * Read from the arguments; finish uses from_devis to decide whether to update the current
     * order, and from_user to go back one extra screen.
     */
    Boolean from_devis = false;
    Boolean from_user = false;
    /**
     * Zero means a new record is created; a positive value loads that user for editing.
     */
    int usr_id = 0;

    /**
     * Sets the default title and menu selection codes for a new record; onCreateView replaces the
     * title with "Modification" when editing.
     */
    public UserNewFragment()
    {
        breadcrumb = ToolsRes.getString(R.string.create_prospect);
        menu_select.add("4");
        menu_select.add("42");
        menu_select.add("421");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ScrollView view = (ScrollView) inflater.inflate(R.layout.fragment_user_new, null);

        // Each argument is read only when its key is present, so the field defaults stay in effect
        // otherwise.
        if (getArguments().containsKey("from_devis"))
            from_devis = getArguments().getBoolean("from_devis") ;
        if (getArguments().containsKey("from_user"))
            from_user = getArguments().getBoolean("from_user") ;
        if (getArguments().containsKey("usr_id"))
            usr_id = getArguments().getInt("usr_id") ;

        // The form is built when creating is allowed or when only-editing is enabled; otherwise
        // the error screen is requested and the empty view is returned.
        if (ConfigDb.getBoolean("fdv_can_create_user", true) || ConfigDb.getBoolean("fdv_can_only_edit_user", false))
        {
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.form_wrap);
            Button btn_save = view.findViewById(R.id.btn_save);

            form_users = new UsersForm();
            form_usr_delivery = new UsrDeliveryForm();
            form_usr_payments = new UsrPaymentsForm();
            form_usr_comments = new UsrCommentsForm();

            // The coefficient form exists only when fdv_user_show_coef is true, and every later
            // use of form_usr_coef is guarded by the same flag.
            if (ConfigDb.getBoolean("fdv_user_show_coef"))
                form_usr_coef = new UsrCoefForm();

            // The models form receives the configured list of editable model ids from
            // fdv_usr_edit_models.
            form_usr_models = new ModelsForm(2, 0, 0, 0, ConfigDb.getListInteger("fdv_usr_edit_models"));

            if (usr_id > 0)
            {
                FdvContentValues values = UsersDb.getInstance().get_single(usr_id);
                form_users.populate(values.getValues());
                breadcrumb = "Modification";

                // The delivery form is filled from a separate address record only when the user's
                // delivery and invoice address ids differ; when they match it stays blank.
                if (!values.getAsInteger("adr_invoices").equals(values.getAsInteger("adr_delivery")))
                {
                    FdvContentValues adr_values = UsersAddressDb.getInstance().get_single(values.getAsInteger("adr_delivery"));
                    form_usr_delivery.populate(adr_values.getValues());
                }

                form_usr_payments.populate(values.getValues());
                form_usr_comments.populate(values.getValues());
                form_usr_models.populate(usr_id);

                if (ConfigDb.getBoolean("fdv_user_show_coef"))
                    form_usr_coef.populate(values.getValues());

                // Read-only mode applies only when editing and both fdv_can_edit_user and
                // fdv_can_only_edit_user are false: every sub-form is locked and the save button
                // is disabled.
                if (!ConfigDb.getBoolean("fdv_can_edit_user", true) && !ConfigDb.getBoolean("fdv_can_only_edit_user", false))
                {
                    form_users.setReadonly(true);
                    if (ConfigDb.getBoolean("fdv_user_show_coef"))
                        form_usr_coef.setReadonly(true);
                    form_usr_delivery.setReadonly(true);
                    form_usr_payments.setReadonly(true);
                    form_usr_comments.setReadonly(true);
                    form_usr_models.setReadonly(true);
                    btn_save.setEnabled(false);
                }
            }

            // Runs after the title may have changed to "Modification", so the header shows the
            // current title.
            activity.refreshBreadcrumb();

            // Views are added in display order: main record, coefficient, contacts, delivery,
            // payments, comments, models.
            layout.addView(form_users.getView());

            if (ConfigDb.getBoolean("fdv_user_show_coef"))
                layout.addView(form_usr_coef.getView());

            if (ConfigDb.getListInteger("fdv_usr_contacts_profiles").size() > 0)
            {
                Bundle args = new Bundle();
                args.putInt("parent_id", usr_id);
                // Fetches the child records of usr_id once, so that each profile pass below can
                // pick out the ones with its profile.
                List<FdvContentValues> user_list = UsersDb.getInstance().get(args);

                for (int i = 0; i < ConfigDb.getListInteger("fdv_usr_contacts_profiles").size(); i++)
                {
                    int prf_id = ConfigDb.getListInteger("fdv_usr_contacts_profiles").get(i);
                    ContactsForm form = new ContactsForm(prf_id, false);

                    if (user_list.size() > 0)
                    {
                        for (FdvContentValues fvt : user_list)
                        {
                            // Every child whose prf_id equals this form's profile populates the
                            // form; if several match, they populate it in list order.
                            if (fvt.getAsInteger("prf_id") == prf_id)
                                form.populate(fvt.getValues());
                        }
                    }

                    // Contact forms follow the same read-only rule as the other sub-forms.
                    if (usr_id > 0 && !ConfigDb.getBoolean("fdv_can_edit_user", true) && !ConfigDb.getBoolean("fdv_can_only_edit_user", false))
                        form.setReadonly(true);

                    form_contacts.add(form);
                    layout.addView(form.getView());
                }
            }

            layout.addView(form_usr_delivery.getView());
            layout.addView(form_usr_payments.getView());
            layout.addView(form_usr_comments.getView());
            layout.addView(form_usr_models.getView());

            btn_save.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The checks do not stop at the first failure, so validate runs on every
                    // sub-form.
                    Boolean is_valid = true;

                    for (int i = 0; i < form_contacts.size(); i++)
                        if (!form_contacts.get(i).validate())
                            is_valid = false;

                    if (!form_users.validate())
                        is_valid = false;
                    if (!form_usr_delivery.validate())
                        is_valid = false;
                    if (!form_usr_payments.validate())
                        is_valid = false;
                    if (!form_usr_comments.validate())
                        is_valid = false;

                    if (ConfigDb.getBoolean("fdv_user_show_coef") && !form_usr_coef.validate())
                        is_valid = false;


                    // If any check failed, only a generic error alert is shown and nothing is
                    // saved.
                    if (is_valid)
                    {
                        try
                        {
                            /** USERS */
                            form_users.save();
                            // The main record is saved first because its id, read back here, is
                            // the owner id that every later sub-form needs; this local hides the
                            // usr_id field.
                            int usr_id = form_users.get_usr_id();

                            /** CONTACTS */
                            for (int i = 0; i < form_contacts.size(); i++)
                            {
                                // Each sub-form is checked again just before its save; a failure
                                // throws FormErrorException, which skips the remaining saves,
                                // while the saves already run are not undone here.
                                if (!form_contacts.get(i).validate())
                                    throw new FormErrorException("Une erreur s'est produite, veuillez vérifier le formulaire.");

                                // The parent id must be set before save so that the contact is
                                // attached to the user just saved.
                                form_contacts.get(i).set_parent_id(usr_id);
                                form_contacts.get(i).save();
                            }

                            /** ADR_DELIVERY */
                            if (!form_usr_delivery.validate())
                                throw new FormErrorException("Une erreur s'est produite, veuillez vérifier le formulaire.");
                            form_usr_delivery.set_usr_id(usr_id);
                            form_usr_delivery.save();

                            /** USERS PAYMENTS */
                            if (!form_usr_payments.validate())
                                throw new FormErrorException("Une erreur s'est produite, veuillez vérifier le formulaire.");
                            form_usr_payments.set_usr_id(usr_id);
                            form_usr_payments.save();

                            /** USERS COMMENTS */
                            if (!form_usr_comments.validate())
                                throw new FormErrorException("Une erreur s'est produite, veuillez vérifier le formulaire.");
                            form_usr_comments.set_usr_id(usr_id);
                            form_usr_comments.save();

                            /** MODELS */
                            if (!form_usr_models.validate())
                                throw new FormErrorException("Une erreur s'est produite, veuillez vérifier le formulaire.");
                            // Models are linked through an object id rather than a user id.
                            form_usr_models.set_obj_id(usr_id);
                            form_usr_models.save();

                            if (!form_usr_models.validate())
                                throw new FormErrorException("Une erreur s'est produite, veuillez vérifier le formulaire.");

                            /** USER COEF */
                            if (ConfigDb.getBoolean("fdv_user_show_coef"))
                            {
                                if (!form_usr_coef.validate())
                                    throw new FormErrorException("Une erreur s'est produite, veuillez vérifier le formulaire.");

                                form_usr_coef.set_usr_id(usr_id);
                                form_usr_coef.save();
                            }

                            // Reached only when every save above completed without throwing.
                            finish(usr_id);
                        } catch (FormErrorException e) {
                            // The alert shows the exception message, and the fragment stays open
                            // so the form can be corrected.
                            Tools.alertError(e.getMessage());
                        }
                    } else {
                        Tools.alertError(ToolsRes.getString(R.string.for_submit_error));
                    }
                }
            });
        }
        else
        {
            // Asks the activity for its error screen; the empty scroll view is still returned
            // below.
            activity.getFragmentError();
        }

        return view;
    }

    /**
     * From a quote with an order fragment registered in Const, this starts a task that assigns
     * usr_id to order Const.ord_id and goes back one screen. Otherwise it goes back once, or twice
     * when opened from a user screen, then opens the user detail screen with usr_id under "id".
     */
    public void finish(Integer usr_id)
    {
        if (from_devis && Const.order_fragment != null)
        {
            new OrdUserUpdAsyncTask(Const.order_fragment, Const.ord_id, usr_id).execute();
            activity.onBackPressed();
        } else {
            activity.onBackPressed();
            if (from_user)
                activity.onBackPressed();

            Bundle args = new Bundle();
            args.putInt("id", usr_id);
            FragmentsSupervisor.add(UserFragment.class, args);
        }
    }
}
