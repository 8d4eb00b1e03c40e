/* Stand-in for the VK SDK (VK sign-in and wall posts are a service that is not to be had here): only what MainActivity calls. */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKSdkListener {
	void onCaptchaError(VKError captchaError);

	void onTokenExpired(VKAccessToken expiredToken);

	void onAccessDenied(VKError authorizationError);

	void onReceiveNewToken(VKAccessToken newToken);

	void onAcceptUserToken(VKAccessToken token);
}
