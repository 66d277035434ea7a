// Stand-in for the ad service's listener: only the close of an ad is told.
package com.google.android.gms.ads;

public abstract class AdListener {

	/**
	 * The library's listener also has load, open and failure callbacks; this stub has only
	 * onAdClosed.
	 */
	public void onAdClosed() {
	}
}
