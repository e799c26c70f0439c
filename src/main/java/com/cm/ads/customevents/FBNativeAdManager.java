package com.cm.ads.customevents;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the ads that FBNativeAdLoader reports as loaded, in the order they loaded, so that every
 * index of the list is an ad FBNativeAdFragment can show. One instance for the whole process.
 */
public class FBNativeAdManager implements FBNativeAdLoader.ICallback {
	private static final String LOG_TAG = "FBNativeAdManager";
	private static FBNativeAdManager instance = null;

	private final List<NativeAd> adList = new ArrayList<NativeAd>();

	public static synchronized FBNativeAdManager getInstance(Context context) {
		if (null == instance) {
			instance = new FBNativeAdManager();
		}
		return instance;
	}

	public List<NativeAd> getAdList() {
		return adList;
	}

	@Override
	public void onAdLoaded(NativeAd nativeAd) {
		Log.i(LOG_TAG, "onAdLoaded");
		adList.add(nativeAd);
	}

	@Override
	public void onError(NativeAd nativeAd, AdError adError) {
		Log.e(LOG_TAG, "onError: " + adError.getErrorMessage() + ", Code: " + adError.getErrorCode());
	}

	@Override
	public void onAdClicked(NativeAd nativeAd) {
		Log.i(LOG_TAG, "onAdClicked");
	}

	@Override
	public void onDone(boolean allFailed, List<NativeAd> nativeAdList) {
		Log.i(LOG_TAG, "onDone: allFailed " + allFailed);
	}
}
