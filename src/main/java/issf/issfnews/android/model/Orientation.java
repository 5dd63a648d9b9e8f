package issf.issfnews.android.model;

/**
 * The two orientations that folio renditions and previews are made for. Persisted by name.
 */
public enum Orientation
{
    PORTRAIT,
    LANDSCAPE
}
