package com.raltedor;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.CmsFragment;
import com.raltedor.fragments.ErrorFragment;
import com.raltedor.fragments.ImagesFragment;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.other.ImagesDb;

import org.junit.Test;

public class CmsTest extends AppCase {

	@Test
	public void cmsPageWithItsImagesAndTheErrorPage() throws Exception {
		firstStart();
		// a company page, as the menu opens it
		Bundle page = new Bundle();
		page.putInt("id", 3);
		View cms = open(CmsFragment.class, page).getView();
		assertEquals("Nouveautés de la saison", ((TextView) cms.findViewById(R.id.cms_title)).getText().toString());
		assertEquals("Le coffret dégustation rejoint la gamme épicerie fine.", ((TextView) cms.findViewById(R.id.cms_desc)).getText().toString().trim());
		assertEquals("Contenus", FragmentsSupervisor.getLastFragment().getBreadcrumbName());
		// its image, downloaded from the API
		ViewGroup images = cms.findViewById(R.id.cms_secondaries_img);
		assertEquals(1, images.getChildCount());
		ImageView image = (ImageView) images.getChildAt(0);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != ImagesDb.noimg);
		// opens full size
		image.performClick();
		Host.idle();
		assertTrue(FragmentsSupervisor.getLastFragment() instanceof ImagesFragment);
		assertEquals(103, FragmentsSupervisor.getLastFragment().getArguments().getInt("img_s"));
		assertEquals(11, FragmentsSupervisor.getLastFragment().getArguments().getInt("cls_id"));

		// a screen that cannot show (an order that is not there) gives way to the error page
		int size = FragmentsSupervisor.getSize();
		Bundle missing = new Bundle();
		missing.putInt("id", 999999);
		open(OrderFragment.class, missing);
		Host.idle();
		assertTrue(FragmentsSupervisor.getLastFragment() instanceof ErrorFragment);
		assertEquals(size + 1, FragmentsSupervisor.getSize());
		assertEquals("Page introuvable\n", texts(FragmentsSupervisor.getLastFragment().getView()));
	}
}
