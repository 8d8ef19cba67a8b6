/*
 * Lists the documents attached to an object, grouped under one row per document type; tapping a
 * document opens it with an external app. onCreateView reads a class and up to three object ids
 * from the arguments. It shows the 404 layout when the class or the first object is missing;
 * otherwise init starts DocsAsyncTask. The task collects documents in the background, including
 * those of every variant when the first object is a parent product. On the UI thread it then sorts
 * them and fills prd_table_documents, and shows the wrapper given through setWrapper once at least
 * one document is found.
 */
package com.raltedor.fragments;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.documents.DocumentsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.FdvTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DocumentsFragment extends ParentFragment {

    private TableLayout prd_table_documents;
    private Button note_add;
    private FrameLayout noteFragmentLayout;
    public DocsAsyncTask DocsAsyncTask;

    /**
     * Filter values taken from the arguments; each stays 0 when its key is absent, and 0 in cls_id
     * or obj_1 means there is nothing to show.
     */
    private Integer
            cls_id = 0,
            obj_1 = 0,
            obj_2 = 0,
            obj_3 = 0;

    /**
     * It must be set before the task finishes with a non-empty list, because onPostExecute makes
     * it visible without a null check.
     */
    private View wrapper = null;

    public void setWrapper(View view) {
        this.wrapper = view;
    }

    /**
     * Lancement du fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_documents, container, false);

        Bundle arguments = getArguments();

        if (arguments.containsKey("cls"))
            cls_id = arguments.getInt("cls");
        if (arguments.containsKey("obj_1"))
            obj_1 = arguments.getInt("obj_1");
        if (arguments.containsKey("obj_2"))
            obj_2 = arguments.getInt("obj_2");
        if (arguments.containsKey("obj_3"))
            obj_3 = arguments.getInt("obj_3");

        if (cls_id.equals(0) || obj_1.equals(0))
            layout = (LinearLayout) inflater.inflate(R.layout.fragment_404, container, false);
        else {
            prd_table_documents = (TableLayout) layout.findViewById(R.id.prd_table_documents);

            init();
        }

        return layout;
    }

    /**
     * Can be called again to reload. Replacing the reference without cancelling would let the
     * older task still append rows to the same table alongside the new one.
     */
    public void init() {

        // Il faut annuler la collecte si elle est déjà en cours
        if (DocsAsyncTask != null) {
            DocsAsyncTask.cancel(true);
        }

        DocsAsyncTask = new DocsAsyncTask();
        DocsAsyncTask.execute();
    }

    private class DocsAsyncTask extends AsyncTask<Integer, Void, List<FdvContentValues>> {

        LayoutInflater inflater;
        Drawable color_odd;
        Drawable color_even;

        //Before running code in separate thread
        @Override
        protected void onPreExecute() {
            // Both row backgrounds are loaded once per run on the UI thread and then shared by
            // every type row.
            inflater = getLayoutInflater(null);
            color_odd = getActivity().getResources().getDrawable(R.drawable.row_cell_odd);
            color_even = getActivity().getResources().getDrawable(R.drawable.row_cell);

            super.onPreExecute();
        }

        @Override
        protected List<FdvContentValues> doInBackground(Integer... args) {
            List<FdvContentValues> docs = new ArrayList<FdvContentValues>();

            // Si on a un parent, on cherche les documents liés à tous les variants

            if (ProductsDb.getInstance().is_parent(obj_1)) {
                Bundle conditions = new Bundle();
                conditions.putInt("parent", obj_1);
                // Asks ProductsDb for the variants of obj_1. Each returned id takes the place of
                // obj_1 in the document query, while cls_id, obj_2 and obj_3 stay the same.
                conditions.putInt("childs", 1);

                Cursor childs = ProductsDb.getInstance().get(conditions);
                while (childs.moveToNext()) {
                    for (FdvContentValues document : DocumentsDb.getInstance().get(0, 0, cls_id, childs.getInt(childs.getColumnIndex("id")), obj_2, obj_3)) {
                        docs.add(document.translate(17));
                    }
                }
                // Variant documents are kept as they come, with no duplicate removal, and the
                // product's own documents are appended after them.
                childs.close();
            }

            // Maintenant que les variants (si il y en avait) ont été traités, on liste les documents du produit
            for (FdvContentValues document : DocumentsDb.getInstance().get(0, 0, cls_id, obj_1, obj_2, obj_3)) {
                docs.add(document.translate(17));
            }

            return docs;
        }

        //Update the GUI
        @Override
        protected void onPostExecute(List<FdvContentValues> docs) {
            // An empty result does nothing at all, so the wrapper keeps whatever visibility it
            // already had.
            if (this.isCancelled() || docs.size() <= 0) {
                return;
            }

            wrapper.setVisibility(View.VISIBLE);

            // Sorts by type_name in descending order, since b is compared to a, so for example
            // "Notices" comes before "Datasheets". The grouping below starts a new type row
            // whenever type_id differs from the previous document's. Documents of one type
            // therefore stay under a single row only when type names and type ids correspond one
            // to one.
            Collections.sort(docs, new Comparator<FdvContentValues>() {
                @Override
                public int compare(FdvContentValues a, FdvContentValues b) {
                    return b.getAsString("type_name").compareTo(a.getAsString("type_name"));
                }
            });

            Boolean odd = false;
            // Local variable shadowing the field: it holds the type_id of the type row being
            // filled. docs_cell is that row's value cell, which receives the document entries.
            int cls_id = 0;
            LinearLayout docs_cell = null;

            for (FdvContentValues document : docs) {
                if (this.isCancelled()) {
                    return;
                }

                // Each new type adds one row_prd_documents row. odd flips once per type row, so
                // the backgrounds run row_cell, row_cell_odd, row_cell and so on.
                if (cls_id != document.getAsInteger("type_id")) {
                    TableLayout table = prd_table_documents;
                    View cell = TableLayout.inflate(getActivity(), R.layout.row_prd_documents, null);
                    prd_table_documents.addView(cell);

                    FdvTextView docs_line = (FdvTextView) cell.findViewById(R.id.doc_types_label);
                    docs_line.setText(document.getAsString("type_name"));

                    docs_cell = (LinearLayout) cell.findViewById(R.id.doc_types_value);

                    if (odd) {
                        docs_line.setBackground(color_odd);
                        docs_cell.setBackground(color_odd);
                    } else {
                        docs_line.setBackground(color_even);
                        docs_cell.setBackground(color_even);
                    }

                    docs_line.setPadding(Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10));
                    odd = !odd;
                    cls_id = document.getAsInteger("type_id");
                }

                FdvTextView view = new FdvTextView(MainApplication.getAppContext());
                view.setText(document.getAsString("name") + " (" + document.getAsString("filename") + ")");
                view.setClickable(true);

                view.setPadding(Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10));
                // The document id is stored as the tag and read back in the click handler, so each
                // entry opens its own file.
                view.setTag(document.getAsInteger("id"));
                view.setTextColor(getResources().getColor(R.color.txt_color));

                // Ouverture du document avec une application externe
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int doc_id = (int) v.getTag();
                        try {
                            // Any exception thrown while resolving the path or opening the file
                            // ends in the same tool_not_found alert.
                            Tools.openFile(DocumentsDb.getInstance().docPath(doc_id));
                        } catch (Exception e) {
                            Tools.alertError(ToolsRes.getString(R.string.tool_not_found));
                        }

                    }
                });

                docs_cell.addView(view);
            }
        }
    }

    /**
     * Arrêt du fragment
     */
    @Override
    public void onDestroy() {

        // Désactivation des processus en cours
        if (DocsAsyncTask != null) {
            // cancel(true) also interrupts the background thread, and AsyncTask then skips
            // onPostExecute, so no rows are added after the fragment is gone.
            DocsAsyncTask.cancel(true);
        }

        super.onDestroy();
    }

}
