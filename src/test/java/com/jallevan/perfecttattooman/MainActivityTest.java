/*
 * Robolectric tests that drive MainActivity by clicking views by id, then check visibilities, the
 * camera shadow, saved files, started intents and shown dialogs. The helpers build on each other:
 * launch grants the camera permission and sets controller and activity, which every other helper
 * reads, so it must come first. openCatalogue, chooseFirstTattoo, takePhoto and a click on ok
 * follow in that order, as acceptAPhoto chains them. takePhoto feeds a synthetic frame through the
 * camera preview callback, and the YuvImage shadow turns it into a JPEG with predictable pixels
 * for the colour checks.
 */
package com.jallevan.perfecttattooman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.internal.NativeProtocol;
import com.google.android.gms.ads.AdView;
import com.jallevan.editor.ImageEditor;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Native graphics makes Bitmap, Canvas and JPEG coding produce real pixels, which the colour
 * checks need; the YuvImage shadow applies to every test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainActivityTest.ShadowJpegYuvImage.class)
public class MainActivityTest {
	/** The device's NV21 to JPEG encoder, which Robolectric lacks: the brightness of each pixel, in grey. */
	@Implements(YuvImage.class)
	public static class ShadowJpegYuvImage {
		@RealObject
		private YuvImage yuv;

		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
			// Only the first width × height bytes, the NV21 luma plane, are read, so chroma is
			// dropped; the rect argument is ignored and the whole frame is encoded.
			int[] grey = new int[yuv.getWidth() * yuv.getHeight()];
			for (int i = 0; i < grey.length; i++) {
				// Masking with 255 turns the signed byte into 0 to 255: byte 0xFF, which Java
				// reads as -1, becomes white, and 0 becomes black.
				grey[i] = Color.rgb(yuv.getYuvData()[i] & 255, yuv.getYuvData()[i] & 255, yuv.getYuvData()[i] & 255);
			}
			return Bitmap.createBitmap(grey, yuv.getWidth(), yuv.getHeight(), Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		}
	}

	private Application app;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void installSigned() {
		app = RuntimeEnvironment.getApplication();
		// Gives the installed package one signature before each test, so a lookup of this app's
		// signatures finds one entry instead of none.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[]{new Signature("3082")};
	}

	private void launch() {
		// The permission is granted before the activity is built; without it, launch asks for the
		// permission and start does nothing, as withoutTheCameraPermissionLaunchAndStartAskForIt
		// shows.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// The launcher intent makes the activity start as it would from the home screen;
		// launchShowsTheMenu checks that it resolves to MainActivity.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		activity = controller.get();
	}

	private void addBackAndFrontCameras() {
		// CameraInfo.facing uses 0 for back and 1 for front, so id 0 is the back camera and id 1
		// the front; every caller runs this before launch.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void openCatalogue() {
		click(R.id.start_btn);
		controller.windowFocusChanged(true);
	}

	private ViewPager catalogue() {
		RelativeLayout tlist = activity.findViewById(R.id.tlist);
		// The pager is tlist's last child; its first child is the page indicator, as
		// startShowsTheCatalogueOnFivePages checks.
		return (ViewPager) tlist.getChildAt(tlist.getChildCount() - 1);
	}

	/**
	 * Clicks child 1 of the pager's first page, which the tests treat as the first tattoo; every
	 * caller has the catalogue on screen first.
	 */
	private void chooseFirstTattoo() {
		((ViewGroup) catalogue().getChildAt(0)).getChildAt(1).performClick();
	}

	/** Opens the catalogue, chooses the first tattoo, takes a photo and accepts it. */
	private void acceptAPhoto() throws Exception {
		openCatalogue();
		chooseFirstTattoo();
		takePhoto();
		click(R.id.ok);
	}

	private Camera camera() throws Exception {
		// Reads the activity's private mCam by reflection, so renaming that field breaks every
		// camera test; the value is whatever camera the activity holds at the time.
		Field field = MainActivity.class.getDeclaredField("mCam");
		field.setAccessible(true);
		return (Camera) field.get(activity);
	}

	/** Presses shot and hands the camera a frame whose left half is white and right half black. */
	private Bitmap takePhoto() throws Exception {
		click(R.id.shot);
		Camera.Size size = camera().getParameters().getPreviewSize();
		// NV21 holds width × height luma bytes followed by half as many interleaved chroma bytes:
		// a 4 × 2 preview takes 8 + 4 = 12 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma, so the chroma tail stays grey; the row loop then overwrites only
		// the luma plane.
		Arrays.fill(frame, (byte) 128);
		for (int row = 0; row < size.height; row++) {
			// Each luma row is white (255) on its left half and black (0) on its right, so a
			// 4-pixel row reads 255, 255, 0, 0.
			Arrays.fill(frame, row * size.width, row * size.width + size.width / 2, (byte) 255);
			Arrays.fill(frame, row * size.width + size.width / 2, (row + 1) * size.width, (byte) 0);
		}
		// Delivers the frame to whatever preview callback the camera holds, so this must follow
		// the shot click; the photo is then read from iv.
		shadowOf(camera()).invokePreviewCallback(frame);
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv)).getDrawable()).getBitmap();
	}

	private void touch(int action, View view, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Offsets the point by the view's position in the window so that x and y are relative to
		// the view. Dispatching through the activity makes the touch reach the view as a real one
		// would. Down time and event time are both 0.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + y, 0));
	}

	private void drag(View view, float fromX, float toX, float y) {
		// A single MOVE carries the whole distance, which ImageEditor adds to the item's position
		// in one step.
		touch(MotionEvent.ACTION_DOWN, view, fromX, y);
		touch(MotionEvent.ACTION_MOVE, view, toX, y);
		touch(MotionEvent.ACTION_UP, view, toX, y);
	}

	private static boolean drawnAt(View view, int x, int y) {
		// Draws the view into a fresh, fully transparent bitmap, so any alpha above 0 at a pixel
		// means the view painted something there.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		return Color.alpha(drawn.getPixel(x, y)) > 0;
	}

	/** A content provider on the device that answers every query with one row of one column. */
	private static void provideRow(String authority, String column, Object value) {
		// Registered by authority, so a query on any URI under that authority reaches this
		// provider; the URI, projection, selection and order are ignored, and only query returns
		// data.
		ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(new String[]{column});
				cursor.addRow(new Object[]{value});
				return cursor;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
	}

	/** The VK share dialog on screen: its text, its link and its image. */
	private View vkPost() {
		// Idling the main looper first lets pending fragment transactions run, so a dialog shown
		// just before is found; null means no share dialog is up.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment share = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
		return share == null ? null : shadowOf((AlertDialog) share.getDialog()).getView();
	}

	private File savedPicture() {
		// Lists the app's Pictures/perfecttattooman folder and requires exactly one file, so a
		// test that saves twice fails here; a missing folder makes listFiles return null.
		File[] saved = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "perfecttattooman").listFiles();
		assertEquals(1, saved.length);
		return saved[0];
	}

	/**
	 * Legacy graphics for this test alone, where the Typeface shadow reports the font family that
	 * was loaded.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void launchShowsTheMenu() {
		launch();
		assertEquals(MainActivity.class.getName(), controller.getIntent().getComponent().getClassName());
		// RuntimeEnvironment builds the application class named in the manifest, so this checks
		// that the manifest names GoogleAnalyticsApp.
		assertTrue(app instanceof GoogleAnalyticsApp);
		assertEquals(View.VISIBLE, visibility(R.id.menu));
		for (int id : new int[]{R.id.start_btn, R.id.more_btn, R.id.choose_text}) {
			Typeface typeface = ((TextView) activity.findViewById(id)).getTypeface();
			assertEquals("fonts/ARIALN.TTF", shadowOf(typeface).getFontDescription().getFamilyName());
		}
		assertEquals(app.getString(R.string.banner_unit), ((AdView) activity.findViewById(R.id.adVi)).getAdUnitId());
	}

	@Test
	public void withoutTheCameraPermissionLaunchAndStartAskForIt() {
		// No launcher intent and no granted permission, so launch asks for the camera with request
		// code 108.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(108, asked.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);

		click(R.id.start_btn);
		// With the permission still refused, start leaves the menu shown and the catalogue hidden.
		assertEquals(View.INVISIBLE, visibility(R.id.catlist));
		assertEquals(View.VISIBLE, visibility(R.id.menu));
	}

	@Test
	public void startShowsTheCatalogueOnFivePages() {
		launch();
		openCatalogue();
		ViewPager pager = catalogue();
		assertEquals(View.VISIBLE, visibility(R.id.catlist));
		assertEquals(View.INVISIBLE, visibility(R.id.menu));
		RelativeLayout tlist = activity.findViewById(R.id.tlist);
		assertTrue(tlist.getChildAt(0) instanceof CirclePageIndicator);
		assertEquals(5, pager.getAdapter().getCount());
		ViewGroup first = (ViewGroup) pager.getChildAt(0);
		// The first page holds 18 views, and a child width above 0 shows that the page was laid
		// out.
		assertEquals(18, first.getChildCount());
		assertTrue(first.getChildAt(1).getWidth() > 0);
	}

	@Test
	public void aChosenTattooGoesIntoTheEditorAndFollowsADrag() {
		launch();
		openCatalogue();
		chooseFirstTattoo();
		ImageEditor editor = activity.findViewById(R.id.ibg);
		assertEquals(View.VISIBLE, editor.getVisibility());
		assertEquals(View.INVISIBLE, visibility(R.id.catlist));

		SeekBar alpha = activity.findViewById(R.id.alpha);
		alpha.setProgress(70);
		// The seek bar sets the editor's alpha as progress / 100 with a lower bound: 70 gives 0.7,
		// but 3 gives 0.1, not 0.03.
		assertEquals(0.7f, editor.getAlpha(), 0.001f);
		alpha.setProgress(3);
		assertEquals(0.1f, editor.getAlpha(), 0.001f);

		int x = editor.getWidth() / 2, y = editor.getHeight() / 2;
		// The tattoo covers the point 60 px left of centre before the 100 px drag and not after,
		// while the new centre is covered, so its half width lies between 60 and 160 px.
		assertTrue(drawnAt(editor, x - 60, y));
		drag(editor, x, x + 100, y);
		assertFalse(drawnAt(editor, x - 60, y));
		assertTrue(drawnAt(editor, x + 100, y));

		// After ok, the drag back no longer moves the tattoo, so it stays at x + 100.
		click(R.id.ok);
		drag(editor, x + 100, x, y);
		assertTrue(drawnAt(editor, x + 100, y));
	}

	@Test
	public void useOtherCameraSwitchesToTheOtherCamera() throws Exception {
		addBackAndFrontCameras();
		launch();
		openCatalogue();
		chooseFirstTattoo();
		assertEquals(View.VISIBLE, visibility(R.id.useOtherCamera));
		Camera back = camera();
		click(R.id.useOtherCamera);
		// Switching releases the back camera before opening id 1 and starts the preview on the new
		// camera.
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());

		// Back to the catalogue and another tattoo: the front camera stays the one in use.
		Camera front = camera();
		activity.onBackPressed();
		chooseFirstTattoo();
		// Choosing again keeps the same front Camera object open rather than reopening the back
		// one.
		assertSame(front, camera());
		assertFalse(shadowOf(front).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void aPhotoIsTheNextFrameRotatedAndMirroredForTheFrontCamera() throws Exception {
		addBackAndFrontCameras();
		launch();
		openCatalogue();
		chooseFirstTattoo();
		Bitmap photo = takePhoto();
		assertEquals(View.VISIBLE, visibility(R.id.iv));
		assertEquals(View.VISIBLE, visibility(R.id.rePhoto));
		assertEquals(View.VISIBLE, visibility(R.id.ok));
		assertEquals(View.INVISIBLE, visibility(R.id.shot));
		// Turned a quarter for portrait: the frame's left half is the picture's top.
		assertEquals(Color.WHITE, photo.getPixel(photo.getWidth() / 2, 10));
		assertEquals(Color.BLACK, photo.getPixel(photo.getWidth() / 2, photo.getHeight() - 10));

		click(R.id.rePhoto);
		// rePhoto hides the photo and shows shot again, ready for another frame.
		assertEquals(View.INVISIBLE, visibility(R.id.iv));
		assertEquals(View.VISIBLE, visibility(R.id.shot));

		click(R.id.useOtherCamera);
		photo = takePhoto();
		// The front camera's photo is also mirrored, so the black half now comes out on top.
		assertEquals(Color.BLACK, photo.getPixel(photo.getWidth() / 2, 10));
		assertEquals(Color.WHITE, photo.getPixel(photo.getWidth() / 2, photo.getHeight() - 10));
	}

	@Test
	public void okComposesThePictureAndSaveWritesIt() throws Exception {
		launch();
		acceptAPhoto();
		for (int id : new int[]{R.id.repeat, R.id.saveMenu, R.id.save, R.id.vk, R.id.instagram}) {
			assertEquals(View.VISIBLE, visibility(id));
		}
		long before = System.currentTimeMillis();
		click(R.id.save);
		// The single file must be named t_ plus digits plus .jpg, and those digits, read as a
		// number, are no smaller than the clock before the click, as a millisecond save time would
		// be.
		File saved = savedPicture();
		assertTrue(saved.getName().matches("t_\\d+\\.jpg"));
		assertTrue(Long.parseLong(saved.getName().replaceAll("\\D", "")) >= before);
		Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
		View screen = activity.findViewById(R.id.screen);
		assertEquals(screen.getWidth(), picture.getWidth());
		// The photo's white top, and the half transparent red tattoo over it in the middle.
		assertTrue(Color.green(picture.getPixel(picture.getWidth() / 2, 10)) > 240);
		// At the top, green above 240 can only come from the white photo. 40 px above the screen's
		// middle, red over 200 with green under 180 shows the tattoo tinting it.
		int tattoo = picture.getPixel(picture.getWidth() / 2, screen.getHeight() / 2 - 40);
		assertTrue(Color.red(tattoo) > 200 && Color.green(tattoo) < 180);

		// The first broadcast asks the media scanner to index the new file, and the save ends in
		// an alert carrying the saved message.
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
		assertEquals(app.getString(R.string.saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void shareAndInstagramSendTheSavedPicture() throws Exception {
		launch();
		acceptAPhoto();
		// Title, description and hash are joined by single spaces; both the generic share and
		// Instagram send this text.
		String caption = app.getString(R.string.post_title) + " " + app.getString(R.string.post_desc) + " " + app.getString(R.string.hash);

		click(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("image/*", sent.getType());
		assertEquals(Uri.fromFile(savedPicture()), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(caption, sent.getStringExtra(Intent.EXTRA_TEXT));

		// With no Instagram activity installed, the button falls back to a chooser around the same
		// ACTION_SEND.
		click(R.id.instagram);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.share.ShareHandlerActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(instagram);
		IntentFilter takesImages = new IntentFilter(Intent.ACTION_SEND);
		takesImages.addCategory(Intent.CATEGORY_DEFAULT);
		takesImages.addDataType("image/*");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(instagram, takesImages);
		click(R.id.instagram);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.instagram.android", sent.getPackage());
		assertEquals(caption, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aTattooOnAGalleryPhoto() throws Exception {
		// A 2 × 2 all-blue PNG, whose path the media provider hands back in its DATA column.
		File photo = new File(app.getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(new int[]{Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE}, 2, 2, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		provideRow("media", MediaStore.Images.Media.DATA, photo.getPath());
		launch();
		controller.windowFocusChanged(true);
		click(R.id.more_btn);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// A cancelled pick leaves the menu up and the gallery photo view hidden.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, visibility(R.id.menu));
		assertEquals(View.INVISIBLE, visibility(R.id.fromgal));

		// A provider that has no file path column: the menu stays.
		provideRow("photos", MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://photos/7")));
		assertEquals(View.VISIBLE, visibility(R.id.menu));
		assertEquals(View.INVISIBLE, visibility(R.id.fromgal));

		// A media URI resolves through the DATA column to the PNG's path, so the photo opens in
		// fromgal over the catalogue.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(View.INVISIBLE, visibility(R.id.menu));
		assertEquals(View.VISIBLE, visibility(R.id.catlist));
		assertEquals(View.VISIBLE, visibility(R.id.fromgal));
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.fromgal)).getDrawable()).getBitmap();
		assertEquals(Color.BLUE, shown.getPixel(1, 1));

		// With a gallery photo the camera step is skipped: ok and rePhoto show at once, and shot
		// stays hidden.
		chooseFirstTattoo();
		assertEquals(View.VISIBLE, visibility(R.id.ok));
		assertEquals(View.VISIBLE, visibility(R.id.rePhoto));
		assertEquals(View.INVISIBLE, visibility(R.id.shot));

		click(R.id.ok);
		// From a gallery photo, repeat returns to the menu, whereas after a camera photo it
		// returns to the catalogue.
		click(R.id.repeat);
		assertEquals(View.VISIBLE, visibility(R.id.menu));
	}

	@Test
	public void repeatClearsTheEditorAndReturnsToTheCatalogue() throws Exception {
		launch();
		acceptAPhoto();
		click(R.id.repeat);
		assertEquals(View.VISIBLE, visibility(R.id.catlist));
		assertEquals(View.INVISIBLE, visibility(R.id.menu));
		ImageEditor editor = activity.findViewById(R.id.ibg);
		// Repeat empties the editor: the centre, where a new tattoo is placed, is transparent
		// again.
		assertFalse(drawnAt(editor, editor.getWidth() / 2, editor.getHeight() / 2));
	}

	@Test
	public void backStepsFromPhotoToCatalogueToMenuAndLeaves() throws Exception {
		launch();
		openCatalogue();
		click(R.id.back2menu);
		assertEquals(View.VISIBLE, visibility(R.id.menu));

		click(R.id.start_btn);
		chooseFirstTattoo();
		takePhoto();
		// Back steps one screen at a time, from photo to catalogue and from catalogue to menu;
		// only from the menu does it finish the activity.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, visibility(R.id.catlist));
		activity.onBackPressed();
		assertEquals(View.VISIBLE, visibility(R.id.menu));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theCameraIsReleasedOnPauseAndReopenedOnResume() throws Exception {
		launch();
		Camera open = camera();
		// Pausing releases the camera; resuming opens a new one, which is read again through mCam.
		controller.pause();
		assertTrue(shadowOf(open).isReleased());
		controller.resume();
		assertNotNull(camera());
		assertFalse(shadowOf(camera()).isReleased());
	}

	@Test
	public void hashesAreLowerCaseSha1AndRotateBitmapTurns() {
		// The String and byte[] overloads give the same lowercase hex SHA-1 for the same three
		// bytes.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MainActivity.getHash("abc"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MainActivity.getHash(new byte[]{'a', 'b', 'c'}));
		// A 90 degree turn swaps the sides: 4 × 2 becomes 2 × 4.
		Bitmap turned = MainActivity.RotateBitmap(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888), 90, true);
		assertEquals(2, turned.getWidth());
		assertEquals(4, turned.getHeight());
	}

	@Test
	public void vkSignsInThenSharesThePhoto() throws Exception {
		launch();
		acceptAPhoto();
		shadowOf(Looper.getMainLooper()).idle(); // the flash fades out
		click(R.id.vk);
		// Right after the click no share dialog exists yet; 200 ms later one does, so the dialog
		// appears after a delay.
		assertNull(vkPost());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ViewGroup post = (ViewGroup) vkPost();
		// Child 0 holds the description and hash, child 1 the title over the store link for this
		// package, and child 2 the image.
		assertEquals(app.getString(R.string.post_desc) + " " + app.getString(R.string.hash), ((TextView) post.getChildAt(0)).getText().toString());
		assertEquals(app.getString(R.string.post_title) + "\nhttps://play.google.com/store/apps/details?id=" + app.getPackageName(),
				((TextView) post.getChildAt(1)).getText().toString());
		Bitmap image = ((BitmapDrawable) ((ImageView) post.getChildAt(2)).getDrawable()).getBitmap();
		assertEquals(Color.WHITE, image.getPixel(image.getWidth() / 2, 10)); // the photo's top

		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG")).dismiss();
		assertNull(vkPost());
		// After the dialog is dismissed, vk opens it again.
		click(R.id.vk);
		assertNotNull(vkPost());
	}

	@Test
	public void vkFromTheMenuSharesTheLogo() {
		launch();
		click(R.id.vk_menu);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ViewGroup post = (ViewGroup) vkPost();
		// From the menu, the text uses menu_title, and the image is the logo resource rather than
		// a photo.
		assertEquals(app.getString(R.string.menu_title) + " " + app.getString(R.string.hash), ((TextView) post.getChildAt(0)).getText().toString());
		Bitmap image = ((BitmapDrawable) ((ImageView) post.getChildAt(2)).getDrawable()).getBitmap();
		assertTrue(image.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.logo)));
	}

	@Test
	public void facebookAsksTheFacebookAppToShareAndItsResultRestartsThePreview() throws Exception {
		// A Facebook app as the SDK looks for one: an activity that takes its platform intent, on an emulator.
		ShadowBuild.setBrand("generic");
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.PlatformActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(facebook);
		IntentFilter platform = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		platform.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(facebook, platform);
		launch();
		// The preview is off here, so the later isPreviewing check can only pass if the share
		// result starts it.
		assertFalse(shadowOf(camera()).isPreviewing());

		click(R.id.facebook_menu);
		// The share starts the Facebook app's activity for a result, with the title, the
		// description plus hash, a promo image URL and the store link as protocol extras.
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.katana", asked.intent.getPackage());
		Intent share = asked.intent;
		assertEquals(app.getString(R.string.menu_title), share.getStringExtra(NativeProtocol.EXTRA_TITLE));
		assertEquals(app.getString(R.string.menu_desc) + " " + app.getString(R.string.hash), share.getStringExtra(NativeProtocol.EXTRA_DESCRIPTION));
		assertEquals("http://promo.example/tattoo/" + app.getPackageName() + ".png", share.getStringExtra(NativeProtocol.EXTRA_IMAGE));
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), share.getStringExtra(NativeProtocol.EXTRA_LINK));

		// The result echoes the request's own extras back, and handling it starts the camera
		// preview.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtras(asked.intent.getExtras()));
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	/** Takes and accepts five photos, then waits the second that the promo dialog waits. */
	private void acceptFivePhotos() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the promo list and its image come in before a photo is taken
		launch();
		openCatalogue();
		// Each photo after the first starts with repeat, which returns to the catalogue before the
		// next tattoo is chosen.
		for (int photo = 1; photo <= 5; photo++) {
			if (photo > 1) {
				click(R.id.repeat);
			}
			chooseFirstTattoo();
			takePhoto();
			click(R.id.ok);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void afterTheFifthPhotoThePromoDialogShowsTheListsFirstPromo() throws Exception {
		// Runs the server source file in a child JVM that shares this test's console; the path is
		// relative, so the working directory must be the project root.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/promo-server/PromoServer.java")
				.inheritIO().start();
		try {
			// Polls port 8765 every 100 ms and gives up after 300 tries, about 30 seconds.
			for (int wait = 0; !serverAnswers(); wait++) {
				assertTrue("the promo server did not start", wait < 300);
				Thread.sleep(100);
			}
			acceptFivePhotos();
			AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(promo.isShowing());
			// The dialog shows the list's first promo: its text, both button labels and the image
			// fetched from the server.
			assertEquals("Find a tattoo studio near you!", ((TextView) promo.findViewById(R.id.alert_text)).getText().toString());
			assertEquals("Show me", promo.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			assertEquals("No, thanks", promo.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			Bitmap image = ((BitmapDrawable) ((ImageView) promo.findViewById(R.id.alert_image)).getDrawable()).getBitmap();
			assertTrue(image.sameAs(BitmapFactory.decodeFile("stubs/promo-server/inkshop.png")));

			// The positive button opens the promo's store link with ACTION_VIEW once the looper
			// runs.
			promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent open = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals("https://play.google.com/store/apps/details?id=com.example.inkshop", open.getDataString());
		} finally {
			// Stopping the process and waiting for it frees port 8765 even when an assertion
			// fails, so later runs can start the server again.
			server.destroy();
			server.waitFor();
		}
	}

	private static boolean serverAnswers() {
		// Only opens and closes a connection, returning true once something listens on
		// localhost:8765.
		try (Socket socket = new Socket("localhost", 8765)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void withoutThePromoListTheFifthPhotoShowsNoDialog() throws Exception {
		acceptFivePhotos();
		// With no server running, five accepted photos show no alert dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
