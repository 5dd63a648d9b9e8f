/*
 * Log categories, each with an Android log tag and an on/off flag that DpsLog checks before it
 * writes. Categories are enabled unless their constructor passes false, as PREVIEW_IMAGES and
 * RENDERER do.
 */
package issf.issfnews.android.debug.log;

public enum DpsLogCategory
{
    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),

    /**
     * Passing true gives the same result as the default, which is already enabled.
     */
    BITMAP_POOLING("BITMAP POOLING", true),

    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
    DISTRIBUTION("DISTRIBUTION"),
    DOWNLOAD("DOWNLOAD"),
    ENTITLEMENT("ENTITLEMENT"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
    FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
    FOLIO_CONTROLLER("FOLIO CONTROLLER"),
    FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
    FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
    GESTURE("GESTURE"),
    PURCHASING("PURCHASING"),
    HYPERLINKS("HYPERLINKS"),
    IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
    MODEL("MODEL"),
    MSO("MSO"),
    NETWORK("NETWORK"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PDF("PDF"),

    /**
     * Disabled, so DpsLog drops every message in this category.
     */
    PREVIEW_IMAGES("PREVIEW IMAGES", false),

    REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),

    RENDERER("RENDERER", false),

    SDK("SDK"),
    SETTINGS("SETTINGS"),
    TOC("TOC"),
    TEMPORARY("TEMPORARY"),

    PERFORMANCE("PERFORMANCE", true),

    UTILS("UTILS"),
    VIDEO("VIDEO"),
    WEBVIEW("WEBVIEW"),
    LOGGING("LOGGING"),
    HTML("HTML");

    private final String _tag;
    /**
     * Assigned only in the constructors; enum constants offer no setter.
     */
    private boolean _isEnabled = true;

    /**
     * Tags are clipped to 23 characters, the Android log tag limit; the longest here, "EXTERNAL
     * INTENT HANDLER", is exactly 23, so none is cut.
     */
    DpsLogCategory(String tag)
    {
        // null check
        if (tag == null)
        {
            // A null tag becomes this placeholder, so getTag never returns null.
            tag = "INVALIDTAG";
        }

        // clip if necessary
        this._tag = tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    DpsLogCategory(String tag, boolean isEnabled)
    {
        // Delegates first so the null and length rules apply, then overrides the default flag.
        this(tag);
        this._isEnabled = isEnabled;
    }

    public boolean isEnabled()
    {
        return this._isEnabled;
    }

    public String getTag()
    {
        return this._tag;
    }

}
