package com.raltedor;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.fragments.ParentFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.Const;

import org.junit.Test;

public class OrderFlagTest extends AppCase {

	@Test
	public void flagOnOtherScreens() throws Exception {
		MainActivity main = firstStart();
		OrderFragment order = open(OrderFragment.class, new Bundle());
		int ord = Const.ord_id;
		OrderTest.shows(order::getView, "Aucun article");
		View flag = main.findViewById(R.id.ord_flag);
		assertEquals(View.GONE, flag.getVisibility());

		// on the catalogue, the flag tells of the order in progress
		assertTrue(order.getView().findViewById(R.id.ord_btn_catalog).performClick());
		Host.idle();
		ParentFragment catalog = FragmentsSupervisor.getLastFragment();
		AdapterView<?> products = catalog.getView().findViewById(R.id.products_list);
		int box = waitFor(() -> {
			for (int i = 0; products.getAdapter() != null && i < products.getAdapter().getCount(); i++)
				if (Integer.valueOf(1007).equals(products.getAdapter().getView(i, null, products).getTag(R.string.TAG_PRD_ID)))
					return i;
			return null;
		});
		assertEquals(View.VISIBLE, flag.getVisibility());
		assertEquals(ord + "\nChiffre d'affaires\n0\n0,00 €\n", texts(flag));

		// a product added from the catalogue shows on the flag
		products.performItemClick(products.getAdapter().getView(box, null, products), box, 0);
		Host.idle();
		ParentFragment product = FragmentsSupervisor.getLastFragment();
		View add = waitFor(() -> product.getView().findViewById(R.id.button_add));
		((TextView) ((View) add.getParent().getParent()).findViewById(R.id.picker_value)).setText("50");
		assertTrue(add.performClick());
		OrderTest.shows(() -> flag, ord + "\nChiffre d'affaires\n1\n27,00 €\n");

		// and takes the user back to the order
		assertTrue(flag.performClick());
		Host.idle();
		assertSame(order, FragmentsSupervisor.getLastFragment());
		OrderTest.shows(() -> OrderTest.row(order, "BOI-GAT-25"), "22,50 €");
		assertEquals(View.GONE, flag.getVisibility());
	}
}
