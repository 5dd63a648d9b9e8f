package issf.issfnews.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<StorageLocation>} which also implements {@code MembersInjector}, 
 * which handles field-injection of objects of type StorageLocation .
 * <p>
 * This {@code Binding} supports circular references between objects being injected.
 */
public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation> implements MembersInjector<StorageLocation> {
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  /** Creates a new binding to {@code StorageLocation}. */
  public StorageLocation$$InjectAdapter() {
    // The null provider key makes this a members-only binding, since StorageLocation has no
    // @Inject constructor. The false flag means it is not a singleton.
    super(null, "members/issf.issfnews.android.utils.StorageLocation", false, StorageLocation.class);
  }

  /**
   * Links the dependent bindings to provide objects of their type.
   * <p>
   * <b>Important:</b> Do not attach bindings lazily in this method. The attach method of the object graph is not
   * synchronized, so blocking this thread may deadlock the object graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys must match the registered bindings for these types; StorageLocation.class is recorded
    // as the requester.
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("issf.issfnews.android.utils.StorageUtils", StorageLocation.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("issf.issfnews.android.utils.FileUtils", StorageLocation.class);
  }

  /**
   * Adds the dependent bindings to the list of bindings and dependencies that this is linked to.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }

  /**
   * Injects all fields and methods of injectMembers on members.
   */
  @Override
  public void injectMembers(StorageLocation object) {
    // Runs from StorageLocation's constructors through the application graph, before they use
    // _fileUtils.
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }
}
