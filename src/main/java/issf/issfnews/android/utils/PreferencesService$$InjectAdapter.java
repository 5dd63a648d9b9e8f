/*
 * Lets Dagger build PreferencesService from its single dependency. attach resolves the
 * SharedPreferencesFactory binding by key, getDependencies reports it, and get passes its value to
 * the constructor. attach must run first, because the field is null until then.
 */
package issf.issfnews.android.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger injector for the {@link PreferencesService}
 *
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements
		Provider<PreferencesService> {
	private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

	public PreferencesService$$InjectAdapter() {
		// The true argument makes this a singleton binding, matching the class's @Singleton
		// annotation.
		super("issf.issfnews.android.utils.PreferencesService",
				"members/issf.issfnews.android.utils.PreferencesService", true,
				PreferencesService.class);
	}

	@Override
	public void attach(Linker linker) {
		sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker
				.requestBinding(
						"issf.issfnews.android.utils.SharedPreferencesFactory",
						PreferencesService.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		getBindings.add(sharedPreferencesFactory);
	}

	@Override
	public PreferencesService get() {
		return new PreferencesService(sharedPreferencesFactory.get());
	}
}
