/*
 * Dagger adapter that fills the six injected fields of ArticleViewController. attach asks the
 * linker for one binding per dependency, keyed by its fully qualified type name. getDependencies
 * reports those bindings as members-injection dependencies. injectMembers copies each binding's
 * get() result into the matching field. attach must run before the other two methods, because the
 * binding fields stay null until then.
 */
package issf.issfnews.android.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.content.MemoryManager;
import issf.issfnews.android.utils.concurrent.ThreadUtils;
import issf.issfnews.android.utils.factories.ViewFactory;

import java.util.Set;

public final class ArticleViewController$$InjectAdapter
    extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController>
{
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<ViewFactory> _viewFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<MemoryManager> _memoryManager;
    private Binding<NavigationController> _navController;

    public ArticleViewController$$InjectAdapter()
    {
        // The null provide key means this adapter only injects members and never constructs
        // instances. The string is the members key, and false marks the binding as not a
        // singleton.
        super(null,
              "members/issf.issfnews.android.folioview.controller.ArticleViewController",
              false,
              ArticleViewController.class);
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked") // All bind methods return Binding<T> but cast anyway.
    @Override
    public void attach(Linker linker)
    {
        // The requesting class is passed with each key so that the linker can say which class
        // needed a binding that cannot be found.
        _controllerFactory = (Binding<ViewControllerFactory>) linker
            .requestBinding("issf.issfnews.android.folioview.controller.ViewControllerFactory",
                            ArticleViewController.class);

        _viewFactory = (Binding<ViewFactory>) linker
            .requestBinding("issf.issfnews.android.utils.factories.ViewFactory",
                            ArticleViewController.class);

        _folioViewUtils = (Binding<FolioViewUtils>) linker
            .requestBinding("issf.issfnews.android.folioview.controller.FolioViewUtils",
                            ArticleViewController.class);

        _threadUtils = (Binding<ThreadUtils>) linker
            .requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils",
                            ArticleViewController.class);

        _memoryManager = (Binding<MemoryManager>) linker
            .requestBinding("issf.issfnews.android.content.MemoryManager",
                            ArticleViewController.class);

        _navController = (Binding<NavigationController>) linker
            .requestBinding("issf.issfnews.android.folioview.controller.NavigationController",
                            ArticleViewController.class);
    }

    /** {@inheritDoc} */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Every binding goes into the members set and none into getBindings, because the adapter
        // takes no constructor parameters.
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_navController);
    }

    /** {@inheritDoc} */
    @Override
    public void injectMembers(ArticleViewController object)
    {
        // Direct assignment works because the target fields are package-private and this adapter
        // lives in the same package; making a field private would break compilation here.
        object._controllerFactory = _controllerFactory.get();
        object._viewFactory = _viewFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._threadUtils = _threadUtils.get();
        object._memoryManager = _memoryManager.get();
        object._navController = _navController.get();
    }
}
