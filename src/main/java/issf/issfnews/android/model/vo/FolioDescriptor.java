/*
 * Holds one issue's metadata as public fields that callers set and read directly, with no
 * behaviour of its own. The article and section lists start empty rather than null, so callers can
 * add to them or iterate over them without a null check. Most other object fields start as null to
 * mean unset.
 */
package issf.issfnews.android.model.vo;

import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.foliomodel.TargetDimension;
import issf.issfnews.android.model.DistributionState;
import issf.issfnews.android.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FolioDescriptor implements Serializable {

    /**
     * updateOnly is a primitive boolean, so unlike the boxed flags it can never be null and starts
     * as false.
     */
    public boolean updateOnly = false;
    public String id = null;
    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public SupportedOrientations orientation = null;
    public Boolean isRightBinding = null;
    public TargetDimension targetDimensions = null;
    public Date date = null;
    public Date lastUpdated = null;
    /**
     * downloadSize and root have no initializer, but they still start as null.
     */
    public Long downloadSize;
    public File root;
    public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
    public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
    public String magazineTitle = null;
    public String folioNumber = null;
    public String description = null;
    public String storeDescription = null;
    public String issueTitle = null;
    public String subpath = null;
    public String filter = null;
    public Date coverDate = null;
    public String productId = null;
    public Boolean isFree = null;
    public Integer serverVersion = null;
    public Boolean hasSections = null;
    public DistributionState distributionState = null;
    public Integer landscapePreviewVersion = null;
    public Integer portraitPreviewVersion = null;
    public String issueId = null;
    public String price = null;
    /**
     * The price amount and currency code are kept as strings, not as numbers.
     */
    public String priceAmountMicros = null;
    public String priceCurrencyCode = null;
    public String entitlementType = null;
    public String subscriberId = null;
    public String subscriberType = null;

}
