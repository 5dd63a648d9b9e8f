/*
 * Pairs a swipe direction with the handler it triggers, either scrolling or changing state, plus a
 * reverse-direction flag; both enums convert to and from the exact strings listed.
 */
package issf.issfnews.android.foliomodel;

/**
 * An event used to associate overlays with user interaction
 */
public class OverlayEvent {

    /** Indicates the type of event that triggers this action */
    public enum Type { 
        VERTICAL_SWIPE("verticalSwipe"),
        HORIZONTAL_SWIPE("horizontalSwipe");
        
        Type(String name){
            _name = name;
        }
        
        private String _name;
        public String toString() {
            return _name;
        }
        
        /**
         * Case-sensitive match on the camel-case name: "verticalSwipe" works, while
         * "verticalswipe" and null throw IllegalArgumentException.
         */
        public static Type fromString(String str) {
            if (str != null) {
                for (Type type : Type.values()) {
                    if (str.equals(type.toString())) {
                        return type;
                    }
                }
            }
            
            throw new IllegalArgumentException("Unknown container event type");
        }
    }
    
    /** Indicates the type of handler the event triggers */
    public enum Handler {
        SCROLL("scroll"),
        CHANGE_STATE("changeState");
        
        Handler(String name)
        {
            _name = name;
        }
        
        private String _name;
        public String toString() {
            return _name;
        }
        
        /**
         * Uses the same exact matching: "changeState" yields CHANGE_STATE, and any other spelling
         * throws.
         */
        public static Handler fromString(String str) {
            if (str != null) {
                for (Handler handler : Handler.values()) {
                    if (str.equals(handler.toString())) {
                        return handler;
                    }
                }
            }
            
            throw new IllegalArgumentException("Unknown container event handler");
        }
    }
    
    
    public Type type;
    public Handler handler;
    public boolean reverseDirection = false;
    
    /**
     * Leaves type and handler null, so callers must set them after construction.
     */
    public OverlayEvent()
    {
    }
}
