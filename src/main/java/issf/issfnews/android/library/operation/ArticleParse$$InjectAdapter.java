/*
 * Dagger binding that only performs field injection on ArticleParse objects; the provide key is
 * null, so it never constructs them. attach() looks up the five field bindings and one binding for
 * Operation's members. injectMembers() sets ArticleParse's own fields and then delegates to that
 * binding for the inherited fields.
 */
package issf.issfnews.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.foliomodel.parser.FolioXmlReader;
import issf.issfnews.android.logging.LoggingService;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.factories.StreamFactory;

import java.util.Set;

/**
 * A binding that automatically injects the ArticleParse.
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse>
{

    public ArticleParse$$InjectAdapter()
    {
        // A null provide key and a false singleton flag mark this as a members-only binding with
        // no get().
        super(null, "members/issf.issfnews.android.library.operation.ArticleParse", false, ArticleParse.class);
    }

    private Binding<FolioXmlReader> _folioXmlReader;

    private Binding<StreamFactory> _streamFactory;

    private Binding<FileUtils> _fileUtils;

    private Binding<PersistenceManager> _persistenceManager;

    private Binding<LoggingService> _loggingService;

    private Binding<Operation> supertype;

    @Override
    public void attach(Linker linker)
    {
        _folioXmlReader = (Binding<FolioXmlReader>)linker.requestBinding("issf.issfnews.android.foliomodel.parser.FolioXmlReader",
                        ArticleParse.class);
        _streamFactory = (Binding<StreamFactory>)linker.requestBinding("issf.issfnews.android.utils.factories.StreamFactory", ArticleParse.class);
        _fileUtils = (Binding<FileUtils>)linker.requestBinding("issf.issfnews.android.utils.FileUtils", ArticleParse.class);
        _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("issf.issfnews.android.persistence.PersistenceManager", ArticleParse.class);
        _loggingService = (Binding<LoggingService>)linker.requestBinding("issf.issfnews.android.logging.LoggingService", ArticleParse.class);
        // The members key for Operation is requested with two extra flags. The linker resolves it
        // to whatever injects Operation's own fields.
        supertype = (Binding<Operation>)linker.requestBinding("members/issf.issfnews.android.library.operation.Operation", ArticleParse.class, false,
                        true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Every dependency is reported as a members-injection dependency, because nothing here is
        // used for construction.
        injectMembersBindings.add(_folioXmlReader);
        injectMembersBindings.add(_streamFactory);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ArticleParse object)
    {
        object._folioXmlReader = _folioXmlReader.get();
        object._streamFactory = _streamFactory.get();
        object._fileUtils = _fileUtils.get();
        object._persistenceManager = _persistenceManager.get();
        object._loggingService = _loggingService.get();
        // The subclass fields are set first, then the superclass's injected fields are filled
        // through the supertype binding.
        supertype.injectMembers(object);
    }

}
