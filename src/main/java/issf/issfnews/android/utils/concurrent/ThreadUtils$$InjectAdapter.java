package issf.issfnews.android.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that creates a ThreadUtils by calling its parameterless
 * constructor directly.
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils>
{

	public ThreadUtils$$InjectAdapter()
	{
		// These keys must match the fully qualified class name. The true flag registers a
		// singleton binding.
		super("issf.issfnews.android.utils.concurrent.ThreadUtils",
			"members/issf.issfnews.android.utils.concurrent.ThreadUtils", true,
			ThreadUtils.class);
	}
	@Override
	public ThreadUtils get()
	{
		return new ThreadUtils();
	}
}
