/* Stand-in for the VK SDK (VK sign-in and wall posts are a service that is not to be had here): only what MainActivity calls. */
package com.vk.sdk;

public class VKAccessToken {
}
