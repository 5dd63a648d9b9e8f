package issf.issfnews.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that creates a ScrollerFactory by calling its parameterless
 * constructor directly.
 */
public final class ScrollerFactory$$InjectAdapter extends
	Binding<ScrollerFactory> implements Provider<ScrollerFactory>
{

	public ScrollerFactory$$InjectAdapter()
	{
		// The key strings must follow the class's package and name if either changes. The true
		// flag marks a singleton binding.
		super("issf.issfnews.android.utils.factories.ScrollerFactory",
			"members/issf.issfnews.android.utils.factories.ScrollerFactory", true,
			ScrollerFactory.class);

	}
	@Override
	public ScrollerFactory get()
	{
		return new ScrollerFactory();
	}
}
