package issf.issfnews.android.foliomodel.parser;

import issf.issfnews.android.utils.Version;

/**
 * Holds static constants only; final so it cannot be subclassed.
 */
final class FolioXmlParserConstants
{
    /** The folio viewer version for which folio structure is being parsed */
    static final Version DEFAULT_TARGET_VIEWER_VERSION
            = new Version(20, 0);
}
