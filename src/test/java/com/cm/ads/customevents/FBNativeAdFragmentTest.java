/*
 * Robolectric tests that load ads through FBNativeAdLoader into the shared FBNativeAdManager, then
 * attach FBNativeAdFragment for an index. They check that the fragment fills its views, registers
 * the call-to-action and logs an impression for an ad in the list, and builds no view when the
 * list holds no ad at that index. setUp points the NativeAd stub at the test inventory and empties
 * the manager's list, so each test starts from an empty list whatever an earlier test loaded.
 */
package com.cm.ads.customevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FBNativeAdFragmentTest {
	private FragmentActivity activity;

	@Before
	public void setUp() {
		// This must be set before any loadAd, because the NativeAd stub reads the file named here
		// on each loadAd call.
		System.setProperty("fbads.inventory", "src/test/resources/test-ads.properties");
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FBNativeAdManager.getInstance(activity).getAdList().clear();
	}

	@Test
	public void showsTheLoadedAdOfTheGivenIndex() {
		// The failed ad in the middle is not in the manager's list, so index 1 is B.
		new FBNativeAdLoader(activity, FBNativeAdManager.getInstance(activity), 3, Arrays.asList("A", "NOPE", "B")).loadAd();
		// idle runs the stub answers already due on the main looper, so the loaded ads are in the
		// manager's list before the fragment is created.
		shadowOf(Looper.getMainLooper()).idle();

		FBNativeAdFragment fragment = FBNativeAdFragment.newInstance(1);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// The stub's downloadAndDisplayImage only posts the decode, so a drawable set that way
		// appears only after this idle.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Ad B", fragment.nativeAdTitle.getText().toString());
		assertEquals("Social B", fragment.nativeAdSocialContext.getText().toString());
		assertEquals("Body B", fragment.nativeAdBody.getText().toString());
		assertEquals("Go B", fragment.nativeAdCallToAction.getText().toString());
		assertNotNull(fragment.nativeAdIcon.getDrawable());
		assertNotNull(fragment.nativeAdImage.getDrawable());
		assertNotNull(fragment.nativeAdIconBG.getBackground());
		assertNotNull(fragment.adLogo.getBackground());
		assertTrue(fragment.adLogo.getParent() != null);
		// The stub's registerViewForInteraction sets the click listener and calls the impression
		// listener, so this check and the log check below show that the fragment registered the
		// button with the ad and set an impression listener logging under FBNativeFragment.
		assertTrue(fragment.nativeAdCallToAction.hasOnClickListeners());
		boolean impression = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FBNativeFragment")) {
			impression |= item.msg.equals("onLoggingImpression");
		}
		assertTrue(impression);
	}

	@Test
	public void showsNothingWhenTheListHoldsNoAdAtTheIndex() {
		// As after the process is re-created: the index is back, the manager's list is empty or
		// holds fewer ads than before.
		FBNativeAdFragment empty = FBNativeAdFragment.newInstance(0);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, empty).commitNow();
		// The load starts only after the first fragment is attached, so that fragment saw an empty
		// list. Afterwards the list holds one ad, so index 1 is still past its end.
		new FBNativeAdLoader(activity, FBNativeAdManager.getInstance(activity), 1, Arrays.asList("A")).loadAd();
		shadowOf(Looper.getMainLooper()).idle();
		FBNativeAdFragment shortList = FBNativeAdFragment.newInstance(1);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shortList).commitNow();

		assertNull(empty.getView());
		assertNull(shortList.getView());
	}
}
