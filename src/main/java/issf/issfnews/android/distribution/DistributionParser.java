/*
 * Turns the XML answers of the distribution service into folio, manifest and verification
 * descriptors. Each public method hands its stream, the expected root element name and an
 * anonymous RootReader to parse. parse moves to the root's start tag, lets the reader consume the
 * document, turns every read or format failure into DistributionParserException, and always closes
 * the stream. Readers loop until the root's end tag, and readFolio or skipTag consumes each child
 * through its own end tag. Typed attributes pass through small helpers that treat blank values as
 * absent. No fields are kept, so calls share no state.
 */
package issf.issfnews.android.distribution;

import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.foliomodel.TargetDimension;
import issf.issfnews.android.model.DistributionState;
import issf.issfnews.android.model.vo.ArticleDescriptor;
import issf.issfnews.android.model.vo.DownloadPriority;
import issf.issfnews.android.model.vo.FolioDescriptor;
import issf.issfnews.android.model.vo.SectionDescriptor;
import issf.issfnews.android.utils.BaseXmlParser;
import issf.issfnews.android.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the XML documents of the distribution service. The grammar, and which attribute fills
 * which descriptor field, is written down in the class comment of {@link DistributionService}.
 * An absent attribute leaves its field null; a malformed value fails the whole document.
 */
@Singleton
public class DistributionParser extends BaseXmlParser
{
    /**
     * Reads the content of one root element; the parser stands on its start tag.
     */
    private interface RootReader<T>
    {
        /**
         * Called with the parser on the root start tag. The implementations return once they reach
         * the root's end tag, or after readFolio has consumed the root.
         */
        T read(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException;
    }

    /**
     * Holds no fields; each call to parse builds its own XmlPullParser from the stream.
     */
    @Inject
    public DistributionParser()
    {
    }

    /**
     * {@code <folios>} with any number of {@code <folio>} children.
     */
    public List<FolioDescriptor> parseFolios(final InputStream inStream) throws DistributionParserException
    {
        return parse(inStream, "folios", new RootReader<List<FolioDescriptor>>()
        {
            @Override
            public List<FolioDescriptor> read(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
            {
                final List<FolioDescriptor> descriptors = new ArrayList<FolioDescriptor>();
                // The first END_TAG seen here is the root's, because every child start tag is
                // consumed through its end tag by readFolio or skipTag. For example,
                // <folios><folio/><x><y/></x></folios> ends only at </folios>. Text and whitespace
                // events fall through the if below.
                while (parser.next() != XmlPullParser.END_TAG)
                {
                    if ( parser.getEventType() == XmlPullParser.START_TAG )
                    {
                        // Unknown children are skipped with their whole subtree, so their end tags
                        // cannot stop the loop early.
                        if ( parser.getName().equals("folio") )
                        {
                            descriptors.add(readFolio(parser));
                        }
                        else
                        {
                            skipTag(parser);
                        }
                    }
                }
                // An empty <folios/> gives an empty list, not null.
                return descriptors;
            }
        });
    }

    /**
     * A single {@code <folio>} root.
     */
    public FolioDescriptor parseFolio(final InputStream inStream) throws DistributionParserException
    {
        return parse(inStream, "folio", new RootReader<FolioDescriptor>()
        {
            @Override
            public FolioDescriptor read(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
            {
                // The attributes come from the root start tag that parse has just required;
                // readFolio then consumes the document through </folio>.
                return readFolio(parser);
            }
        });
    }

    /**
     * {@code <manifest>} with {@code <section>} and {@code <article>} children. The descriptor's id
     * is left for the caller to set.
     */
    public FolioDescriptor parseManifest(final InputStream inStream) throws DistributionParserException
    {
        return parse(inStream, "manifest", new RootReader<FolioDescriptor>()
        {
            @Override
            public FolioDescriptor read(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
            {
                // id is never read from the manifest and stays null here.
                final FolioDescriptor descriptor = new FolioDescriptor();
                while (parser.next() != XmlPullParser.END_TAG)
                {
                    // Only start tags carry attributes; text, whitespace and end tags of consumed
                    // children are passed over.
                    if ( parser.getEventType() != XmlPullParser.START_TAG )
                    {
                        continue;
                    }
                    final String name = parser.getName();
                    // Attributes must be read now, while the parser is still on the start tag,
                    // before skipTag moves it on.
                    if ( name.equals("section") )
                    {
                        final SectionDescriptor section = new SectionDescriptor();
                        section.name = parser.getAttributeValue(null, "name");
                        section.serverVersion = readInteger(parser, "serverVersion");
                        descriptor.sectionDescriptors.add(section);
                    }
                    else if ( name.equals("article") )
                    {
                        final ArticleDescriptor article = new ArticleDescriptor();
                        article.id = parser.getAttributeValue(null, "id");
                        article.section = parser.getAttributeValue(null, "section");
                        // An absent or blank index stays null rather than failing the document.
                        article.index = readInteger(parser, "index");
                        article.serverVersion = readInteger(parser, "serverVersion");
                        article.downloadSize = readLong(parser, "downloadSize");
                        article.md5 = parser.getAttributeValue(null, "md5");
                        article.downloadPriority = DownloadPriority.fromString(parser.getAttributeValue(null, "downloadPriority"));
                        descriptor.articleDescriptors.add(article);
                    }
                    // This runs for every start tag, including section and article, so their end
                    // tags and any nested elements are consumed. Unknown elements are dropped the
                    // same way, and the loop sees only </manifest>.
                    skipTag(parser);
                }
                return descriptor;
            }
        });
    }

    /**
     * {@code <verification downloadCompleteNonce="..">} with an optional {@code <folio>} child. The
     * folio descriptor stays null when the child is absent.
     */
    public EntitlementVerificationResponse parseVerification(final InputStream inStream) throws DistributionParserException
    {
        return parse(inStream, "verification", new RootReader<EntitlementVerificationResponse>()
        {
            @Override
            public EntitlementVerificationResponse read(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
            {
                final EntitlementVerificationResponse response = new EntitlementVerificationResponse();
                // Read before next(), since the root's attributes are only available while the
                // parser stands on its start tag. An absent attribute gives null.
                response.downloadCompleteNonce = parser.getAttributeValue(null, "downloadCompleteNonce");
                while (parser.next() != XmlPullParser.END_TAG)
                {
                    if ( parser.getEventType() == XmlPullParser.START_TAG )
                    {
                        if ( parser.getName().equals("folio") )
                        {
                            // If the root holds several <folio> children, each overwrites the
                            // last, so the final one is kept.
                            response.folioDescriptor = readFolio(parser);
                        }
                        else
                        {
                            skipTag(parser);
                        }
                    }
                }
                return response;
            }
        });
    }

    /**
     * Opens the stream, checks the root element and hands it to the reader. The stream is closed on
     * every outcome.
     */
    private static <T> T parse(final InputStream inStream, final String rootName, final RootReader<T> reader) throws DistributionParserException
    {
        // This is checked before the try, so the finally block never calls close on null.
        if ( inStream == null )
        {
            throw new DistributionParserException("No response body to parse for <" + rootName + ">");
        }
        try
        {
            final XmlPullParser parser = createParser(inStream);
            // nextTag skips leading whitespace to the first tag. require then throws
            // XmlPullParserException if that tag is not a start tag named rootName, for example
            // <folio> where <folios> is expected.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, rootName);
            // Any exception thrown from inside the reader discards what it had built; the caller
            // gets only the wrapped exception.
            return reader.read(parser);
        }
        catch (IOException e)
        {
            throw new DistributionParserException(e);
        }
        catch (XmlPullParserException e)
        {
            throw new DistributionParserException(e);
        }
        catch (ParseException e)
        {
            throw new DistributionParserException(e);
        }
        catch (IllegalArgumentException e)
        {
            // Also covers NumberFormatException and the enum and dimension parsers.
            throw new DistributionParserException(e);
        }
        finally
        {
            try
            {
                // A failure while closing is swallowed, so it cannot replace the returned result
                // or the exception already being thrown.
                inStream.close();
            }
            catch (Exception inEx) { /* suppress */ }
        }
    }

    /**
     * Reads the attributes of a {@code <folio>} element and consumes it through its end tag.
     */
    private static FolioDescriptor readFolio(final XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
    {
        final FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = parser.getAttributeValue(null, "id");
        descriptor.productId = parser.getAttributeValue(null, "productId");
        descriptor.isFree = readBoolean(parser, "isFree");
        descriptor.issueId = parser.getAttributeValue(null, "issueId");
        descriptor.serverVersion = readInteger(parser, "serverVersion");
        final String formatVersion = readValue(parser, "formatVersion");
        // A blank value becomes null here and is never passed to Version.fromString. A present but
        // malformed one fails the whole document through parse's catch blocks.
        descriptor.formatVersion = formatVersion == null ? null : Version.fromString(formatVersion);
        final String targetViewerVersion = readValue(parser, "targetViewerVersion");
        descriptor.targetViewerVersion = targetViewerVersion == null ? null : Version.fromString(targetViewerVersion);
        final String targetDimensions = readValue(parser, "targetDimensions");
        descriptor.targetDimensions = targetDimensions == null ? null : TargetDimension.fromString(targetDimensions);
        final String orientation = readValue(parser, "orientation");
        descriptor.orientation = orientation == null ? null : SupportedOrientations.fromString(orientation);
        descriptor.isRightBinding = readBoolean(parser, "isRightBinding");
        // Blank dates reach parseDateString as null. A malformed date throws ParseException, which
        // rejects the document.
        descriptor.date = readDate(parser, "date");
        descriptor.coverDate = readDate(parser, "coverDate");
        descriptor.lastUpdated = readDate(parser, "lastUpdated");
        descriptor.magazineTitle = parser.getAttributeValue(null, "magazineTitle");
        descriptor.folioNumber = parser.getAttributeValue(null, "folioNumber");
        descriptor.description = parser.getAttributeValue(null, "description");
        descriptor.issueTitle = parser.getAttributeValue(null, "issueTitle");
        descriptor.filter = parser.getAttributeValue(null, "filter");
        descriptor.subpath = parser.getAttributeValue(null, "subpath");
        descriptor.downloadSize = readLong(parser, "downloadSize");
        descriptor.hasSections = readBoolean(parser, "hasSections");
        final String distributionState = readValue(parser, "distributionState");
        descriptor.distributionState = distributionState == null ? null : DistributionState.fromString(distributionState);
        descriptor.portraitPreviewVersion = readInteger(parser, "portraitPreviewVersion");
        descriptor.landscapePreviewVersion = readInteger(parser, "landscapePreviewVersion");
        descriptor.entitlementType = parser.getAttributeValue(null, "entitlementType");
        descriptor.subscriberId = parser.getAttributeValue(null, "subscriberId");
        descriptor.subscriberType = parser.getAttributeValue(null, "subscriberType");
        // This consumes any nested elements and the end tag. Callers' loops therefore never take
        // </folio> for the end of their root.
        skipTag(parser);
        return descriptor;
    }

    /**
     * The attribute's value, or null when it is absent or empty. Used for typed values.
     */
    private static String readValue(final XmlPullParser parser, final String name)
    {
        final String value = parser.getAttributeValue(null, name);
        // The value is trimmed, so " 12 " gives "12" and "   " gives null. Attributes read
        // directly with getAttributeValue keep empty strings and surrounding spaces.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static Integer readInteger(final XmlPullParser parser, final String name)
    {
        final String value = readValue(parser, name);
        // Integer.valueOf throws NumberFormatException on "12a" or on an overflowing "3000000000".
        // Because that is an IllegalArgumentException, parse wraps it into
        // DistributionParserException.
        return value == null ? null : Integer.valueOf(value);
    }

    private static Long readLong(final XmlPullParser parser, final String name)
    {
        final String value = readValue(parser, name);
        // As readInteger, but a value outside the long range, or one that is not a number, fails
        // the document.
        return value == null ? null : Long.valueOf(value);
    }

    private static Boolean readBoolean(final XmlPullParser parser, final String name)
    {
        final String value = readValue(parser, name);
        // Only an absent or blank attribute yields null; any other text is decided by
        // convertToBoolean and then boxed.
        return value == null ? null : Boolean.valueOf(convertToBoolean(value));
    }

    private static Date readDate(final XmlPullParser parser, final String name) throws ParseException
    {
        // Unlike the other helpers, this one leaves the null case to parseDateString and passes
        // its ParseException up to parse.
        return parseDateString(readValue(parser, name));
    }
}
