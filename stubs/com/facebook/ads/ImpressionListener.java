// Stand-in for Facebook Audience Network's ImpressionListener, whose servers no machine here reaches.
package com.facebook.ads;

public interface ImpressionListener {
	void onLoggingImpression(Ad ad);
}
