/*
 * Hands out one analytics Tracker per TrackerName, created on the first request from the tracking
 * id string resource and cached in mTrackers. The method is synchronized so that concurrent first
 * calls share one instance.
 */
package com.jallevan.perfecttattooman;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GoogleAnalyticsApp extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId)));
		}
		return mTrackers.get(trackerId);
	}
}
