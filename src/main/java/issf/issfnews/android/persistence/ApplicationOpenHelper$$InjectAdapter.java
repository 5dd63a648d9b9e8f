package issf.issfnews.android.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ApplicationOpenHelper>} with a reference to each of its dependencies.
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper>
    implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {
  private Binding<Context> contextBinding;
  private Binding<UpgradeHelper> upgradeHelperBinding;
  private Binding<OrmLiteSqliteOpenHelper> supertypeBinding;

  /**
   * Creates a new binding to {@link ApplicationOpenHelper}, injecting to that
   * class' constructor or its static members.
   */
  public ApplicationOpenHelper$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching @Singleton on the class.
    super("issf.issfnews.android.persistence.ApplicationOpenHelper", "members/issf.issfnews.android.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  /**
   * Links {@code ApplicationOpenHelper} to the injection library.  this links to all
   * {@code Inject} dependencies.
   */
  @Override @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
    upgradeHelperBinding = (Binding<UpgradeHelper>) linker.requestBinding("issf.issfnews.android.persistence.UpgradeHelper", ApplicationOpenHelper.class);
    // The false and true flags let the supertype members binding resolve even though
    // OrmLiteSqliteOpenHelper declares no injected members.
    supertypeBinding = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
  }

  /**
   * Get a {@code Set<Binding>} with all of this object's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a constructor argument, so it is a get binding. UpgradeHelper and the supertype
    // are member injections.
    getBindings.add(contextBinding);
    injectMembersBindings.add(upgradeHelperBinding);
    injectMembersBindings.add(supertypeBinding);
  }

  /**
   * Create a new injected object whenever {@code Provider<ApplicationOpenHelper>} 
   * is injected.  Injects or inflates and creates an instance of ApplicationOpenHelper and
   * injects to all dependencies.  Super method creates an injectable object
   * without all dependencies bound.  Alternatively injecting members to an existing object.
   */
  @Override public ApplicationOpenHelper get() {
    // The constructor runs before injectMembers, so _upgradeHelper is still null inside the
    // ApplicationOpenHelper constructor.
    ApplicationOpenHelper result = new ApplicationOpenHelper(contextBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies itself, and injects to its parent's {@code MembersInjector}.
   */
  @Override public void injectMembers(ApplicationOpenHelper object) {
    // The own field is set first, then any supertype members.
    object._upgradeHelper = upgradeHelperBinding.get();
    supertypeBinding.injectMembers(object);
  }

}
