package issf.issfnews.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that creates a ViewFactory by calling its parameterless
 * constructor directly.
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory>
{

	public ViewFactory$$InjectAdapter()
	{
		// The keys must follow the class's fully qualified name. The true flag makes this a
		// singleton binding.
		super("issf.issfnews.android.utils.factories.ViewFactory",
			"members/issf.issfnews.android.utils.factories.ViewFactory", true,
			ViewFactory.class);
	}
	@Override
	public ViewFactory get()
	{
		return new ViewFactory();
	}
}
