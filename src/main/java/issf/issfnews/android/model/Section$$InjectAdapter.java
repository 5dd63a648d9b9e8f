/*
 * Lets Dagger build and member-inject Section objects. attach asks the linker for the members
 * binding of ContentImpl and getDependencies reports it as a members-injection dependency. get
 * makes a Section with the no-argument constructor and hands its injection to that binding. attach
 * must run before get or injectMembers, since both read the field it sets.
 */
package issf.issfnews.android.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<Section>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields.
 * <li>Linking the dependencies.
 * <li>Retrieving values.
 * </ul>
 */
public final class Section$$InjectAdapter extends Binding<Section> implements MembersInjector<Section>, Provider<Section> {
  private Binding<ContentImpl> supertype;

  public Section$$InjectAdapter() {
    super("issf.issfnews.android.model.Section", "members/issf.issfnews.android.model.Section", false, Section.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<ContentImpl>) linker.requestBinding("members/issf.issfnews.android.model.ContentImpl", Section.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public Section get() {
    // The package-private no-argument constructor is used here, so nothing is set from a
    // descriptor.
    Section result = new Section();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Section object) {
    supertype.injectMembers(object);
  }

}
