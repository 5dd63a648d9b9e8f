package issf.issfnews.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that creates a StreamFactory by calling its parameterless
 * constructor directly.
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory>
{

	public StreamFactory$$InjectAdapter()
	{
		// The keys must equal the class's fully qualified name. The true flag marks the binding
		// singleton, as @Singleton does.
		super("issf.issfnews.android.utils.factories.StreamFactory",
			"members/issf.issfnews.android.utils.factories.StreamFactory", true,
			StreamFactory.class);

	}
	@Override
	public StreamFactory get()
	{
		return new StreamFactory();
	}
}
