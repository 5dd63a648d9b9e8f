/*
 * Creates TransactionApi objects for the dependency graph and fills their injected fields. The
 * linker calls attach first, which looks up one binding for each of the five injected field types
 * plus a members-only binding for the JsApiService parent. getDependencies reports all six to the
 * graph as member dependencies. get builds a new instance with the no-argument constructor and
 * passes it to injectMembers. injectMembers sets the five fields, then delegates to the parent
 * binding so JsApiService's own injected fields are filled too.
 */
package issf.issfnews.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.auth.AuthenticationProvider;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.operation.OperationFactory;
import issf.issfnews.android.library.operation.OperationManager;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides TransactionApi instances and injects their members.
 */
@SuppressWarnings("rawtypes")
public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi>
    implements MembersInjector<TransactionApi>, Provider<TransactionApi> {
  /**
   * Each field stays null until attach runs, so get or injectMembers called before linking would
   * throw a NullPointerException.
   */
  private Binding<OperationFactory> _libraryOperationFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationManager> _operationManager;
  private Binding<BackgroundExecutor> _executor;
  private Binding<JsApiService> supertype;

  /**
   * Constructs a new {@link Binding} instance.
   */
  public TransactionApi$$InjectAdapter() {
      // The arguments are the provide key, the members key, the singleton flag and the requesting
      // class; passing true for the flag matches the @Singleton annotation on TransactionApi.
      super("issf.issfnews.android.jsapi.TransactionApi", "members/issf.issfnews.android.jsapi.TransactionApi", true, TransactionApi.class);
    }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
      _libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding(
        "issf.issfnews.android.library.operation.OperationFactory", TransactionApi.class);
      _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding(
        "issf.issfnews.android.auth.AuthenticationProvider", TransactionApi.class);
      _libraryModel = (Binding<LibraryModel>) linker.requestBinding(
        "issf.issfnews.android.library.model.LibraryModel", TransactionApi.class);
      _operationManager = (Binding<OperationManager>) linker.requestBinding(
        "issf.issfnews.android.library.operation.OperationManager", TransactionApi.class);
      _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "issf.issfnews.android.utils.concurrent.BackgroundExecutor", TransactionApi.class);
      // The "members/" key, with the two extra flags, requests a binding that only injects
      // JsApiService's fields and is not required to have any injections of its own.
      supertype = (Binding<JsApiService>) linker.requestBinding(
        "members/issf.issfnews.android.jsapi.JsApiService", TransactionApi.class, false, true);
    }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Nothing is added to getBindings because the constructor takes no arguments; every
      // dependency is a field injection.
      injectMembersBindings.add(_libraryOperationFactory);
      injectMembersBindings.add(_authenticationProvider);
      injectMembersBindings.add(_libraryModel);
      injectMembersBindings.add(_operationManager);
      injectMembersBindings.add(_executor);
      injectMembersBindings.add(supertype);
    }

  @Override
  public TransactionApi get() {
      TransactionApi result = new TransactionApi();
      // The constructor leaves the fields null, so injectMembers must run before the instance is
      // returned.
      injectMembers(result);
      return result;
    }

  @Override
  public void injectMembers(TransactionApi object) {
      object._libraryOperationFactory = _libraryOperationFactory.get();
      object._authenticationProvider = _authenticationProvider.get();
      object._libraryModel = _libraryModel.get();
      object._operationManager = _operationManager.get();
      object._executor = _executor.get();
      // The parent's fields are filled last, after the subclass fields.
      supertype.injectMembers(object);
    }
}
