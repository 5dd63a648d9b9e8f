/*
 * Tells Dagger how to build and fill in a LibraryModel. attach looks up one binding per dependency
 * by its fully qualified type name. getDependencies reports which bindings feed the constructor
 * and which feed field injection. get builds the object from the first group and then sets the
 * seven fields from the second. attach must run before get or injectMembers, since until then
 * every binding field is null.
 */
package issf.issfnews.android.library.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.auth.AuthenticationProvider;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.library.operation.OperationFactory;
import issf.issfnews.android.model.FolioFactory;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.AssetUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to help Dagger construct {@link LibraryModel} instances,
 * injecting constructor and fields.
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel>
        implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
  /**
   * Bindings for the seven injected fields of LibraryModel, read only by injectMembers.
   */
  private Binding<PersistenceManager> persistenceManager;
  private Binding<OperationFactory> operationFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<SignalFactory> signalFactory;
  private Binding<FolioFactory> folioFactory;
  private Binding<AssetUtils> assetUtils;
  private Binding<SettingsService> settingsService;
  /**
   * Constructor argument bindings, used by get; SignalFactory is requested here and again for the
   * signalFactory field, so the same key backs both the constructor argument and the
   * _signalFactory field.
   */
  private Binding<AuthenticationProvider> authenticationProviderParameter;
  private Binding<SignalFactory> signalFactoryParameter;

  public LibraryModel$$InjectAdapter() {
    // Passes the provide key, the members key, true for a singleton binding, and the class that
    // requires it; the singleton flag matches the @Singleton annotation on LibraryModel.
    super("issf.issfnews.android.library.model.LibraryModel", "members/issf.issfnews.android.library.model.LibraryModel", true, LibraryModel.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    signalFactoryParameter = (Binding<SignalFactory>) linker.requestBinding("issf.issfnews.android.signal.SignalFactory", LibraryModel.class);
    authenticationProviderParameter = (Binding<AuthenticationProvider>) linker.requestBinding("issf.issfnews.android.auth.AuthenticationProvider", LibraryModel.class);
    persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("issf.issfnews.android.persistence.PersistenceManager", LibraryModel.class);
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("issf.issfnews.android.library.operation.OperationFactory", LibraryModel.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", LibraryModel.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("issf.issfnews.android.signal.SignalFactory", LibraryModel.class);
    folioFactory = (Binding<FolioFactory>) linker.requestBinding("issf.issfnews.android.model.FolioFactory", LibraryModel.class);
    assetUtils = (Binding<AssetUtils>) linker.requestBinding("issf.issfnews.android.utils.AssetUtils", LibraryModel.class);
    settingsService = (Binding<SettingsService>) linker.requestBinding("issf.issfnews.android.configuration.SettingsService", LibraryModel.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go in the get set and field types go in the members set, mirroring how
    // get and injectMembers use them.
    getBindings.add(signalFactoryParameter);
    getBindings.add(authenticationProviderParameter);
    injectMembersBindings.add(persistenceManager);
    injectMembersBindings.add(operationFactory);
    injectMembersBindings.add(executor);
    injectMembersBindings.add(signalFactory);
    injectMembersBindings.add(folioFactory);
    injectMembersBindings.add(assetUtils);
    injectMembersBindings.add(settingsService);
  }

  @Override
  public LibraryModel get() {
    // The constructor registers a handler on the provider's authentication signal, so the provider
    // binding must yield a usable object here.
    LibraryModel result = new LibraryModel(signalFactoryParameter.get(), authenticationProviderParameter.get());
    // Fields are filled only after the constructor returns, so the constructor cannot rely on
    // them.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryModel object) {
    // Each get call asks the linked binding for an instance, and the plain assignments overwrite
    // any value already on the object.
    object._persistenceManager = persistenceManager.get();
    object._operationFactory = operationFactory.get();
    object._executor = executor.get();
    object._signalFactory = signalFactory.get();
    object._folioFactory = folioFactory.get();
    object._assetUtils = assetUtils.get();
    object._settingsService = settingsService.get();
  }

}
