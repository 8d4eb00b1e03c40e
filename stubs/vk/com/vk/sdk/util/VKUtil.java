/* Stand-in for the VK SDK (VK sign-in and wall posts are a service that is not to be had here): only what MainActivity calls. */
package com.vk.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class VKUtil {
	/** The SHA-1 of each signature of that package, in hex. */
	public static String[] getCertificateFingerprint(Context context, String packageName) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
			String[] result = new String[signatures.length];
			for (int i = 0; i < signatures.length; i++) {
				StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[i].toByteArray())) {
					hex.append(String.format("%02X", b));
				}
				result[i] = hex.toString();
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}
}
