/*
 * Maps the keywords top, bottom and center to enum constants: toString gives back the keyword, and
 * fromString finds the constant by an exact, case-sensitive match.
 */
package issf.issfnews.android.foliomodel;

public enum VerticalJustification
{
	TOP("top"),
	BOTTOM("bottom"),
	CENTER("center");

	private String _name;

	private VerticalJustification(String name)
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
		return _name;
	}


	public static VerticalJustification fromString(CharSequence s)
	{
		if (null != s)
		{
			for (VerticalJustification vj : values())
			{
				if (vj.toString().contentEquals(s))
				{
					return vj;
				}
			}
		}
		// Reached for null input or any text that matches no keyword, such as "Top".
		throw new IllegalArgumentException("Unknown justification value");
	}
}
