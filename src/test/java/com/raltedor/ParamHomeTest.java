package com.raltedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.widget.Widget;
import com.raltedor.fragments.HomeFragment;
import com.raltedor.fragments.params.ParamHomeFragment;
import com.raltedor.host.Host;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

// a tablet's screen, where the list shows all the widgets
@Config(qualifiers = "w1280dp-h800dp")
public class ParamHomeTest extends AppCase {

	/** The titles of the active widgets, in the list's order. */
	static String active(ListView list) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		String res = "";
		for (int i = 0; i < list.getChildCount(); i++)
			res += ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText() + "\n";
		return res;
	}

	static void touch(View v, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, 20, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void widgetsAddedRemovedAndDraggedThenHomeFollows() throws Exception {
		MainActivity main = firstStart();
		ParamHomeFragment settings = open(ParamHomeFragment.class, new Bundle());
		ListView list = settings.getView().findViewById(R.id.w_actived);
		assertEquals("Raccourcis\nDevis\nNouveautés\nEn attente de paiement\nExpédiées\n", active(list));

		// add the turnover goal from the widgets available
		ViewGroup available = settings.getView().findViewById(R.id.w_available);
		for (int i = 0; i < available.getChildCount(); i++)
			if (texts(available.getChildAt(i)).startsWith("Objectifs de chiffre d'affaires\n"))
				available.getChildAt(i).findViewById(R.id.button_add).performClick();
		Host.idle();
		assertEquals("Raccourcis\nDevis\nNouveautés\nEn attente de paiement\nExpédiées\nObjectifs de chiffre d'affaires\n", active(list));

		// remove the quotes, once confirmed
		list.getChildAt(1).findViewById(R.id.button_del).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("Raccourcis\nNouveautés\nEn attente de paiement\nExpédiées\nObjectifs de chiffre d'affaires\n", active(list));

		// a long press picks the shortcuts up, and they are dropped on the third row
		float to = list.getChildAt(2).getTop() + 5;
		touch(list, MotionEvent.ACTION_DOWN, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
		touch(list, MotionEvent.ACTION_MOVE, to);
		touch(list, MotionEvent.ACTION_UP, to);
		Host.idle();
		assertEquals("Nouveautés\nEn attente de paiement\nRaccourcis\nExpédiées\nObjectifs de chiffre d'affaires\n", active(list));

		// back home, the widgets follow: the first in the left column, the second in the right one...
		main.onBackPressed();
		Host.idle();
		assertTrue(FragmentsSupervisor.getLastFragment() instanceof HomeFragment);
		View home = FragmentsSupervisor.getLastFragment().getView();
		String shown = "";
		for (int i = 0; i < 5; i++) {
			ViewGroup col = home.findViewById(i % 2 == 0 ? R.id.col1 : R.id.col2);
			Widget w = (Widget) col.getChildAt(i / 2).getTag(R.string.TAG_INSTANCE);
			shown += w.getClass().getSimpleName() + " " + texts(col.getChildAt(i / 2)).split("\n")[0] + "\n";
		}
		assertEquals("CatalogNewWidget Nouveautés\nOrdersWidget En attente de paiement\nShortlinkWidget Nouveau devis\n"
				+ "OrdersWidget Expédiées\nTurnoverGoalWidget Objectifs de chiffre d'affaires\n", shown);
		assertEquals(3, ((ViewGroup) home.findViewById(R.id.col1)).getChildCount());
		assertEquals(2, ((ViewGroup) home.findViewById(R.id.col2)).getChildCount());
	}
}
