/*
 * Fills a PartDownload's six service fields and then its inherited Operation members through
 * Dagger's runtime linker. attach must run first, because it resolves each dependency by its key
 * string into a Binding and requests the Operation members binding. getDependencies then reports
 * those seven bindings to the object graph. injectMembers copies each binding's current instance
 * into the matching package-private field and then hands the object to the supertype binding.
 */
package issf.issfnews.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.distribution.DistributionService;
import issf.issfnews.android.folioview.controller.NavigationController;
import issf.issfnews.android.logging.LoggingService;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.factories.StreamFactory;

import java.util.Set;

/**
 * Dagger members injector for the {@link PartDownload} class.
 *
 */

public final class PartDownload$$InjectAdapter extends Binding<PartDownload>
        implements
        MembersInjector<PartDownload> {
    private Binding<NavigationController> _navigationController;
    private Binding<BackgroundExecutor> _executor;
    private Binding<LoggingService> _loggingService;
    private Binding<DistributionService> _distributionService;
    private Binding<StreamFactory> _streamFactory;
    private Binding<FileUtils> _fileUtils;
    private Binding<Operation> supertype;

    /**
     * No provide key and a members/ key mean this binding only injects fields into an existing
     * PartDownload and never constructs one; false marks it as not a singleton.
     */
    public PartDownload$$InjectAdapter() {
        super(null,
                "members/issf.issfnews.android.library.operation.PartDownload",
                false,
                PartDownload.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker) {
        _navigationController = (Binding<NavigationController>) linker
                .requestBinding("issf.issfnews.android.folioview.controller.NavigationController",
                        PartDownload.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor",
                PartDownload.class);
        _loggingService = (Binding<LoggingService>) linker
                .requestBinding("issf.issfnews.android.logging.LoggingService", PartDownload.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding("issf.issfnews.android.distribution.DistributionService",
                PartDownload.class);
        _streamFactory = (Binding<StreamFactory>) linker
                .requestBinding("issf.issfnews.android.utils.factories.StreamFactory", PartDownload.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("issf.issfnews.android.utils.FileUtils",
                PartDownload.class);
        // The members/ prefix asks for Operation's field injection only, and the two flags loosen
        // what the linker demands of that binding, so a superclass without injectable members does
        // not fail the link.
        supertype = (Binding<Operation>) linker.requestBinding("members/issf.issfnews.android.library.operation.Operation",
                PartDownload.class,
                false,
                true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> injectedBindings,
                                final Set<Binding<?>> supertypeBindings) {
        // Every dependency, including the six field bindings, goes into the supertype set, and the
        // injected set is left untouched.
        supertypeBindings.add(_navigationController);
        supertypeBindings.add(_executor);
        supertypeBindings.add(_loggingService);
        supertypeBindings.add(_distributionService);
        supertypeBindings.add(_streamFactory);
        supertypeBindings.add(_fileUtils);
        supertypeBindings.add(supertype);
    }

    @Override
    public void injectMembers(final PartDownload object) {
        // Each get() relies on attach having filled the bindings; calling injectMembers before
        // linking dereferences null bindings.
        object._navigationController = _navigationController.get();
        object._executor = _executor.get();
        object._loggingService = _loggingService.get();
        object._distributionService = _distributionService.get();
        object._streamFactory = _streamFactory.get();
        object._fileUtils = _fileUtils.get();
        // Runs after this class's own fields are set, so the fields PartDownload inherits from
        // Operation are filled last.
        supertype.injectMembers(object);
    }
}
