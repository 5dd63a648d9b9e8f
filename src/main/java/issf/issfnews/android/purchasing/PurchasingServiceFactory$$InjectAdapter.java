/*
 * Lets Dagger build PurchasingServiceFactory. It looks up the settings and logging bindings by key
 * and reports them as dependencies; on get it constructs the factory and fills its two injected
 * fields from those bindings. attach must run before get or injectMembers, because both binding
 * fields stay null until then.
 */
package issf.issfnews.android.purchasing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.logging.LoggingService;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger adapter for PurchasingServiceFactory.
 */
public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory>
    implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory>
{
    private Binding<SettingsService> _settingsService;
	private Binding<LoggingService> _loggingService;

	public PurchasingServiceFactory$$InjectAdapter()
	{
		// Passes the provide key, the members key, true for singleton scope, and the class that
		// requires the binding.
		super("issf.issfnews.android.purchasing.PurchasingServiceFactory", "members/issf.issfnews.android.purchasing.PurchasingServiceFactory", true, PurchasingServiceFactory.class);
	}

    @Override public void attach(Linker linker)
	{
		_settingsService = (Binding<SettingsService>) linker.requestBinding("issf.issfnews.android.configuration.SettingsService", PurchasingServiceFactory.class);
		_loggingService = (Binding<LoggingService>) linker.requestBinding("issf.issfnews.android.logging.LoggingService", PurchasingServiceFactory.class);
	}

    @Override public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependencies)
	{
		dependencies.add(_settingsService);
		dependencies.add(_loggingService);
	}

    @Override public PurchasingServiceFactory get()
	{
		PurchasingServiceFactory result = new PurchasingServiceFactory();
        // The factory constructor is empty, so its fields are set only here.
        injectMembers(result);
        return result;
	}

    @Override public void injectMembers(PurchasingServiceFactory object)
	{
		object._settingsService = _settingsService.get();
		object._loggingService = _loggingService.get();
	}
}
