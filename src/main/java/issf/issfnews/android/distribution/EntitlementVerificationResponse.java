package issf.issfnews.android.distribution;

import issf.issfnews.android.model.vo.FolioDescriptor;

/**
 * The distribution server's answer to an entitlement check before a download: the folio data it
 * sends back, which the download applies to the folio, and the nonce that the download-complete
 * call must return.
 */
public class EntitlementVerificationResponse
{
    public FolioDescriptor folioDescriptor;
    public String downloadCompleteNonce;
}
