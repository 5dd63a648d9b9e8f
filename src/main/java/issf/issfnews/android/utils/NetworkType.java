/*
 * Maps an Android NetworkInfo to one of three connection kinds, each carrying the lowercase name
 * that toString returns.
 */
package issf.issfnews.android.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkType {
	
	UNKNOWN("unknown"),
	MOBILE("mobile"),
	WIFI("wifi");
	
	String _jsName;
	
	NetworkType(String name) {
		_jsName = name;
	}
	
	@Override
	public String toString() {
		return _jsName;
	}
	/**
	 * A null info, or any type outside the listed WiFi, WiMAX and mobile variants, such as
	 * Ethernet, falls through to UNKNOWN; WiMAX counts as WIFI.
	 */
	public static NetworkType getNetworkType(NetworkInfo networkInfo) {
		NetworkType ret = UNKNOWN;
		if (networkInfo == null) {
		// do nothing; stay with UNKNOWN
		} else {
			int networkType = networkInfo.getType();
			switch (networkType) {
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
					ret = WIFI;
					break;
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
					ret = MOBILE;
					break;
			}
		}
		return ret;
	}
}
