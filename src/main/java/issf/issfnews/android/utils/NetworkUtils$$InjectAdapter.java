/*
 * Lets Dagger build NetworkUtils. attach looks up the bindings for the three constructor arguments
 * by key. getDependencies reports those bindings to the graph. get then builds a new instance from
 * their values. attach must run before get, because the binding fields stay null until it does.
 */
package issf.issfnews.android.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.signal.SignalFactory;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger injector for the {@link NetworkUtils}
 *
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements
		Provider<NetworkUtils> {
	private Binding<SignalFactory> signalFactory;
	private Binding<ConnectivityManager> connectivityManager;
	private Binding<Application> app;

	public NetworkUtils$$InjectAdapter() {
		// The true argument marks this binding as a singleton, so the graph keeps a single
		// instance.
		super("issf.issfnews.android.utils.NetworkUtils",
				"members/issf.issfnews.android.utils.NetworkUtils", true,
				NetworkUtils.class);
	}

	@Override
	public void attach(Linker linker) {
		signalFactory = (Binding<SignalFactory>) linker.requestBinding(
				"issf.issfnews.android.signal.SignalFactory",
				NetworkUtils.class);
		connectivityManager = (Binding<ConnectivityManager>) linker
				.requestBinding("android.net.ConnectivityManager",
						NetworkUtils.class);
		app = (Binding<Application>) linker.requestBinding(
				"android.app.Application", NetworkUtils.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		getBindings.add(signalFactory);
		getBindings.add(connectivityManager);
		getBindings.add(app);
	}

	@Override
	public NetworkUtils get() {
		// Arguments are passed in the order the NetworkUtils constructor takes them: signal
		// factory, connectivity manager, application.
		return new NetworkUtils(signalFactory.get(),
				connectivityManager.get(), app.get());
	}
}
