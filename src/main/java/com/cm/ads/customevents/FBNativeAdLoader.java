/*
 * Loads a fixed number of Facebook native ads at once, spreading the requests over a list of
 * placement ids, and reports each result and then a summary to an ICallback. loadAd starts every
 * request and a 5-second timer. Each ad's listener counts results under the callback's lock, and
 * onDone fires when every request has answered or when the timer finishes first. clear destroys
 * the ads and stops the timer.
 */
package com.cm.ads.customevents;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

public class FBNativeAdLoader {
	private static final String LOG_TAG = "FBNativeAdLoader";
	/**
	 * Guards the loaded flag so only the first loadAd call starts requests.
	 */
	private final byte[] locker = new byte[0];

	private Context context = null;
	private ICallback callback = null;
	private int size = 0;
	private List<String> placementList = null;
	private List<NativeAd> nativeAdList = new ArrayList<NativeAd>();
	private boolean loaded = false;
	private boolean timeout = false;
	private boolean isFinished = false;
	private int count = 0;
	private short loadedCount = 0;
	/**
	 * Runs 5000 ms with ticks ignored; once it sets timeout, later load results are dropped, and
	 * the summary reports all failed only when no ad in the list reports loaded.
	 */
	private CountDownTimer timeoutTimer = new CountDownTimer(5000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			Log.i(LOG_TAG, "onFinish");
			timeout = true;
			if (!isFinished) {
				synchronized (nativeAdList) {
					boolean allAdsFailed = true;
					for (NativeAd ad : nativeAdList) {
						if (ad.isAdLoaded()) {
							allAdsFailed = false;
						}
					}
					synchronized (callback) {
						callback.onDone(allAdsFailed, nativeAdList);
					}
				}
			}
		}
	};

	public interface ICallback {
		void onAdLoaded(NativeAd nativeAd);

		void onError(NativeAd nativeAd, AdError adError);

		void onAdClicked(NativeAd nativeAd);

		void onDone(boolean allFailed, List<NativeAd> nativeAdList);
	}

	public FBNativeAdLoader(Context context, ICallback callback, int size, List<String> placementList) {
		// Null and empty placement ids are dropped, so a list holding only empty strings is
		// rejected like an empty list.
		if (null == context || null == callback || size <= 0 || null == placementList || placementList.isEmpty()) {
			throw new IllegalArgumentException("Invalid argument!");
		}
		this.context = context;
		this.callback = callback;
		this.size = size;
		this.placementList = new ArrayList<String>(placementList.size());
		for (String s : placementList) {
			if (!TextUtils.isEmpty(s)) {
				this.placementList.add(s);
			}
		}
		if (this.placementList.isEmpty()) {
			throw new IllegalArgumentException("Invalid argument!");
		}
	}

	public void loadAd() {
		synchronized (locker) {
			// Later calls return at once, and clear does not reset this flag, so a loader loads at
			// most one batch.
			if (loaded) {
				return;
			}
			loaded = true;
		}
		timeout = false;
		isFinished = false;
		final int placementCount = placementList.size();
		for (int i = 0; i < size; i++) {
			// Placements are used round-robin: with size 5 and two ids the requests use ids 0, 1,
			// 0, 1, 0.
			final String placementId = placementList.get(i % placementCount);
			final NativeAd nativeAd = new NativeAd(context, placementId);
			nativeAd.setAdListener(new AdListener() {

				@Override
				public void onError(final Ad ad, final AdError error) {
					Log.e(LOG_TAG, "onError: " + error.getErrorMessage() + ", Code: " + error.getErrorCode());
					if (!timeout) {
						synchronized (callback) {
							// Ad error callback
							count++;
							callback.onError(nativeAd, error);
							// count includes failures and successes, so the batch ends once every
							// request has answered; cancelling the timer stops onFinish from
							// reporting the batch again.
							if (count == size) {
								isFinished = true;
								timeoutTimer.cancel();
								callback.onDone(loadedCount == 0, nativeAdList);
							}
						}
					}
				}

				@Override
				public void onAdLoaded(final Ad ad) {
					Log.i(LOG_TAG, "onAdLoaded");
					if (!timeout) {
						synchronized (callback) {
							// Ad loaded callback
							count++;
							loadedCount++;
							callback.onAdLoaded(nativeAd);
							if (count == size) {
								isFinished = true;
								timeoutTimer.cancel();
								// At least this ad loaded, so the batch is never reported as all
								// failed here.
								callback.onDone(false, nativeAdList);
							}
						}
					}
				}

				@Override
				public void onAdClicked(final Ad ad) {
					Log.i(LOG_TAG, "onAdClicked");
					// Clicks are forwarded even after the timeout.
					synchronized (callback) {
						callback.onAdClicked(nativeAd);
					}
				}
			});
			// The ad joins the list before its request starts, so the timer summary and clear see
			// every ad.
			synchronized (nativeAdList) {
				nativeAdList.add(nativeAd);
			}
			nativeAd.loadAd();
		}
		timeoutTimer.start();
	}

	public void clear() {
		synchronized (nativeAdList) {
			for (final NativeAd ad : nativeAdList) {
				ad.unregisterView();
				ad.destroy();
			}
			nativeAdList.clear();
		}
		if (null != timeoutTimer) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}
}
