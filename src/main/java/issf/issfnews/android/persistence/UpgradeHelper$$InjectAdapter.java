/*
 * Dagger binding adapter that creates UpgradeHelper and fills its four injected fields. The
 * constructor registers the provide and members keys. attach() asks the Linker for one binding per
 * dependency, and getDependencies() reports them as members-injection dependencies. get() and
 * injectMembers() then read from those bindings, so attach() must run before either one, or the
 * binding fields are still null.
 */
package issf.issfnews.android.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.entitlement.EntitlementService;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.SharedPreferencesFactory;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<FileUtils> _fileUtils;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public UpgradeHelper$$InjectAdapter() {
        super("issf.issfnews.android.persistence.UpgradeHelper", "members/issf.issfnews.android.persistence.UpgradeHelper", true, issf.issfnews.android.persistence.UpgradeHelper.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each dependency is looked up by its fully qualified type name, and UpgradeHelper.class
        // is passed as the class that requires it.
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("issf.issfnews.android.utils.SharedPreferencesFactory", issf.issfnews.android.persistence.UpgradeHelper.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("issf.issfnews.android.entitlement.EntitlementService", issf.issfnews.android.persistence.UpgradeHelper.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("issf.issfnews.android.utils.FileUtils", issf.issfnews.android.persistence.UpgradeHelper.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", issf.issfnews.android.persistence.UpgradeHelper.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go into injectMembersBindings and none into getBindings, because UpgradeHelper
        // is built with its no-arg constructor and receives every dependency through field
        // injection.
        injectMembersBindings.add(_sharedPreferencesFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_backgroundExecutor);
    }

    @Override
    public issf.issfnews.android.persistence.UpgradeHelper get() {
        // Construction and injection are split, so injectMembers can also fill an instance created
        // elsewhere.
        issf.issfnews.android.persistence.UpgradeHelper result = new issf.issfnews.android.persistence.UpgradeHelper();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(issf.issfnews.android.persistence.UpgradeHelper object) {
        // The fields are package-private in UpgradeHelper, which is why this adapter must sit in
        // the same package to assign them directly.
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._entitlementService = _entitlementService.get();
        object._fileUtils = _fileUtils.get();
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}
