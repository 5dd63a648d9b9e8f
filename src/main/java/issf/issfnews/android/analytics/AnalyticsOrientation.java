package issf.issfnews.android.analytics;

/**
 * Enum to represent the device orientation when sending the analytics events.
 */
public enum AnalyticsOrientation {
	PORTRAIT("Portrait"),
	PORTRAIT_FLIPPED("PortraitFlipped"),
	LANDSCAPE("Landscape"),
	LANDSCAPE_FLIPPED("LandscapeFlipped"),
	/**
	 * OTHER has no label, so its toString returns null.
	 */
	OTHER(null);
	
	String _orientation;
	
	AnalyticsOrientation(String orientation) {
		_orientation = orientation;
	}
	
	public String toString() {
		return _orientation;
	}
	
	/**
	 * OTHER counts as not flipped, so getOrientationForFolio maps it to the plain orientation.
	 */
	public boolean isFlipped() {
		return (this == PORTRAIT_FLIPPED || this == LANDSCAPE_FLIPPED);
	}
}
