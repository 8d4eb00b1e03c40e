package com.jallevan.perfecttattooman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.jallevan.editor.ImageEditor;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void installSigned() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[]{new Signature("3082")};
	}

	private MainActivity launch() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		activity = controller.get();
		return activity;
	}

	@Test
	public void launchShowsTheMenu() {
		launch();
		assertEquals(MainActivity.class.getName(), controller.getIntent().getComponent().getClassName());
		assertTrue(app instanceof GoogleAnalyticsApp);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
		for (int id : new int[]{R.id.start_btn, R.id.more_btn, R.id.choose_text}) {
			Typeface typeface = ((TextView) activity.findViewById(id)).getTypeface();
			assertEquals("fonts/ARIALN.TTF", shadowOf(typeface).getFontDescription().getFamilyName());
		}
		assertEquals(app.getString(R.string.banner_unit), ((AdView) activity.findViewById(R.id.adVi)).getAdUnitId());
	}

	private ViewPager openCatalogue() {
		activity.findViewById(R.id.start_btn).performClick();
		controller.windowFocusChanged(true);
		RelativeLayout tlist = activity.findViewById(R.id.tlist);
		return (ViewPager) tlist.getChildAt(tlist.getChildCount() - 1);
	}

	@Test
	public void startShowsTheCatalogueOnFivePages() {
		launch();
		ViewPager pager = openCatalogue();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.catlist).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu).getVisibility());
		RelativeLayout tlist = activity.findViewById(R.id.tlist);
		assertTrue(tlist.getChildAt(0) instanceof CirclePageIndicator);
		assertEquals(5, pager.getAdapter().getCount());
		ViewGroup first = (ViewGroup) pager.getChildAt(0);
		assertEquals(18, first.getChildCount());
		assertTrue(first.getChildAt(1).getWidth() > 0);
	}

	private void touch(int action, View view, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + y, 0));
	}

	private void drag(View view, float fromX, float toX, float y) {
		touch(MotionEvent.ACTION_DOWN, view, fromX, y);
		touch(MotionEvent.ACTION_MOVE, view, toX, y);
		touch(MotionEvent.ACTION_UP, view, toX, y);
	}

	private static boolean drawnAt(View view, int x, int y) {
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		return Color.alpha(drawn.getPixel(x, y)) > 0;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aChosenTattooGoesIntoTheEditorAndFollowsADrag() {
		launch();
		((ViewGroup) openCatalogue().getChildAt(0)).getChildAt(1).performClick();
		ImageEditor editor = activity.findViewById(R.id.ibg);
		assertEquals(View.VISIBLE, editor.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.catlist).getVisibility());

		SeekBar alpha = activity.findViewById(R.id.alpha);
		alpha.setProgress(70);
		assertEquals(0.7f, editor.getAlpha(), 0.001f);
		alpha.setProgress(3);
		assertEquals(0.1f, editor.getAlpha(), 0.001f);

		int x = editor.getWidth() / 2, y = editor.getHeight() / 2;
		assertTrue(drawnAt(editor, x - 60, y));
		drag(editor, x, x + 100, y);
		assertFalse(drawnAt(editor, x - 60, y));
		assertTrue(drawnAt(editor, x + 100, y));

		activity.findViewById(R.id.ok).performClick();
		drag(editor, x + 100, x, y);
		assertTrue(drawnAt(editor, x + 100, y));
	}
}
