package issf.issfnews.android.content.overlays.binding;

import issf.issfnews.android.content.overlays.IOverlayView;
import issf.issfnews.android.foliomodel.MatchOverlayBinding;
import issf.issfnews.android.foliomodel.OnEventOverlayBinding;
import issf.issfnews.android.signal.Signal;

/**
 * Implem this interface if you want to provide a view that can trigger binding
 * actions on other views.
 */
public interface IBindableOverlayView extends IOverlayView
{
	/**
	 * Payload of the event signal: the view that fired and which binding event type occurred.
	 */
	static final class Event
	{
		public IBindableOverlayView view;
		
		public OnEventOverlayBinding.Type type;
	}
	
	/**
	 * Payload of the property change signal: the source view plus the property name and its new
	 * value, both carried as strings.
	 */
	static final class PropertyChange
	{
		public IBindableOverlayView view;
		
		public String name;
		
		public String value;
	}

	/**
	 * Sets up the signals for view children
	 * @param service
	 */
	public void registerChildrenForBinding(OverlayBindingActionService service);
	
	/**
	 * Teardown the signals for view children
	 * @param service
	 */
	public void unregisterChildrenForBinding(OverlayBindingActionService service);
	
	/**
	 * Every container can have access to its children signals, to register for generic notifications and
	 * delegate the responsibility of sending a match to the whole container
	 */
	public void handleMatch(MatchOverlayBinding match, boolean isTouching);
	
	/**
	 * Get the signal that emit an Event
	 */
	public Signal<Event> getEventSignal();
	
	/**
	 * Get the signal that all properties send
	 */
	public Signal<PropertyChange> getPropertyChangeSignal();
}
