package issf.issfnews.android.content.overlays.binding;

import issf.issfnews.android.foliomodel.OnEventOverlayBinding;
import issf.issfnews.android.foliomodel.OverlayAction;

/**
 * Implem this interface if you want to allow an OnEvent overlay action to potentially
 * be routed to this target class. 
 */
public interface IOverlayActionTarget
{

	/**
	 * Callback to implement in order to execute the specified action on this
	 * object. The sender of the action will break the action into child sub-actions
	 * and tell target objects to execute these on it as needed.
	 */
	public void executeAction(
			final OverlayAction action,
			final ExecutionDelegate delegate,
			final OnEventOverlayBinding.Type eventType);

	/**
	 * Passed to executeAction so the target can report back. For actions inside a group the caller
	 * blocks until one of these is called, so every path of an action must end in done() or
	 * cancel().
	 */
	interface ExecutionDelegate
	{

		/**
		 * Let the caller know that you are done executing this call and it can
		 * move to the next action.
		 */
		void done();

		/**
		 * Let the caller know that this call was canceled.
		 */
		void cancel();
	}
}
