/*
 * Shows a popup that lists, as accordion rows, how far an order has come toward free shipping and
 * toward each type-1 promotion code its user is included in. Each row has a completion bar and a
 * description. A promotion row then offers one of three things: a remove button if the code is the
 * order's current one, an add button if the code is applicable, or a few suggested products
 * otherwise. `PrdAsyncTask` reads the order's products off the UI thread and fills a row with up
 * to three other catalog products plus a catalog button. When an add-product broadcast arrives,
 * the popup rebuilds itself from the order as reloaded from the database.
 */
package com.raltedor.components.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.asynctask.OrdPromoAddAsyncTask;
import com.raltedor.components.asynctask.OrdPromoDelAsyncTask;
import com.raltedor.components.display.OrdPromoCompletion;
import com.raltedor.components.display.PrdSearchDisplay;
import com.raltedor.fragments.CatalogFragment;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.AccordionView;

import java.util.ArrayList;
import java.util.List;

public class OrdPromoPopup implements Popup.PopupInterface
{
    /**
     * Fragment, order, parent and titles are kept so that `onAddProduct` can rebuild an identical
     * popup with a fresh order.
     */
    OrderFragment fragment = null;
    FdvContentValues order = null;
    ViewGroup parent = null;
    String title_1 = null, title_2 = null;
    LayoutInflater inflater;
    AccordionView accordionView;
    /**
     * Filled with `pmts` in `createPromoLine`, but the shipping row is added only here. When that
     * row exists, `element` index i matches `pmts` index i-1.
     */
    ArrayList<AccordionView.AccordionElement> element = new ArrayList<AccordionView.AccordionElement>();
    ArrayList<FdvContentValues> pmts = new ArrayList<FdvContentValues>();

    public OrdPromoPopup( OrderFragment fragment, FdvContentValues ord, ViewGroup p, String title_1, String title_2 ) {
        this.fragment = fragment;
        this.order = ord;
        this.parent = p;
        this.title_1 = title_1;
        this.title_2 = title_2;
        AccordionView.AccordionElement v;

        // Must be set before any row is built, because `createPromoLine` and
        // `PrdAsyncTask.onPostExecute` inflate their buttons with it.
        inflater = Const.main_activity.getLayoutInflater();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        LinearLayout content = new LinearLayout( Const.main_activity );
        content.setLayoutParams( lp );
        content.setOrientation( LinearLayout.VERTICAL );
        content.setBackgroundColor( ToolsRes.getColor( R.color.item_background ) );

        accordionView = new AccordionView( Const.main_activity );
        content.addView( accordionView );

        // The shipping row appears only when the bundle holds a "completion" entry, so a null
        // bundle or one without that key gives no row.
        Bundle port_amount = OrdersDb.getInstance().get_port_amount( ord.getAsInteger("id") );
        if( port_amount != null && port_amount.containsKey("completion") ) {
            v = createLine( ToolsRes.getString(R.string.shipping_free), port_amount.getString("completion_desc"), port_amount.getInt("completion") );
            // Suggestions are loaded only below 100. A completion of 80 fills the row with
            // products; a completion of 100 leaves only the description.
            if( port_amount.getInt("completion") < 100 )
                new PrdAsyncTask( v.getContent() ).execute();
            element.add( v );
        }

        Bundle bundle = new Bundle();
        // Only promotion codes of type 1 are fetched for listing.
        bundle.putInt( "type", 1 );
        List<FdvContentValues> pmt_codes = PmtCodesDb.getInstance().get( bundle );

        for( int i = 0; i < pmt_codes.size(); i++ ) {
            FdvContentValues pc = pmt_codes.get( i );
            // Codes whose user list excludes the order's user get no row.
            if( PmtCodesDb.getInstance().users_is_included(pc, ord.getAsInteger("user")) == false ) continue;
            createPromoLine( pc );
        }

        accordionView.setSingleOpen( true );
        // With single-open on, opening index 0 expands the first row, which is the shipping row
        // when it exists. An empty accordion is left closed.
        if( accordionView.getChildCount() > 0 ) accordionView.open( 0 );

        Popup popup = new Popup( title_1, title_2, content );
        popup.setInterface( this );
        popup.show( parent, true );

        // Registered after the popup is shown. The receiver unregisters itself when it fires, and
        // `onPopupClose` unregisters it too.
        Const.main_activity.registerBroadcast(onAddProduct, "OrdPromoPopup");

        return;
    }

    // Reopens the popup with the refreshed order once a product has been added
    BroadcastReceiver onAddProduct = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // Unregistered before the replacement is built, because the new instance registers its
            // own receiver.
            Const.main_activity.unregisterBroadcast(onAddProduct);
            // Reloads the order so the rebuilt rows compute completion and applicability from its
            // current products.
            order = OrdersDb.getInstance().getSingle( order.getAsInteger("id") );
            new OrdPromoPopup( fragment, order, parent, title_1, title_2 );
            return;
        }
    };


    /**
     * Builds one accordion element. The header holds the title on the left and a 300dp completion
     * bar on the right; the content area holds the description. Callers append buttons or
     * suggestions to `getContent()` afterwards.
     */
    public AccordionView.AccordionElement createLine( String title, String desc, int completion ) {

        // HEADER LAYOUT
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        RelativeLayout wrap = new RelativeLayout( Const.main_activity );
        wrap.setLayoutParams( lp );
        wrap.setGravity( Gravity.CENTER_VERTICAL );
        wrap.setPadding( Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10) );

        // CONTENT LAYOUT
        lp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT );
        lp.addRule( RelativeLayout.CENTER_VERTICAL );
        LinearLayout wrap_content = new LinearLayout( Const.main_activity );
        wrap_content.setLayoutParams( lp );
        wrap_content.setOrientation( LinearLayout.VERTICAL );
        // The 50dp side padding insets the description, buttons and suggestions from the row
        // edges.
        wrap_content.setPadding( Tools.dip(50), Tools.dip(10), Tools.dip(50), Tools.dip(20) );

        AccordionView.AccordionElement acc_el = accordionView.createElement( wrap, wrap_content );
        // Clears whatever the new element's header and content already contain, so only the views
        // added below are shown.
        acc_el.getHeader().removeAllViews();
        acc_el.getContent().removeAllViews();

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT );
        rlp.addRule( RelativeLayout.CENTER_VERTICAL );
        TextView tv_title = new TextView( Const.main_activity );
        tv_title.setText( title );
        tv_title.setLayoutParams( rlp );
        tv_title.setTextSize( 24 );
        tv_title.setTextColor( ToolsRes.getColor( R.color.text ) );

        rlp = new RelativeLayout.LayoutParams( Tools.dip(300), ViewGroup.LayoutParams.MATCH_PARENT );
        rlp.addRule( RelativeLayout.CENTER_VERTICAL );
        rlp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
        // The bar label is the completion formatted with the line title.
        OrdPromoCompletion completion_bar = new OrdPromoCompletion( ToolsRes.getString(R.string.ord_completion_for, completion, title), completion, false );
        FrameLayout cb = completion_bar.getView();
        cb.setLayoutParams( rlp );

        acc_el.getHeader().addView( tv_title );
        acc_el.getHeader().addView( cb );

        TextView tv_desc = new TextView( Const.main_activity );
        tv_desc.setText( desc );
        tv_desc.setPadding( 0, 0, 0, Tools.dip(15) );
        acc_el.getContent().addView( tv_desc );

        return acc_el;

    }

    /**
     * Completion stays 0 when there is no order. Otherwise `PmtCodesDb` computes it from the
     * code's conditions and the order.
     */
    public void createPromoLine( FdvContentValues pc ) {
        boolean is_applied = false;
        int completion = 0;
        if( order != null ) completion = PmtCodesDb.getInstance().conditions_completion( pc, order );
        AccordionView.AccordionElement acc_el = createLine( PmtCodesDb.getInstance().describe_title(pc), PmtCodesDb.getInstance().describe_desc(pc), completion );

        // The code is the applied one when the order's `pmt_id` equals the code id. In that case
        // only the remove button is offered.
        if( order.getAsInteger("pmt_id").equals(pc.getAsInteger("id")) ) {
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            ll.gravity = Gravity.CENTER;
            Button btn = (Button)inflater.inflate( R.layout.btn_del, null );
            btn.setText( ToolsRes.getString(R.string.action_del_promo) );
            btn.setLayoutParams( ll );
            // The ids ride on the button's tags, and the listener reads them back from the clicked
            // view.
            btn.setTag( R.string.TAG_COD_ID, pc.getAsInteger("id") );
            btn.setTag( R.string.TAG_ORD_ID, order.getAsInteger("id") );
            btn.setOnClickListener( new View.OnClickListener() {
                public void onClick( View view ) {
                    int cod_id = (Integer)view.getTag( R.string.TAG_COD_ID );
                    int ord_id = (Integer)view.getTag( R.string.TAG_ORD_ID );
                    new OrdPromoDelAsyncTask( fragment, cod_id, ord_id ).execute();
                }
            });
            acc_el.getContent().addView( btn );
            is_applied = true;
        }
        // For a code that is not applied, an applicable code gets an add button. A non-applicable
        // code gets product suggestions to help meet its conditions.
        if( is_applied == false ) {
            if( PmtCodesDb.getInstance().is_applicable( pc, order.getAsInteger("id") ) ) {
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                ll.gravity = Gravity.CENTER;
                Button btn = (Button)inflater.inflate( R.layout.btn_upd, null );
                btn.setText( ToolsRes.getString(R.string.action_add_promo) );
                btn.setLayoutParams( ll );
                btn.setTag( R.string.TAG_COD_ID, pc.getAsInteger("id") );
                btn.setTag( R.string.TAG_ORD_ID, order.getAsInteger("id") );
                btn.setOnClickListener( new View.OnClickListener() {
                    public void onClick( View view ) {
                        int cod_id = (Integer)view.getTag( R.string.TAG_COD_ID );
                        int ord_id = (Integer)view.getTag( R.string.TAG_ORD_ID );
                        new OrdPromoAddAsyncTask( fragment, cod_id, ord_id ).execute();
                    }
                });
                acc_el.getContent().addView( btn );
            } else {
                // SUGGEST PRODUCTS
                PrdAsyncTask prd_task = new PrdAsyncTask( acc_el.getContent() );
                prd_task.execute();
            }
        }

        // Both lists grow together here, one entry per promotion row.
        element.add( acc_el );
        pmts.add( pc );
    }
    @Override
    public void onPopupShow() {
        return;
    }
    @Override
    public void onPopupClose() {
        // Stops rebuilds once the user closes the popup.
        Const.main_activity.unregisterBroadcast(onAddProduct);
        return;
    }

    /**
     * Loads catalog suggestions for one accordion row. Its own `parent` field (the row's content
     * container) hides the popup's `parent`.
     */
    public class PrdAsyncTask extends AsyncTask<Void, Void, List<FdvContentValues>> {
        ViewGroup parent = null;

        public PrdAsyncTask( ViewGroup _parent ) {
            parent = _parent;
            return;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected List<FdvContentValues> doInBackground( Void... params ) {
            ArrayList<Integer> ord_prd_ids = new ArrayList<Integer>();
            Cursor cursor = OrdProductsDb.getInstance().get( order.getAsInteger("id") );
            if( cursor.getCount() > 0 ) {
                while( cursor.moveToNext() ) {
                    ord_prd_ids.add( cursor.getInt( cursor.getColumnIndex( "id" ) ) );
                }
            }
            cursor.close();
            Bundle catalog_prd_args = new Bundle();
            catalog_prd_args.putInt( "offset", 0 );
            catalog_prd_args.putInt( "limit", 3 );
            catalog_prd_args.putBoolean( "publish", Const.DISPLAY.catalog_prd_publish );
            catalog_prd_args.putInt( "usr", Const.ord_usr_id );
            catalog_prd_args.putString( "sort", "pertinence" );
            catalog_prd_args.putIntegerArrayList( "exclude_ids", ord_prd_ids );
            cursor = ProductsDb.getInstance().get( catalog_prd_args );
            // The cursor is converted to a list and closed here, so `onPostExecute` receives plain
            // data.
            List<FdvContentValues> data = CursorDb.toArray( cursor );
            cursor.close();
            return data;
        }
        @Override
        protected void onPostExecute( final List<FdvContentValues> data ) {
            for( int i = 0; i < data.size(); i++ ) {
                PrdSearchDisplay prd_display = new PrdSearchDisplay( data.get( i ), 1, true, true );
                parent.addView( prd_display.getView() );
            }
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            // Right gravity places the catalog button at the end of the suggestions.
            ll.gravity = Gravity.RIGHT;
            Button btn = (Button)inflater.inflate( R.layout.btn_upd, null );
            btn.setText( ToolsRes.getString(R.string.action_catalog) );
            btn.setLayoutParams( ll );
            btn.setOnClickListener( new View.OnClickListener() {
                public void onClick( View view ) {
                    // Opens the catalog fragment with an empty argument bundle.
                    FragmentsSupervisor.add( CatalogFragment.class, new Bundle() );
                }
            });
            parent.addView( btn );
        }
    }

}
