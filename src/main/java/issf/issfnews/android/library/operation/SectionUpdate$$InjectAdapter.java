/*
 * Dagger binding that creates and injects SectionUpdate. attach resolves the FolioFactory binding
 * and BaseSectionDownload's members binding. get builds an instance through the package-private
 * constructor. injectMembers sets _folioFactory and then passes the object to the base class
 * binding for its own fields. The false argument marks the binding as not a singleton, so each get
 * returns a new instance.
 */
package issf.issfnews.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.model.FolioFactory;

import java.util.Set;

import javax.inject.Provider;

public final class SectionUpdate$$InjectAdapter extends Binding<SectionUpdate> implements MembersInjector<SectionUpdate>, Provider<SectionUpdate> {
  private Binding<FolioFactory> _folioFactory;
  private Binding<BaseSectionDownload> supertype;

  public SectionUpdate$$InjectAdapter() {
    super("issf.issfnews.android.library.operation.SectionUpdate", "members/issf.issfnews.android.library.operation.SectionUpdate", false, SectionUpdate.class);
  }

  @Override public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("issf.issfnews.android.model.FolioFactory", SectionUpdate.class);
    supertype = (Binding<BaseSectionDownload>) linker.requestBinding("members/issf.issfnews.android.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public SectionUpdate get() {
    SectionUpdate result = new SectionUpdate();
    injectMembers(result);
    return result;
  }

  /**
   * attach must have run first, because both bindings are null until then.
   */
  @Override public void injectMembers(SectionUpdate object) {
    object._folioFactory = _folioFactory.get();
    supertype.injectMembers(object);
  }
}
