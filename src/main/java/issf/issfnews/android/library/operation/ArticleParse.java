/*
 * Parses the Folio.xml manifest in an article's root directory and applies the resulting
 * descriptor to the article. doWork() builds the file path, opens a stream through the injected
 * factories, reads it with the injected XML reader and passes the result to the article. A missing
 * file or a parse error is reported as a viewer article event with its own error type, logged, and
 * rethrown.
 */
package issf.issfnews.android.library.operation;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.parser.FolioReaderException;
import issf.issfnews.android.foliomodel.parser.FolioXmlReader;
import issf.issfnews.android.logging.LoggingService;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.vo.ArticleDescriptor;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

/**
 * This class handles parsing of Folio.xml file for an article
 */
public class ArticleParse extends Operation<Void>
{
    @Inject
    LoggingService _loggingService;

    @Inject
    FileUtils _fileUtils;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    StreamFactory _streamFactory;

    @Inject
    FolioXmlReader _folioXmlReader;

    /**
     * Passed unchanged to the XML reader with every parse.
     */
    boolean _isRightBinding = false;

    private Article _article;

    /**
     * Constructor
     * 
     * @param article article
     * @param isRightBinding boolean isRightBinding flag
     */
    public ArticleParse(Article article, boolean isRightBinding)
    {
        super(true);

        _article = article;
        _isRightBinding = isRightBinding;
        setOwner(article);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable
    {
        InputStream folioXmlStream = null;

        try
        {
            File root = _article.getRoot();

            // The manifest path is the article root's absolute path, the platform separator, then
            // "Folio.xml".
            String folioXmlPath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
            File propertiesFile = _fileUtils.createFile(folioXmlPath);

            folioXmlStream = _streamFactory.createFileInputStream(propertiesFile);
            ArticleDescriptor articleDescriptor = _folioXmlReader.readArticleFolioXml(folioXmlStream, root, _isRightBinding);

            // The article receives this operation's _key along with the parsed descriptor.
            _article.updateWith(_key, articleDescriptor);
        }
        catch (FileNotFoundException e)
        {
            // A missing manifest is logged under the missing-data error type before the exception
            // is rethrown, so the operation still fails.
            _loggingService.createLogBuilder().setIssueId(_article.getFolio().getId()).setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA).setArticleId(_article.getId())
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE).send();

            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", (Object)null);
            throw e;
        }
        catch (FolioReaderException e)
        {
            // A reader failure is logged under the XML-parse error type. Rethrowing it lets it
            // propagate out of doWork like the missing-file case.
            _loggingService.createLogBuilder().setIssueId(_article.getFolio().getId()).setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE).setArticleId(_article.getId())
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE).send();

            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }
    }

}
