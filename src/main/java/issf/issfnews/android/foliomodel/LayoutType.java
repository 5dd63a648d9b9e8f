package issf.issfnews.android.foliomodel;

/**
 * Possible types of overlay layouts
 */
public enum LayoutType {
    
    /** 
     * Overlay positions are shifted vertically based on 
     * configuration of parent overlays and articles
     */
    VERTICAL("vertical"),
    
    /** 
     * Overlay positions are shifted horizontally based on 
     * configuration of parent overlays and articles
     */
    HORIZONTAL("horizontal");
    
    LayoutType(String name)
    {
        _name = name;
    }
    
    private String _name;
    /**
     * Returns the lowercase serialized name.
     */
    public String toString() {
        return _name;
    }
    
    /**
     * Ignores case, so "Vertical" also matches. Null or unknown input throws
     * IllegalArgumentException rather than returning null.
     */
    public static LayoutType fromString(String str) {
        if (str != null) {
            for (LayoutType layoutType : LayoutType.values()) {
                if (str.equalsIgnoreCase(layoutType.toString())) {
                    return layoutType;
                }
            }
        }
        throw new IllegalArgumentException("Unknown layout");
    }
}
