package issf.issfnews.android.utils;

import com.google.common.base.Strings;

import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.vo.ArticleDescriptor;
import issf.issfnews.android.model.vo.FolioDescriptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioDescriptorUtils {

    @Inject LibraryModel _libraryModel;

    @Inject
    public FolioDescriptorUtils() {
    }

    /**
     * Examines the ArticleDescriptors of the folio and determines the lowest commonly supported
     * orientation between them.  See {@link SupportedOrientations#lowestCommonSupportedOrientation}
     * for the rules for performing this calculation.
     *
     * @param folioDescriptor the folio whose articles are checked for their supported orientations
     *
     * @return the ArticleDescriptors' SupportedOrientations modes that is used for <i>all</i> possible views of
     * the folio, or null if there is no information to allow a decision
     */
    public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor folioDescriptor) {
        SupportedOrientations newMode;
        
        // No articles means no decision, and null is returned. articleDescriptors itself must be
        // non-null.
        if (folioDescriptor.articleDescriptors.isEmpty()) {
            newMode = null;
        } else {
            // Start by using the first article descriptor as the seed.  Every subsequent descriptor
            // will knock down this prospect as necessary
            newMode = folioDescriptor.articleDescriptors.get(0).orientations;
            for (ArticleDescriptor nextArticleDescriptor : folioDescriptor.articleDescriptors) {
                // Articles without orientation data do not restrict the result.
                if (nextArticleDescriptor.orientations != null) {
                    newMode = SupportedOrientations.lowestCommonSupportedOrientation(newMode, nextArticleDescriptor.orientations);
                    
                    // Since NONE is the most restrictive mode, there's nothing further than we could find now,
                    // so we can bail early.
                    if (newMode == SupportedOrientations.NONE) {
                        break;
                    }
                }
            }
        }
        
        return newMode;
    }
    
    public boolean isViewable(FolioDescriptor folioDescriptor) {
        Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
        // A folio id that is unknown to the library counts as not viewable.
        return folio == null ? false : folio.isViewable();
    }
    
    public boolean isStage(FolioDescriptor folioDescriptor) {
        // Any non-empty subpath marks a stage folio.
        return !Strings.isNullOrEmpty(folioDescriptor.subpath);
    }
}
