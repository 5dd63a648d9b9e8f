/*
 * Models an overlay with named states, each holding its own portrait and landscape child overlays;
 * the states sit in a map keyed by id, alongside a default state and swipe, visibility and
 * transition settings.
 */
package issf.issfnews.android.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An overlay container with more than one possible overlay configuration;
 * only one configuration is ever active
 */
public class MultiStateOverlay extends BindableOverlay {
    
    /** The default state of this multi-state overlay */
    public State defaultState;
    public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;

    public int stateTransitionDuration = 500;
	
    public static enum SwipeBehavior
    {
        NONE,
        VERTICAL,
        VERTICAL_REVERSE,
        HORIZONTAL,
        HORIZONTAL_REVERSE
    }
    
    /**
     * One named state; it keeps a back-reference to its owning overlay and starts with empty child
     * lists that callers fill.
     */
    public static class State {
        
        public final String id;
        public final MultiStateOverlay parent;
        public final List<Overlay> portraitChildren;
	    public final List<Overlay> landscapeChildren;
        
        public State(String newId, MultiStateOverlay parent)
        {
            this.id = newId;
            this.parent = parent;
	        portraitChildren = new ArrayList<Overlay>();
	        landscapeChildren = new ArrayList<Overlay>();
        }
      
        @Override
        public String toString() {
            return id;
        }
    }
    
    /**
     * Insertion-ordered, so iterating follows the order states were added; putting a repeated id
     * replaces the earlier state.
     */
    public final Map<String, State> states;
	public MultiStateOverlay(String id) {
		super(id);
        this.states = new LinkedHashMap<String, State>();
	}
}
