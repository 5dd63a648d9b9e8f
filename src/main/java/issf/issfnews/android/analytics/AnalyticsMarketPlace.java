/*
 * Analytics marketplace labels, chosen either by matching the prefix of a store string or from the
 * Marketplace enum.
 */
package issf.issfnews.android.analytics;

import com.google.common.base.Strings;

import issf.issfnews.android.library.model.Marketplace;

public enum AnalyticsMarketPlace {
	AMAZON_STORE("amazonStore"),
	ANDROID_STORE("androidStore"),
	SAMSUNG_STORE("samsungStore"),
	OTHER_STORE("otherStore"),
	NONE("");
	
	String _marketPlace;
	
	AnalyticsMarketPlace(String marketPlace) {
		_marketPlace = marketPlace;
	}
	
	public String toString() {
		return _marketPlace;
	}
	
	public static AnalyticsMarketPlace getDistributionChannel(String marketplace) {
        // Null or empty text gives NONE, whose label is empty. Other text is matched by prefix, so
        // "com.android.vending.x" still gives ANDROID_STORE, and anything unmatched gives
        // OTHER_STORE.
        if (Strings.isNullOrEmpty(marketplace)) {
            return AnalyticsMarketPlace.NONE;
        } else if (marketplace.startsWith("com.android.vending")) {
			return ANDROID_STORE;
		} else if (marketplace.startsWith("com.amazon.venezia")) {
			return AMAZON_STORE;
		} else if (marketplace.startsWith("com.sec.android.app.samsungapps")) {
			return SAMSUNG_STORE;
		}
		return OTHER_STORE;
	}
	
	public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketplace)
    {
        // Unlike getDistributionChannel, an unmatched or null marketplace gives NONE here, not
        // OTHER_STORE.
        AnalyticsMarketPlace analyticsMarketPlace = NONE;
        if(marketplace == Marketplace.GOOGLE) {
            analyticsMarketPlace = ANDROID_STORE;
        } else if(marketplace == Marketplace.AMAZON) {
            analyticsMarketPlace = AMAZON_STORE;
        } else if(marketplace == Marketplace.SAMSUNG) {
            analyticsMarketPlace = SAMSUNG_STORE;
        }
        return analyticsMarketPlace;
    }
}
