/*
 * Dagger binding that builds FolioPreviewProviderDependencyFactory in two phases. Six dependencies
 * go through the constructor, and then the _helper field is assigned by member injection. attach
 * resolves all seven bindings, and getDependencies reports the six constructor bindings separately
 * from the single field binding. get constructs the object and then calls injectMembers, so
 * callers receive an instance whose fields are all set, provided attach ran first.
 */
package issf.issfnews.android.library.preview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.distribution.DistributionService;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.persistence.ApplicationOpenHelper;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.factories.StreamFactory;

import java.util.Set;

import javax.inject.Provider;

public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<FileUtils> fileUtils;
  private Binding<BitmapFactory> bitmapFactory;
  private Binding<StreamFactory> streamFactory;
  private Binding<DistributionService> distributionService;
  /**
   * This binding serves a field, not a constructor parameter, so it is used only in injectMembers.
   */
  private Binding<ApplicationOpenHelper> helper;

  public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
    super("issf.issfnews.android.library.preview.FolioPreviewProviderDependencyFactory", "members/issf.issfnews.android.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The keys are fully qualified type names. Each binding is requested on behalf of the factory
    // class.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("issf.issfnews.android.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
    fileUtils = (Binding<FileUtils>) linker.requestBinding("issf.issfnews.android.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("issf.issfnews.android.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
    streamFactory = (Binding<StreamFactory>) linker.requestBinding("issf.issfnews.android.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
    distributionService = (Binding<DistributionService>) linker.requestBinding("issf.issfnews.android.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
    helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("issf.issfnews.android.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
  }

  /**
   * Return the bindings that this binding depends on.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(executor);
    getBindings.add(fileUtils);
    getBindings.add(bitmapFactory);
    getBindings.add(streamFactory);
    getBindings.add(distributionService);
    // helper is recorded as a members-injection dependency because its value is written into a
    // field after construction rather than passed to the constructor.
    injectMembersBindings.add(helper);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public FolioPreviewProviderDependencyFactory get() {
    // The six values are passed in constructor parameter order: signal factory, executor, file
    // utils, bitmap factory, stream factory, distribution service.
    FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(signalFactory.get(), executor.get(), fileUtils.get(), bitmapFactory.get(), streamFactory.get(), distributionService.get());
    // Member injection must follow construction. Until it runs, _helper is null, and
    // createDiskCache reads _helper when it builds the record manager.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(FolioPreviewProviderDependencyFactory object) {
    // This assigns the package-visible field directly. That works because this adapter sits in the
    // same package, so the field cannot be made private without breaking this line.
    object._helper = helper.get();
  }

}
