package issf.issfnews.android.foliomodel;

/**
 * Defines all possible combinations of screen orientations used to support a
 * content object or some component of a content object.
 */
public enum SupportedOrientations {

    /** Indicates the content object doesn't support rendering in any orientation.  */
    NONE("never"),

    /** Indicates the content object supports rendering in both portrait and landscape orientations. */
    BOTH("always"),

    /** Indicates the content object supports rendering in landscape but not portrait orientation.  */
    LANDSCAPE_ONLY("landscape"),

    /** Indicates the content object supports rendering in portrait but not landscape orientation.  */
    PORTRAIT_ONLY("portrait");

    SupportedOrientations(String name) {
        _name = name;
    }

    private String _name;

    public String toString() {
        return _name;
    }

    /**
     * Matches the serialized names such as "always" or "landscape", ignoring case, not the
     * constant names. So "BOTH" throws IllegalArgumentException, as does null.
     */
    public static SupportedOrientations fromString(String str) {
        if (str != null) {
            for (SupportedOrientations orientation : SupportedOrientations.values()) {
                if (str.equalsIgnoreCase(orientation.toString())) {
                    return orientation;
                }
            }
        }

        throw new IllegalArgumentException("Unknown orientation");
    }
    
    /**
     * Get the orientation that lies within the intersection of the two given
     * SupportedOrientation values.
     */
    public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations orientationOne,
                                                                         SupportedOrientations orientationTwo) {
        // Null counts as NONE. BOTH with PORTRAIT_ONLY gives PORTRAIT_ONLY, and LANDSCAPE_ONLY
        // with BOTH keeps LANDSCAPE_ONLY. LANDSCAPE_ONLY with PORTRAIT_ONLY gives NONE. Argument
        // order never changes the result.
        if ((orientationOne == null) || (orientationOne == SupportedOrientations.NONE) || 
            (orientationTwo == null) || (orientationTwo == SupportedOrientations.NONE)) {
            orientationOne = SupportedOrientations.NONE;
        } else if (orientationOne == SupportedOrientations.BOTH) {
            orientationOne = orientationTwo;
        } else if ((orientationTwo != SupportedOrientations.BOTH) && (orientationOne != orientationTwo)) {
            orientationOne = SupportedOrientations.NONE;
        }
        return orientationOne;
    }
}
