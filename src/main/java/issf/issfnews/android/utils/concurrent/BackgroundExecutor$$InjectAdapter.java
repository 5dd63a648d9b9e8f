/*
 * Registers BackgroundExecutor with Dagger's object graph, and get builds each instance by calling
 * its no-argument constructor.
 */
package issf.issfnews.android.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that creates a BackgroundExecutor by calling its
 * parameterless constructor directly.
 */
public final class BackgroundExecutor$$InjectAdapter extends
	Binding<BackgroundExecutor> implements Provider<BackgroundExecutor>
{

	public BackgroundExecutor$$InjectAdapter()
	{
		// The first key provides the instance, the members/ key covers field injection, and true
		// marks the binding as a singleton.
		super("issf.issfnews.android.utils.concurrent.BackgroundExecutor",
			"members/issf.issfnews.android.utils.concurrent.BackgroundExecutor", true,
			BackgroundExecutor.class);

	}
	@Override
	public BackgroundExecutor get()
	{
		return new BackgroundExecutor();
	}
}
