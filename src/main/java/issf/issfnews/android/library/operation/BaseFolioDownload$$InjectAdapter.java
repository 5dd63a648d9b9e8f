/*
 * Fills the injected fields of a BaseFolioDownload through Dagger's linker. attach resolves one
 * binding for each dependency by its key string, plus a members binding for Operation.
 * getDependencies reports all of them so the graph can link them. injectMembers then reads an
 * instance from each binding into the matching field of the target and hands the same object to
 * the Operation binding. attach must run before either of the other two methods, because until
 * then every binding field is null.
 */
package issf.issfnews.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.distribution.DistributionService;
import issf.issfnews.android.foliomodel.parser.FolioXmlReader;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.library.preview.FolioPreviewProvider;
import issf.issfnews.android.logging.LoggingService;
import issf.issfnews.android.utils.AlertUtils;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.NetworkUtils;
import issf.issfnews.android.utils.NotificationHelper;
import issf.issfnews.android.utils.PreferencesService;
import issf.issfnews.android.utils.StorageUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.factories.StreamFactory;

import java.util.Set;

/**
 * A binding for {@code BaseFolioDownload}'s members.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload> implements MembersInjector<BaseFolioDownload> {
  /**
   * Each field holds the binding resolved for the target field of the same name, and stays null
   * until attach runs.
   */
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<DownloadManager> _downloadManager;
  private Binding<DistributionService> _distributionService;
  private Binding<NotificationHelper> _notificationHelper;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<TrackerService> _trackerService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<AlertUtils> _alertUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StorageUtils> _storageUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<FolioPreviewProvider> _folioPreviewProvider;
  /**
   * Members binding for Operation, so the fields declared on the superclass are filled in the same
   * injection call.
   */
  private Binding<Operation> supertype;

  /**
   * The null first argument gives this binding no provide key, only the members key, so it fills
   * the fields of existing objects and never constructs one; BaseFolioDownload.class names the
   * class that requires these bindings.
   */
  public BaseFolioDownload$$InjectAdapter() {
    super(null, "members/issf.issfnews.android.library.operation.BaseFolioDownload", false, BaseFolioDownload.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name of the field, so a module must bind exactly that
    // type for the request to resolve; every request names BaseFolioDownload as the class that
    // needs it.
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("issf.issfnews.android.library.operation.PersistenceUtils", BaseFolioDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("issf.issfnews.android.library.operation.OperationFactory", BaseFolioDownload.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("issf.issfnews.android.library.operation.DownloadManager", BaseFolioDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("issf.issfnews.android.distribution.DistributionService", BaseFolioDownload.class);
    _notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("issf.issfnews.android.utils.NotificationHelper", BaseFolioDownload.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("issf.issfnews.android.image.BitmapFactory", BaseFolioDownload.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("issf.issfnews.android.analytics.TrackerService", BaseFolioDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("issf.issfnews.android.utils.NetworkUtils", BaseFolioDownload.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("issf.issfnews.android.utils.AlertUtils", BaseFolioDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("issf.issfnews.android.utils.FileUtils", BaseFolioDownload.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("issf.issfnews.android.configuration.SettingsService", BaseFolioDownload.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("issf.issfnews.android.utils.factories.StreamFactory", BaseFolioDownload.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("issf.issfnews.android.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("issf.issfnews.android.utils.StorageUtils", BaseFolioDownload.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("issf.issfnews.android.logging.LoggingService", BaseFolioDownload.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("issf.issfnews.android.utils.PreferencesService", BaseFolioDownload.class);
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("issf.issfnews.android.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
    // The "members/" key asks for the injector of Operation's fields rather than for an Operation
    // instance.
    supertype = (Binding<Operation>) linker.requestBinding("members/issf.issfnews.android.library.operation.Operation", BaseFolioDownload.class, false, true);
  }

  /**
   * Adds the bindings needed to inject the members of this class and its super classes.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Lists each binding requested in attach, supertype included, as a members-injection
    // dependency; nothing goes into getBindings, which fits a binding that only fills fields and
    // provides no instances.
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_notificationHelper);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_folioPreviewProvider);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects the members of {@code object}, including injecting members of inherited
   * types.
   */
  @Override
  public void injectMembers(BaseFolioDownload object) {
    // Each get call returns whatever the bound provider yields, so whether repeated injections
    // share one instance depends on how each type is bound, not on this class.
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._downloadManager = _downloadManager.get();
    object._distributionService = _distributionService.get();
    object._notificationHelper = _notificationHelper.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._trackerService = _trackerService.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._alertUtils = _alertUtils.get();
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._streamFactory = _streamFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._storageUtils = _storageUtils.get();
    object._loggingService = _loggingService.get();
    object._preferencesService = _preferencesService.get();
    object._folioPreviewProvider = _folioPreviewProvider.get();
    // Superclass fields are filled after this class's own fields, through the Operation members
    // binding resolved in attach.
    supertype.injectMembers(object);
  }

}
