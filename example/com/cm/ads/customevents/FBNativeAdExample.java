package com.cm.ads.customevents;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The library's example, hosted by Robolectric: loads ads from the ad network stand-in's inventory,
 * shows each loaded ad in FBNativeAdFragment, prints what it shows and clicks its call-to-action
 * button. Run it with: mvn -q test -Dtest=FBNativeAdExample -Dfbads.placements=A,B -Dfbads.count=3
 */
@RunWith(RobolectricTestRunner.class)
public class FBNativeAdExample {

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		List<String> placements = Arrays.asList(System.getProperty("fbads.placements", "A,B,C").split(","));
		int count = Integer.parseInt(System.getProperty("fbads.count", "3"));
		FBNativeAdManager manager = FBNativeAdManager.getInstance(activity);
		new FBNativeAdLoader(activity, manager, count, placements).loadAd();
		// The loader is done within 5 s: every ad has answered or its timer has fired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		for (int i = 0; i < manager.getAdList().size(); i++) {
			FBNativeAdFragment fragment = FBNativeAdFragment.newInstance(i);
			activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Ad " + i + ": title \"" + fragment.nativeAdTitle.getText() + "\", social context \""
					+ fragment.nativeAdSocialContext.getText() + "\", body \"" + fragment.nativeAdBody.getText()
					+ "\", call to action \"" + fragment.nativeAdCallToAction.getText() + "\", icon "
					+ size(fragment.nativeAdIcon.getDrawable()) + ", cover " + size(fragment.nativeAdImage.getDrawable())
					+ ", icon background " + (fragment.nativeAdIconBG.getBackground() != null ? "shown" : "missing")
					+ ", ad logo " + (fragment.adLogo.getBackground() != null ? "shown" : "missing"));
			System.out.println("Ad " + i + ": clicking \"" + fragment.nativeAdCallToAction.getText() + "\"");
			fragment.nativeAdCallToAction.performClick();
		}
	}

	private static String size(Drawable drawable) {
		return drawable == null ? "missing" : drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
	}
}
