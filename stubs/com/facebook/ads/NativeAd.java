// Stand-in for Facebook Audience Network's NativeAd, whose servers no machine here reaches. It
// serves ads from an inventory: the properties file named by the system property fbads.inventory
// (default stubs/ads.properties), with P.title, P.body, P.social, P.cta, P.icon, P.cover (image
// paths) and P.delay (ms) for a placement P. Answers come on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class NativeAd implements Ad {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final String placementId;
	private AdListener adListener = null;
	private ImpressionListener impressionListener = null;
	private Runnable pending = null;
	private View registeredView = null;
	private boolean adLoaded = false;
	private String title, body, socialContext, callToAction;
	private Image icon, coverImage;

	public static class Image {
		private final String path;
		private final int width;
		private final int height;

		Image(String path) {
			this.path = path;
			// Only the size is read here; the pixels are decoded when the image is displayed.
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			if (path != null) {
				BitmapFactory.decodeFile(path, bounds);
			}
			this.width = Math.max(bounds.outWidth, 0);
			this.height = Math.max(bounds.outHeight, 0);
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	public NativeAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void setImpressionListener(ImpressionListener impressionListener) {
		this.impressionListener = impressionListener;
	}

	public void loadAd() {
		final Properties inventory = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("fbads.inventory", "stubs/ads.properties"))) {
			inventory.load(in);
		} catch (IOException e) {
			// No inventory: every placement answers "No fill".
		}
		pending = new Runnable() {
			@Override
			public void run() {
				pending = null;
				if (inventory.getProperty(placementId + ".title") == null) {
					if (adListener != null) {
						adListener.onError(NativeAd.this, new AdError(1001, "No fill"));
					}
					return;
				}
				title = inventory.getProperty(placementId + ".title");
				body = inventory.getProperty(placementId + ".body");
				socialContext = inventory.getProperty(placementId + ".social");
				callToAction = inventory.getProperty(placementId + ".cta");
				icon = new Image(inventory.getProperty(placementId + ".icon"));
				coverImage = new Image(inventory.getProperty(placementId + ".cover"));
				adLoaded = true;
				if (adListener != null) {
					adListener.onAdLoaded(NativeAd.this);
				}
			}
		};
		main.postDelayed(pending, Long.parseLong(inventory.getProperty(placementId + ".delay", "0")));
	}

	public boolean isAdLoaded() {
		return adLoaded;
	}

	public void destroy() {
		if (pending != null) {
			main.removeCallbacks(pending);
			pending = null;
		}
		unregisterView();
		adListener = null;
		impressionListener = null;
		adLoaded = false;
	}

	public void registerViewForInteraction(View view) {
		unregisterView();
		registeredView = view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adListener != null) {
					adListener.onAdClicked(NativeAd.this);
				}
			}
		});
		if (impressionListener != null) {
			impressionListener.onLoggingImpression(this);
		}
	}

	public void unregisterView() {
		if (registeredView != null) {
			registeredView.setOnClickListener(null);
			registeredView = null;
		}
	}

	public String getAdTitle() {
		return title;
	}

	public String getAdBody() {
		return body;
	}

	public String getAdSocialContext() {
		return socialContext;
	}

	public String getAdCallToAction() {
		return callToAction;
	}

	public Image getAdIcon() {
		return icon;
	}

	public Image getAdCoverImage() {
		return coverImage;
	}

	/**
	 * This stub decodes a local file path and posts the work to the main looper, while the public
	 * SDK downloads the image from its URL.
	 */
	public static void downloadAndDisplayImage(final Image image, final ImageView imageView) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				imageView.setImageBitmap(BitmapFactory.decodeFile(image.path));
			}
		});
	}
}
