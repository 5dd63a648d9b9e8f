package issf.issfnews.android.foliomodel.parser;

/**
 * An enumeration of the possible overlay types.
 */
public enum OverlayType
{
	/** Ad overlay type. */
	AD("ad"),

	/** Application overlay type */
	APPLICATION("application"),
	
	/** Audio overlay type. */
	AUDIO("audio"),

	/** Button overlay type */
	BUTTON("button"),

	/** Container overlay type. */
	CONTAINER("container"),

	/** Link button overlay type. */
	HYPERLINK("hyperlink"),

	/** Image overlay type. */
	IMAGE("image"),

	/** Image pan overlay type. */
	IMAGE_PAN("imagepan"),

	/** Image sequence (360) overlay type. */
	IMAGE_SEQUENCE("360"),

	/** Panorama overlay type. */
	PANORAMA("panorama"),

	/** scrollable frame overlay type. */
	SCROLLABLE_FRAME("scrollable frame"),

	/** Slide show overlay type. */
	SLIDESHOW("slideshow"),

	/** Video overlay type. */
	VIDEO("video"),

	/** Web view overlay type. */
	WEBVIEW("webview");


	private String _name;

	private OverlayType(String name)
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
		// Returns the folio string, not the constant name; IMAGE_SEQUENCE is "360", so valueOf()
		// cannot replace fromString().
		return _name;
	}


    /**
     * Exact, case-sensitive match against the folio string, which may hold a space or digits
     * ("scrollable frame", "360"); null or unknown throws IllegalArgumentException.
     */
    public static OverlayType fromString(String s)
    {
        if (null != s)
        {
            for (OverlayType type : values())
            {
                if (s.equals(type.toString()))
                {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown overlay type");
    }
}
