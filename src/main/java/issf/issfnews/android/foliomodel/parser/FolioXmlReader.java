/*
 * Parses the two levels of folio XML through an XmlPullParser into descriptor objects.
 * readTopLevelFolioXml fills a FolioDescriptor and hands it to the injected FolioFactory.
 * readArticleFolioXml first gathers everything into a ContentStack, then createArticleDescriptor
 * turns it into tiles with overlays attached. Each reader method consumes exactly one element,
 * from its start tag to its end tag, so callers can loop on nextTag() until the parent's end tag.
 * An overlay's attributes are read on its start tag by createOverlay, then its children are read,
 * its assets are filed by addAsset, and slideshows and containers are rebuilt as multi-state,
 * scrollable-frame and button overlays.
 */
package issf.issfnews.android.foliomodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.AdOverlay;
import issf.issfnews.android.foliomodel.Asset;
import issf.issfnews.android.foliomodel.AudioOverlay;
import issf.issfnews.android.foliomodel.BaseOverlayAction;
import issf.issfnews.android.foliomodel.BindableOverlay;
import issf.issfnews.android.foliomodel.ButtonOverlay;
import issf.issfnews.android.foliomodel.ChangeStateOverlayAction;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.HorizontalJustification;
import issf.issfnews.android.foliomodel.HtmlAsset;
import issf.issfnews.android.foliomodel.HyperlinkOverlay;
import issf.issfnews.android.foliomodel.IOverlayBinding;
import issf.issfnews.android.foliomodel.ImageOverlay;
import issf.issfnews.android.foliomodel.ImagePanOverlay;
import issf.issfnews.android.foliomodel.ImageSequenceOverlay;
import issf.issfnews.android.foliomodel.LayoutType;
import issf.issfnews.android.foliomodel.MatchOverlayBinding;
import issf.issfnews.android.foliomodel.MultiStateOverlay;
import issf.issfnews.android.foliomodel.NextStateOverlayAction;
import issf.issfnews.android.foliomodel.OnEventOverlayBinding;
import issf.issfnews.android.foliomodel.OpenLinkAction;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.OverlayAction;
import issf.issfnews.android.foliomodel.OverlayActionGroup;
import issf.issfnews.android.foliomodel.OverlayEvent;
import issf.issfnews.android.foliomodel.PanoramaOverlay;
import issf.issfnews.android.foliomodel.PauseOverlayAction;
import issf.issfnews.android.foliomodel.PdfAsset;
import issf.issfnews.android.foliomodel.PlaySlideshowOverlayAction;
import issf.issfnews.android.foliomodel.RasterAsset;
import issf.issfnews.android.foliomodel.ResetOverlayAction;
import issf.issfnews.android.foliomodel.ScalingBehavior;
import issf.issfnews.android.foliomodel.ScrollableFrameOverlay;
import issf.issfnews.android.foliomodel.SetPropertyOverlayAction;
import issf.issfnews.android.foliomodel.SleepOverlayAction;
import issf.issfnews.android.foliomodel.StartOverlayAction;
import issf.issfnews.android.foliomodel.StopOverlayAction;
import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.foliomodel.TargetDimension;
import issf.issfnews.android.foliomodel.Tile;
import issf.issfnews.android.foliomodel.VerticalJustification;
import issf.issfnews.android.foliomodel.VideoOverlay;
import issf.issfnews.android.foliomodel.WebviewOverlay;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.FolioFactory;
import issf.issfnews.android.model.vo.ArticleDescriptor;
import issf.issfnews.android.model.vo.FolioDescriptor;
import issf.issfnews.android.model.vo.SectionDescriptor;
import issf.issfnews.android.utils.BaseXmlParser;
import issf.issfnews.android.utils.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads Folio.xml files: the top-level one of a folio directory and the one at each article
 * root. Grammar ("?" optional, "*" any number; enum values are the strings of the foliomodel
 * enums; booleans are "true"/"false"; sizes and positions are pixels; dates are ISO 8601):
 *
 * <pre>
 * Top level, &lt;folio dir&gt;/Folio.xml:
 * folio  @id @version(server version, int) @formatVersion @targetViewerVersion?(default 20.0)
 *        @orientation(SupportedOrientations) @binding?(left|right) @targetDimensions?(WxH)
 *   metadata?      : magazineTitle? folioNumber? issueTitle? description? date?      (text)
 *   contentStacks  : contentStack* @id @subfolio(article dir, relative) @section?
 *
 * Article, &lt;article root&gt;/Folio.xml:
 * contentStack @id @formatVersion @targetViewerVersion? @orientation @layout?(vertical|horizontal)
 *              @smoothScrolling?(SupportedOrientations) @alwaysDisplayOverlays? @enableZooming?
 *              @targetDimensions?
 *   metadata?  : title? description? author? kicker? toc?(image file) lastUpdated?
 *                isAdvertisement? hideFromToc? isTrustedContent? hasPhoto? hasVideo? hasAudio?
 *                hasSlideshow? tags?(tag*) intents?(intent*); any other element goes to
 *                otherMetadata                                                        (text)
 *   assets*    @orientation(portrait|landscape)      one block per orientation
 *     asset*                                          one page (tile) each, in reading order;
 *                                                     needs a content rendition
 *       rendition* @role(content|thumbnail|scrubber) @type(raster|pdf|web) @source @width @height
 *                  @paginated?(pdf: page n of the source is the n-th asset using that source;
 *                              otherwise page 1)
 *   overlays?  : overlay*
 *
 * overlay @type(OverlayType string) @id @label?(content description) + attributes of its type
 *   bounds*    @orientation @x @y @width @height     one per orientation the overlay shows in
 *   asset*     @source @width @height @orientation?(default portrait) @type?(default raster)
 *              @id? @tag?
 *   bindings?  (button, container, scrollable frame)
 *   image        @scaling? @horizontalJustification? @verticalJustification? @backgroundColor?
 *                @pdfBackgroundColor? (#RRGGBB or #AARRGGBB); assets: tag "thumbnail" = PDF
 *                thumbnail, else the image
 *   imagepan     @anchorX? @anchorY? (0..1); assets: the image; viewport* @orientation @x @y
 *                @width @height (initial viewport)
 *   360          @fps? @circular? @swipe? @tap? @autoStart? @autoStartDelay? @autoPlayStopAtLast?
 *                @loopCount? @reverse?; assets: the frames in order
 *   audio        @source @autoStart? @autoStartDelay? @background?; assets: tag "pause" = pause
 *                images, else play images
 *   video        @source @playInContext? @showControls? @autoStart? @autoStartDelay?
 *                @hideWhenFinished? @allowPause?
 *   webview      @source @autoStart? @autoStartDelay? @transparent? @userInteraction?
 *                @scaleToFit? @softBottom? @trusted?
 *   hyperlink    @url @description? @requestConfirmation? @openInApp?; assets: tag up|down
 *   button       @stateTransitionDuration?; assets: tag normal|down|disabled|selected
 *   slideshow    @crossFade? @crossFadeDelay?(0..1) @defaultSelected? @autoStart?
 *                @autoStartDelay?(s) @loopCount?(-1 = forever) @reverse? @tap? @swipe?
 *                @transitionDuration?(s) @autoPlayStopAtLast?; assets with @id: the slides, and
 *                the button images the layouts name;
 *                layout* @orientation @x @y @width @height (where slides show, default the
 *                  whole overlay) : button* @target(slide id) @default?(image id)
 *                  @selected?(image id) @stop? @x @y @width @height (relative to the overlay)
 *   container, scrollable frame
 *                @showScrollIndicators? @hiddenUntilTriggered? @circular?
 *                @stateTransitionDuration? @defaultState?;
 *                overlay* (children, bounds relative to the container);
 *                state* @id @overlays(child ids, space separated);
 *                event* @type(verticalSwipe|horizontalSwipe) @handler(scroll|changeState)
 *                  @reverse?
 *   panorama     @upLimit? @downLimit? @leftLimit? @rightLimit? @rotX? @rotY? @fov? @minFov?
 *                @maxFov? @rectilinear?; assets: tag front|right|back|left|top|bottom
 *   ad           @provider? @slotName?; keyword* blockingKeyword* (text); keyValue* @key @value
 *
 * bindings : onEvent* @type(click|doubleclick|enterview) @target? with one action;
 *            match* @target @attributeToMatch @valueToMatch @attributeToSet @valueToSetIfMatch
 *              @valueToSetIfNoMatch
 * action   (all take @loopCount?, all but group take @target?):
 *            group @type(sequence|parallel) : action* | start @stopAtEnd? | stop | pause | reset
 *            | changeState @state | nextState @stopAtEnd? | previousState @stopAtEnd?
 *            | playSlideshow @delay?(ms) @stopAtEnd? @reverse? @toggle? @transitionDuration?(ms)
 *            | setProperty @name @value | sleep @duration(ms)
 *            | openLink @url @requestConfirmation? @openInApp?
 * </pre>
 *
 * Sources are resolved against the article root into absolute file: Uris; a source with a scheme
 * (http:, navto: ...) is kept as it is. Each content rendition becomes a Tile; tiles are laid end
 * to end, downwards (vertical layout) or rightwards (horizontal; leftwards for right binding).
 * Bounds of top-level overlays are in these article coordinates, and each overlay is listed in
 * the tile holding its top-left corner. A slideshow becomes a multi-state overlay (one image per
 * slide) plus one button overlay per layout button; a container with states becomes a
 * multi-state overlay, a scrollable frame or a container without states a scrollable frame.
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser
{
    /**
     * The position of a name in this array is the index of that face in a panorama's portrait and
     * landscape asset arrays, so "back" maps to slot 2; any tag not listed gives -1 and is
     * dropped.
     */
    private static final String[] PANORAMA_FACES = {"front", "right", "back", "left", "top", "bottom"};

    /**
     * The only instance field besides the constant. All parse state lives in locals and in the
     * ContentStack built for each call, so calls on the shared singleton never see each other's
     * data.
     */
    private final FolioFactory _folioFactory;

    /**
     * Built by the injector as a single shared instance, because the reader keeps no per-parse
     * state in fields.
     */
    @Inject
    public FolioXmlReader(FolioFactory folioFactory)
    {
        _folioFactory = folioFactory;
    }

    /**
     * Reads the top-level Folio.xml of a folio directory into a new Folio with one article per
     * content stack. Each article's root is its subfolio directory under folioDir.
     */
    public Folio readTopLevelFolioXml(InputStream in, Uri folioDir) throws FolioReaderException
    {
        // Collects the folio's attributes, metadata, article descriptors and sections while
        // parsing; the Folio is only created from it once the whole document has been read and the
        // stream closed.
        FolioDescriptor folio = new FolioDescriptor();
        // The directory Uri is turned back into a File so that each article's root can be built as
        // a child of it in readContentStackList.
        File folioRoot = new File(folioDir.getPath());
        folio.root = folioRoot;

        try
        {
            XmlPullParser parser = createParser(in);
            // Moves past the XML prolog to the first start tag, and require() fails unless that
            // tag is folio, so a document with another root element is rejected before any
            // attribute is read.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "folio");

            folio.id = requiredAttr(parser, "id");
            // A missing server version passes 1 as the default; the same value is later copied
            // onto every article and section descriptor.
            folio.serverVersion = convertToInt(attr(parser, "version"), 1);
            // formatVersion and orientation go through requiredAttr, so a document lacking either
            // fails with a message naming the attribute and the folio element.
            folio.formatVersion = Version.fromString(requiredAttr(parser, "formatVersion"));
            folio.targetViewerVersion = readTargetViewerVersion(parser);
            folio.orientation = SupportedOrientations.fromString(requiredAttr(parser, "orientation"));
            // Only the exact string "right" makes the binding right; an absent attribute or any
            // other value means left binding.
            folio.isRightBinding = "right".equals(attr(parser, "binding"));
            // Absent target dimensions leave the descriptor's own default untouched rather than
            // setting null.
            if (attr(parser, "targetDimensions") != null)
            {
                folio.targetDimensions = TargetDimension.fromString(attr(parser, "targetDimensions"));
            }

            // Each branch below must leave the parser on the end tag of the element it handled, so
            // the next nextTag() returns either a sibling start tag or the folio end tag, which
            // ends the loop.
            while (parser.nextTag() == XmlPullParser.START_TAG)
            {
                String name = parser.getName();
                if (name.equals("metadata"))
                {
                    readFolioMetadata(parser, folio);
                }
                else if (name.equals("contentStacks"))
                {
                    readContentStackList(parser, folio, folioRoot);
                }
                else
                {
                    // Unknown top-level elements are consumed whole, children included, so newer
                    // documents with extra sections still parse.
                    skipTag(parser);
                }
            }
        }
        catch (XmlPullParserException | IOException | ParseException | IllegalArgumentException e)
        {
            // Parser, I/O and date errors, plus IllegalArgumentException from enum parsing,
            // Color.parseColor and malformed numbers (NumberFormatException is a subclass), all
            // leave as one FolioReaderException.
            throw new FolioReaderException(e);
        }
        finally
        {
            // Runs on success and on failure, so the caller must not use the stream again after
            // this call.
            closeQuietly(in);
        }

        // Reached only when parsing succeeded; a failure has already thrown, so the factory never
        // sees a half-filled descriptor.
        return _folioFactory.createFolio(folio);
    }

    /**
     * Reads an article's Folio.xml: its metadata, its tiles per orientation with their overlays,
     * and its layout.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream in, File articleRoot, boolean isRightBinding) throws FolioReaderException
    {
        // Accumulates the article's attributes, metadata, per-orientation assets and overlays;
        // createArticleDescriptor converts it into the result after the stream is closed.
        ContentStack stack = new ContentStack();
        try
        {
            XmlPullParser parser = createParser(in);
            parser.nextTag();
            // Unlike the top-level file, the root element of an article file must be contentStack.
            parser.require(XmlPullParser.START_TAG, null, "contentStack");

            stack.id = requiredAttr(parser, "id");
            stack.formatVersion = Version.fromString(requiredAttr(parser, "formatVersion"));
            stack.targetViewerVersion = readTargetViewerVersion(parser);
            stack.orientation = SupportedOrientations.fromString(requiredAttr(parser, "orientation"));
            if (attr(parser, "targetDimensions") != null)
            {
                stack.targetDimensions = TargetDimension.fromString(attr(parser, "targetDimensions"));
            }
            if (attr(parser, "layout") != null)
            {
                stack.layout = LayoutType.fromString(attr(parser, "layout"));
            }
            if (attr(parser, "smoothScrolling") != null)
            {
                stack.smoothScrolling = SupportedOrientations.fromString(attr(parser, "smoothScrolling"));
            }
            // Each flag keeps the ContentStack's initial value when the attribute is absent,
            // because that value is passed as the default.
            stack.alwaysDisplayOverlays = boolAttr(parser, "alwaysDisplayOverlays", stack.alwaysDisplayOverlays);
            stack.enableZooming = boolAttr(parser, "enableZooming", stack.enableZooming);

            while (parser.nextTag() == XmlPullParser.START_TAG)
            {
                String name = parser.getName();
                if (name.equals("metadata"))
                {
                    readStackMetadata(parser, stack, articleRoot);
                }
                else if (name.equals("assets"))
                {
                    // The orientation has to be read here, while the parser is still on the assets
                    // start tag, because readStackAssets advances past it. An absent or unknown
                    // orientation counts as portrait.
                    boolean landscape = isLandscape(parser);
                    List<ContentStackAsset> assets = readStackAssets(parser, articleRoot);
                    if (landscape)
                    {
                        // A second assets block for the same orientation replaces the first list
                        // rather than extending it.
                        stack.landscapeAssets = assets;
                    }
                    else
                    {
                        stack.portraitAssets = assets;
                    }
                }
                else if (name.equals("overlays"))
                {
                    // The overlay lists exist only when an overlays element is present; otherwise
                    // they stay as ContentStack leaves them, and createTiles skips overlay
                    // placement when it receives null.
                    stack.portraitOverlays = new ArrayList<Overlay>();
                    stack.landscapeOverlays = new ArrayList<Overlay>();
                    while (parser.nextTag() == XmlPullParser.START_TAG)
                    {
                        if (parser.getName().equals("overlay"))
                        {
                            // One overlay element can yield zero, one or several overlays; each
                            // goes into the list of every orientation it has bounds for.
                            addByOrientation(readOverlay(parser, articleRoot), stack.portraitOverlays, stack.landscapeOverlays);
                        }
                        else
                        {
                            skipTag(parser);
                        }
                    }
                }
                else
                {
                    skipTag(parser);
                }
            }
        }
        catch (XmlPullParserException | IOException | ParseException | IllegalArgumentException e)
        {
            throw new FolioReaderException(e);
        }
        finally
        {
            closeQuietly(in);
        }

        // Runs after the finally block, so the descriptor is built only from a fully parsed
        // document with the stream already closed.
        return createArticleDescriptor(stack, articleRoot, isRightBinding);
    }

    // ------------------------------------------------------------------------------------------
    // Top level
    // ------------------------------------------------------------------------------------------

    private void readFolioMetadata(XmlPullParser parser, FolioDescriptor folio) throws XmlPullParserException, IOException, ParseException
    {
        // Same loop pattern as the top level: each branch ends on the child's end tag, and the
        // metadata end tag stops the loop.
        while (parser.nextTag() == XmlPullParser.START_TAG)
        {
            String name = parser.getName();
            if (name.equals("magazineTitle"))
            {
                folio.magazineTitle = readXmlTextNoFail(parser);
            }
            else if (name.equals("folioNumber"))
            {
                folio.folioNumber = readXmlTextNoFail(parser);
            }
            else if (name.equals("issueTitle"))
            {
                folio.issueTitle = readXmlTextNoFail(parser);
            }
            else if (name.equals("description"))
            {
                folio.description = readXmlTextNoFail(parser);
            }
            else if (name.equals("date"))
            {
                // A malformed date throws ParseException here, which the caller turns into
                // FolioReaderException, so a bad date fails the whole folio rather than leaving
                // the field empty.
                folio.date = parseDateString(readXmlText(parser));
            }
            else
            {
                skipTag(parser);
            }
        }
    }

    /**
     * One article per content stack, indexed in document order, with the folio's orientations
     * and version; one section per distinct section name.
     */
    private void readContentStackList(XmlPullParser parser, FolioDescriptor folio, File folioRoot) throws XmlPullParserException, IOException
    {
        // Keyed by section name and ordered by first appearance, so sections come out in the order
        // their first article appears and a repeated name adds no second section.
        Map<String, SectionDescriptor> sections = new LinkedHashMap<String, SectionDescriptor>();
        while (parser.nextTag() == XmlPullParser.START_TAG)
        {
            if (parser.getName().equals("contentStack"))
            {
                ContentStack stack = new ContentStack();
                // A content stack without id or subfolio fails the whole top-level read through
                // requiredAttr.
                stack.id = requiredAttr(parser, "id");
                stack.subFolio = requiredAttr(parser, "subfolio");
                // A stack without a section attribute keeps ContentStack's default section value,
                // and every such stack then shares the one section keyed by that value.
                stack.section = attr(parser, "section", stack.section);

                ArticleDescriptor article = new ArticleDescriptor();
                article.id = stack.id;
                // The list size before the add gives indexes 0, 1, 2 and so on in document order.
                article.index = folio.articleDescriptors.size();
                article.section = stack.section;
                // The article root is the subfolio path taken relative to the folio directory;
                // readArticleFolioXml later resolves asset sources against it.
                article.root = new File(folioRoot, stack.subFolio);
                article.orientations = folio.orientation;
                article.serverVersion = folio.serverVersion;
                folio.articleDescriptors.add(article);

                // Only the first stack naming a section creates its SectionDescriptor; later
                // stacks with the same name reuse it.
                if (!sections.containsKey(stack.section))
                {
                    SectionDescriptor section = new SectionDescriptor();
                    section.name = stack.section;
                    section.serverVersion = folio.serverVersion;
                    sections.put(stack.section, section);
                }
            }
            // Called for contentStack elements as well as unknown ones: the attributes were
            // already read on the start tag, and this consumes any children and leaves the parser
            // on the end tag.
            skipTag(parser);
        }
        // Sections are added once, after every stack has been seen, in first-appearance order.
        folio.sectionDescriptors.addAll(sections.values());
    }

    // ------------------------------------------------------------------------------------------
    // Article
    // ------------------------------------------------------------------------------------------

    private void readStackMetadata(XmlPullParser parser, ContentStack stack, File root) throws XmlPullParserException, IOException, ParseException
    {
        // Unlike the other readers, this loop has no skip branch: every element it does not know
        // is read as text and kept under its own name in otherMetadata.
        while (parser.nextTag() == XmlPullParser.START_TAG)
        {
            String name = parser.getName();
            if (name.equals("title"))
            {
                stack.title = readXmlTextNoFail(parser);
            }
            else if (name.equals("description"))
            {
                stack.description = readXmlTextNoFail(parser);
            }
            else if (name.equals("author"))
            {
                stack.author = readXmlTextNoFail(parser);
            }
            else if (name.equals("kicker"))
            {
                stack.kicker = readXmlTextNoFail(parser);
            }
            else if (name.equals("toc"))
            {
                // The table-of-contents image path is resolved like any other source, so a
                // relative path becomes a file Uri under the article root.
                stack.toc = resolve(root, readXmlText(parser));
            }
            else if (name.equals("lastUpdated"))
            {
                stack.lastUpdated = parseDateString(readXmlText(parser));
            }
            else if (name.equals("isAdvertisement"))
            {
                stack.isAdvertisement = readTextAsBoolean(parser);
            }
            else if (name.equals("hideFromToc"))
            {
                stack.hideFromToc = readTextAsBoolean(parser);
            }
            else if (name.equals("isTrustedContent"))
            {
                stack.isTrustedContent = readTextAsBoolean(parser);
            }
            else if (name.equals("hasPhoto"))
            {
                stack.hasPhoto = readTextAsBoolean(parser);
            }
            else if (name.equals("hasVideo"))
            {
                stack.hasVideo = readTextAsBoolean(parser);
            }
            else if (name.equals("hasAudio"))
            {
                stack.hasAudio = readTextAsBoolean(parser);
            }
            else if (name.equals("hasSlideshow"))
            {
                stack.hasSlideshow = readTextAsBoolean(parser);
            }
            else if (name.equals("tags"))
            {
                // Tags and intents accumulate into the stack's lists, so several tags elements add
                // to the same list.
                readTextList(parser, stack.tags);
            }
            else if (name.equals("intents"))
            {
                readTextList(parser, stack.intents);
            }
            else
            {
                stack.otherMetadata.put(name, readXmlTextNoFail(parser));
            }
        }
    }

    /**
     * Reads each child element's text in order, whatever the child's name, until the parent's end
     * tag.
     */
    private void readTextList(XmlPullParser parser, List<String> items) throws XmlPullParserException, IOException
    {
        while (parser.nextTag() == XmlPullParser.START_TAG)
        {
            items.add(readXmlTextNoFail(parser));
        }
    }

    private List<ContentStackAsset> readStackAssets(XmlPullParser parser, File root) throws XmlPullParserException, IOException
    {
        // One entry per asset element in document order; that order becomes the tile order and so
        // the reading order.
        List<ContentStackAsset> assets = new ArrayList<ContentStackAsset>();
        while (parser.nextTag() == XmlPullParser.START_TAG)
        {
            if (parser.getName().equals("asset"))
            {
                ContentStackAsset asset = new ContentStackAsset();
                while (parser.nextTag() == XmlPullParser.START_TAG)
                {
                    if (parser.getName().equals("rendition"))
                    {
                        AssetRendition rendition = new AssetRendition();
                        // Type, source, width and height are read on the rendition's start tag
                        // before skipTag moves past it. type and source are required; a missing
                        // one fails the article.
                        rendition.type = AssetType.fromString(requiredAttr(parser, "type"));
                        rendition.source = resolve(root, requiredAttr(parser, "source"));
                        rendition.size = readSize(parser);
                        rendition.paginated = boolAttr(parser, "paginated", false);

                        // Any role other than thumbnail or scrubber, including a missing role,
                        // makes the rendition the content; a repeated role keeps the last
                        // rendition.
                        String role = attr(parser, "role");
                        if ("thumbnail".equals(role))
                        {
                            asset.thumbnail = rendition;
                        }
                        else if ("scrubber".equals(role))
                        {
                            asset.scrubber = rendition;
                        }
                        else
                        {
                            asset.content = rendition;
                        }
                    }
                    // Runs for renditions and unknown children alike, moving to the child's end
                    // tag so the inner loop can continue.
                    skipTag(parser);
                }
                // Tiles are sized and placed from the content rendition, so an asset without one
                // fails the whole article instead of producing a tile with no size.
                if (asset.content == null)
                {
                    throw new XmlPullParserException("Asset without a content rendition", parser, null);
                }
                assets.add(asset);
            }
            else
            {
                skipTag(parser);
            }
        }
        return assets;
    }

    private ArticleDescriptor createArticleDescriptor(ContentStack stack, File root, boolean isRightBinding)
    {
        ArticleDescriptor article = new ArticleDescriptor();
        article.id = stack.id;
        article.root = root;
        article.formatVersion = stack.formatVersion;
        article.targetViewerVersion = stack.targetViewerVersion;
        article.targetDimensions = stack.targetDimensions;
        article.orientations = stack.orientation;

        // One layout attribute drives both orientations.
        article.portraitLayoutPolicy = stack.layout;
        article.landscapeLayoutPolicy = stack.layout;
        // A missing smoothScrolling attribute leaves the value null, so both flags come out false.
        article.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
        article.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;

        // Tiles, page counts and thumbnails are set only for orientations that had an assets
        // block; otherwise the descriptor keeps its own defaults for those fields.
        if (stack.portraitAssets != null)
        {
            article.portraitTiles = createTiles(stack.portraitAssets, stack.portraitOverlays, stack.layout, isRightBinding, false);
            article.portraitPages = article.portraitTiles.size();
            // The orientation's thumbnail is the thumbnail rendition of its first asset, as a Uri
            // string.
            article.portraitThumbnail = thumbnailOf(stack.portraitAssets);
        }
        if (stack.landscapeAssets != null)
        {
            article.landscapeTiles = createTiles(stack.landscapeAssets, stack.landscapeOverlays, stack.layout, isRightBinding, true);
            article.landscapePages = article.landscapeTiles.size();
            article.landscapeThumbnail = thumbnailOf(stack.landscapeAssets);
        }
        if (stack.toc != null)
        {
            // The TOC Uri is stored as a string; it is null only when the metadata had no toc
            // element.
            article.tocThumbnail = stack.toc.toString();
        }

        article.title = stack.title;
        article.description = stack.description;
        article.author = stack.author;
        article.kicker = stack.kicker;
        article.tags = stack.tags;
        article.intents = stack.intents;
        article.otherMetadata = stack.otherMetadata;
        article.lastUpdated = stack.lastUpdated;
        article.hasPhoto = stack.hasPhoto;
        article.hasVideo = stack.hasVideo;
        article.hasAudio = stack.hasAudio;
        article.hasSlideshow = stack.hasSlideshow;
        article.isAdvertisement = stack.isAdvertisement;
        article.hideFromToc = stack.hideFromToc;
        article.isTrustedContent = stack.isTrustedContent;
        article.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
        article.enableZooming = stack.enableZooming;
        return article;
    }

    private static String thumbnailOf(List<ContentStackAsset> assets)
    {
        // Returns null for an empty asset list or when the first asset has no thumbnail rendition;
        // thumbnails of later assets are not consulted.
        return assets.isEmpty() || assets.get(0).thumbnail == null ? null : assets.get(0).thumbnail.source.toString();
    }

    /**
     * One tile per content rendition, laid end to end, with each overlay added to the tile that
     * holds its top-left corner (the last tile if none does).
     */
    private List<Tile> createTiles(List<ContentStackAsset> assets, List<Overlay> overlays, LayoutType layout, boolean isRightBinding, boolean isLandscape)
    {
        // Any layout other than VERTICAL, including none, is laid out horizontally.
        boolean isVertical = layout == LayoutType.VERTICAL;
        // Total strip length along the layout axis; only the right-binding case uses it, to place
        // tiles from the right end.
        int length = 0;
        for (ContentStackAsset asset : assets)
        {
            // Heights are summed for vertical layout and widths otherwise; for example contents
            // 1024 and 2048 wide give a horizontal length of 3072.
            length += isVertical ? asset.content.size.height : asset.content.size.width;
        }

        List<Tile> tiles = new ArrayList<Tile>(assets.size());
        Map<Uri, Integer> pagesUsed = new HashMap<Uri, Integer>();
        // Running distance from the start of the strip, advanced by each tile's extent along the
        // axis.
        int offset = 0;
        for (int i = 0; i < assets.size(); i++)
        {
            ContentStackAsset asset = assets.get(i);
            Dimension size = asset.content.size;
            Rect bounds;
            if (isVertical)
            {
                // Vertical tiles stack downwards; contents 768x1024 then 768x2048 give
                // (0,0,768,1024) and (0,1024,768,3072).
                bounds = new Rect(0, offset, size.width, offset + size.height);
                offset += size.height;
            }
            else if (isRightBinding)
            {
                // Right binding mirrors the strip: with two 1024-wide tiles, length 2048, the
                // first tile lands at (1024,0,2048,h) and the second at (0,0,1024,h).
                bounds = new Rect(length - offset - size.width, 0, length - offset, size.height);
                offset += size.width;
            }
            else
            {
                bounds = new Rect(offset, 0, offset + size.width, size.height);
                offset += size.width;
            }

            // Non-paginated content always shows page 1. A paginated source counts its uses: three
            // paginated tiles with the same source get pages 1, 2 and 3, and non-paginated uses do
            // not advance the count.
            int page = 1;
            if (asset.content.paginated)
            {
                Integer used = pagesUsed.get(asset.content.source);
                page = used == null ? 1 : used + 1;
                pagesUsed.put(asset.content.source, page);
            }

            // The tile index is the asset's position in the list. Thumbnails and scrubbers are
            // always page 1 and may be null when the asset lacks those renditions.
            tiles.add(new Tile(i, createAsset(asset.content, page), bounds, createAsset(asset.thumbnail, 1), createAsset(asset.scrubber, 1)));
        }

        // With no tiles there is nothing to hold an overlay, so overlays are dropped for an
        // orientation with an empty assets block.
        if (overlays != null && !tiles.isEmpty())
        {
            for (Overlay overlay : overlays)
            {
                // Not null here: addByOrientation put the overlay into this orientation's list
                // only because it had bounds for it.
                Rect bounds = isLandscape ? overlay.landscapeBounds : overlay.portraitBounds;
                // The fallback when no tile contains the corner, for example one above or left of
                // the strip.
                Tile holder = tiles.get(tiles.size() - 1);
                for (Tile tile : tiles)
                {
                    // Rect.contains includes the left and top edges and excludes the right and
                    // bottom, so a corner at y=1024 belongs to a tile starting at 1024, not to one
                    // ending there.
                    if (tile.bounds.contains(bounds.left, bounds.top))
                    {
                        holder = tile;
                        break;
                    }
                }
                holder.overlays.add(overlay);
            }
        }
        return tiles;
    }

    private static Asset createAsset(AssetRendition rendition, int page)
    {
        // A missing rendition gives a null asset rather than an error, which lets tiles carry
        // optional thumbnails and scrubbers.
        return rendition == null ? null : createAsset(rendition.type, rendition.source, page, rendition.size);
    }

    private static Asset createAsset(AssetType type, Uri source, int page, Dimension size)
    {
        // Only PDF assets carry a page number; HTML and raster assets ignore it.
        switch (type)
        {
            case PDF:
                return new PdfAsset(source, page, size);
            case HTML:
                return new HtmlAsset(source, size);
            // Any type other than PDF or HTML is treated as a raster image.
            default:
                return new RasterAsset(source, size);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Overlays
    // ------------------------------------------------------------------------------------------

    /**
     * Reads one overlay element. Returns the overlays it stands for: none for a type without a
     * model class, two or more for a slideshow with buttons.
     */
    private List<Overlay> readOverlay(XmlPullParser parser, File root) throws XmlPullParserException, IOException, ParseException
    {
        // All attributes must be read before the child loop starts, because getAttributeValue only
        // works while the parser sits on this start tag.
        String id = attr(parser, "id");
        String typeName = attr(parser, "type");
        OverlayType type = null;
        try
        {
            // An unknown type name throws IllegalArgumentException, which is caught so that one
            // unsupported overlay does not fail the article.
            type = OverlayType.fromString(typeName);
        }
        catch (IllegalArgumentException e)
        {
            // left null: the overlay is skipped below
        }

        // createOverlay also returns null for types it has no branch for, so both cases reach the
        // same skip path.
        Overlay overlay = type == null ? null : createOverlay(type, id, parser, root);
        if (overlay == null)
        {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Skipping overlay %s of unsupported type %s", id, typeName);
            // Consumes the whole overlay element, children included, so the enclosing loop resumes
            // at the next sibling.
            skipTag(parser);
            return Collections.emptyList();
        }
        // The label is copied onto whatever overlay is finally returned, including the multi-state
        // and scrollable-frame replacements.
        overlay.contentDescriptionForAutomation = attr(parser, "label");

        // Assets are collected first and filed after the loop, in document order, so lists and
        // maps on the overlay follow the order of the asset elements.
        List<OverlayAsset> assets = new ArrayList<OverlayAsset>();
        while (parser.nextTag() == XmlPullParser.START_TAG)
        {
            String name = parser.getName();
            if (name.equals("bounds"))
            {
                // Bounds without an orientation, or with any value other than landscape, are
                // portrait; a repeated orientation keeps the last bounds.
                if (isLandscape(parser))
                {
                    overlay.landscapeBounds = readRect(parser);
                }
                else
                {
                    overlay.portraitBounds = readRect(parser);
                }
                skipTag(parser);
            }
            else if (name.equals("asset"))
            {
                // type, if present, must name a known asset type or the article fails; when absent
                // the OverlayAsset keeps its own default.
                OverlayAsset asset = new OverlayAsset();
                if (attr(parser, "type") != null)
                {
                    asset.type = AssetType.fromString(attr(parser, "type"));
                }
                asset.isLandscape = isLandscape(parser);
                asset.size = readSize(parser);
                // The source stays a raw string here and is resolved against the article root only
                // in addAsset.
                asset.source = attr(parser, "source");
                asset.id = attr(parser, "id");
                asset.tag = attr(parser, "tag");
                assets.add(asset);
                skipTag(parser);
            }
            else if (name.equals("bindings") && overlay instanceof BindableOverlay)
            {
                // bindings children are read only for overlay types that carry bindings; for any
                // other type the element falls through to skipTag.
                readBindings(parser, ((BindableOverlay) overlay).bindings);
            }
            else if (name.equals("viewport") && overlay instanceof ImagePanOverlay)
            {
                // Viewports follow the same orientation rule as bounds, and the initial viewport
                // is read from x, y, width and height.
                if (isLandscape(parser))
                {
                    ((ImagePanOverlay) overlay).landscapeInitialViewport = readRect(parser);
                }
                else
                {
                    ((ImagePanOverlay) overlay).portraitInitialViewport = readRect(parser);
                }
                skipTag(parser);
            }
            else if (name.equals("layout") && overlay instanceof SlideshowOverlay)
            {
                // Each layout element fills the portrait or landscape layout of the slideshow,
                // replacing an earlier one of the same orientation.
                readSlideshowLayout(parser, (SlideshowOverlay) overlay);
            }
            else if (overlay instanceof ContainerOverlay && (name.equals("overlay") || name.equals("state") || name.equals("event")))
            {
                // Child overlays, states and events are read only inside containers and scrollable
                // frames; readContainerChild leaves the parser on the child's end tag.
                readContainerChild(parser, (ContainerOverlay) overlay, root);
            }
            else if (overlay instanceof AdOverlay && (name.equals("keyword") || name.equals("blockingKeyword")))
            {
                (name.equals("keyword") ? ((AdOverlay) overlay).keywords : ((AdOverlay) overlay).blockingKeywords).add(readXmlTextNoFail(parser));
            }
            else if (overlay instanceof AdOverlay && name.equals("keyValue"))
            {
                ((AdOverlay) overlay).keyValues.put(attr(parser, "key"), attr(parser, "value"));
                // keyValue is an empty element; only its attributes are used, so the parser is
                // moved to its end tag.
                skipTag(parser);
            }
            else
            {
                skipTag(parser);
            }
        }

        // Each asset is resolved and placed by overlay type and tag; a type without a branch in
        // addAsset ignores its assets.
        for (OverlayAsset asset : assets)
        {
            addAsset(overlay, asset, root);
        }

        if (overlay instanceof SlideshowOverlay)
        {
            // A slideshow is never returned itself; it is replaced by a multi-state overlay
            // followed by its button overlays.
            return createSlideshow((SlideshowOverlay) overlay);
        }
        if (overlay instanceof ContainerOverlay)
        {
            ContainerOverlay container = (ContainerOverlay) overlay;
            // Only a container element with at least one state becomes multi-state; a
            // scrollable-frame element always becomes a scrollable frame, even if it declared
            // states.
            boolean isMultiState = type == OverlayType.CONTAINER && !container.overlayStates.isEmpty();
            return Collections.singletonList(isMultiState ? createMultiState(container) : createScrollableFrame(container));
        }
        return Collections.singletonList(overlay);
    }

    /**
     * Creates the overlay for a type and sets the fields its start tag gives. Returns null for a
     * type with no model class.
     */
    private Overlay createOverlay(OverlayType type, String id, XmlPullParser parser, File root)
    {
        // Each case starts from the model object's own field values and passes them as defaults,
        // so an absent attribute keeps the model default.
        switch (type)
        {
            case IMAGE:
            {
                ImageOverlay image = new ImageOverlay(id);
                // The enum and colour attributes are parsed only when present; a bad value throws
                // IllegalArgumentException, which fails the article.
                if (attr(parser, "scaling") != null)
                {
                    image.scalingBehavior = ScalingBehavior.fromString(attr(parser, "scaling"));
                }
                if (attr(parser, "horizontalJustification") != null)
                {
                    image.horizontalJustification = HorizontalJustification.fromString(attr(parser, "horizontalJustification"));
                }
                if (attr(parser, "verticalJustification") != null)
                {
                    image.verticalJustification = VerticalJustification.fromString(attr(parser, "verticalJustification"));
                }
                if (attr(parser, "backgroundColor") != null)
                {
                    // Color.parseColor accepts #RRGGBB and #AARRGGBB, so "#80FF0000" gives a
                    // half-transparent red.
                    image.backgroundColor = Color.parseColor(attr(parser, "backgroundColor"));
                }
                if (attr(parser, "pdfBackgroundColor") != null)
                {
                    image.pdfBackgroundColor = Color.parseColor(attr(parser, "pdfBackgroundColor"));
                }
                return image;
            }
            case IMAGE_PAN:
            {
                ImagePanOverlay pan = new ImagePanOverlay(id);
                // The anchor is replaced by a new point built from both attributes, with each
                // missing coordinate falling back to the old anchor's value.
                pan.anchorPoint = new PointF(floatAttr(parser, "anchorX", pan.anchorPoint.x), floatAttr(parser, "anchorY", pan.anchorPoint.y));
                return pan;
            }
            case IMAGE_SEQUENCE:
            {
                ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
                sequence.framesPerSecond = floatAttr(parser, "fps", sequence.framesPerSecond);
                sequence.circularViewEnabled = boolAttr(parser, "circular", sequence.circularViewEnabled);
                sequence.swipeEnabled = boolAttr(parser, "swipe", sequence.swipeEnabled);
                sequence.tapEnabled = boolAttr(parser, "tap", sequence.tapEnabled);
                sequence.autoStart = boolAttr(parser, "autoStart", sequence.autoStart);
                sequence.autoStartDelay = convertToInt(attr(parser, "autoStartDelay"), sequence.autoStartDelay);
                sequence.autoPlayStopAtLast = boolAttr(parser, "autoPlayStopAtLast", sequence.autoPlayStopAtLast);
                sequence.loopCount = convertToInt(attr(parser, "loopCount"), sequence.loopCount);
                sequence.reverseImageOrder = boolAttr(parser, "reverse", sequence.reverseImageOrder);
                return sequence;
            }
            case AUDIO:
            {
                AudioOverlay audio = new AudioOverlay(id);
                // A missing source makes resolve return null, leaving the audio overlay without a
                // Uri rather than failing.
                audio.uri = resolve(root, attr(parser, "source"));
                audio.autoStart = boolAttr(parser, "autoStart", audio.autoStart);
                audio.autoStartDelay = convertToInt(attr(parser, "autoStartDelay"), audio.autoStartDelay);
                audio.continuePlayingInBackground = boolAttr(parser, "background", audio.continuePlayingInBackground);
                return audio;
            }
            case VIDEO:
            {
                VideoOverlay video = new VideoOverlay(id);
                video.uri = resolve(root, attr(parser, "source"));
                video.playInContext = boolAttr(parser, "playInContext", video.playInContext);
                video.showControlsByDefault = boolAttr(parser, "showControls", video.showControlsByDefault);
                video.autoStart = boolAttr(parser, "autoStart", video.autoStart);
                video.autoStartDelay = convertToInt(attr(parser, "autoStartDelay"), video.autoStartDelay);
                video.hideWhenFinishedPlaying = boolAttr(parser, "hideWhenFinished", video.hideWhenFinishedPlaying);
                video.allowPause = boolAttr(parser, "allowPause", video.allowPause);
                return video;
            }
            case WEBVIEW:
            {
                WebviewOverlay web = new WebviewOverlay(id);
                web.uri = resolve(root, attr(parser, "source"));
                web.autoStart = boolAttr(parser, "autoStart", web.autoStart);
                web.autoStartDelay = convertToInt(attr(parser, "autoStartDelay"), web.autoStartDelay);
                web.useTransparentBackground = boolAttr(parser, "transparent", web.useTransparentBackground);
                web.userInteractionEnabled = boolAttr(parser, "userInteraction", web.userInteractionEnabled);
                web.scaleContentToFit = boolAttr(parser, "scaleToFit", web.scaleContentToFit);
                web.hasSoftBottom = boolAttr(parser, "softBottom", web.hasSoftBottom);
                web.isTrustedContent = boolAttr(parser, "trusted", web.isTrustedContent);
                return web;
            }
            case HYPERLINK:
            {
                HyperlinkOverlay link = new HyperlinkOverlay(id);
                // A URL with a scheme such as http: or navto: is kept as is; one without a scheme
                // becomes a file Uri under the article root.
                link.uri = resolve(root, attr(parser, "url"));
                link.uriDescription = attr(parser, "description");
                link.requestNavigationConfirmation = boolAttr(parser, "requestConfirmation", link.requestNavigationConfirmation);
                link.openInApplication = boolAttr(parser, "openInApp", link.openInApplication);
                return link;
            }
            case BUTTON:
            {
                ButtonOverlay button = new ButtonOverlay(id);
                button.stateTransitionDuration = convertToInt(attr(parser, "stateTransitionDuration"), button.stateTransitionDuration);
                return button;
            }
            case SLIDESHOW:
            {
                SlideshowOverlay slideshow = new SlideshowOverlay(id);
                slideshow.crossFadeImages = boolAttr(parser, "crossFade", slideshow.crossFadeImages);
                slideshow.crossFadeImageDelay = floatAttr(parser, "crossFadeDelay", slideshow.crossFadeImageDelay);
                slideshow.defaultSelected = boolAttr(parser, "defaultSelected", slideshow.defaultSelected);
                slideshow.autoStart = boolAttr(parser, "autoStart", slideshow.autoStart);
                // The slideshow's delay and transition duration are float seconds, unlike the
                // integer delays of the other overlay types; createSlideshow converts them to
                // milliseconds.
                slideshow.autoStartDelay = floatAttr(parser, "autoStartDelay", slideshow.autoStartDelay);
                slideshow.loopCount = convertToInt(attr(parser, "loopCount"), slideshow.loopCount);
                slideshow.reverseImageOrder = boolAttr(parser, "reverse", slideshow.reverseImageOrder);
                slideshow.tapEnabled = boolAttr(parser, "tap", slideshow.tapEnabled);
                slideshow.swipeEnabled = boolAttr(parser, "swipe", slideshow.swipeEnabled);
                slideshow.autoTransitionDuration = floatAttr(parser, "transitionDuration", slideshow.autoTransitionDuration);
                slideshow.autoPlayStopAtLast = boolAttr(parser, "autoPlayStopAtLast", slideshow.autoPlayStopAtLast);
                return slideshow;
            }
            // Both element types are read into the same ContainerOverlay; readOverlay uses the
            // parsed type afterwards to decide what it becomes.
            case CONTAINER:
            case SCROLLABLE_FRAME:
            {
                ContainerOverlay container = new ContainerOverlay(id);
                container.showScrollIndicators = boolAttr(parser, "showScrollIndicators", container.showScrollIndicators);
                container.hiddenUntilTriggered = boolAttr(parser, "hiddenUntilTriggered", container.hiddenUntilTriggered);
                container.circularViewEnabled = boolAttr(parser, "circular", container.circularViewEnabled);
                container.stateTransitionDuration = convertToInt(attr(parser, "stateTransitionDuration"), container.stateTransitionDuration);
                // Kept as a state id string and looked up only after all states are read, so the
                // default may name a state declared later in the element.
                container.defaultState = attr(parser, "defaultState");
                return container;
            }
            case PANORAMA:
            {
                PanoramaOverlay panorama = new PanoramaOverlay(id);
                panorama.upLimit = floatAttr(parser, "upLimit", panorama.upLimit);
                panorama.downLimit = floatAttr(parser, "downLimit", panorama.downLimit);
                panorama.leftLimit = floatAttr(parser, "leftLimit", panorama.leftLimit);
                panorama.rightLimit = floatAttr(parser, "rightLimit", panorama.rightLimit);
                panorama.rotX = floatAttr(parser, "rotX", panorama.rotX);
                panorama.rotY = floatAttr(parser, "rotY", panorama.rotY);
                panorama.initialFieldOfView = floatAttr(parser, "fov", panorama.initialFieldOfView);
                panorama.minFieldOfView = floatAttr(parser, "minFov", panorama.minFieldOfView);
                panorama.maxFieldOfView = floatAttr(parser, "maxFov", panorama.maxFieldOfView);
                panorama.useRectilinearFieldOfView = boolAttr(parser, "rectilinear", panorama.useRectilinearFieldOfView);
                return panorama;
            }
            case AD:
            {
                AdOverlay ad = new AdOverlay(id);
                // Provider and slot name fall back to the AdOverlay's existing values when absent.
                ad.provider = attr(parser, "provider", ad.provider);
                ad.slotName = attr(parser, "slotName", ad.slotName);
                return ad;
            }
            // Types without a model class yield null, which readOverlay logs and skips.
            default:
                return null;
        }
    }

    /**
     * Puts an overlay asset where its overlay type keeps it, chosen by its tag and orientation.
     */
    private static void addAsset(Overlay overlay, OverlayAsset overlayAsset, File root)
    {
        // Overlay assets always use page 1, even PDF assets.
        Asset asset = createAsset(overlayAsset.type, resolve(root, overlayAsset.source), 1, overlayAsset.size);
        // An untagged asset is compared as the empty string, which matches no named tag, so it
        // becomes the normal, play or main image, and a panorama face lookup gives -1.
        String tag = overlayAsset.tag == null ? "" : overlayAsset.tag;
        boolean landscape = overlayAsset.isLandscape;

        if (overlay instanceof ImageOverlay)
        {
            ImageOverlay image = (ImageOverlay) overlay;
            if (tag.equals("thumbnail"))
            {
                // A later asset with the same tag and orientation replaces an earlier one.
                if (landscape) image.landscapePdfThumbnail = asset; else image.portraitPdfThumbnail = asset;
            }
            else
            {
                if (landscape) image.landscapeAsset = asset; else image.portraitAsset = asset;
            }
        }
        else if (overlay instanceof ImagePanOverlay)
        {
            if (landscape) ((ImagePanOverlay) overlay).landscapeAsset = asset; else ((ImagePanOverlay) overlay).portraitAsset = asset;
        }
        else if (overlay instanceof ImageSequenceOverlay)
        {
            // Frames are appended in document order, so the asset order is the play order.
            ImageSequenceOverlay sequence = (ImageSequenceOverlay) overlay;
            if (landscape)
            {
                sequence.landscapeAssets = append(sequence.landscapeAssets, asset);
            }
            else
            {
                sequence.portraitAssets = append(sequence.portraitAssets, asset);
            }
        }
        else if (overlay instanceof AudioOverlay)
        {
            AudioOverlay audio = (AudioOverlay) overlay;
            // Only the tag "pause" makes a pause image; every other asset, tagged or not, is a
            // play image.
            boolean pause = tag.equals("pause");
            if (landscape)
            {
                if (pause) audio.landscapePauseAssets = append(audio.landscapePauseAssets, asset); else audio.landscapePlayAssets = append(audio.landscapePlayAssets, asset);
            }
            else
            {
                if (pause) audio.portraitPauseAssets = append(audio.portraitPauseAssets, asset); else audio.portraitPlayAssets = append(audio.portraitPlayAssets, asset);
            }
        }
        else if (overlay instanceof ButtonOverlay)
        {
            ButtonOverlay button = (ButtonOverlay) overlay;
            // The tags down and disabled fill those states, and an untagged asset or one with an
            // unrecognised tag becomes the normal image.
            if (tag.equals("down"))
            {
                if (landscape) button.landscapeDownAsset = asset; else button.portraitDownAsset = asset;
            }
            else if (tag.equals("disabled"))
            {
                if (landscape) button.landscapeDisabledAsset = asset; else button.portraitDisabledAsset = asset;
            }
            else if (tag.equals("selected") && landscape)
            {
                button.landscapeSelectedAsset = asset;
            }
            else if (!tag.equals("selected"))
            {
                if (landscape) button.landscapeNormalAsset = asset; else button.portraitNormalAsset = asset;
            }
        }
        else if (overlay instanceof HyperlinkOverlay)
        {
            // A hyperlink keeps only the resolved Uri of its images, not the Asset; any tag other
            // than down sets the up image.
            if (tag.equals("down")) ((HyperlinkOverlay) overlay).downStateAssetUri = asset.uri; else ((HyperlinkOverlay) overlay).upStateAssetUri = asset.uri;
        }
        else if (overlay instanceof PanoramaOverlay)
        {
            // Looks the tag up in the face list; "front" gives 0 and "bottom" gives 5.
            int face = Arrays.asList(PANORAMA_FACES).indexOf(tag);
            if (face >= 0)
            {
                (landscape ? ((PanoramaOverlay) overlay).landscapeAssets : ((PanoramaOverlay) overlay).portraitAssets)[face] = asset;
            }
        }
        else if (overlay instanceof SlideshowOverlay)
        {
            SlideshowOverlay slideshow = (SlideshowOverlay) overlay;
            if (landscape)
            {
                if (slideshow.landscapeAssets == null) slideshow.landscapeAssets = new LinkedHashMap<String, Asset>();
                // Slide assets are keyed by their id, so two assets with the same id and
                // orientation keep the later one, in the position of the first.
                slideshow.landscapeAssets.put(overlayAsset.id, asset);
            }
            else
            {
                if (slideshow.portraitAssets == null) slideshow.portraitAssets = new LinkedHashMap<String, Asset>();
                slideshow.portraitAssets.put(overlayAsset.id, asset);
            }
        }
    }

    private static List<Asset> append(List<Asset> assets, Asset asset)
    {
        // Creates the list on first use, so an overlay with no assets of a kind keeps its list
        // null.
        List<Asset> result = assets == null ? new ArrayList<Asset>() : assets;
        result.add(asset);
        return result;
    }

    private void readSlideshowLayout(XmlPullParser parser, SlideshowOverlay slideshow) throws XmlPullParserException, IOException
    {
        SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
        // Display bounds are read only when the layout gives a width; otherwise they stay unset
        // and displayBounds later uses the whole overlay.
        if (attr(parser, "width") != null)
        {
            layout.displayBounds = readRect(parser);
        }
        layout.buttons = new ArrayList<SlideshowOverlay.Button>();
        // The layout is attached before its buttons are read, and every button added below lands
        // in the attached layout.
        if (isLandscape(parser))
        {
            slideshow.landscapeLayout = layout;
        }
        else
        {
            slideshow.portraitLayout = layout;
        }

        while (parser.nextTag() == XmlPullParser.START_TAG)
        {
            if (parser.getName().equals("button"))
            {
                SlideshowOverlay.Button button = new SlideshowOverlay.Button();
                button.targetId = attr(parser, "target");
                button.defaultId = attr(parser, "default");
                button.selectedId = attr(parser, "selected");
                // A button stops the running slideshow before changing slides only when stop is
                // present and true.
                button.stopEnabled = boolAttr(parser, "stop", false);
                // Button bounds are relative to the slideshow; addSlideshowButtons later offsets
                // them by the slideshow's position.
                button.bounds = readRect(parser);
                layout.buttons.add(button);
            }
            // Moves to the end tag of each child, button or not, after its attributes are taken.
            skipTag(parser);
        }
    }

    private void readContainerChild(XmlPullParser parser, ContainerOverlay container, File root) throws XmlPullParserException, IOException, ParseException
    {
        String name = parser.getName();
        if (name.equals("overlay"))
        {
            // A child overlay's bounds stay relative to the container; it is listed only in the
            // orientations it has bounds for.
            addByOrientation(readOverlay(parser, root), container.portraitChildren, container.landscapeChildren);
            return;
        }

        if (name.equals("state"))
        {
            String overlays = attr(parser, "overlays");
            // The id list is split on runs of whitespace, so " a  b\nc " gives a, b and c; repeats
            // collapse in the set, and a missing list gives a state with no children.
            container.overlayStates.put(attr(parser, "id"), new LinkedHashSet<String>(overlays == null ? Collections.<String>emptyList() : Arrays.asList(overlays.trim().split("\\s+"))));
        }
        else
        {
            OverlayEvent event = new OverlayEvent();
            // Unknown event types or handlers throw IllegalArgumentException and fail the article.
            event.type = OverlayEvent.Type.fromString(attr(parser, "type"));
            event.handler = OverlayEvent.Handler.fromString(attr(parser, "handler"));
            event.reverseDirection = boolAttr(parser, "reverse", false);
            container.overlayEvents.add(event);
        }
        // Reached for state and event elements only; the overlay branch returned early because
        // readOverlay already ended on the child's end tag.
        skipTag(parser);
    }

    /**
     * One state per slide; each holds an image overlay shown in the layout's display bounds. A
     * tap moves to the next slide, an auto start plays the slideshow when it comes into view, and
     * each layout button becomes a button overlay, beside the slideshow, that shows its slide.
     */
    private List<Overlay> createSlideshow(SlideshowOverlay slideshow)
    {
        // The multi-state overlay takes over the slideshow's id, so actions and match bindings
        // that target the slideshow id reach it.
        MultiStateOverlay multiState = new MultiStateOverlay(slideshow.id);
        multiState.portraitBounds = slideshow.portraitBounds;
        multiState.landscapeBounds = slideshow.landscapeBounds;
        multiState.contentDescriptionForAutomation = slideshow.contentDescriptionForAutomation;

        // Assets a button names as its image are not slides.
        LinkedHashSet<String> buttonImages = new LinkedHashSet<String>();
        for (SlideshowOverlay.Layout layout : Arrays.asList(slideshow.portraitLayout, slideshow.landscapeLayout))
        {
            if (layout != null)
            {
                for (SlideshowOverlay.Button button : layout.buttons)
                {
                    // Null ids from buttons without a default or selected image go into the set
                    // too.
                    buttonImages.add(button.defaultId);
                    buttonImages.add(button.selectedId);
                }
            }
        }
        List<String> slides = new ArrayList<String>();
        // Portrait ids come first, then landscape ids not seen yet, so a slide present in both
        // orientations appears once, in its portrait position.
        for (Map<String, Asset> assets : Arrays.asList(slideshow.portraitAssets, slideshow.landscapeAssets))
        {
            if (assets != null)
            {
                for (String slide : assets.keySet())
                {
                    if (!buttonImages.contains(slide) && !slides.contains(slide))
                    {
                        slides.add(slide);
                    }
                }
            }
        }
        // Reversing happens before states are built, so it also changes which slide
        // defaultSelected picks.
        if (slideshow.reverseImageOrder)
        {
            Collections.reverse(slides);
        }

        for (String slide : slides)
        {
            MultiStateOverlay.State state = new MultiStateOverlay.State(slide, multiState);
            // Each slide's image gets the id of the slideshow joined to the slide id, so slideshow
            // "ss" and slide "a" give "ss_a".
            ImageOverlay image = new ImageOverlay(slideshow.id + "_" + slide);
            image.scalingBehavior = ScalingBehavior.ISOMORPHIC;
            // The same image object is added to both orientation lists when the slide exists in
            // both and the slideshow has bounds in both; otherwise it appears only where it has an
            // asset and bounds.
            if (slideshow.portraitBounds != null && slideshow.portraitAssets != null && slideshow.portraitAssets.containsKey(slide))
            {
                image.portraitAsset = slideshow.portraitAssets.get(slide);
                image.portraitBounds = displayBounds(slideshow.portraitLayout, slideshow.portraitBounds);
                state.portraitChildren.add(image);
            }
            if (slideshow.landscapeBounds != null && slideshow.landscapeAssets != null && slideshow.landscapeAssets.containsKey(slide))
            {
                image.landscapeAsset = slideshow.landscapeAssets.get(slide);
                image.landscapeBounds = displayBounds(slideshow.landscapeLayout, slideshow.landscapeBounds);
                state.landscapeChildren.add(image);
            }
            // States are keyed by slide id; button actions change to a slide by that id.
            multiState.states.put(slide, state);
        }

        // Without defaultSelected the multi-state gets no default state here.
        if (slideshow.defaultSelected && !slides.isEmpty())
        {
            multiState.defaultState = multiState.states.get(slides.get(0));
        }
        // A slideshow only ever swipes horizontally, never vertically or reversed.
        multiState.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
        // A negative loop count means loop forever, so -1 makes the slideshow circular and a count
        // of 2 does not.
        multiState.circularViewEnabled = slideshow.loopCount < 0;

        // The next slide starts fading in after crossFadeImageDelay of each slide's time.
        int delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
        // With a 3 s transition and a cross-fade delay of 0.25, each slide lasts 3000 ms and the
        // fade takes round(3000 × 0.75) = 2250 ms; without cross-fade the change is instant.
        int transitionInMs = slideshow.crossFadeImages ? Math.round(delayInMs * (1 - slideshow.crossFadeImageDelay)) : 0;
        multiState.stateTransitionDuration = transitionInMs;

        if (slideshow.tapEnabled)
        {
            OnEventOverlayBinding tap = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            NextStateOverlayAction next = new NextStateOverlayAction(true);
            // A tap on a non-circular slideshow stops at the last slide; a circular one wraps
            // round to the first.
            next.stopAtEnd = !multiState.circularViewEnabled;
            tap.action = next;
            multiState.bindings.add(tap);
        }

        if (slideshow.autoStart)
        {
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            play.delayInMs = delayInMs;
            play.stateTransitionDurationInMs = transitionInMs;
            play.stopAtEnd = slideshow.autoPlayStopAtLast;
            play.loopCount = slideshow.loopCount;

            OnEventOverlayBinding enterView = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
            enterView.action = play;
            // A start delay of 1.5 s becomes a sequence of a 1500 ms sleep and then the play
            // action; with zero delay the play action runs directly.
            if (slideshow.autoStartDelay > 0)
            {
                SleepOverlayAction sleep = new SleepOverlayAction();
                sleep.timeInMs = Math.round(slideshow.autoStartDelay * 1000);
                enterView.action = group(OverlayActionGroup.Type.SEQUENCE, sleep, play);
            }
            multiState.bindings.add(enterView);
        }

        // The multi-state overlay is first in the returned list and the button overlays follow it.
        List<Overlay> overlays = new ArrayList<Overlay>();
        overlays.add(multiState);

        // Keyed by target slide id and ordered by first appearance, so a portrait and a landscape
        // button for the same slide become one overlay.
        Map<String, ButtonOverlay> buttons = new LinkedHashMap<String, ButtonOverlay>();
        addSlideshowButtons(slideshow, slideshow.portraitLayout, false, buttons);
        addSlideshowButtons(slideshow, slideshow.landscapeLayout, true, buttons);
        overlays.addAll(buttons.values());
        return overlays;
    }

    private static Rect displayBounds(SlideshowOverlay.Layout layout, Rect overlayBounds)
    {
        // The default covers the whole overlay in overlay-relative coordinates: bounds
        // (100,200,500,500) give (0,0,400,300).
        return layout != null && layout.displayBounds != null ? layout.displayBounds : new Rect(0, 0, overlayBounds.width(), overlayBounds.height());
    }

    /**
     * A button for the same slide in both orientations is one overlay. Its bounds are moved from
     * the slideshow's coordinates to its parent's.
     */
    private static void addSlideshowButtons(SlideshowOverlay slideshow, SlideshowOverlay.Layout layout, boolean landscape, Map<String, ButtonOverlay> buttons)
    {
        Rect slideshowBounds = landscape ? slideshow.landscapeBounds : slideshow.portraitBounds;
        Map<String, Asset> assets = landscape ? slideshow.landscapeAssets : slideshow.portraitAssets;
        // An orientation without a layout or without slideshow bounds adds no buttons, since there
        // is nothing to offset them from.
        if (layout == null || slideshowBounds == null)
        {
            return;
        }

        for (SlideshowOverlay.Button slideButton : layout.buttons)
        {
            // Bindings are created only when the overlay is first made, so a button seen again in
            // the other orientation keeps one click and one match binding.
            ButtonOverlay button = buttons.get(slideButton.targetId);
            if (button == null)
            {
                // The id joins the slideshow id and the target slide, for example "ss_button_a".
                button = new ButtonOverlay(slideshow.id + "_button_" + slideButton.targetId);

                ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
                changeState.target = slideshow.id;
                changeState.state = slideButton.targetId;
                OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                click.action = changeState;
                // With stop enabled the click runs stop, then the state change, in sequence
                // against the slideshow.
                if (slideButton.stopEnabled)
                {
                    StopOverlayAction stop = new StopOverlayAction();
                    stop.target = slideshow.id;
                    click.action = group(OverlayActionGroup.Type.SEQUENCE, stop, changeState);
                }
                // The click targets the slideshow through the action's target, not through the
                // binding.
                button.bindings.add(click);
                // The button shows as selected (its selected image) while its slide is shown.
                MatchOverlayBinding selected = new MatchOverlayBinding();
                selected.target = slideshow.id;
                selected.attributeToMatch = "state";
                selected.valueToMatch = slideButton.targetId;
                selected.attributeToSet = "selected";
                button.bindings.add(selected);
                buttons.put(slideButton.targetId, button);
            }

            // Copied before offsetting, so the button definition read from the layout keeps its
            // relative bounds; (10,20,60,50) in a slideshow at (100,200) becomes
            // (110,220,160,250).
            Rect bounds = new Rect(slideButton.bounds);
            bounds.offset(slideshowBounds.left, slideshowBounds.top);
            Asset normal = assets == null ? null : assets.get(slideButton.defaultId);
            Asset selected = assets == null ? null : assets.get(slideButton.selectedId);
            if (landscape)
            {
                button.landscapeBounds = bounds;
                button.landscapeNormalAsset = normal;
                // The selected image doubles as the pressed image.
                button.landscapeDownAsset = selected;
                button.landscapeSelectedAsset = selected;
            }
            else
            {
                button.portraitBounds = bounds;
                button.portraitNormalAsset = normal;
                button.portraitDownAsset = selected;
            }
        }
    }

    /**
     * Each state holds the children its id list names, in document order. Change-state events
     * set the swipe behaviour.
     */
    private static MultiStateOverlay createMultiState(ContainerOverlay container)
    {
        MultiStateOverlay multiState = new MultiStateOverlay(container.id);
        multiState.portraitBounds = container.portraitBounds;
        multiState.landscapeBounds = container.landscapeBounds;
        multiState.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
        // The container's own bindings move to the multi-state overlay; the children keep theirs.
        multiState.bindings.addAll(container.bindings);
        multiState.hiddenUntilTriggered = container.hiddenUntilTriggered;
        multiState.circularViewEnabled = container.circularViewEnabled;
        multiState.stateTransitionDuration = container.stateTransitionDuration;

        // Non-empty here, because readOverlay builds a multi-state only when the container
        // declared at least one state.
        for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet())
        {
            MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), multiState);
            // A child is included when its id is in the state's list, in the container's child
            // order; a child named by several states is shared by each of them.
            for (Overlay child : container.portraitChildren)
            {
                if (entry.getValue().contains(child.id))
                {
                    state.portraitChildren.add(child);
                }
            }
            for (Overlay child : container.landscapeChildren)
            {
                if (entry.getValue().contains(child.id))
                {
                    state.landscapeChildren.add(child);
                }
            }
            multiState.states.put(entry.getKey(), state);
        }
        // Without a defaultState attribute the first state the map yields becomes the default; the
        // map cannot be empty, so next() has an element.
        multiState.defaultState = container.defaultState != null ? multiState.states.get(container.defaultState) : multiState.states.values().iterator().next();

        // Only change-state events matter here and scroll events are ignored; with several
        // change-state events the last one sets the swipe behaviour.
        for (OverlayEvent event : container.overlayEvents)
        {
            if (event.handler == OverlayEvent.Handler.CHANGE_STATE)
            {
                if (event.type == OverlayEvent.Type.VERTICAL_SWIPE)
                {
                    // Any type other than verticalSwipe is treated as horizontal.
                    multiState.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
                }
                else
                {
                    multiState.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                }
            }
        }
        return multiState;
    }

    /**
     * Scroll events allow scrolling along their axis. The scrollable bounds cover the children;
     * the chunk grids group the children by the frame-sized chunks they touch.
     */
    private static ScrollableFrameOverlay createScrollableFrame(ContainerOverlay container)
    {
        ScrollableFrameOverlay frame = new ScrollableFrameOverlay(container.id);
        frame.portraitBounds = container.portraitBounds;
        frame.landscapeBounds = container.landscapeBounds;
        frame.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
        // The container's bindings and children move across unchanged; states, the default state
        // and change-state events are not carried over.
        frame.bindings.addAll(container.bindings);
        frame.showScrollIndicators = container.showScrollIndicators;
        frame.portraitChildren.addAll(container.portraitChildren);
        frame.landscapeChildren.addAll(container.landscapeChildren);

        // Only scroll events enable scrolling, vertical swipe on the vertical axis and any other
        // type on the horizontal one; with no scroll event the frame scrolls on neither axis.
        for (OverlayEvent event : container.overlayEvents)
        {
            if (event.handler == OverlayEvent.Handler.SCROLL)
            {
                if (event.type == OverlayEvent.Type.VERTICAL_SWIPE)
                {
                    frame.allowVerticalScroll = true;
                }
                else
                {
                    frame.allowHorizontalScroll = true;
                }
            }
        }

        // The scroll extent and chunk grid are built only for orientations where the frame itself
        // has bounds, since the chunk size is the frame size.
        if (frame.portraitBounds != null)
        {
            frame.portraitScrollableBounds = childrenExtent(frame.portraitChildren, false);
            frame.portraitOverlayChunkGrid = chunkGrid(frame.portraitChildren, frame.portraitScrollableBounds, frame.portraitBounds, false);
        }
        if (frame.landscapeBounds != null)
        {
            frame.landscapeScrollableBounds = childrenExtent(frame.landscapeChildren, true);
            frame.landscapeOverlayChunkGrid = chunkGrid(frame.landscapeChildren, frame.landscapeScrollableBounds, frame.landscapeBounds, true);
        }
        return frame;
    }

    private static Rect childrenExtent(List<Overlay> children, boolean landscape)
    {
        // Starts empty, and union with an empty rect sets it to that rect's value.
        Rect extent = new Rect();
        for (Overlay child : children)
        {
            // Children in this list always have bounds for this orientation, because
            // addByOrientation only listed them where they had bounds.
            extent.union(landscape ? child.landscapeBounds : child.portraitBounds);
        }
        // Stretches the extent back to the origin, so children at (50,40,350,240) and
        // (100,300,400,500) give (0,0,400,500); with no children the extent stays empty at the
        // origin.
        extent.union(0, 0);
        return extent;
    }

    /**
     * grid[row][column] holds the children that touch that chunk of the scrollable area.
     */
    private static Overlay[][][] chunkGrid(List<Overlay> children, Rect extent, Rect frameBounds, boolean landscape)
    {
        // The grid cells are frame-sized; a zero-sized frame is treated as one pixel so the
        // divisions below never divide by zero.
        int chunkWidth = Math.max(1, frameBounds.width());
        int chunkHeight = Math.max(1, frameBounds.height());
        // Rounds up so a partly covered cell still counts: an extent 700 wide with a 300-wide
        // frame needs 3 columns, and an empty extent still gets one cell.
        int columns = Math.max(1, (extent.right + chunkWidth - 1) / chunkWidth);
        int rows = Math.max(1, (extent.bottom + chunkHeight - 1) / chunkHeight);

        // A 700x350 extent in a 300x200 frame gives a 2-row by 3-column grid, where row 1, column
        // 2 covers (600,200,900,400).
        Overlay[][][] grid = new Overlay[rows][columns][];
        for (int row = 0; row < rows; row++)
        {
            for (int column = 0; column < columns; column++)
            {
                Rect chunk = new Rect(column * chunkWidth, row * chunkHeight, (column + 1) * chunkWidth, (row + 1) * chunkHeight);
                List<Overlay> inChunk = new ArrayList<Overlay>();
                for (Overlay child : children)
                {
                    // Rect.intersects requires a real overlap, so a child that only touches a
                    // cell's edge is not listed in it; a child that spans cells is listed in each.
                    if (Rect.intersects(chunk, landscape ? child.landscapeBounds : child.portraitBounds))
                    {
                        inChunk.add(child);
                    }
                }
                // Every cell gets an array, possibly empty, never null.
                grid[row][column] = inChunk.toArray(new Overlay[inChunk.size()]);
            }
        }
        return grid;
    }

    // ------------------------------------------------------------------------------------------
    // Bindings and actions
    // ------------------------------------------------------------------------------------------

    private void readBindings(XmlPullParser parser, List<IOverlayBinding> bindings) throws XmlPullParserException, IOException
    {
        while (parser.nextTag() == XmlPullParser.START_TAG)
        {
            String name = parser.getName();
            if (name.equals("onEvent"))
            {
                // The binding type is read on the onEvent start tag, before its action children
                // are read; an unknown type fails the article.
                OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(attr(parser, "type")));
                binding.target = attr(parser, "target");
                // Each child is read as an action; if several are present, each replaces the
                // previous one in the binding's single action field.
                while (parser.nextTag() == XmlPullParser.START_TAG)
                {
                    binding.action = readAction(parser);
                }
                bindings.add(binding);
            }
            else if (name.equals("match"))
            {
                // All fields are copied as raw strings; none is required or checked.
                MatchOverlayBinding match = new MatchOverlayBinding();
                match.target = attr(parser, "target");
                match.attributeToMatch = attr(parser, "attributeToMatch");
                match.valueToMatch = attr(parser, "valueToMatch");
                match.attributeToSet = attr(parser, "attributeToSet");
                match.valueToSetIfMatch = attr(parser, "valueToSetIfMatch");
                match.valueToSetIfNoMatch = attr(parser, "valueToSetIfNoMatch");
                bindings.add(match);
                // match is an empty element, so only its attributes are used before moving to its
                // end tag.
                skipTag(parser);
            }
            else
            {
                skipTag(parser);
            }
        }
    }

    /**
     * Reads one action element, ending on its end tag.
     */
    private BaseOverlayAction readAction(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String name = parser.getName();
        BaseOverlayAction action;
        if (name.equals("group"))
        {
            OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(attr(parser, "type")));
            group.loopCount = convertToInt(attr(parser, "loopCount"), group.loopCount);
            group.actions = new ArrayList<BaseOverlayAction>();
            // Groups read their child actions recursively, so groups can nest; the loop stops on
            // the group's own end tag.
            while (parser.nextTag() == XmlPullParser.START_TAG)
            {
                group.actions.add(readAction(parser));
            }
            // Returns before the shared tail below, so a group never reads target and takes its
            // loop count only from its own attribute.
            return group;
        }

        if (name.equals("start"))
        {
            StartOverlayAction start = new StartOverlayAction();
            start.stopAtEnd = boolAttr(parser, "stopAtEnd", false);
            action = start;
        }
        else if (name.equals("stop"))
        {
            action = new StopOverlayAction();
        }
        else if (name.equals("pause"))
        {
            action = new PauseOverlayAction();
        }
        else if (name.equals("reset"))
        {
            action = new ResetOverlayAction();
        }
        else if (name.equals("changeState"))
        {
            ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
            changeState.state = attr(parser, "state");
            action = changeState;
        }
        else if (name.equals("nextState") || name.equals("previousState"))
        {
            // One class covers both directions; the constructor argument is true for nextState and
            // false for previousState.
            NextStateOverlayAction next = new NextStateOverlayAction(name.equals("nextState"));
            next.stopAtEnd = boolAttr(parser, "stopAtEnd", false);
            action = next;
        }
        else if (name.equals("playSlideshow"))
        {
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            // The play delay and transition are integer milliseconds here, unlike the float
            // seconds of a slideshow overlay's attributes.
            play.delayInMs = convertToInt(attr(parser, "delay"), play.delayInMs);
            play.stopAtEnd = boolAttr(parser, "stopAtEnd", play.stopAtEnd);
            play.reverseDirection = boolAttr(parser, "reverse", play.reverseDirection);
            play.toggle = boolAttr(parser, "toggle", play.toggle);
            play.stateTransitionDurationInMs = convertToInt(attr(parser, "transitionDuration"), play.stateTransitionDurationInMs);
            action = play;
        }
        else if (name.equals("setProperty"))
        {
            SetPropertyOverlayAction setProperty = new SetPropertyOverlayAction();
            setProperty.propertyName = attr(parser, "name");
            setProperty.propertyValue = attr(parser, "value");
            action = setProperty;
        }
        else if (name.equals("sleep"))
        {
            SleepOverlayAction sleep = new SleepOverlayAction();
            // A sleep without a duration sleeps for 0 ms.
            sleep.timeInMs = convertToInt(attr(parser, "duration"), 0);
            action = sleep;
        }
        else if (name.equals("openLink"))
        {
            // The URL is parsed as written and not resolved against the article root, unlike a
            // hyperlink overlay's url.
            action = new OpenLinkAction(Uri.parse(attr(parser, "url")), boolAttr(parser, "requestConfirmation", false), boolAttr(parser, "openInApp", false));
        }
        else
        {
            // Unlike unknown overlay types, which are skipped, an unknown action fails the whole
            // article.
            throw new XmlPullParserException("Unknown overlay action " + name, parser, null);
        }

        ((OverlayAction) action).target = attr(parser, "target");
        // The action's own loopCount default is kept when the attribute is absent.
        action.loopCount = convertToInt(attr(parser, "loopCount"), action.loopCount);
        // Attributes are read first, then the parser moves to the action's end tag, skipping any
        // children, as readBindings and the group loop require.
        skipTag(parser);
        return action;
    }

    private static OverlayActionGroup group(OverlayActionGroup.Type type, BaseOverlayAction... actions)
    {
        OverlayActionGroup group = new OverlayActionGroup(type);
        // Copies the varargs into a new ArrayList so the group's action list is independent of the
        // argument array.
        group.actions = new ArrayList<BaseOverlayAction>(Arrays.asList(actions));
        return group;
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    /**
     * Adds each overlay to the list of every orientation it has bounds for.
     */
    private static void addByOrientation(List<Overlay> overlays, List<Overlay> portrait, List<Overlay> landscape)
    {
        for (Overlay overlay : overlays)
        {
            // An overlay with bounds in both orientations goes into both lists; one with neither
            // is dropped here.
            if (overlay.portraitBounds != null)
            {
                portrait.add(overlay);
            }
            if (overlay.landscapeBounds != null)
            {
                landscape.add(overlay);
            }
        }
    }

    private static Version readTargetViewerVersion(XmlPullParser parser)
    {
        String version = attr(parser, "targetViewerVersion");
        // A missing attribute gives the shared default constant; a present but malformed one fails
        // the read.
        return version == null ? FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION : Version.fromString(version);
    }

    /**
     * A source with a scheme is kept; any other is a file path relative to the root.
     */
    private static Uri resolve(File root, String source)
    {
        if (source == null)
        {
            return null;
        }
        Uri uri = Uri.parse(source);
        return uri.getScheme() != null ? uri : Uri.fromFile(new File(root, source));
    }

    private static boolean isLandscape(XmlPullParser parser)
    {
        // Only the exact string "landscape" counts; absent and any other value mean portrait.
        return "landscape".equals(attr(parser, "orientation"));
    }

    private static Rect readRect(XmlPullParser parser)
    {
        int x = convertToInt(attr(parser, "x"));
        int y = convertToInt(attr(parser, "y"));
        // Width and height are converted to right and bottom edges: x=10, y=20, width=100,
        // height=50 give (10,20,110,70).
        return new Rect(x, y, x + convertToInt(attr(parser, "width")), y + convertToInt(attr(parser, "height")));
    }

    private static Dimension readSize(XmlPullParser parser)
    {
        // Only width and height are read; the Dimension treats a width or height of 0 or less as
        // unknown.
        return new Dimension(convertToInt(attr(parser, "width")), convertToInt(attr(parser, "height")));
    }

    private static String attr(XmlPullParser parser, String name)
    {
        // Attributes are looked up without a namespace, so namespaced attributes are not found.
        return parser.getAttributeValue(null, name);
    }

    private static String attr(XmlPullParser parser, String name, String defaultValue)
    {
        // An attribute present with an empty value is returned as the empty string, not the
        // default.
        String value = attr(parser, name);
        return value == null ? defaultValue : value;
    }

    private static String requiredAttr(XmlPullParser parser, String name) throws XmlPullParserException
    {
        String value = attr(parser, name);
        if (value == null)
        {
            // The message names both the attribute and the element, for example "Missing attribute
            // id of contentStack".
            throw new XmlPullParserException("Missing attribute " + name + " of " + parser.getName(), parser, null);
        }
        return value;
    }

    private static boolean boolAttr(XmlPullParser parser, String name, boolean defaultValue)
    {
        // The default is passed on, so callers give the model field's current value to keep it
        // unchanged when the attribute is absent.
        return convertToBoolean(attr(parser, name), defaultValue);
    }

    private static float floatAttr(XmlPullParser parser, String name, float defaultValue)
    {
        String value = attr(parser, name);
        // A malformed number throws NumberFormatException, an IllegalArgumentException, which the
        // public read methods turn into FolioReaderException.
        return value == null ? defaultValue : Float.parseFloat(value);
    }

    private static void closeQuietly(InputStream in)
    {
        try
        {
            // A failed close is swallowed so that it neither replaces the parse result nor hides
            // an exception already being thrown.
            in.close();
        }
        catch (IOException e)
        {
            // nothing more to do with the stream
        }
    }
}
