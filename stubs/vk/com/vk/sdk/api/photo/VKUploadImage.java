/* Stand-in for the VK SDK (VK sign-in and wall posts are a service that is not to be had here): only what MainActivity calls. */
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {
	public final Bitmap mImageData;

	/**
	 * Drops params, which the VK SDK keeps with the image.
	 */
	public VKUploadImage(Bitmap data, VKImageParameters params) {
		mImageData = data;
	}
}
