/*
 * Builds an email popup whose content depends on the ids in the bundle (order, product, user) and
 * on the fragment currently on top. The constructor reads the ids and sets the subject. It then
 * adds a document-checkbox widget and, below it, either a contact grid or a plain send button, and
 * shows the result without closing other popups. Checking a document adds its id to selected_docs.
 * Tapping a contact or the button sets the recipient, attaches those ids, may add quote content
 * through add_datas, sends, and closes the popup. For an order quote, a stored random code becomes
 * a PDF link in the body, and an export sync runs while the order is unlocked.
 */
package com.raltedor.components.popup;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.asynctask.ExportSyncAsyncTask;
import com.raltedor.components.display.list.UsrContactsListDisplay;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.fragments.ParentFragment;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.fragments.UserFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.documents.DocumentsDb;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Mail;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.views.LinearLayoutFloating;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class SendMailPopup
{
    /**
     * Each id stays 0 unless the bundle holds a positive value, and every later check treats 0 as
     * "not given".
     */
    int ord_id = 0, prd_id = 0, usr_id = 0;
    /**
     * Ids of the document checkboxes currently checked; kept in step by each checkbox listener and
     * attached to the mail when it is sent.
     */
    List<Integer> selected_docs = new ArrayList<>();

    /**
     * sendDevis turns true only when an order fragment is on top and an order id was given; the
     * three prd_ flags are read by add_datas and set by the view_options checkboxes.
     */
    Boolean sendDevis = false, prd_infos = true, prd_pics = false, prd_offers = false;

    LinearLayout wrapper;
    Mail email;
    LayoutInflater inflater;
    Popup popup;


    public SendMailPopup( Bundle args)
    {

        /******** ARGS ********/

        // order
        if(args.containsKey("ord_id") && args.getInt("ord_id") > 0)
            ord_id = args.getInt("ord_id");

        // product
        if(args.containsKey("prd_id") && args.getInt("prd_id") > 0)
            prd_id = args.getInt("prd_id");

        // users
        if(args.containsKey("usr_id") && args.getInt("usr_id") > 0)
            usr_id = args.getInt("usr_id");


        /******** CONFIG ********/

        wrapper = new LinearLayout(MainApplication.getAppContext());
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setPadding(Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10));
        email = new Mail();

        inflater = LayoutInflater.from(MainApplication.getAppContext());

        /** Subject depends on the current fragment **/
        ParentFragment cur_fragment = FragmentsSupervisor.getLastFragment();
        // The class is compared exactly, so a subclass of these fragments matches no branch and
        // the subject is left unset.
        if(cur_fragment.getClass().equals(OrderFragment.class) )
        {
            if(ord_id > 0)
            {
                // Example: tenant "Acme" gives the subject "Devis Acme"; this is also the only
                // place sendDevis becomes true.
                email.setSubject("Devis " + Authenticator.getTenantName());
                sendDevis = true;
            }

        }
        else if(cur_fragment.getClass().equals(ProductFragment.class) )
        {
            if(prd_id > 0)
                email.setSubject(ToolsRes.getString(R.string.documents) +  " " + Authenticator.getTenantName());

        }
        else if(cur_fragment.getClass().equals(UserFragment.class) )
        {
            if(usr_id > 0)
                email.setSubject(ToolsRes.getString(R.string.documents));

        }


        // Documents are added first so their widget sits above the contacts; add_documents_list
        // may also write an "id" key into args before add_contacts_list reads it.
        add_documents_list(args);
        add_contacts_list(args);



        popup = new Popup(ToolsRes.getString(R.string.action_send_email), "", wrapper);
        popup.shadow_is_clicable(true);
        popup.setInterface( new Popup.PopupInterface()
        {
            @Override
            public void onPopupShow() {}

            @Override
            public void onPopupClose() {}
        });
        // false leaves other popups open; the fragment's root view is cast to ViewGroup to serve
        // as the anchor.
        popup.show((ViewGroup) cur_fragment.getView(), false);

    }


    /**
     * contacts user list
     * @param args
     */
    public void add_contacts_list(Bundle args)
    {

        // Re-reads usr_id with the same positive-only rule, so the method also works when called
        // on its own.
        if(args.containsKey("usr_id") && args.getInt("usr_id") > 0)
            usr_id = args.getInt("usr_id");


        // get contacts
        List<FdvContentValues> contacts = new ArrayList<>();
        // Contacts are loaded only when a user id is known; otherwise the list stays empty and the
        // else branch adds a send button.
        if(usr_id > 0)
        {
            // contacts of the user having an email, then the user itself
            Bundle user_contacts = new Bundle();
            user_contacts.putInt("parent_id", usr_id);
            user_contacts.putBoolean("email_isnt_null", true);
            contacts = UsersDb.getInstance().get(user_contacts);

            // The user's own row is appended after its contacts, so it appears last in the grid.
            contacts.add(UsersDb.getInstance().get_single(usr_id));

        }


        // add view contact
        if(contacts != null && contacts.size() > 0)
        {

            LinearLayout widget = (LinearLayout) inflater.inflate(R.layout.widget, null);
            widget.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ((TextView) widget.findViewById(R.id.title)).setText(R.string.usr_tab_contact);

            LinearLayoutFloating contacts_wrapper = new LinearLayoutFloating(MainApplication.getAppContext());
            // The grid's column count comes from an integer resource.
            contacts_wrapper.setCol(ToolsRes.getDim(R.integer.contact_grid_column));

            for (FdvContentValues _contact : contacts)
            {

                View contact = new UsrContactsListDisplay().getView();
                UsrContactsListDisplay.setData(contact, _contact);

                String to_field = "email";
                if(!_contact.containsKey("email") || "".equals(_contact.getAsString("email")))
                    to_field = "adr_email";
                // The address travels on the view tag so one shared listener body knows which
                // contact was tapped.
                contact.setTag(R.string.TAG_USR_EMAIL, _contact.getAsString(to_field));

                contact.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Order of steps: recipient, attachments, body content, send, close.
                        // add_datas is called here without the sendDevis check, but it adds quote
                        // content only when ord_id > 0 and sendDevis is true.
                        String to = (String) v.getTag(R.string.TAG_USR_EMAIL);
                        email.setTo(to);
                        email.setAttachFile(selected_docs);
                        add_datas();
                        email.send();
                        popup.close();
                    }
                });

                contacts_wrapper.addView(contact);
            }

            widget.addView(contacts_wrapper);
            wrapper.addView(widget);



        }
        /** Button to send without contact **/
        else
        {

            RelativeLayout relative = new RelativeLayout(MainApplication.getAppContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Pins the fallback send button to the right edge of the row.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            Button send = new Button(new ContextThemeWrapper(MainApplication.getAppContext(), R.style.btn_flat_submit));
            send.setLayoutParams(params);
            send.setGravity(Gravity.RIGHT);
            send.setBackgroundDrawable(ToolsRes.getDrawable(R.drawable.btn_submit));
            send.setText(ToolsRes.getString(R.string.action_send));

            send.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // No recipient is set here; quote content is added only when sendDevis is
                    // true.
                    email.setTo("");
                    email.setAttachFile(selected_docs);
                    if(sendDevis)
                        add_datas();
                    email.send();
                    popup.close();
                }
            });

            relative.addView(send);
            wrapper.addView(relative);

        }

    }


    /**
     * populate document checkbox
     * @param args
     */
    public void add_documents_list(Bundle args)
    {

        // get product
        List<FdvContentValues> products = null;
        // Type 1 marks product rows (direct product or order lines) and type 2 marks user rows. It
        // is passed, with each row's id, to the document query, and it decides whether a title row
        // is drawn.
        int type = 0;
        if(prd_id > 0)
        {
            // Writes "id" into the caller's bundle so the product query filters on this product.
            args.putInt("id", prd_id);
            products = CursorDb.toArray(ProductsDb.getInstance().get(args));
            type = 1;
        }
        // get order
        else if(ord_id > 0)
        {
            // Order lines are queried with the bundle as given, which carries ord_id.
            products = CursorDb.toArray(OrdProductsDb.getInstance().get(args));
            type = 1;
        }
        else if(usr_id > 0)
        {
            // get user
            args.putInt("id", usr_id);
            products = UsersDb.getInstance().get(args);
            type = 2;

        }

        // add view product for sent file
        if(products != null && products.size() > 0)
        {

            LinearLayout widget = (LinearLayout) inflater.inflate(R.layout.widget, null);
            widget.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ((TextView) widget.findViewById(R.id.title)).setText(ToolsRes.getString(R.string.select_docs_to_join));

            // show each product of order
            Boolean display = false;
            for (FdvContentValues _product : products)
            {

                LinearLayout product_view = new LinearLayout(MainApplication.getAppContext());
                product_view.setOrientation(LinearLayout.VERTICAL);

                // add product title
                if(type == 1  && _product.containsKey("name"))
                {
                    TextView title = new TextView(MainApplication.getAppContext());
                    title.setTypeface(null, Typeface.BOLD_ITALIC);
                    title.setText(_product.getAsString("name") + " - " + ToolsRes.getString(R.string.none_all));
                    title.setPadding(0, 20, 0, 10);
                    title.setTextColor(ToolsRes.getColor(R.color.txt_color));
                    title.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {

                            // toggle all files of the same product
                            ViewGroup file = (ViewGroup) v.getParent();

                            // selection
                            Boolean selection = false;
                            // The first pass checks every unchecked box, and any change means
                            // "select all". Only if every box was already checked does the second
                            // pass uncheck them all. For example, 2 of 3 checked becomes 3 of 3,
                            // and 3 of 3 becomes 0. Each setChecked fires the box listener,
                            // keeping selected_docs in step.
                            for (int i = 0; i < file.getChildCount(); i++)
                            {

                                View check = file.getChildAt(i);
                                if(!(check instanceof CheckBox))
                                    continue;

                                if(!((CheckBox) check).isChecked())
                                {
                                    ((CheckBox) check).setChecked(true);
                                    selection = true;
                                }
                            }

                            // unselection
                            if(!selection)
                            {
                                for (int i = 0; i < file.getChildCount(); i++)
                                {

                                    View check = file.getChildAt(i);
                                    if(!(check instanceof CheckBox))
                                        continue;
                                    ((CheckBox) check).setChecked(false);
                                }
                            }

                        }
                    });
                    product_view.addView(title);
                }

                // add documents
                List<FdvContentValues> docs = DocumentsDb.getInstance().get(0, 0, type, _product.getAsInteger("id"), 0, 0);
                if(docs != null && docs.size() > 0)
                {

                    display = true;

                    double size_cumul = 0;
                    for (FdvContentValues doc : docs)
                    {

                        doc.translate(17);
                        // Sizes are summed per row; they are divided by 1,000,000 and shown as Mo,
                        // e.g. 2,500,000 is shown as Strings.roundInt(2.5) Mo.
                        size_cumul += doc.getAsDouble("size");
                        CheckBox cb = (CheckBox) Const.main_activity.getLayoutInflater().inflate(R.layout.checkbox, null);
                        cb.setPadding(10, 0, 0, 0);
                        cb.setText(doc.getAsString("name") + " ( " + Strings.roundInt(doc.getAsDouble("size") / 1000000) + " Mo )");
                        // The document id is stored on the checkbox so its listener can add or
                        // remove it from selected_docs.
                        cb.setTag(R.string.TAG_PRD_DOC_ID, doc.getAsInteger("id"));

                        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if(isChecked)
                                    selected_docs.add((Integer) buttonView.getTag(R.string.TAG_PRD_DOC_ID));
                                else
                                    selected_docs.remove(selected_docs.indexOf((Integer) buttonView.getTag(R.string.TAG_PRD_DOC_ID)));

                            }
                        });
                        product_view.addView(cb);
                    }

                    // The limit is checked per row: when one row's documents total more than 20 Mo
                    // (e.g. 25,000,000 gives 25), an error line is added to the widget content
                    // just before that row's checkboxes.
                    if( (size_cumul/1000000) > 20 )
                    {

                        TextView title = new TextView(MainApplication.getAppContext());
                        title.setText(ToolsRes.getString(R.string.maximum_docs_to_include));
                        title.setTextColor(ToolsRes.getColor(R.color.error));
                        ((LinearLayout) widget.findViewById(R.id.content)).addView(title);
                    }
                    ((LinearLayout) widget.findViewById(R.id.content)).addView(product_view);
                }

            }

            if(display)
                wrapper.addView(widget);
        }
    }


    /**
     * add options widget
     */
    public void view_options()
    {

        // Builds a widget of three checkboxes whose initial states mirror prd_infos, prd_pics and
        // prd_offers and whose changes are written back to those fields, then appends it to the
        // wrapper.
        LinearLayout widget = (LinearLayout) LayoutInflater.from(MainApplication.getAppContext()).inflate(R.layout.widget, null);
        ((TextView) widget.findViewById(R.id.title)).setText(ToolsRes.getString(R.string.select_options));

        // prd_infos
        CheckBox prd_infos = (CheckBox) Const.main_activity.getLayoutInflater().inflate(R.layout.checkbox, null);
        prd_infos.setText(ToolsRes.getString(R.string.data_to_include));
        if(this.prd_infos)
            prd_infos.setChecked(true);
        prd_infos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Qualified with SendMailPopup.this because the local checkbox shares the field's
                // name.
                SendMailPopup.this.prd_infos = isChecked;
            }
        });
        ((LinearLayout) widget.findViewById(R.id.content)).addView(prd_infos);

        // pictures
        CheckBox prd_pics = (CheckBox) Const.main_activity.getLayoutInflater().inflate(R.layout.checkbox, null);
        prd_pics.setText(ToolsRes.getString(R.string.linked_pictures));
        if(this.prd_pics)
            prd_pics.setChecked(true);
        prd_pics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SendMailPopup.this.prd_pics = isChecked;
            }
        });
        ((LinearLayout) widget.findViewById(R.id.content)).addView(prd_pics);

        // available offers
        CheckBox prd_offers = (CheckBox) Const.main_activity.getLayoutInflater().inflate(R.layout.checkbox, null);
        prd_offers.setText(ToolsRes.getString(R.string.available_offers));
        if(this.prd_offers)
            prd_offers.setChecked(true);
        prd_offers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SendMailPopup.this.prd_offers = isChecked;
            }
        });
        ((LinearLayout) widget.findViewById(R.id.content)).addView(prd_offers);



        wrapper.addView(widget);

    }


    /**
     * add datas mail
     */
    public void add_datas()
    {

        // DEVIS
        if(ord_id > 0 && sendDevis)
            devis_link_pdf();



        // Products
        if(prd_infos)
        {

        }

        if(prd_pics)
        {

        }

        if(prd_offers)
        {

        }


    }



    /***************************************************************************************************
     *******************************************  DEVIS  ***********************************************
     **************************************************************************************************/

    /**
     * Devis by link pdf
     */
    public void devis_link_pdf()
    {

        // If the order row is missing, nothing is added to the mail and the lock state is left
        // untouched.
        FdvContentValues order = OrdersDb.getInstance().getSingle(ord_id);
        if(order == null)
            return;


        // get pdf link
        String link = FldObjValuesDb.getInstance().getString(ord_id, 0, 0, Const.FLD.ORD_NOTIFY_KEY, false);

        // create link code
        if(link == null || link.equals(""))
        {

            // A new code is made only when none is stored. It is saved against the order and a
            // sync entry is queued, so later sends reuse the same link.
            String hash_pdf = randomLinkCode();

            FldObjValuesDb.getInstance().set(ord_id, 0, 0, Const.FLD.ORD_NOTIFY_KEY, hash_pdf);

            // add sync
            SyncDb.getInstance().add(4, ord_id, 0, 0, 2);

            link = hash_pdf;
        }

        // get url
        link = ToolsRes.getString(R.string.email_content, ConfigDb.getString("site_url") + ConfigDb.getString("devis_pdf_url") + "?k=" + link);
        email.addContent(link, true);

        // Unlocked before the export starts. onFinish locks it again whatever isSuccess reports.
        OrdersDb.getInstance().lock(ord_id, false);
        ExportSyncAsyncTask aTask = new ExportSyncAsyncTask(new ExportSyncAsyncTask.ExportSyncAsyncTaskInterface()
        {
            @Override
            public void onFinish(Boolean isSuccess)
            {
                // ord_id is read when the export ends, not when the task is created.
                if(ord_id != 0)
                    OrdersDb.getInstance().lock(ord_id, true);
            }

        });
        aTask.execute();



    }


    /**
     * Returns 32 lowercase hex characters from 16 SecureRandom bytes. Masking with 0xff turns a
     * negative byte such as -1 into 255, so it prints as "ff" rather than a sign-extended value.
     */
    private static String randomLinkCode()
    {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }


    /**
     * Devis as html content
     */
    public void devis_html()
    {

        // Builds an HTML body for the order from its product lines: a header row, one div per line
        // with unit price, quantity and total, then two total rows. It adds the body to the mail
        // and unlocks the order; nothing is done if the order row is missing.
        FdvContentValues order = OrdersDb.getInstance().getSingle(ord_id);
        if(order == null)
            return;

        // Lines are fetched by the id read from the order row itself.
        Bundle args_prd = new Bundle();
        args_prd.putInt("ord_id", order.getAsInteger("id"));
        List<FdvContentValues> products = CursorDb.toArray(OrdProductsDb.getInstance().get(args_prd));


        String content = "";
        content += "<p>Bonjour, </p>";

        content += "<p>Comme convenu ensemble je vous adresse votre devis : </p>";
        content += "<div>";

        content += "<div align=\"right\">";

        content += "<span style=\"white-space:pre;\">Titre          </span>";
        content += "<span style=\"white-space:pre;\">Prix U          </span>";
        content += "<span style=\"white-space:pre;\">Quantité</span>";
        content += "<span style=\"white-space:pre;\">Prix Total          </span>";
        content += "</div>";

        for (FdvContentValues product : products)
        {


            content += "<div style=\"white-space:pre;\">";

            content += "    <span style=\"width:25%;white-space:pre;\">df,gmdf,df gd fgkdf g gf  dfgjf45ds4g5sd45g54dfgsg4g4e54gerge</span>" +
                    "<font color=\"green\" >|</font>";
            content += "    <span style=\"width:25%;white-space:pre;\">" + Strings.viewPrice(product.getAsDouble("price_u")) + "</span>" +
                    "<font color=\"green\" >|</font>";
            // Quantity is concatenated as a raw Double, e.g. 2 shows as "2.0", while both prices
            // go through Strings.viewPrice.
            content += "    <span style=\"width:25%;white-space:pre;\">" + product.getAsDouble("prd_qte")+ "</span>" +
                    "<font color=\"green\" >|</font>";
            content += "    <span style=\"width:25%;white-space:pre;\">" + Strings.viewPrice(product.getAsDouble("total")) + "</span>" +
                    "<font color=\"green\" >|</font>";
            content += "</div>";

        }

        content += "<br>";

        content += "<div>";
        content += "<td>Total HT:              </td>";
        content += "<td>total_ht_val</td>";
        content += "</div>";

        content += "<div>";
        content += "<td>Total TTC:              </td>";
        content += "<td>total_ttc_val</td>";
        content += "</div>";

        content += "\t\t</div>";

        content += "<p>Cordialement,</p>";





        email.addContent(content, true);

        // Unlocks the order after the body is added; this method starts no export task.
        OrdersDb.getInstance().lock(ord_id, false);

    }


}
