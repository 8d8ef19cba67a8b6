package com.raltedor;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.widget.AdapterView;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.OrdModelFragment;
import com.raltedor.fragments.OrdModelsFragment;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.Const;

import org.junit.Test;

public class OrderModelTest extends AppCase {

	@Test
	public void orderFromModel() throws Exception {
		firstStart();
		OrdModelsFragment models = open(OrdModelsFragment.class, new Bundle());
		AdapterView<?> list = OrderTest.list(models);
		OrderTest.shows(models::getView, "1 modèles de commande\nCommande hebdomadaire\n");
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Host.idle();
		OrdModelFragment model = (OrdModelFragment) FragmentsSupervisor.getLastFragment();
		OrderTest.shows(model::getView, "Farine T65 25 kg\n17,50 €\n10\n175,00 €\nLevure fraîche 500 g\n2,40 €\n10\n24,00 €\n"
			+ "Beurre AOP 1 kg\n12,80 €\n5\n64,00 €\nTotal HT\n263,00 €\nTotal TTC\n277,47 €\n");

		// no order in progress: the model makes a new one
		assertTrue(model.getView().findViewById(R.id.btn_create_order).performClick());
		Host.idle();
		OrderFragment order = waitFor(() -> FragmentsSupervisor.getLastFragment() instanceof OrderFragment ? (OrderFragment) FragmentsSupervisor.getLastFragment() : null);
		OrderTest.shows(order::getView, "Devis n°" + Const.ord_id);
		OrderTest.shows(() -> OrderTest.row(order, "LEV-500"), "24,00 €");
		OrderTest.shows(() -> order.getView().findViewById(R.id.ord_total), "263,00 €");
		assertEquals(3, count("ord_products where prd_ord_id=" + Const.ord_id));
	}
}
