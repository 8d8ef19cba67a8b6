package com.raltedor;

import static org.junit.Assert.*;

import android.graphics.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.ImagesFragment;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.host.Host;
import com.raltedor.views.TouchImageView;

import org.junit.Test;

/** A product's images, full size in a pager, zoomed with two fingers and moved with one. */
public class ImagesTest extends AppCase {

	@Test
	public void productImagesZoomAndMove() throws Exception {
		firstStart();
		Bundle b = new Bundle();
		b.putInt("id", 1001);
		ProductFragment p = open(ProductFragment.class, b);
		View img = waitFor(() -> p.getView().findViewById(R.id.prd_img));
		assertTrue(img.performClick());
		Host.idle();
		ImagesFragment images = (ImagesFragment) FragmentsSupervisor.getLastFragment();
		assertEquals("Images", images.getBreadcrumbName());

		// the main image, then the product's gallery
		ViewPager pager = (ViewPager) images.getView().findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		TouchImageView image = waitFor(() -> (TouchImageView) pager.getChildAt(0));
		waitFor(() -> image.getDrawable() != null && image.getWidth() > 0);
		float fit = scale(image);

		// two fingers apart (the gesture starts past the slop, at 283 px), to twice that: twice as large
		long t = SystemClock.uptimeMillis();
		touch(image, t, MotionEvent.ACTION_DOWN, 120, 120);
		touch(image, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 120, 280, 280);
		touch(image, t + 20, MotionEvent.ACTION_MOVE, 100, 100, 300, 300);
		touch(image, t + 40, MotionEvent.ACTION_MOVE, 0, 0, 400, 400);
		touch(image, t + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 400, 400);
		touch(image, t + 80, MotionEvent.ACTION_UP, 0, 0);
		assertEquals(2 * fit, scale(image), 0.05);

		// one finger moves the zoomed image
		float x = translateX(image);
		touch(image, t + 200, MotionEvent.ACTION_DOWN, 200, 200);
		touch(image, t + 220, MotionEvent.ACTION_MOVE, 260, 200);
		touch(image, t + 240, MotionEvent.ACTION_UP, 260, 200);
		assertEquals(x + 60, translateX(image), 0.5);
	}

	private static void touch(View v, long time, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent e = MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static float scale(TouchImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[Matrix.MSCALE_X];
	}

	private static float translateX(TouchImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[Matrix.MTRANS_X];
	}
}
