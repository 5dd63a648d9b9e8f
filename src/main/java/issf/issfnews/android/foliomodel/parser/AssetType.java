package issf.issfnews.android.foliomodel.parser;

/**
 * An enumeration of the possible asset types.
 */
enum AssetType
{
    /** Raster asset type. */
    RASTER("raster"),

    /** PDF asset type. */
    PDF("pdf"),

    /** HTML asset type. */
    HTML("web");


    private String _name;

    /**
     * Constructor.
     *
     * @param name - the string value of the type
     */
    private AssetType(String name)
    {
        _name = name;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString()
    {
        // Returns the folio string, which differs from the constant name for HTML ("web"), so
        // name() cannot stand in for it.
        return _name;
    }

    /**
     * Returns the enum value that matches the input argument. If there is no such value, an
     * {@link IllegalArgumentException} is thrown.
     *
     * @param type - value to convert
     *
     * @return The {@code AssetType} value
     */
    static AssetType fromString(String type)
    {
        // Unlike the other folio enums, matching ignores case, so "WEB" also yields HTML. A null
        // type throws NullPointerException, not IllegalArgumentException.
        for (AssetType value : values())
        {
            if (type.equalsIgnoreCase(value.toString()))
            {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown asset type");
    }
}
