package com.raltedor;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.raltedor.views.NumberPickerView;
import com.raltedor.views.ScrollingView;
import com.raltedor.views.SignatureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules of the quantity field, the signature and the scrolling list that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	public void quantityMovesByItsStepWithinItsBounds() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ViewGroup box = (ViewGroup) LayoutInflater.from(a).inflate(R.layout.view_number_picker, null);
		a.setContentView(box);
		NumberPickerView qte = (NumberPickerView) box.findViewById(R.id.picker_value);
		View plus = box.findViewWithTag("plus");
		View minus = box.findViewWithTag("minus");
		List<String> completed = new ArrayList<>();
		qte.addOnCompleteListener(v -> completed.add(qte.getText().toString()));
		// sold by 6, at most 30
		qte.setPas(6);
		qte.setMin(6);
		qte.setMax(30);
		qte.showButtonByDefault(true);
		qte.setText("6");
		assertEquals(View.VISIBLE, plus.getVisibility());

		plus.performClick();
		plus.performClick();
		assertEquals("18", qte.getText().toString());
		plus.performClick();
		plus.performClick();
		plus.performClick();
		assertEquals("30", qte.getText().toString());
		minus.performClick();
		assertEquals("24", qte.getText().toString());

		// a typed quantity goes up to the next multiple, within the bounds
		type(qte, "7");
		assertEquals("12", qte.getText().toString());
		type(qte, "100");
		assertEquals("30", qte.getText().toString());
		type(qte, "1");
		assertEquals("6", qte.getText().toString());
		minus.performClick();
		assertEquals("6", qte.getText().toString());
		assertEquals("[12, 18, 24, 30, 24, 12, 30, 6]", completed.toString());

		qte.setReadonly(true);
		assertEquals(View.GONE, plus.getVisibility());
		assertEquals(View.GONE, minus.getVisibility());
	}

	@Test
	public void signatureDrawnThenShownAgain() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		SignatureView signature = new SignatureView(a);
		a.setContentView(signature);
		touch(signature, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals("read-only until told otherwise", "", signature.getPointsText());

		signature.setReadonly(false);
		touch(signature, MotionEvent.ACTION_DOWN, 10, 10);
		touch(signature, MotionEvent.ACTION_MOVE, 20.4f, 15);
		touch(signature, MotionEvent.ACTION_MOVE, 30, 20);
		touch(signature, MotionEvent.ACTION_UP, 30, 20);
		touch(signature, MotionEvent.ACTION_DOWN, 50, 60);
		touch(signature, MotionEvent.ACTION_UP, 50, 60);
		String points = signature.getPointsText();
		assertEquals("10,10;20,15;30,20|50,60", points);

		SignatureView shown = new SignatureView(a);
		shown.draw(points);
		assertEquals(points, shown.getPointsText());
		shown.clear();
		assertEquals("", shown.getPointsText());
	}

	@Test
	public void scrollingTellsItsListener() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ScrollingView scroll = new ScrollingView(a);
		LinearLayout content = new LinearLayout(a);
		content.addView(new View(a), new LinearLayout.LayoutParams(100, 2000));
		scroll.addView(content);
		a.setContentView(scroll);
		scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 100, 400);
		List<String> told = new ArrayList<>();
		scroll.setOnScrollViewListener((v, l, t, oldl, oldt) -> told.add(t + " from " + oldt + (v == scroll ? "" : " elsewhere")));

		scroll.scrollTo(0, 700);
		scroll.scrollTo(0, 1600);
		assertEquals("[700 from 0, 1600 from 700]", told.toString());
	}

	private static void type(NumberPickerView qte, String text) {
		qte.setText(text);
		qte.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
