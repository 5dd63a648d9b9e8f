/*
 * Binds an event type (click, double click, entering view) to one action or action group, with a
 * target id naming the overlay involved.
 */
package issf.issfnews.android.foliomodel;

public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding {

    /** Indicates the type of event that triggers this action */
    public enum Type { 
        CLICK("click"),
        DOUBLECLICK("doubleclick"),
        ENTERVIEW("enterview");
        
        Type(String name){
            _name = name;
        }
        
        private String _name;
        public String toString() {
            return _name;
        }
        
        /**
         * Matches ignoring case, so "Click" maps to CLICK; null or unknown text throws
         * IllegalArgumentException instead of returning null.
         */
        public static Type fromString(String str) {
            if (str != null) {
                for (Type eventType : Type.values()) {
                    if (str.equalsIgnoreCase(eventType.toString())) {
                        return eventType;
                    }
                }
            }
            
            throw new IllegalArgumentException("Unknown event type value");
        }
    }

    public Type type;
    public String target;
    /**
     * May hold a single action or a whole OverlayActionGroup.
     */
    public BaseOverlayAction action;
    
    public OnEventOverlayBinding(Type newType)
    {
        type = newType;
    }
}
