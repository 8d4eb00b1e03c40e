/*
 * Lets the user try a tattoo design on a live camera preview or a gallery picture, then save or
 * share the result. A paged 3x3 grid of thumbnails picks a full-size drawable, which ImageEditor
 * lays over the preview with adjustable opacity. The shutter only raises a flag; the next preview
 * frame is frozen into an image view, and the "screen" view is then copied into a bitmap for
 * saving and sharing. gameState tracks the screens (0 menu, 1 catalog, 2 placing, 3 captured), and
 * onBackPressed steps back through them. The camera is opened in onResume, attached in
 * surfaceCreated or CloseView, and released in onPause or when switching cameras. In the
 * background, RequestTask fetches a JSON promo and DownloadImageTask builds a dialog from it,
 * shown after the fifth finished result.
 */
package com.jallevan.perfecttattooman;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.jallevan.editor.ImageEditor;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.CirclePageIndicator;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.util.VKUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback  {
    //FaceBook
    private UiLifecycleHelper uiHelper;
    private final String VK_APP = "YOUR_VK_APP_ID";
	//Facebook
	private final String FB_APP = "PerfectTattoMan";
    
	/**
	 * Permission scope for VK authorization, used on the first share attempt and again when the
	 * listener reports an expired token.
	 */
	private static final String[] sMyScope = new String[]{
            "wall",
            "photos"
    };
	/**
	 * Base for the picture URL in the Facebook menu share; the package name plus ".png" is
	 * appended to it.
	 */
	private static final String _URL = "http://promo.example/tattoo/";

	/**
	 * Request code for the gallery picker; onActivityResult matches it to tell a picked picture
	 * apart from SDK results.
	 */
	private static final int SELECT_PICTURE = 1;
	private final String TAG = "ptattoo";
	
	/**
	 * The five window and button fields are filled by RequestTask.onPostExecute from the promo
	 * JSON; DownloadImageTask reads them to build windowDialog.
	 */
	private String windowLink = "";
	private String windowText = "";
	/**
	 * A non-blank imageLink is what okClick checks before showing the promo dialog. RequestTask
	 * resets it to "" before each parse.
	 */
	private String imageLink = "";
	private String windowButtonYes = "";
	private String windowButtonNo = "";
	/**
	 * Promo endpoint from R.string.web; the language and package query parameters are appended
	 * when a request is sent.
	 */
	private String LIST_URL = "";
	private String MY_LANG = "";
	/**
	 * Camera index, toggled between 0 and 1 by the switch button; onPreviewFrame mirrors captured
	 * frames when it is not 0.
	 */
	private int currentCameraId = 0;
	private int tX = 0;
	private int tY = 0;
	private int oldX = 0;
	private int oldY = 0;
	private int scale = 100;
	/**
	 * Overlay opacity in percent, taken from the seek bar; setAlpha raises values below 10 to 10
	 * and passes alpha/100 to the editor.
	 */
	private int alpha = 50;
	private int previewWidth;
	private int previewHeight;
	/**
	 * Screen state read by onBackPressed: 0 menu, 1 catalog, 2 placing over the preview, 3 after a
	 * capture.
	 */
	private int gameState = 0;
	/**
	 * Number of finished results in this activity instance; it labels every analytics event and
	 * triggers the promo dialog when it reaches 5.
	 */
	private int news_counter = 0;
	/**
	 * Index of the chosen design within the category, or -1 after a gallery picture is picked;
	 * sent with the "Done" event.
	 */
	private int choosed = 0;
	/**
	 * Set to 9 and 3 by CreateChooser, giving three rows of three thumbnails per page.
	 */
	private int ON_PAGE;
	private int IN_ROW;
	private String vk_text = "";
	private String vk_title = "";
	private String vk_link = "";
	/**
	 * Cleared by okClick so opacity changes no longer reach the finalized overlay; set again by
	 * CloseView.
	 */
	private boolean canMove = true;
	/**
	 * Ensures the catalog grid is built only once, on the first focus change, when the container
	 * has a measured width.
	 */
	private boolean catalogCreated = false;
	private ViewPager viewPager = null;
	private int counter;
	private int MAX_AD;
	/**
	 * Set by the shutter button and consumed by the next onPreviewFrame call, which does the
	 * actual capture.
	 */
	private boolean screenshot = false;
	/**
	 * Index into bgs and bgs_small; only category 0 is filled in onCreate.
	 */
	private int category = 0;

	private Bitmap cam_bmp;
	/**
	 * Decode options passed when decoding portrait frames in onPreviewFrame.
	 */
	BitmapFactory.Options options = new BitmapFactory.Options();
	private final int AD_WAITING = 5000;
    /**
     * Full-size drawables per category. bgs_small holds the matching thumbnails at the same
     * indexes, so the two lists must stay in step.
     */
    private ArrayList<ArrayList<Integer>> bgs = new ArrayList<ArrayList<Integer>>();
	private ArrayList<ArrayList<Integer>> bgs_small = new ArrayList<ArrayList<Integer>>();

	// Admob
	public InterstitialAd interstitial;
	private Camera mCam;
	private ImageEditor bg = null;
	private SharedPreferences sPref;
 	/**
 	 * Latest composite of the "screen" view, set on capture and again in okClick; the save and
 	 * share handlers write it to a file.
 	 */
 	private Bitmap bitmap;
	public Tracker t;
	/**
	 * The most recently written JPEG, rewritten with a new timestamped name on every save or
	 * share.
	 */
	private File imageFile;
	/**
	 * Image attached by postVKWall; when it is null, the logo drawable is attached instead.
	 */
	private Bitmap vk_bitmap;

	/**
	 * Short white-flash fade played over the preview on each capture.
	 */
	private AlphaAnimation flashAnim;

	SurfaceHolder mCamSH;
	private SurfaceView mCamSV;
	private FrameLayout.LayoutParams lap;

	/**
	 * VK session listener. An expired token starts authorization again, and a newly received token
	 * posts vkRunnable, so the share the user asked for goes on with the same vk_* fields.
	 */
	private final VKSdkListener sdkListener = new VKSdkListener() {
		@Override
		public void onCaptchaError(VKError captchaError) {
		}

		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			VKSdk.authorize(sMyScope);
		}

		@Override
		public void onAccessDenied(VKError authorizationError) {
		}

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			// The 200 ms delay lets the authorization UI finish before the share dialog is shown
			// on the main thread.
			vkHandler.postDelayed(vkRunnable, 200);
		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {
		}
	};
	/**
	 * Main-thread handler and runnable used only to retry postVKWall after authorization.
	 */
	private Handler vkHandler = new Handler();
	private Runnable vkRunnable = new Runnable() {
		@Override
		public void run() {
			postVKWall();
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The activity is locked to portrait, although surfaceCreated and onPreviewFrame still
        // handle landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);
		// Facebook
		uiHelper = new UiLifecycleHelper(this, null);
		// Facebook's helper must see onCreate and the later lifecycle calls so it can route
		// pending dialog results in onActivityResult.
		uiHelper.onCreate(savedInstanceState);
		// VK
		VKUIHelper.onCreate(this);
		VKSdk.initialize(sdkListener, VK_APP);
		vk_link = "https://play.google.com/store/apps/details?id=" + getPackageName();
		// Logs the first certificate fingerprint, as VK reports it, for registering the app with
		// VK.
		String[] fingerprints = VKUtil.getCertificateFingerprint(this, this.getPackageName());
		Log.d("vk hash key", String.valueOf(fingerprints[0]));

		// Print out the key hash
		try {
			// Logs a Base64 SHA digest of every signing certificate for Facebook app registration;
			// any failure is only logged.
			PackageInfo info = getPackageManager().getPackageInfo("com.jallevan.perfecttattooman", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
				Log.e("fb hash key", keyHash);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("name not found", e.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.e("no such an algorithm", e.toString());
		} catch (Exception e) {
			Log.e("exception", e.toString());
		}

		// Analytics tracker shared by all click handlers; every event carries news_counter as its
		// label.
		t = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		t.setScreenName("MainActivity");


 		// Create the interstitial.
        interstitial = new InterstitialAd(this);
        // The interstitial is loaded up front and shown only when it reports isLoaded, on "repeat"
        // or on a camera switch.
        interstitial.setAdUnitId(getString(R.string.banner_inter));


    	// Create ad request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Every configured tester ID is registered as a test device on both the interstitial and
        // the banner request.
        String[] testers = getResources().getStringArray(R.array.testersId);
        for(int i=0;i<testers.length;i++)
        {
            adRequestBuilder.addTestDevice(testers[i]);
        }
        final AdRequest adRequest = adRequestBuilder.build();

    	// Reloading on close means an ad is ready again for the next show.
    	interstitial.setAdListener(new AdListener(){
    		
    		@Override
    		public void onAdClosed(){ 
    			interstitial.loadAd(adRequest);
    		}
    		@Override
    		public void onAdLoaded(){
    		}
    	});

    	interstitial.loadAd(adRequest);

        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView)this.findViewById(R.id.adVi);
    	// Create ad request.
        AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
        for(int i=0;i<testers.length;i++)
        {
            adRequestBannerBuilder.addTestDevice(testers[i]);
        }
        final AdRequest adRequestBanner = adRequestBannerBuilder.build();
        adView.loadAd(adRequestBanner);

		{
            // Both lists are built in the same order. CreateChooser shows bgs_small[k] and, when
            // it is clicked, loads bgs[k], so any entry added to one list needs a matching entry
            // at the same position in the other.
            bgs.add(new ArrayList<Integer>());
            bgs.get(bgs.size()-1).add(R.drawable.a_01);
            bgs.get(bgs.size()-1).add(R.drawable.a_02);
            bgs.get(bgs.size()-1).add(R.drawable.a_03);
            bgs.get(bgs.size()-1).add(R.drawable.a_04);
            bgs.get(bgs.size()-1).add(R.drawable.a_05);
            bgs.get(bgs.size()-1).add(R.drawable.a_06);
            bgs.get(bgs.size()-1).add(R.drawable.a_07);
            bgs.get(bgs.size()-1).add(R.drawable.a_08);
            bgs.get(bgs.size()-1).add(R.drawable.cr_01);
            bgs.get(bgs.size()-1).add(R.drawable.cr_02);
            bgs.get(bgs.size()-1).add(R.drawable.g1);
            bgs.get(bgs.size()-1).add(R.drawable.g2);
            bgs.get(bgs.size()-1).add(R.drawable.g3);
            bgs.get(bgs.size()-1).add(R.drawable.g4);
            bgs.get(bgs.size()-1).add(R.drawable.g5);
            bgs.get(bgs.size()-1).add(R.drawable.g6);
            bgs.get(bgs.size()-1).add(R.drawable.g8);
            bgs.get(bgs.size()-1).add(R.drawable.p1);
            bgs.get(bgs.size()-1).add(R.drawable.p2);
            bgs.get(bgs.size()-1).add(R.drawable.p3);
            bgs.get(bgs.size()-1).add(R.drawable.p4);
            bgs.get(bgs.size()-1).add(R.drawable.p5);
            bgs.get(bgs.size()-1).add(R.drawable.p6);
            bgs.get(bgs.size()-1).add(R.drawable.p7);
            bgs.get(bgs.size()-1).add(R.drawable.s1);
            bgs.get(bgs.size()-1).add(R.drawable.s2);
            bgs.get(bgs.size()-1).add(R.drawable.s3);
            bgs.get(bgs.size()-1).add(R.drawable.s4);
            bgs.get(bgs.size()-1).add(R.drawable.s5);
            bgs.get(bgs.size()-1).add(R.drawable.s6);
            bgs.get(bgs.size()-1).add(R.drawable.s7);
            bgs.get(bgs.size()-1).add(R.drawable.s8);
            bgs.get(bgs.size()-1).add(R.drawable.s9);
            bgs.get(bgs.size()-1).add(R.drawable.sign1);
            bgs.get(bgs.size()-1).add(R.drawable.sign2);
            bgs.get(bgs.size()-1).add(R.drawable.sign3);
            bgs.get(bgs.size()-1).add(R.drawable.sign4);
            bgs.get(bgs.size()-1).add(R.drawable.sign6);
            bgs.get(bgs.size()-1).add(R.drawable.sign8);
            bgs.get(bgs.size()-1).add(R.drawable.sign9);
            bgs.get(bgs.size()-1).add(R.drawable.st1);
            bgs.get(bgs.size()-1).add(R.drawable.st2);
            bgs.get(bgs.size()-1).add(R.drawable.st4);
            bgs.get(bgs.size()-1).add(R.drawable.t3);
            bgs.get(bgs.size()-1).add(R.drawable.t5);
            
            bgs_small.add(new ArrayList<Integer>());
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_a_01);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_a_02);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_a_03);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_a_04);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_a_05);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_a_06);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_a_07);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_a_08);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_cr_01);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_cr_02);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_g1);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_g2);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_g3);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_g4);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_g5);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_g6);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_g8);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_p1);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_p2);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_p3);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_p4);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_p5);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_p6);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_p7);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_s1);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_s2);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_s3);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_s4);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_s5);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_s6);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_s7);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_s8);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_s9);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_sign1);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_sign2);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_sign3);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_sign4);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_sign6);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_sign8);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_sign9);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_st1);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_st2);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_st4);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_t3);
            bgs_small.get(bgs_small.size()-1).add(R.drawable.t_t5);

		}
		MAX_AD = 7;
        counter = 0;
        
		// The overlay editor; it is reset and definalized on repeat, finalized in okClick, and
		// given a new image resource on each thumbnail click.
		bg = (ImageEditor) findViewById(R.id.ibg);
		// title typeface
		Typeface TitleTypeface = Typeface.createFromAsset(getAssets(), "fonts/ARIALN.TTF");
		((TextView) findViewById(R.id.choose_text)).setTypeface(TitleTypeface);
		((TextView) findViewById(R.id.start_btn)).setTypeface(TitleTypeface);
		((TextView) findViewById(R.id.more_btn)).setTypeface(TitleTypeface);
		// Fades from opaque to transparent over 200 ms; the listener hides the flash view at the
		// end so it does not cover the result.
		flashAnim = new AlphaAnimation(1, 0);
		flashAnim.setDuration(200L);
		flashAnim.setFillAfter(true);
		flashAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.flash).setVisibility(View.INVISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		// The capture itself runs in onPreviewFrame, because the frame data is only available in
		// that callback.
		findViewById(R.id.shot).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				screenshot = true;
			}
		});
		// Without camera permission this only asks for it, and the result handler recreates the
		// activity. With permission it opens the catalog (state 1), hides any gallery picture so
		// the live preview is the background, and resets the editor.
		findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (ContextCompat.checkSelfPermission(MainActivity.this,
						Manifest.permission.CAMERA)
						== PackageManager.PERMISSION_DENIED){

					ActivityCompat.requestPermissions(MainActivity.this,
							new String[]{Manifest.permission.CAMERA},
							108);
				}else{
					findViewById(R.id.fromgal).setVisibility(View.INVISIBLE);
					findViewById(R.id.menu).setVisibility(View.INVISIBLE);
					findViewById(R.id.catlist).setVisibility(View.VISIBLE);
					gameState = 1;
					bg.setVisibility(View.INVISIBLE);
					bg.reset();
				}
			}
		});
		ImageView repeat = (ImageView) findViewById(R.id.repeat);
		// Resets and unfreezes the overlay, then branches on whether a gallery picture is shown.
		// In camera mode it may show the interstitial and go back to the catalog with the menu
		// hidden (state 1). In gallery mode it shows the catalog with the menu on top (state 0).
		repeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder().setCategory(
						"Progress").setAction("Repeat").setLabel(
						String.valueOf(news_counter)).build());
				bg.reset();
				bg.definalize();
				if (findViewById(R.id.fromgal).getVisibility() == View.INVISIBLE) {
					if(interstitial!=null)
						if(interstitial.isLoaded())
							interstitial.show();
					findViewById(R.id.catlist).setVisibility(View.VISIBLE);
					findViewById(R.id.menu).setVisibility(View.INVISIBLE);
					gameState = 1;
				} else {
					findViewById(R.id.catlist).setVisibility(View.VISIBLE);
					findViewById(R.id.menu).setVisibility(View.VISIBLE);
					gameState = 0;
				}
			}
		});
		// Discards the frozen frame and returns to live capture. The switch-camera button
		// reappears only on devices with more than one camera.
		findViewById(R.id.rePhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.rePhoto).setVisibility(View.INVISIBLE);
				findViewById(R.id.ok).setVisibility(View.INVISIBLE);
				if (Camera.getNumberOfCameras()>1) {
					findViewById(R.id.useOtherCamera).setVisibility(View.VISIBLE);
				}
				findViewById(R.id.shot).setVisibility(View.VISIBLE);
				findViewById(R.id.iv).setVisibility(View.INVISIBLE);
			}

		});

        // The promo request is sent once at start, with the device language and package name as
        // query parameters; the dialog buttons send it again.
        MY_LANG = Locale.getDefault().getLanguage();
		LIST_URL = getResources().getString(R.string.web);

		//start advertising code
		new RequestTask().execute(LIST_URL
                + "?lang=" + MY_LANG
                + "&package="+getPackageName());

		findViewById(R.id.ok).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					okClick();
				}
			}
		);
		ImageView save = (ImageView) findViewById(R.id.save);
		// Writes the composite as a quality-80 JPEG named t_ plus the current milliseconds into a
		// perfecttattooman folder under the app's external pictures directory. It then asks the
		// media scanner to index the file and shows a confirmation. It does nothing when no
		// composite exists, and write errors are only printed.
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder().setCategory(
						"Progress").setAction("Save").setLabel(
						String.valueOf(news_counter)).build());
				if (bitmap != null) {
					File picturesDirectory = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/perfecttattooman/");
					picturesDirectory.mkdirs();
					String mPath = "t_"+String.valueOf(System.currentTimeMillis())+".jpg";
					imageFile = new File(picturesDirectory, mPath);
					FileOutputStream fout;
					try {
						fout = new FileOutputStream(imageFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);

						fout.flush();
						fout.close();
						Intent ii = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						ii.setData(Uri.fromFile(imageFile));
						sendBroadcast(ii);
						
						

		    			AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
		    			builder1.setMessage(getString(R.string.saved));
		    			builder1.setCancelable(true);
		    			builder1.setPositiveButton(
		    		                "OK",
		    		                new DialogInterface.OnClickListener() {
		    		                    public void onClick(DialogInterface dialog, int id) {
		    		                        dialog.cancel();
		    		                    }
		    		                });

		    			AlertDialog alert11 = builder1.create();
		    			alert11.show();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		});
		
		// Writes the composite the same way as save, then sends the file with a caption made of
		// the title, description and hashtag joined by spaces.
		findViewById(R.id.instagram).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder().setCategory(
						"Progress").setAction("Instagram").setLabel(
						String.valueOf(news_counter)).build());
				if (bitmap != null) {
					File picturesDirectory = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/perfecttattooman/");
					picturesDirectory.mkdirs();
					String mPath = "t_"+String.valueOf(System.currentTimeMillis())+".jpg";
					imageFile = new File(picturesDirectory, mPath);
					FileOutputStream fout;
					try {
						fout = new FileOutputStream(imageFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);

						fout.flush();
						fout.close();
						createInstagramIntent(Uri.fromFile(imageFile), getString(R.string.post_title)+" "+getString(R.string.post_desc)+" "+getString(R.string.hash));

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		});
		
		// Posts the current composite. If no session can be resumed, postVKWall starts
		// authorization and the listener repeats the post once a token arrives.
		ImageView vk = (ImageView) findViewById(R.id.vk);
		vk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder().setCategory(
						"Progress").setAction("VK").setLabel(String.valueOf(news_counter)).build());
				vk_bitmap = bitmap;
				vk_text = getString(R.string.post_desc)+" "+getString(R.string.hash);
				vk_title = getString(R.string.post_title);
                postVKWall();

        	}
		});
		
		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder().setCategory(
						"Progress").setAction("Share").setLabel(
						String.valueOf(news_counter)).build());
				if (bitmap != null) {
					File picturesDirectory = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/perfecttattooman/");
					picturesDirectory.mkdirs();
					String mPath = "t_"+String.valueOf(System.currentTimeMillis())+".jpg";
					imageFile = new File(picturesDirectory, mPath);
					FileOutputStream fout;
					try {
						fout = new FileOutputStream(imageFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);

						fout.flush();
						fout.close();
						createShareIntent(Uri.fromFile(imageFile), getString(R.string.post_title)+" "+getString(R.string.post_desc)+" "+getString(R.string.hash));

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		});
		
		// Shares the menu text to VK. vk_bitmap is null when postVKWall runs, so the logo drawable
		// is attached.
		ImageView vk_menu = (ImageView) findViewById(R.id.vk_menu);
		vk_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder().setCategory(
						"Progress").setAction("VkMenu").setLabel(
						String.valueOf(news_counter)).build());

				vk_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
				vk_text = getString(R.string.menu_title)+" "+getString(R.string.hash);
				vk_title = getString(R.string.post_title);
                vk_bitmap = null;
				postVKWall();
				
        	}
		});
		
		ImageView facebook_menu = (ImageView) findViewById(R.id.facebook_menu);
		// Opens the Facebook share dialog with the menu title and description, a picture URL built
		// from _URL, and the store link. The pending call is tracked so uiHelper can match its
		// result in onActivityResult.
		facebook_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder().setCategory(
						"Progress").setAction("FacebookMenu").setLabel(
						String.valueOf(news_counter)).build());
				//Facebook
				List<Bitmap> bitmaps = new ArrayList<Bitmap>();
				bitmaps.add(bitmap);
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(MainActivity.this)
				.setApplicationName(FB_APP)
				.setName(getString(R.string.menu_title))
				.setDescription(getString(R.string.menu_desc)+" "+getString(R.string.hash))
				.setPicture(_URL+getPackageName()+".png")
				.setLink("https://play.google.com/store/apps/details?id="+getPackageName())
				.build();
				uiHelper.trackPendingDialogCall(shareDialog.present());
			
        	}
		});
		// Each change stores the new progress and applies it at once through setAlpha.
		SeekBar alphaBar = (SeekBar) findViewById(R.id.alpha);
		alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				alpha = progress;
				setAlpha();
			}
		});
		// Opens a chooser for any image; the pick comes back in onActivityResult under
		// SELECT_PICTURE.
		findViewById(R.id.more_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder().setCategory(
						"Progress").setAction("FromGallery").setLabel(
								String.valueOf(news_counter)).build());

				Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,
                                "Select Picture"), SELECT_PICTURE);
			}
		});
		
		findViewById(R.id.back2menu).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gameState = 0;
				findViewById(R.id.menu).setVisibility(View.VISIBLE);
			}
		});
		// With only one camera the switch button is hidden and gets no listener.
		ImageView useOtherCamera = (ImageView) findViewById(R.id.useOtherCamera);
		if(Camera.getNumberOfCameras()==1)
		{
			Log.d("","Just one camera :((");
			useOtherCamera.setVisibility(View.INVISIBLE);
		}else
		{
					
				useOtherCamera.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
                        // The preview callback is cleared before stopping and releasing, so no
                        // frame arrives for a released camera.
                        if (mCam!=null) {
                            mCam.setPreviewCallback(null);
                            mCam.stopPreview();
                            mCam.release();
                            mCam = null;
                        }
                        // Toggles between indexes 0 and 1 only, even on devices with more cameras.
                        if(currentCameraId==0)
                        {
                            currentCameraId=1;
                        }else{
                            currentCameraId=0;
                        }

                        // If opening fails, mCam stays null and surfaceCreated skips attaching and
                        // sizing the preview.
                        try {
                            mCam = Camera.open(currentCameraId);
                        }catch (Exception e){
                        }
                        // Attaches the new camera to the existing surface and resizes the views to
                        // its preview aspect ratio.
                        surfaceCreated(mCamSH);
						if(interstitial!=null)
							if(interstitial.isLoaded())
								interstitial.show();
					}
                });
		}
		mCamSV = (SurfaceView) findViewById(R.id.surface_camera);
		mCamSH = mCamSV.getHolder();
		mCamSH.addCallback(this);
		// Camera preview needed this surface type on older Android versions; newer versions ignore
		// it.
		mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// A view with keep-screen-on keeps the display awake while it is visible.
		findViewById(R.id.catlist).setKeepScreenOn(true);
		// Asks for the camera at start with request code 108, the same code the start button uses.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_DENIED){

			ActivityCompat.requestPermissions(MainActivity.this,
					new String[]{Manifest.permission.CAMERA},
					108);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Code 108 is the camera request. On a grant the activity is recreated so onResume can
		// open the camera; a denial or a cancel (empty arrays) leaves things as they are.
		switch (requestCode) {
			case 108: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					recreate();
				}
				return;
			}
		}
	}
	/**
	 * Finalizes the result: it swaps the capture controls for the save and share controls, freezes
	 * the overlay, and copies the "screen" view into bitmap. It also counts the result, shows the
	 * promo dialog on the fifth one, and sends a "Done" event with the chosen index.
	 */
	private void okClick()
	{
		findViewById(R.id.rePhoto).setVisibility(View.INVISIBLE);
		findViewById(R.id.ok).setVisibility(View.INVISIBLE);
		findViewById(R.id.repeat).setVisibility(View.VISIBLE);
		findViewById(R.id.saveMenu).setVisibility(View.VISIBLE);
		findViewById(R.id.save).setVisibility(View.VISIBLE);
		findViewById(R.id.vk).setVisibility(View.VISIBLE);
		findViewById(R.id.instagram).setVisibility(View.VISIBLE);
		findViewById(R.id.shot).setVisibility(View.INVISIBLE);
		findViewById(R.id.useOtherCamera).setVisibility(View.INVISIBLE);
		findViewById(R.id.sizers).setVisibility(View.INVISIBLE);
		// Finalizing first means the drawing-cache copy below shows the overlay in its final
		// state.
		bg.finalize();
		findViewById(R.id.iv).setVisibility(View.VISIBLE);
		// The copy is made while the drawing cache is enabled; the cache is disabled right after
		// the copy.
		findViewById(R.id.screen).setDrawingCacheEnabled(true);
		bitmap = Bitmap.createBitmap(findViewById(R.id.screen)
				.getDrawingCache());
		findViewById(R.id.screen).setDrawingCacheEnabled(false);
		canMove = false;
		news_counter++;
		
		// Equality means the dialog is offered only once per instance, on the fifth result. The
		// one-second delay lets the result screen settle first.
		if (news_counter==5) {
			//Start Dialog
			Handler dialogHdl = new Handler();
			Runnable dialogUpdater = new Runnable() {

				@Override
				public void run() {
					// The dialog exists only after both background tasks have run, and a blank
					// imageLink means no usable promo was parsed.
					if(!imageLink.trim().equals("") && windowDialog != null) {
						windowDialog.show();
						// AlertDialog buttons can be fetched only after show(), which is why the
						// styling follows the show call.
						Button negativeButton = windowDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
						Button positiveButton = windowDialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if (negativeButton != null)
							negativeButton.setBackgroundColor(Color.parseColor("#ff796a"));
						negativeButton.setTextColor(Color.parseColor("#ffffff"));
						negativeButton.setTypeface(null, Typeface.BOLD);
						negativeButton.setTextSize(20);

						if (positiveButton != null)
							positiveButton.setBackgroundColor(Color.parseColor("#95dc72"));
						positiveButton.setTextColor(Color.parseColor("#ffffff"));
						positiveButton.setTypeface(null, Typeface.BOLD);
						positiveButton.setTextSize(20);
					}
				}};
			dialogHdl.postDelayed(dialogUpdater, 1000);
			//End Dialog
		}	
		t.send(new HitBuilders.EventBuilder().setCategory("Progress").setAction("Done "+String.valueOf(choosed)).setLabel(String.valueOf(news_counter)).build());
	}
	
	/**
	 * Reads a string from the preferences file named "var_" plus the package name; a missing key
	 * or any exception gives "".
	 */
	private String getVar(String key) {
		String s = "";
		try {
			sPref = getSharedPreferences("var_" + this.getPackageName(),
					MODE_PRIVATE);
			s = sPref.getString(key, "");
		} catch (Exception e) {
		}
		return s;

	}

	/**
	 * Stores a string in the same preferences file as getVar, with a synchronous commit;
	 * exceptions are swallowed.
	 */
	private void setVar(String key, String val) {
		try {
			sPref = getSharedPreferences("var_" + this.getPackageName(),
					MODE_PRIVATE);
			SharedPreferences.Editor ed;
			ed = sPref.edit();
			ed.putString(key, val);
			ed.commit();
		} catch (Exception e) {
		}

	}

	/**
	 * The grid is built on the first focus change instead of in onCreate, because CreateChooser
	 * sizes cells from the container width, which is 0 before layout.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!catalogCreated) {
			catalogCreated = true;
			CreateChooser(bgs.get(category), (RelativeLayout) findViewById(R.id.tlist));
		}
	}


	
	/**
	 * Splits the items into ViewPager pages of up to 9 square cells in a 3x3 grid. Each cell is
	 * width/3 wide, with the thumbnail inset 20 px per side over a coloured backing square inset
	 * 10 px. For width 900, cell j=4 (column 1, row 1) has the thumbnail at left 320, top 320,
	 * size 260, and the backing at 310,310 with size 280.
	 */
	private void CreateChooser(List<Integer> items,RelativeLayout v)
	{
		ON_PAGE = 9;
		IN_ROW = 3;
		List<View> pages = new ArrayList<View>();
		final int width = v.getWidth();
		
		int one_row_indecator_width=0;
		
		
		
		int k = 0;
		// The page count is the item count divided by 9, rounded up; 45 items give 5 pages. k runs
		// across all pages, so each item is placed exactly once.
		for (int i = 0; i < Math.ceil((float) items.size() / ON_PAGE); i++)
			{
				RelativeLayout boxesLayout = new RelativeLayout(this);
				for (int j = 0; j < ON_PAGE; j++) {
						if (k < items.size())
                        {
                            ImageView boxView = new ImageView(this);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    (width / IN_ROW) - 40,
                                    (width / IN_ROW) - 40);
                            int left, top;
                            left = ((j % IN_ROW) * width) / IN_ROW + 20;
                            // j / IN_ROW is integer division, so the row is 0, 1 or 2;
                            // one_row_indecator_width is 0 and adds no offset.
                            top = (int) (Math.floor(j / IN_ROW) * width / IN_ROW + one_row_indecator_width)+20;
                            lp.topMargin = top;
                            lp.leftMargin = left;
                            boxView.setLayoutParams(lp);
                            // The thumbnail comes from bgs_small and the click loads bgs at the
                            // same index k, so the two lists must line up.
                            boxView.setImageResource(bgs_small.get(category).get(k));
                            boxView.setBackgroundResource(R.drawable.btn_bg);
                            ImageView boxViewBg = new ImageView(this);
                            RelativeLayout.LayoutParams lpbg = new RelativeLayout.LayoutParams(
                                    (width / IN_ROW) - 20,
                                    (width / IN_ROW) - 20);
                            int leftbg, topbg;
                            leftbg = ((j % IN_ROW) * width) / IN_ROW + 10;
                            topbg = (int) (Math.floor(j / IN_ROW) * width / IN_ROW + one_row_indecator_width)+10;
                            lpbg.topMargin = topbg;
                            lpbg.leftMargin = leftbg;
                            boxViewBg.setLayoutParams(lpbg);
                            boxViewBg.setBackgroundColor(Color.parseColor("#1f453a"));
                            final int index = k;
                            // Hides the catalog, loads the full-size design into the editor, and
                            // reapplies the stored opacity. CloseView moves to placement mode
                            // (state 2). When a gallery picture is the background, it goes
                            // straight to the confirm buttons, because there is no frame to
                            // capture.
                            boxView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    findViewById(R.id.catlist).setVisibility(View.INVISIBLE);

                                    bg.addImageResource(bgs.get(category).get(index));
                                    bg.setVisibility(View.VISIBLE);
                                    bg.definalize();
                                    tX = findViewById(R.id.catlist).getWidth() / 2;
                                    tY = findViewById(R.id.catlist).getHeight() / 2;
                                    scale = 50;
                                    ((SeekBar) findViewById(R.id.alpha)).setProgress(alpha);
                                    setAlpha();
                                    CloseView();

                                    gameState = 2;

                                    choosed = index;
                                    CloseView();
                                    if (findViewById(R.id.fromgal).getVisibility() == View.VISIBLE) {
                                        shotClick();
                                    }

                                    // Reattaches the preview and resizes the views, since the
                                    // camera may have been released or reopened while the catalog
                                    // was shown.
                                    surfaceCreated(mCamSH);
                                }
                            });
                            boxesLayout.addView(boxViewBg);
                            boxesLayout.addView(boxView);
							k++;
						}
				}
				pages.add(boxesLayout);
	
			}
			MainPagerAdapter pagerAdapter = new MainPagerAdapter(this, pages);
		
			viewPager = new ViewPager(this);
						
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(0);

		// The indicator appears only when there is more than one page. It sits just below the
		// three rows: for width 900, top = 300*3+10 = 910.
		if (Math.ceil((float)items.size() / ON_PAGE)>1) {
		
			CirclePageIndicator circlePageIndicator = new CirclePageIndicator(this);
			circlePageIndicator.setFillColor(Color.WHITE);
			circlePageIndicator.setStrokeColor(Color.TRANSPARENT);
			circlePageIndicator.setPageColor(Color.parseColor("#794b51"));
			circlePageIndicator.setRadius(10);
			circlePageIndicator.setViewPager(viewPager);
			RelativeLayout.LayoutParams cplp = new RelativeLayout.LayoutParams(width, 20);
			cplp.topMargin = (int) (((float)width/IN_ROW)*3+10); 
			cplp.leftMargin = 0;
			circlePageIndicator.setLayoutParams(cplp);
			v.addView(circlePageIndicator);
			
		}
		v.addView(viewPager);
	
	}


	/**
	 * Only acts while the overlay is editable. Values below 10 are raised so the design never
	 * disappears completely: a progress of 4 becomes alpha 10 and an editor alpha of 0.1.
	 */
	private void setAlpha() {
		if (canMove) {
			if (alpha < 10) {
				alpha = 10;
			}
			bg.setAlpha((float)alpha/100);
		}
	}


	/**
	 * Built by DownloadImageTask.onPostExecute and null until then; okClick shows it.
	 */
	private AlertDialog windowDialog;



	/**
	 * If no stored session can be resumed, this only starts authorization, and the listener calls
	 * back after a new token arrives. Otherwise it opens the share dialog with vk_bitmap (or the
	 * logo) as a PNG attachment, vk_text, and a link titled vk_title that points to the store
	 * page.
	 */
	private void postVKWall() {
		if (!VKSdk.wakeUpSession()){
			VKSdk.authorize(sMyScope);
		}else {
            VKShareDialog sh = new VKShareDialog();
            if (vk_bitmap!=null) {
                sh.setAttachmentImages(new VKUploadImage[]{
                        new VKUploadImage(vk_bitmap, VKImageParameters.pngImage())
                });
            }else
            {
                sh.setAttachmentImages(new VKUploadImage[]{
                        new VKUploadImage(BitmapFactory.decodeResource(getResources(), R.drawable.logo), VKImageParameters.pngImage())
                });
            }
            sh.setText(vk_text)
                    .setAttachmentLink(vk_title, vk_link)
                    .setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                        @Override
                        public void onVkShareComplete(int postId) {
                        }

                        @Override
                        public void onVkShareCancel() {
                        }
                    }).show(getSupportFragmentManager(), "VK_SHARE_DIALOG");
        }
	}

	/**
	 * Sends the image file and caption. It targets the first installed handler whose package
	 * starts with the Instagram app prefix; if none matches, the user picks from a chooser.
	 */
	private void createInstagramIntent(Uri uri, String caption){

		// Create the new Intent using the 'Send' action.
		Intent share = new Intent(Intent.ACTION_SEND);

		// Set the MIME type
		share.setType("image/*");

		// Add the URI to the Intent.
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, caption);
		boolean sel=false;
		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
				share.setPackage(info.activityInfo.packageName);
				sel=true;
				break;
			}
		}
		if (!sel)
		{
			startActivity(Intent.createChooser(share, "Share to"));
		}
		else
		{
			// Broadcast the Intent.
			startActivity(share);
		}
	}
	
	/**
	 * Plain send with no chooser and no target package, so the system resolves the handler.
	 */
	private void createShareIntent(Uri uri, String caption){

		// Create the new Intent using the 'Send' action.
		Intent share = new Intent(Intent.ACTION_SEND);

		// Set the MIME type
		share.setType("image/*");

		// Add the URI to the Intent.
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, caption);
		startActivity(share);
	}
	
	/**
	 * Both SDK helpers see every result first, so their own request codes are handled there.
	 * Facebook callbacks reattach the camera preview. A gallery pick is resolved to a file path
	 * through the MediaStore DATA column.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		VKUIHelper.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e("Activity", String.format("Error: %s", error.toString()));
				surfaceCreated(mCamSH);
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i("Activity", "Success!");
				surfaceCreated(mCamSH);
			}
		});
		if (resultCode == RESULT_OK) {
			// data is read only after a RESULT_OK from the picker.
			if (requestCode == SELECT_PICTURE) {
				// Get the url from data
				Uri selectedImageUri = data.getData();
                // Get the cursor
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImageUri,
                        filePathColumn, null, null, null);
                // Move to first row
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // The path is null when the cursor has no row or no DATA column; the method
                    // then returns and the screen stays as it was.
                    String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                    cursor.close();
                    if (picturePath == null) return;
                    // Shows the picked picture as a full background in the catalog state, with
                    // choosed -1 marking a gallery session for analytics.
                    findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                    findViewById(R.id.catlist).setVisibility(View.VISIBLE);
                    ImageView b = (ImageView) findViewById(R.id.fromgal);
                    b.setImageBitmap(BitmapFactory.decodeFile(picturePath));
                    b.setVisibility(View.VISIBLE);
                    gameState = 1;
                    choosed = -1;
                }
			}
			
        }
	}
	
	/**
	 * SHA-1 of the UTF-8 bytes as 40 lowercase hex characters; for example, 20 digest bytes give
	 * 40 characters.
	 */
	public static String getHash(String yourString) {
        byte[] defaultBytes = null;
        try {
            MessageDigest algorithm = MessageDigest.getInstance("SHA-1");
            algorithm.reset();
            defaultBytes = algorithm.digest(yourString.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return convertToHex(defaultBytes);
    }
	/**
	 * Same digest and hex output as the String overload, but over raw bytes.
	 */
	public static String getHash(byte[] yourBytes) {
		
			byte[] defaultBytes = null;
		    try {
		        MessageDigest algorithm = MessageDigest.getInstance("SHA-1");
		        algorithm.reset();
		        defaultBytes = algorithm.digest(yourBytes);
		    } catch (NoSuchAlgorithmException e) {
		        e.printStackTrace();
		    }

		    return convertToHex(defaultBytes);
		}
	
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. Because bytes are signed,
	 * the shift and mask keep only 4 bits: 0xAF (-81) gives (-81>>>4)&0x0F = 0xA, then 0xF,
	 * producing "af". The do-while runs twice per byte, since two_halfs++ < 1 is true only on the
	 * first test.
	 */
	private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char)('0' + halfbyte));
                else
                    buf.append((char)('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }
	
	/**
	 * Enters placement mode (state 2): it shows the shutter and sizers, plus the switch button
	 * when there are several cameras, and hides the result controls. It also opens the current
	 * camera if none is open and attaches the preview and frame callback; errors are swallowed.
	 * The preview itself is started in surfaceCreated.
	 */
	private void CloseView()
	{
		findViewById(R.id.repeat).setVisibility(View.INVISIBLE);
		findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);
		findViewById(R.id.save).setVisibility(View.INVISIBLE);
		findViewById(R.id.vk).setVisibility(View.INVISIBLE);
		findViewById(R.id.instagram).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv).setVisibility(View.INVISIBLE);
		findViewById(R.id.shot).setVisibility(View.VISIBLE);
		if (Camera.getNumberOfCameras()>1) {
			findViewById(R.id.useOtherCamera).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.sizers).setVisibility(View.VISIBLE);
		// setAlpha runs before canMove is set to true.
		setAlpha();
		gameState = 2;
		canMove = true;
		try {
			if (mCam==null) mCam = Camera.open(currentCameraId);
			if (mCam!=null) {
				mCam.setPreviewDisplay(mCamSH);
				mCam.setPreviewCallback(this);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Back goes from the catalog to the menu, and from placement or a capture to the catalog. Only
	 * in the menu does the default handler run and close the activity.
	 */
	@Override
	public void onBackPressed() {
		switch (gameState) {
		case 0:
			super.onBackPressed();
			Log.d("showad", "showad");
			break;
		case 1:
			findViewById(R.id.menu).setVisibility(View.VISIBLE);
			gameState = 0;
			break;
		case 2:
		case 3:
			t.send(new HitBuilders.EventBuilder().setCategory(
					"Progress").setAction("Repeat").setLabel(
					String.valueOf(news_counter)).build());
			findViewById(R.id.catlist).setVisibility(View.VISIBLE);
			Log.d("showad", "showad");
			gameState = 1;
			break;
		}
	}

	/**
	 * Releases the camera whenever the activity is paused, clearing the callback before stopping
	 * so no frame reaches a released camera.
	 */
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		Log.d("state","OnPause");
		if (mCam!=null) {
			mCam.setPreviewCallback(null);
			mCam.stopPreview();
			mCam.release();
			mCam = null;
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

	/**
	 * Reopens the last-used camera. If that fails, mCam stays null and later preview setup is
	 * skipped; the preview starts when the surface is created or surfaceCreated is called.
	 */
	@Override
	public void onResume() {
		super.onResume();
        uiHelper.onResume();
		VKUIHelper.onResume(this);
		Log.d("state", "onResume");
		try {
			mCam = Camera.open(currentCameraId);
		} catch (Exception ex) {
		}
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	    VKUIHelper.onDestroy(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		// Consumes the menu key so it has no effect; all other keys get the default handling.
		return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(
				keyCode, msg);
	}

	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * Attaches the preview, then sizes the SurfaceView, its buffer and the "screen" layout to the
	 * camera's aspect ratio, so the composite matches the preview. In portrait the preview is
	 * rotated 90 degrees and the height is width*aspect: a 640x480 preview on a 720-wide surface
	 * gives 720x960. In landscape the height is width/aspect, giving 720x540.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Attach the preview display if a camera is open.
		try {
			if (mCam!=null) {
				mCam.setPreviewDisplay(holder);
				mCam.setPreviewCallback(this);
			}
		} catch (IOException s) {
			s.printStackTrace();
		}
		
		if (mCam!=null) {
			Camera.Parameters cp = mCam.getParameters();
			Camera.Size size = cp.getPreviewSize();
		    final float aspect = (float) size.width / size.height;

		    final int previewSurfaceWidth = mCamSV.getWidth();
		    final int previewSurfaceHeight = mCamSV.getHeight();
		    
		    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
		     {
		        // Set the height of the SurfaceView to match the aspect ratio of the preview
		    	mCam.setDisplayOrientation(90);
		        final int width = previewSurfaceWidth;
		        final int height = (int) (previewSurfaceWidth * aspect);
		        previewWidth = width;
		        previewHeight = height;
		    }
		    else
		    {
		        // Set the height of the SurfaceView to match the landscape aspect ratio of the preview
		    	mCam.setDisplayOrientation(0);
		        final int width = previewSurfaceWidth;
		    	final int height = (int) (previewSurfaceWidth / aspect);
		    	previewWidth = width;
		    	previewHeight = height;
		    }
		    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(previewWidth, previewHeight);
		    mCamSV.getHolder().setFixedSize(previewWidth, previewHeight);
		    mCamSV.setLayoutParams(lp);
		    
		    
		    RelativeLayout.LayoutParams lpr = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
		    
		    // The "screen" view is what okClick and onPreviewFrame copy, so it takes the same size
		    // as the preview.
		    findViewById(R.id.screen).setLayoutParams(lpr);
		    
			mCam.startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	
	/**
	 * Does nothing unless the shutter flag is set. It then converts the NV21 frame to JPEG at
	 * quality 100 and decodes it; in portrait it rotates 90 degrees and mirrors frames from camera
	 * 1. It scales the image to the surface size, shows it over the preview, copies the screen
	 * into bitmap, shows the confirm buttons, and plays the flash.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (screenshot) {
			// The flag is cleared first, so one press captures exactly one frame.
			screenshot=false;
			gameState = 3;
			Camera.Parameters parameters = camera.getParameters();
	      	int width = parameters.getPreviewSize().width;
	      	int height = parameters.getPreviewSize().height; 

	    	ByteArrayOutputStream outstr = new ByteArrayOutputStream();
	    	Rect rect = new Rect(0, 0, width, height); 
	    	YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
	    	yuvimage.compressToJpeg(rect, 100, outstr);
	    	if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
	    	{
	    		if(currentCameraId==0)
	    		{
	    			cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(),options),90,false);
	    		}else
	    		{
	    			cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(),options),90,true);
	    		}
	    	}else
	    	{
	    		cam_bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size());
	    	}
	    	// Scaling is skipped while the surface has no measured size, because
	    	// createScaledBitmap rejects zero dimensions.
	    	if (mCamSV.getWidth()>0 && mCamSV.getHeight()>0) {
	    	cam_bmp = Bitmap.createScaledBitmap(cam_bmp, mCamSV.getWidth(), mCamSV.getHeight(), false);
	    	}
	    	((ImageView) findViewById(R.id.iv)).setImageDrawable(new BitmapDrawable(getResources(), cam_bmp));
	    	findViewById(R.id.iv).setVisibility(View.VISIBLE);
			// The screen is copied here as well as in okClick, so bitmap is set even if okClick is
			// never pressed.
			findViewById(R.id.screen).setDrawingCacheEnabled(true);
			bitmap = Bitmap.createBitmap(findViewById(R.id.screen)
					.getDrawingCache());
			findViewById(R.id.screen).setDrawingCacheEnabled(false);
			shotClick();
			ImageView flash = (ImageView) findViewById(R.id.flash);
			flash.setVisibility(View.VISIBLE);
			flash.clearAnimation();
			flash.startAnimation(flashAnim);
			
	    	
		}
	}
	/**
	 * Switches to the confirm step: it hides the shutter and camera switch and shows retake and
	 * ok. It is also used for gallery pictures, which skip capture.
	 */
	private void shotClick()
	{
		findViewById(R.id.shot).setVisibility(View.INVISIBLE);
		findViewById(R.id.useOtherCamera).setVisibility(View.INVISIBLE);
		findViewById(R.id.rePhoto).setVisibility(View.VISIBLE);
		findViewById(R.id.ok).setVisibility(View.VISIBLE);
	}
	/**
	 * The optional mirror is pre-applied before the rotation, so the image is flipped
	 * left-to-right in source coordinates and then turned. A 90-degree turn swaps the sides:
	 * 640x480 becomes 480x640.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle,boolean horizontal)
	{
		Matrix matrix = new Matrix();
		if(horizontal) matrix.preScale(-1, 1);
		matrix.postRotate(angle);
	    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

    /**
     * Downloads the promo image off the main thread, returning null on any failure. onPostExecute,
     * on the UI thread, builds the dialog from the fields RequestTask has just set. Both buttons
     * send the promo request again, and "yes" also opens windowLink. The dialog is only built
     * here; okClick shows it.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap icon = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                icon = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return icon;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result leaves the dialog without a picture.
            BitmapDrawable dialogIcon = new BitmapDrawable(result);
            AlertDialog.Builder windowDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            View linearlayout = getLayoutInflater().inflate(R.layout.alert_dialog, null);
            windowDialogBuilder.setView(linearlayout);

            ImageView dialogIcons = (ImageView) linearlayout.findViewById(R.id.alert_image);
            dialogIcons.setImageDrawable(dialogIcon);
            TextView dialogText = (TextView) linearlayout.findViewById(R.id.alert_text);
            dialogText.setText(windowText);


            windowDialogBuilder.setPositiveButton(windowButtonYes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(windowLink)));
                            new RequestTask().execute(LIST_URL
                                    + "?lang=" + MY_LANG
                                    + "&package=" + getPackageName());

                        }
                    }
            ).setNegativeButton(windowButtonNo,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new RequestTask().execute(LIST_URL
                                    + "?lang=" + MY_LANG
                                    + "&package=" + getPackageName());
                        }
                    }
            );


            // Replaces any earlier dialog, so each new promo response updates what okClick shows.
            windowDialog = windowDialogBuilder.create();
        }
    }
    /**
     * GETs the promo URL and returns the body as UTF-8 for a 200 response. Other statuses and
     * network errors return "". onPostExecute parses the first element of a JSON array and always
     * starts the image download.
     */
    class RequestTask extends AsyncTask<String, String, String>{

	    @Override
	    protected String doInBackground(String... uri) {
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpResponse response;
	        String responseString = "";
	        try {
	            response = httpclient.execute(new HttpGet(uri[0]));
	            StatusLine statusLine = response.getStatusLine();
	            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	                responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
	            } else{
	                //Closes the connection.
	                response.getEntity().getContent().close();
	                // On a non-200 status the entity content is closed and the exception ends in
	                // the IOException catch below, giving "".
	                throw new IOException(statusLine.getReasonPhrase());
	            }
	        } catch (ClientProtocolException e) {
	        } catch (IOException e) {
	        }
	        return responseString;
	    }

        @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
            // Cleared before parsing, so an empty or bad response keeps the promo dialog from
            // being shown.
            imageLink="";
            try {
                // A missing key stops the parse at that point; fields already assigned keep their
                // new values and the rest keep their old ones.
                JSONObject jObject = (new JSONArray(result)).getJSONObject(0);
				windowLink = jObject.getString("link");
				windowText = jObject.getString("text");
				imageLink = jObject.getString("image");
				windowButtonYes = jObject.getString("button_yes");
				windowButtonNo = jObject.getString("button_no");
            } catch (JSONException e) {
            }
            // Runs even with an empty link; the download then fails and returns null, and the
            // dialog is still built.
            new DownloadImageTask().execute(imageLink);
	    }
	}
}
