/*
 * Lets Dagger create and inject Subscription objects. attach requests bindings for SignalFactory
 * and LibraryModel, and getDependencies reports both as members-injection dependencies. get builds
 * a Subscription with its no-argument constructor and then fills those two instance fields. attach
 * has to run before get or injectMembers, because both read the bindings it stores.
 */
package issf.issfnews.android.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.signal.SignalFactory;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<Subscription>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields.
 * <li>Linking the dependencies.
 * <li>Retrieving values.
 * </ul>
 */
public final class Subscription$$InjectAdapter extends Binding<Subscription> implements MembersInjector<Subscription>, Provider<Subscription> {
  /**
   * Holds the binding that supplies the factory Subscription.postConstruct later uses to create
   * its change signal.
   */
  private Binding<SignalFactory> _signalFactory;
  /**
   * Holds the binding for the library model, which Subscription.validateKey relies on to accept or
   * reject keys.
   */
  private Binding<LibraryModel> _libraryModel;

  public Subscription$$InjectAdapter() {
    super("issf.issfnews.android.model.Subscription", "members/issf.issfnews.android.model.Subscription", false, Subscription.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("issf.issfnews.android.signal.SignalFactory", Subscription.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", Subscription.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_libraryModel);
  }

  /**
   * A Subscription made here starts flagged as persisted, and it still needs postConstruct to get
   * its hash key and change signal.
   */
  @Override
  public Subscription get() {
    Subscription result = new Subscription();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Subscription object) {
    // Only instance fields are set here; the static PersistenceManager is filled by the separate
    // static injection.
    object._signalFactory = _signalFactory.get();
    object._libraryModel = _libraryModel.get();
  }

}
