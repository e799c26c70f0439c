/*
 * Tests for FBNativeAdLoader, run through the NativeAd stub and the test inventory. Recorder
 * collects every callback, load builds and starts a loader, and runFor advances the main looper's
 * clock so that delayed stub answers and the loader's timer fire. The tests cover placement order,
 * errors and the allFailed flag, the five-second limit, single use of loadAd, argument checks,
 * clear and click reporting. recorder is a field, so callbacks pile up across several loads within
 * one test.
 */
package com.cm.ads.customevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FBNativeAdLoaderTest {
	static class Recorder implements FBNativeAdLoader.ICallback {
		final List<NativeAd> loaded = new ArrayList<NativeAd>();
		final List<AdError> errors = new ArrayList<AdError>();
		final List<NativeAd> clicked = new ArrayList<NativeAd>();
		/**
		 * Holds one allFailed flag per onDone, so its size counts the reports and its values tell
		 * which ones reported that every ad failed.
		 */
		final List<Boolean> done = new ArrayList<Boolean>();
		List<NativeAd> doneList = null;

		public void onAdLoaded(NativeAd nativeAd) {
			loaded.add(nativeAd);
		}

		public void onError(NativeAd nativeAd, AdError adError) {
			errors.add(adError);
		}

		public void onAdClicked(NativeAd nativeAd) {
			clicked.add(nativeAd);
		}

		public void onDone(boolean allFailed, List<NativeAd> nativeAdList) {
			done.add(allFailed);
			// The list is copied, so the asserts see it as it was when onDone was called.
			doneList = new ArrayList<NativeAd>(nativeAdList);
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final Recorder recorder = new Recorder();

	@Before
	public void useTestInventory() {
		System.setProperty("fbads.inventory", "src/test/resources/test-ads.properties");
	}

	private FBNativeAdLoader load(int n, String... placements) {
		FBNativeAdLoader loader = new FBNativeAdLoader(context, recorder, n, Arrays.asList(placements));
		loader.loadAd();
		return loader;
	}

	private static void runFor(int seconds) {
		// idleFor moves the looper clock forward and runs every task that falls due within that
		// time, postDelayed ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void loadsOverPlacementsInTurnAndReportsDoneOnce() {
		load(5, "A", "B");
		runFor(10);
		assertEquals(5, recorder.loaded.size());
		List<String> titles = new ArrayList<String>();
		for (NativeAd ad : recorder.doneList) {
			titles.add(ad.getAdTitle());
		}
		// Five ads over two placements are taken in turn: A, B, A, B, A.
		assertEquals(Arrays.asList("Ad A", "Ad B", "Ad A", "Ad B", "Ad A"), titles);
		assertEquals(Arrays.asList(false), recorder.done);
	}

	@Test
	public void reportsErrorsAndAllFailedOnlyWhenNoneLoaded() {
		// NOPE has no title in the test inventory, so the stub answers with error 1001. One ad
		// from A still loads, so onDone reports allFailed false.
		load(2, "A", "NOPE");
		runFor(1);
		assertEquals(1, recorder.errors.size());
		assertEquals(1001, recorder.errors.get(0).getErrorCode());
		assertEquals(Arrays.asList(false), recorder.done);

		// Both ads come from NOPE and fail, so the error count reaches 1 + 2 = 3 and this report
		// is the first with allFailed true.
		load(2, "NOPE");
		runFor(10);
		assertEquals(3, recorder.errors.size());
		assertEquals(Arrays.asList(false, true), recorder.done);
	}

	@Test
	public void givesUpAfterFiveSecondsAndDropsLateAnswers() {
		// The test expects SLOW to answer after the loader's five-second limit, so at five seconds
		// the loader reports with only A loaded.
		FBNativeAdLoader loader = load(2, "A", "SLOW");
		runFor(5);
		assertEquals(Arrays.asList(false), recorder.done);
		// Neither a late answer nor a second loadAd may bring a second report.
		loader.loadAd();
		runFor(5);
		assertEquals(1, recorder.loaded.size());
		assertEquals(Arrays.asList(false), recorder.done);

		// The only ad is too slow, so nothing has loaded when the timer fires and allFailed is
		// true.
		load(1, "SLOW");
		runFor(5);
		assertEquals(Arrays.asList(false, true), recorder.done);
	}

	@Test
	public void refusesBadArgumentsAndSkipsEmptyPlacements() {
		List<String> good = Arrays.asList("A");
		// Each row breaks one rule: null context, null callback, zero count, null list, empty
		// list, or a list holding only empty strings.
		Object[][] bad = {{null, recorder, 1, good}, {context, null, 1, good}, {context, recorder, 0, good},
				{context, recorder, 1, null}, {context, recorder, 1, new ArrayList<String>()},
				{context, recorder, 1, Arrays.asList("", "")}};
		for (Object[] args : bad) {
			try {
				new FBNativeAdLoader((Context) args[0], (FBNativeAdLoader.ICallback) args[1], (Integer) args[2],
						(List<String>) args[3]);
				fail("accepted " + Arrays.toString(args));
			} catch (IllegalArgumentException expected) {
			}
		}
		// The empty placement is skipped, so both ads are loaded from B.
		load(2, "", "B");
		runFor(1);
		assertEquals("Ad B", recorder.loaded.get(0).getAdTitle());
		assertEquals("Ad B", recorder.loaded.get(1).getAdTitle());
	}

	@Test
	public void loadsOnce() {
		FBNativeAdLoader loader = load(1, "A");
		runFor(1);
		// A second loadAd after the report must start no new load, so one ad and one report
		// remain.
		loader.loadAd();
		runFor(10);
		assertEquals(1, recorder.loaded.size());
		assertEquals(1, recorder.doneList.size());
		assertEquals(Arrays.asList(false), recorder.done);
	}

	@Test
	public void clearDestroysTheAdsAndStopsTheTimer() {
		FBNativeAdLoader loader = load(2, "A", "SLOW");
		runFor(1);
		NativeAd ad = recorder.loaded.get(0);
		View button = new View(context);
		ad.registerViewForInteraction(button);
		// The stub's destroy drops the ad's listener, clears adLoaded and takes the click listener
		// off the registered view, so performClick returns false. The cancelled SLOW answer and
		// the stopped timer bring no onDone.
		loader.clear();
		runFor(10);
		assertFalse(ad.isAdLoaded());
		assertFalse(button.performClick());
		assertEquals(1, recorder.loaded.size());
		assertTrue(recorder.done.isEmpty());
	}

	@Test
	public void reportsAClickOnTheRegisteredView() {
		load(1, "A");
		runFor(1);
		View button = new View(context);
		recorder.loaded.get(0).registerViewForInteraction(button);
		// The stub's click listener calls the ad's listener, and the loader is expected to pass
		// the same ad on to the callback.
		button.performClick();
		assertEquals(1, recorder.clicked.size());
		assertSame(recorder.loaded.get(0), recorder.clicked.get(0));
	}
}
