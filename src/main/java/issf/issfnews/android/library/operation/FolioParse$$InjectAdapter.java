/*
 * Lets Dagger fill the injected operation factory field of an existing FolioParse and then the
 * fields of its Operation superclass. attach must run before injectMembers, because both binding
 * fields start out null.
 */
package issf.issfnews.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FolioParse$$InjectAdapter extends Binding<FolioParse> implements MembersInjector<FolioParse> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<Operation> supertype;

  public FolioParse$$InjectAdapter() {
    // The null provide key means this binding can only inject members into an instance built
    // elsewhere, never create one.
    super(null, "members/issf.issfnews.android.library.operation.FolioParse", false, FolioParse.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("issf.issfnews.android.library.operation.OperationFactory", FolioParse.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/issf.issfnews.android.library.operation.Operation", FolioParse.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FolioParse object) {
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }

}
