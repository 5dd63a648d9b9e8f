package issf.issfnews.android.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A class that can be used to create OverScrollers.
 * 
 */
@Singleton
public class ScrollerFactory
{
	@Inject
	public ScrollerFactory()
	{
	}

	/**
	 * Returns a new OverScroller with the default interpolator on every call.
	 */
	public OverScroller createOverScroller(Context context)
	{
		return new OverScroller(context);
	}
}
