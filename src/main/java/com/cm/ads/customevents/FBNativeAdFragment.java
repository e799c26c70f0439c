/*
 * Shows one Facebook native ad, picked by index from the list FBNativeAdManager holds, as a
 * full-page view built entirely in code. newInstance stores the index in the fragment arguments.
 * onCreate looks up the ad, detaches it from any view it was registered to and sets an impression
 * listener. onCreateView hands the ad to inflateAd, which builds the layout, fills it from the
 * ad's title, body, social context, icon and cover image, and registers the call-to-action button
 * for clicks. onDestroy undoes the registration and the listener.
 */
package com.cm.ads.customevents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.NativeAd;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

public class FBNativeAdFragment extends Fragment {
	private static final String LOG_TAG = "FBNativeFragment";
	public static final String WHICH = "which";
	/**
	 * A value of -1 means no ad index, so onCreate leaves nativeAd null and onCreateView returns
	 * no view.
	 */
	int which = -1;

	ImageView nativeAdImage = null;
	ImageView nativeAdIconBG = null;
	ImageView nativeAdIcon = null;
	RelativeLayout pagerLayout = null;
	RelativeLayout bodyLayout = null;
	TextView nativeAdTitle = null;
	TextView nativeAdSocialContext = null;
	TextView nativeAdBody = null;
	Button nativeAdCallToAction = null;
	ImageView adLogo = null;
	/**
	 * Set only in onCreate; it stays null when the index is negative or out of range, when the
	 * list is null or empty, or when the list entry is null.
	 */
	private NativeAd nativeAd = null;

	/**
	 * The index goes into the arguments bundle rather than a constructor parameter so that it
	 * survives when the framework recreates the fragment through its no-argument constructor.
	 */
	static FBNativeAdFragment newInstance(int which) {
		FBNativeAdFragment f = new FBNativeAdFragment();
		Bundle args = new Bundle();
		args.putInt(WHICH, which);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate");

		// Bundle.getInt returns 0 for a missing key, so a bundle without WHICH selects the first
		// ad, while no bundle at all gives -1.
		which = (getArguments() != null) ? getArguments().getInt(WHICH) : -1;
		if (which >= 0) {
			List<NativeAd> nativeAdList = FBNativeAdManager.getInstance(getActivity()).getAdList();
			// With three ads in the list, an index of 3 or more skips the lookup and leaves
			// nativeAd null.
			if (nativeAdList != null && !nativeAdList.isEmpty() && which < nativeAdList.size()) {
				nativeAd = nativeAdList.get(which);
				if (null != nativeAd) {
					// The same ad object can already be bound to a button built for this index
					// earlier; unregistering first lets inflateAd register it to this fragment's
					// new button.
					nativeAd.unregisterView();
					nativeAd.setImpressionListener(new ImpressionListener() {

						@Override
						public void onLoggingImpression(Ad ad) {
							Log.d(LOG_TAG, "onLoggingImpression");
						}
					});
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView");
		// Returning null gives the fragment no view, so a missing ad shows as an empty page rather
		// than failing in inflateAd.
		if (null == nativeAd) {
			return null;
		}
		return inflateAd(nativeAd, null, getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The ad outlives the fragment in FBNativeAdManager's list; let go of this fragment's
		// button and listener so the fragment and its activity can be freed.
		if (null != nativeAd) {
			nativeAd.unregisterView();
			nativeAd.setImpressionListener(null);
		}
	}

	/**
	 * Builds a new view tree on every call and overwrites the view fields with it, then returns
	 * pagerLayout as the root; the pixel sizes depend on screen size and density bucket.
	 */
	@SuppressLint("NewApi")
	public View inflateAd(NativeAd nativeAd, View adView, Context context) {
		// These defaults stay in effect for any density not matched by the switch below, such as
		// mdpi.
		int buttonRadius = 30;
		int buttonPaddingLeftRight = 50;
		int buttonPaddingTopBottom = 15;
		int topMargin = 3;
		int buttonFontSize = 18;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		// getMetrics reports the area available to the app, which on many devices excludes the
		// system bars.
		display.getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		Log.d(LOG_TAG, "screenWidth: " + screenWidth + " screenHeight: " + screenHeight);
		// getRealMetrics is looked up by reflection so the code also runs where the method does
		// not exist; any failure is swallowed and screenHeight keeps the getMetrics value, and
		// only the height is ever replaced.
		try {
			@SuppressWarnings("rawtypes")
			Class displayClass = Class.forName("android.view.Display");
			@SuppressWarnings("unchecked")
			Method method = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
			DisplayMetrics dm = new DisplayMetrics();
			method.invoke(display, dm);
			Log.d(LOG_TAG, "real screenWidth: " + dm.widthPixels + " real screenHeight: " + dm.heightPixels);
			screenHeight = dm.heightPixels;
		} catch (Exception ex) {
		}
		// Values are raw pixels chosen per density bucket; for example xxhdpi gives a corner
		// radius of 75 and horizontal button padding of 260.
		switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_HIGH : {
				buttonRadius = 30;
				buttonPaddingLeftRight = 120;
				buttonPaddingTopBottom = 15;
				topMargin = 3;
				break;
			}
			case DisplayMetrics.DENSITY_XHIGH : {
				buttonRadius = 45;
				buttonPaddingLeftRight = 156;
				buttonPaddingTopBottom = 20;
				topMargin = 4;
				break;
			}
			case DisplayMetrics.DENSITY_400 : {
				buttonRadius = 45;
				buttonPaddingLeftRight = 200;
				buttonPaddingTopBottom = 30;
				topMargin = 10;
				break;
			}
			case DisplayMetrics.DENSITY_XXHIGH : {
				buttonRadius = 75;
				buttonPaddingLeftRight = 260;
				buttonPaddingTopBottom = 50;
				topMargin = 50;
				break;
			}
			case DisplayMetrics.DENSITY_XXXHIGH : {
				buttonRadius = 75;
				buttonPaddingLeftRight = 280;
				buttonPaddingTopBottom = 80;
				topMargin = 50;
				break;
			}
			default : {
				break;
			}
		}
		pagerLayout = new RelativeLayout(context);
		pagerLayout.setBackgroundColor(Color.WHITE);
		@SuppressWarnings("deprecation")
		RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		nativeAdImage = new ImageView(context);
		// The cover height is 4/11 of the screen height, divided first in integers: 1920 px gives
		// 1920 / 11 = 174, times 4 = 696 px.
		@SuppressWarnings("deprecation")
		RelativeLayout.LayoutParams nativeAdImageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				screenHeight / 11 * 4);
		nativeAdImageLayoutParams.addRule(RelativeLayout.BELOW, 1);
		nativeAdImage.setId(2);
		nativeAdImage.setScaleType(ImageView.ScaleType.FIT_START);
		pagerLayout.addView(nativeAdImage, nativeAdImageLayoutParams);

		nativeAdTitle = new TextView(context);
		@SuppressWarnings("deprecation")
		RelativeLayout.LayoutParams nativeAdTitleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		nativeAdTitleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// The title is centered vertically in the page; the icon frame above it and the body area
		// below it are placed relative to its id 4.
		nativeAdTitleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		nativeAdTitleLayoutParams.topMargin = topMargin;
		nativeAdTitle.setId(4);
		nativeAdTitle.setTextSize(20);
		nativeAdTitle.setTextColor(Color.parseColor("#4E82AA"));
		nativeAdTitle.setSingleLine();
		nativeAdTitle.setEllipsize(TextUtils.TruncateAt.END);
		TextPaint tp = nativeAdTitle.getPaint();
		tp.setFakeBoldText(true);
		nativeAdTitle.setGravity(Gravity.CENTER);
		pagerLayout.addView(nativeAdTitle, nativeAdTitleLayoutParams);

		nativeAdIconBG = new ImageView(context);
		// The icon frame is a square a quarter of the screen width, e.g. 270 px on a 1080 px wide
		// screen; if bg.png cannot be loaded the background drawable is null and the frame is
		// blank.
		@SuppressWarnings("deprecation")
		RelativeLayout.LayoutParams nativeAdIconBGLayoutParams = new RelativeLayout.LayoutParams(screenWidth / 4, screenWidth / 4);
		nativeAdIconBGLayoutParams.addRule(RelativeLayout.ABOVE, 4);
		nativeAdIconBGLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		nativeAdIconBG.setId(3);
		nativeAdIconBG.setBackgroundDrawable(buildOriginalDrawable(context, "bg.png"));
		pagerLayout.addView(nativeAdIconBG, nativeAdIconBGLayoutParams);

		// A transparent layout with the same size and rules sits on top of the frame so the icon
		// can be centered inside it.
		RelativeLayout nativeAdIconBGLayout = new RelativeLayout(context);
		@SuppressWarnings("deprecation")
		RelativeLayout.LayoutParams nativeAdIconBGLayoutLayoutParams = new RelativeLayout.LayoutParams(screenWidth / 4, screenWidth / 4);
		nativeAdIconBGLayoutLayoutParams.addRule(RelativeLayout.ABOVE, 4);
		nativeAdIconBGLayoutLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		nativeAdIconBGLayout.setBackgroundColor(Color.TRANSPARENT);
		pagerLayout.addView(nativeAdIconBGLayout, nativeAdIconBGLayoutLayoutParams);

		nativeAdIcon = new ImageView(context);
		// The icon is 28 px smaller than the frame in each direction: 270 px gives 242 px, leaving
		// a 14 px border of the frame on every side.
		@SuppressWarnings("deprecation")
		RelativeLayout.LayoutParams nativeAdIconLayoutParams = new RelativeLayout.LayoutParams(screenWidth / 4 - 7 * 4, screenWidth / 4 - 7 * 4);
		nativeAdIconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		nativeAdIconBGLayout.addView(nativeAdIcon, nativeAdIconLayoutParams);

		// Fills the page below the title; the social context, body, logo and button are all placed
		// inside it.
		bodyLayout = new RelativeLayout(context);
		@SuppressWarnings("deprecation")
		RelativeLayout.LayoutParams bodyLayoutLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		bodyLayoutLayoutParams.addRule(RelativeLayout.BELOW, 4);
		pagerLayout.addView(bodyLayout, bodyLayoutLayoutParams);

		nativeAdSocialContext = new TextView(context);
		@SuppressWarnings("deprecation")
		RelativeLayout.LayoutParams nativeAdSocialContextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		nativeAdSocialContextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		nativeAdSocialContextLayoutParams.addRule(RelativeLayout.BELOW, 4);
		nativeAdSocialContext.setId(5);
		nativeAdSocialContext.setTextSize(12);
		nativeAdSocialContext.setTextColor(Color.parseColor("#828282"));
		nativeAdSocialContext.setSingleLine();
		nativeAdSocialContext.setEllipsize(TextUtils.TruncateAt.END);
		bodyLayout.addView(nativeAdSocialContext, nativeAdSocialContextLayoutParams);

		nativeAdBody = new TextView(context);
		@SuppressWarnings("deprecation")
		RelativeLayout.LayoutParams nativeAdBodyLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		nativeAdBodyLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		nativeAdBodyLayoutParams.addRule(RelativeLayout.BELOW, 5);
		nativeAdBody.setId(6);
		nativeAdBody.setTextSize(18);
		nativeAdBody.setTextColor(Color.parseColor("#828282"));
		nativeAdBodyLayoutParams.topMargin = topMargin;
		nativeAdBodyLayoutParams.leftMargin = 40;
		nativeAdBodyLayoutParams.rightMargin = 40;
		// Gravity.START needs API 14 or later, so older devices fall back to LEFT.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			nativeAdBody.setGravity(Gravity.START);
		} else {
			nativeAdBody.setGravity(Gravity.LEFT);
		}
		nativeAdBody.setMaxLines(4);
		nativeAdBody.setEllipsize(TextUtils.TruncateAt.END);
		bodyLayout.addView(nativeAdBody, nativeAdBodyLayoutParams);

		adLogo = new ImageView(context);
		@SuppressWarnings("deprecation")
		RelativeLayout.LayoutParams adLogoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		adLogoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		adLogoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adLogo.setId(7);
		// ad.png is loaded the same way as bg.png and pinned to the bottom-left corner.
		adLogo.setBackgroundDrawable(buildOriginalDrawable(context, "ad.png"));
		bodyLayout.addView(adLogo, adLogoLayoutParams);

		nativeAdCallToAction = new Button(context);
		@SuppressWarnings("deprecation")
		RelativeLayout.LayoutParams nativeAdCallToActionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		nativeAdCallToActionLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		nativeAdCallToActionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nativeAdCallToAction.setTextColor(Color.WHITE);
		// RoundRectShape takes an x and y radius for each of the four corners, so eight equal
		// values give evenly rounded corners.
		float[] outerR = new float[]{buttonRadius, buttonRadius, buttonRadius, buttonRadius, buttonRadius, buttonRadius, buttonRadius, buttonRadius};
		RoundRectShape roundRectShape = new RoundRectShape(outerR, null, null);
		ShapeDrawable bgDrawable = new ShapeDrawable(roundRectShape);
		bgDrawable.getPaint().setColor(Color.parseColor("#1db70f"));
		bgDrawable.getPaint().setStyle(Paint.Style.FILL);
		bgDrawable.getPaint().setAntiAlias(true);
		// Setting a background drawable applies the drawable's padding to the view, so this
		// padding sizes the button around its text.
		bgDrawable.setPadding(buttonPaddingLeftRight, buttonPaddingTopBottom, buttonPaddingLeftRight, buttonPaddingTopBottom);
		nativeAdCallToAction.setBackgroundDrawable(bgDrawable);
		tp = nativeAdCallToAction.getPaint();
		tp.setFakeBoldText(true);
		nativeAdCallToAction.setTextSize(buttonFontSize);
		bodyLayout.addView(nativeAdCallToAction, nativeAdCallToActionLayoutParams);

		// nativeAd is used here without a null check, so callers must pass an ad; onCreateView
		// passes one only when onCreate found it.
		nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
		nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
		nativeAdCallToAction.setVisibility(View.VISIBLE);
		nativeAdTitle.setText(nativeAd.getAdTitle());
		// ad body
		nativeAdBody.setText(nativeAd.getAdBody());
		// ad icon
		NativeAd.Image adIcon = nativeAd.getAdIcon();
		// The icon dimensions are only logged; the view size comes from the screen width above.
		int adIconWidth = adIcon.getWidth();
		int adIconHeight = adIcon.getHeight();
		Log.d(LOG_TAG, "AdIcon width: " + adIconWidth + " height: " + adIconHeight);
		// The SDK fetches the image and shows it in the given view, so the icon can appear after
		// this method has returned.
		NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);
		// ad cover image
		NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
		int bannerWidth = adCoverImage.getWidth();
		int bannerHeight = adCoverImage.getHeight();
		Log.d(LOG_TAG, "AdCoverImage width: " + bannerWidth + " height: " + bannerHeight);
		NativeAd.downloadAndDisplayImage(adCoverImage, nativeAdImage);
		// Only the call-to-action button is registered, so only taps on it count as ad clicks;
		// this registration is what onCreate and onDestroy undo.
		nativeAd.registerViewForInteraction(nativeAdCallToAction);
		return pagerLayout;
	}

	/**
	 * Treats the image's pixel size as dp and scales to match: at density 2 a 50 x 20 image
	 * becomes 100 x 40, while at density 1 the sizes match and no scaling happens.
	 */
	@SuppressWarnings("unused")
	private static Drawable buildDrawable(Context ctx, String name) {
		InputStream in = null;
		try {
			in = ctx.getClass().getClassLoader().getResourceAsStream(name);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap != null) {
				DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
				int imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
				Log.d(LOG_TAG, "buildDrawable width: " + width + " height: " + height);
				Log.d(LOG_TAG, "buildDrawable imageWidth: " + imageWidth + " imageHeight: " + imageHeight);
				if (imageWidth != width || imageHeight != height) {
					bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, false);
				}
				return new BitmapDrawable(ctx.getResources(), bitmap);
			}
		} catch (Exception e) {
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup as buildDrawable, but the bitmap is used at its decoded pixel size without
	 * scaling.
	 */
	private static Drawable buildOriginalDrawable(Context ctx, String name) {
		InputStream in = null;
		try {
			in = ctx.getClass().getClassLoader().getResourceAsStream(name);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap != null) {
				return new BitmapDrawable(ctx.getResources(), bitmap);
			}
		} catch (Exception e) {
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

}
