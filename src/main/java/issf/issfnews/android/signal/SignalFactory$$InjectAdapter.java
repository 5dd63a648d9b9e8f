/*
 * Lets Dagger create SignalFactory as a singleton by calling its constructor; with no injected
 * fields it needs no attach step and declares no dependencies.
 */
package issf.issfnews.android.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger adapter for SignalFactory
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory>
{
	public SignalFactory$$InjectAdapter()
	{
		super("issf.issfnews.android.signal.SignalFactory", "members/issf.issfnews.android.signal.SignalFactory", true, SignalFactory.class);
	}

	@Override public SignalFactory get()
	{
		SignalFactory result = new SignalFactory();
		return result;
	}
}
