/*
 * Dagger binding that builds ExternalIntentHandler instances and fills their tracker-service
 * field. The linker must call attach first, which looks up the TrackerService binding by its key;
 * get then constructs with the no-argument constructor and delegates to injectMembers, which
 * copies that binding's value into the field.
 */
package issf.issfnews.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.analytics.TrackerService;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code ExternalIntentHandler}.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
  /**
   * Null until attach runs, so get and injectMembers need attach to have been called first.
   */
  private Binding<TrackerService> _trackerService;

  public ExternalIntentHandler$$InjectAdapter() {
    super("issf.issfnews.android.utils.ExternalIntentHandler", "members/issf.issfnews.android.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  /**
   * {@inheritDoc}
   *
   * @throws IllegalStateException if the bindings are invalid.
   */
  @Override public void attach(Linker linker) {
    // Looked up by the fully qualified type name, with ExternalIntentHandler recorded as the class
    // requiring it.
    _trackerService = (Binding<TrackerService>) linker.requestBinding("issf.issfnews.android.analytics.TrackerService", ExternalIntentHandler.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
  }

  /**
   * {@inheritDoc}
   */
  @Override public ExternalIntentHandler get() {
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override public void injectMembers(ExternalIntentHandler object) {
    object._trackerService = _trackerService.get();
  }
}
