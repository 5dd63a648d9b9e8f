/*
 * Holds a sign-in outcome; -1 and null mean the reply did not supply that value.
 */
package issf.issfnews.android.entitlement;

public class DirectEntitlementResponse
{
	public int httpResponseCode = -1;
	public String token = null;
	public String errorCode = null;
}
