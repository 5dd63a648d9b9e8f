/*
 * Supplies DirectEntitlementParser instances to the Dagger object graph. attach asks the linker
 * for the members binding of BaseXmlParser, and getDependencies reports it as a members-injection
 * dependency. get builds a parser with the no-argument constructor and then calls injectMembers,
 * which hands the object to that supertype binding so fields declared on BaseXmlParser get filled.
 * attach has to run before get or injectMembers, because supertype stays null until then.
 */
package issf.issfnews.android.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.BaseXmlParser;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an injection site.
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    // The first key is used to provide instances and the "members/" key is used to inject into
    // existing ones; true marks the binding as a singleton, matching @Singleton on the class.
    super("issf.issfnews.android.entitlement.DirectEntitlementParser", "members/issf.issfnews.android.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  /**
   * Used internally by the framework to wire up references to the objects
   * needed when creating an instance.
   */
  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/issf.issfnews.android.utils.BaseXmlParser", DirectEntitlementParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementParser object) {
    supertype.injectMembers(object);
  }

}
