package issf.issfnews.android.foliomodel;

/**
 * Describes the horizontal justification of content inside a panel or an overlay
 */
public enum  HorizontalJustification {
    /** Content is left-justified */
    LEFT("left"),
    
    /** Content is right-justified */
    RIGHT("right"),
    
    /** Content is centered */
    CENTER("center");


    HorizontalJustification(String name) {
        _name = name;
    }
    
    private String _name;
    /**
     * Returns the lowercase serialized name, which fromString expects back.
     */
    public String toString() {
        return _name;
    }
    
    
    /**
     * Matches the names exactly and case-sensitively, against any CharSequence. Null or unknown
     * input throws IllegalArgumentException, so the result is never null.
     */
    public static HorizontalJustification fromString(CharSequence str) {
        HorizontalJustification result = null;
        if (str != null) {
            for(HorizontalJustification justification : HorizontalJustification.values()) {
                if (justification.toString().contentEquals(str)) {
                    result = justification;
                    break;
                }
            }
        }
        if (result == null) {
            throw new IllegalArgumentException("Unknown justification value");
        }
        return result;
    }
}
