// Stand-in for the old banner-ad API (an ad service is not rebuilt here): serves no ads.
package com.google.ads;

public class AdRequest {
	/**
	 * Only NO_FILL here; the library's ErrorCode also has INVALID_REQUEST, NETWORK_ERROR and
	 * INTERNAL_ERROR.
	 */
	public enum ErrorCode {
		NO_FILL
	}
}
