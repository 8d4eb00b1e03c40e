/* Stand-in for the VK SDK (VK sign-in and wall posts are a service that is not to be had here): only what MainActivity calls. */
package com.vk.sdk;

import android.app.Activity;
import android.content.SharedPreferences;

/** The session is kept in the preferences of the activity that VKUIHelper was handed, as a sign-in would keep it. */
public class VKSdk {
	private static final String PREFS = "vk_stand_in", TOKEN = "token";
	private static VKSdkListener listener;

	/**
	 * The appId is ignored here, whereas the VK SDK keeps it for the sign-in request.
	 */
	public static void initialize(VKSdkListener sdkListener, String appId) {
		listener = sdkListener;
	}

	/** Says whether a session is open. */
	public static boolean wakeUpSession() {
		return prefs().getBoolean(TOKEN, false);
	}

	/** Stands in for the sign-in: opens a session and hands its new token to the listener. */
	public static void authorize(String... scope) {
		prefs().edit().putBoolean(TOKEN, true).commit();
		listener.onReceiveNewToken(new VKAccessToken());
	}

	private static SharedPreferences prefs() {
		return VKUIHelper.activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
	}
}
