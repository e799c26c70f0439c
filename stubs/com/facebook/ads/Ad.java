// Stand-in for Facebook Audience Network's Ad, whose servers no machine here reaches.
package com.facebook.ads;

public interface Ad {
}
