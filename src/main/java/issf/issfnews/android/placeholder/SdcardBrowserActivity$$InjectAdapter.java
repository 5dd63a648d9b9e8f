/*
 * Dagger binding that builds and fills a SdcardBrowserActivity. attach looks up bindings for
 * TrackerService, FolioOpenController and the member injections of DpsActivity. injectMembers then
 * copies the two service instances into the activity's fields before handing the object to the
 * DpsActivity binding. attach has to run before get or injectMembers, because both read the
 * bindings it stores. get creates the activity through its no-argument constructor and then
 * injects it.
 */
package issf.issfnews.android.placeholder;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.library.FolioOpenController;
import issf.issfnews.android.utils.DpsActivity;

import java.util.Set;

import javax.inject.Provider;

public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity> implements MembersInjector<SdcardBrowserActivity>, Provider<SdcardBrowserActivity> {
  private Binding<TrackerService> _trackerService;
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<DpsActivity> supertype;

  public SdcardBrowserActivity$$InjectAdapter() {
    // The first key names what this binding provides and the second names its members injection.
    // The false marks the binding as not a singleton, so each get makes a new activity.
    super("issf.issfnews.android.placeholder.SdcardBrowserActivity", "members/issf.issfnews.android.placeholder.SdcardBrowserActivity", false, SdcardBrowserActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("issf.issfnews.android.analytics.TrackerService", SdcardBrowserActivity.class);
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("issf.issfnews.android.library.FolioOpenController", SdcardBrowserActivity.class);
    // Requests the superclass's members binding so that fields declared on DpsActivity are filled
    // too.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/issf.issfnews.android.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> byMemberBindings) {
    // All three are member injections, and there are no constructor dependencies, which matches
    // the no-argument constructor used in get.
    byMemberBindings.add(_trackerService);
    byMemberBindings.add(_folioOpenController);
    byMemberBindings.add(supertype);
  }

  @Override
  public SdcardBrowserActivity get() {
    SdcardBrowserActivity result = new SdcardBrowserActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SdcardBrowserActivity object) {
    object._trackerService = _trackerService.get();
    object._folioOpenController = _folioOpenController.get();
    // Superclass fields are filled last, after this class's own two fields.
    supertype.injectMembers(object);
  }

}
