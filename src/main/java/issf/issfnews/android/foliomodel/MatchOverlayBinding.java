/*
 * Fields for a binding that sets an attribute to one of two values, depending on whether another
 * attribute equals valueToMatch.
 */
package issf.issfnews.android.foliomodel;

public class MatchOverlayBinding implements IOverlayBinding {

    public String attributeToMatch;
    public String attributeToSet;
    public String valueToMatch;
    public String valueToSetIfMatch;
    public String valueToSetIfNoMatch;
	public String target;
    
}
