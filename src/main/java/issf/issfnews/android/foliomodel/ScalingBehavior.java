package issf.issfnews.android.foliomodel;

/**
 * Possible scaling behaviors when rendering image assets
 */
public enum  ScalingBehavior {
    ISOMORPHIC("isomorphic"),           /* Scale and maintain aspect ratio */
    ANISOMORPHIC("anisomorphic"),       /* scales along each axis independently */
    /**
     * ImageOverlay uses NONE as its default.
     */
    NONE("none");                       /* do no scaling */
    
    ScalingBehavior(String name) {
        _name = name;
    }
    
    private String _name;
    public String toString() {
        return _name;
    }
    
    /**
     * Requires an exact, case-sensitive match on the lowercase names, against any CharSequence.
     * Null or unknown input throws IllegalArgumentException, so the result is never null.
     */
    public static ScalingBehavior fromString(CharSequence str) {
        ScalingBehavior result = null;
        if (str != null) {
            for(ScalingBehavior scalingBehavior : ScalingBehavior.values()) {
                if (scalingBehavior.toString().contentEquals(str)) {
                    result = scalingBehavior;
                    break;
                }
            }
        }
        if (result == null) {
            throw new IllegalArgumentException("Unknown scaling behavior");
        }
        return result;
    }
}
