/* Stand-in for the VK SDK (VK sign-in and wall posts are a service that is not to be had here): only what MainActivity calls. */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
	static Activity activity;

	public static void onCreate(Activity a) {
		activity = a;
	}

	public static void onResume(Activity a) {
		activity = a;
	}

	public static void onDestroy(Activity a) {
		if (activity == a) {
			activity = null;
		}
	}

	/**
	 * Empty here; the VK SDK finishes its sign-in from this result.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
