/*
 * Fills the five injected fields of ContentImpl from the object graph. The linker calls attach
 * first to resolve each dependency's binding, getDependencies reports them, and injectMembers then
 * copies one instance of each into the target.
 */
package issf.issfnews.android.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.StorageUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

/**
 * A {@code Binding<ContentImpl>} implementation which injects the fields
 * annotated {@code @Inject} ({@link #injectMembers(ContentImpl)}), with the
 * bindings requested in {@link #attach(Linker)} and reported by
 * {@link #getDependencies(Set, Set)}.
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
  /**
   * Each field holds the binding the linker returned in attach. They stay null until attach runs,
   * so injectMembers can only work after attach.
   */
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FileUtils> _fileUtils;
  private Binding<StorageUtils> _storageUtils;

  public ContentImpl$$InjectAdapter() {
    // A null provide key means this binding only injects members into an existing ContentImpl and
    // never constructs one. The false argument marks it as not a singleton.
    super(null, "members/issf.issfnews.android.model.ContentImpl", false, ContentImpl.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified type name, with ContentImpl.class given
    // as the class that requires it.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "issf.issfnews.android.persistence.PersistenceManager", ContentImpl.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
        "issf.issfnews.android.signal.SignalFactory", ContentImpl.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "issf.issfnews.android.utils.concurrent.BackgroundExecutor", ContentImpl.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding(
        "issf.issfnews.android.utils.FileUtils", ContentImpl.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding(
        "issf.issfnews.android.utils.StorageUtils", ContentImpl.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings go into the members-injection set because they only fill fields. The
    // getBindings set is left untouched.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_storageUtils);
  }

  @Override
  public void injectMembers(ContentImpl object) {
    // Each get() fetches the dependency from its binding at injection time. The target fields are
    // package-private, so this same-package class can assign them directly.
    object._persistenceManager = _persistenceManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._fileUtils = _fileUtils.get();
    object._storageUtils = _storageUtils.get();
  }

}
