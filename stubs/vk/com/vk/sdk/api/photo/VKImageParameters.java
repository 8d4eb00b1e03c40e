/* Stand-in for the VK SDK (VK sign-in and wall posts are a service that is not to be had here): only what MainActivity calls. */
package com.vk.sdk.api.photo;

public class VKImageParameters {
	public static VKImageParameters pngImage() {
		return new VKImageParameters();
	}
}
