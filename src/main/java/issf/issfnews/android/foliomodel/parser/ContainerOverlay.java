package issf.issfnews.android.foliomodel.parser;

import issf.issfnews.android.foliomodel.BindableOverlay;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * All information related to a container overlay, which can contain other overlays.
 */
class ContainerOverlay extends BindableOverlay
{
	/**
	 * An enumeration of the possible layout policies that define how touch scrolls are applied
	 * on a container's content.
	 */
	enum LayoutPolicy
	{
		/** Free-flow scrolling. */
		NONE("none"),

		/** Snaps scrolling to guides. */
		SNAP("snap");


		private String _name;

		/**
		 * Constructor.
		 *
		 * @param name - the string value of the policy
		 */
		private LayoutPolicy(String name)
		{
			_name = name;
		}


		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Enum#toString()
		 */
		@Override
		public String toString()
		{
			return _name;
		}


		/**
		 * Exact, case-sensitive match on the lowercase string; null or unknown input throws
		 * IllegalArgumentException.
		 */
		public static LayoutPolicy fromString(CharSequence s)
		{
			if (null != s)
			{
				for (LayoutPolicy slp : values())
				{
					if (slp.toString().contentEquals(s))
					{
						return slp;
					}
				}
			}
			throw new IllegalArgumentException("Unknown container overlay layout type");
		}
	}

	
	/**
	 * Contains properties that define the behavior and appearance of the container's content.
	 */
	public LayoutPolicy	layoutPolicy = LayoutPolicy.NONE;

	/** Enables or disables drawing of scroll indicators. */
	public boolean showScrollIndicators = true;

	/** If this value is set to {@code true}, the container is not displayed until it is triggered. */
    public boolean hiddenUntilTriggered = false;

	public boolean circularViewEnabled = false;

	/** The duration (in milliseconds) for state transition animation. */
	public int stateTransitionDuration = 500;

	/** The state of the parent container overlay at startup. */
	public String defaultState;

	/** All children of this container. */
	public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
	/**
	 * Children are kept per orientation in separate lists; both start empty and the final
	 * references are never replaced, only filled.
	 */
	public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();

	/**
	 * LinkedHashMap keeps keys in insertion order, so iterating the states follows the order in
	 * which they were added. Each key maps to a set of strings.
	 */
	public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();

	/**
	 * Starts empty; the final reference means callers add events rather than replacing the list.
	 */
	public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();

	/**
	 * Constructor.
	 *
	 * @param id - unique ID (valid XML name)
	 */
	public ContainerOverlay(String id)
	{
		super(id);
	}
}
