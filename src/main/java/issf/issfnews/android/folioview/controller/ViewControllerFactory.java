/*
 * Singleton factory that gives callers new view-controller objects. Article, article-content and
 * folio controllers are built only from the caller's arguments. The back-stack manager and HUD
 * controller also receive services that Dagger sets on this factory's fields after construction,
 * so those two methods depend on injection having finished.
 */
package issf.issfnews.android.folioview.controller;

import android.app.Activity;
import android.content.Context;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Create view controllers for injection
 */
@Singleton
public class ViewControllerFactory {
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    SettingsService _settingsService;

    /**
     * Kept empty so Dagger can instantiate the factory; the three fields are filled afterwards by
     * member injection.
     */
    @Inject
    public ViewControllerFactory() {

    }

    public ArticleViewController createArticleController(Article article, int issueIndex, Context context, int windowIndex,
                                                         boolean isFirstOpen, float baseScale, Dimension defaultScreenArticleDim) {
        return new ArticleViewController(article, issueIndex, context, windowIndex,
                isFirstOpen, baseScale, defaultScreenArticleDim);
    }

    public ArticleContentViewController createArticleContentController(Article article, Context context,
                                                                       int windowIndex, boolean isFirstOpen,
                                                                       float baseScale, Dimension defaultScreenArticleDim) {
        return new ArticleContentViewController(article, context, windowIndex,
                isFirstOpen, baseScale, defaultScreenArticleDim);
    }

    public FolioViewController createFolioController(Folio folio, Context context) {
        return new FolioViewController(folio, context);
    }

    public FolioBackStackManager createBackStackManager(Folio folio) {
        // Each call returns a separate manager, but every manager shares this singleton's signal
        // factory and view utils.
        return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
    }

    public HudViewController createHudViewController(Activity activity, Folio folio) {
        HudViewController controller =  new HudViewController(activity, _settingsService);
        // initWithFolio runs before returning, so callers receive a HUD controller already bound
        // to the folio.
        controller.initWithFolio(folio);
        return controller;
    }
}
