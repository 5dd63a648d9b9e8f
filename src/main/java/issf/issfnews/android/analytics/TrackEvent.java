package issf.issfnews.android.analytics;

import android.app.Activity;

import com.google.common.base.MoreObjects;

import issf.issfnews.android.foliomodel.LayoutType;
import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.utils.NetworkType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One analytics event, built by TrackerService. Fields that do not apply to the event stay null
 * (or -1 for the video times).
 */
public class TrackEvent implements Cloneable
{
    public List<TrackEventType> eventTypes = new ArrayList<TrackEventType>();

    // App context. The activity is set only on the events built for activity start and stop.
    public Activity activity;
    public String activityClassName;
    public boolean isChangingConfigurations;
    public NetworkType networkStatus;
    public AnalyticsOrientation orientation;
    public AnalyticsMarketPlace marketplace;

    // Folio context. The folio is named by its id.
    public String folioName;
    public String issueId;
    public PurchaseType purchaseType;
    public String subscriberId;
    public String subscriberType;
    public SupportedOrientations folioSupportedOrientations;

    // Article (stack) and screen context.
    public String stackId;
    public String stackTitle;
    public boolean isAdvertisement;
    public LayoutType layoutPolicy;
    public String screenId;

    // Overlay, audio and video.
    public String overlayName;
    public OverlayType overlayType;
    public EngagementType engagementType;
    public String triggeredByOverlayName;
    public OverlayType triggeredByOverlayType;
    public int videoLength = -1;
    public int videoPosition = -1;

    // Links.
    public String url;
    public UrlDestination urlDestination;

    // Purchases. The price is a plain number such as "1.99".
    public String productId;
    public String price;
    public String priceCurrencyCode;
    public int units;

    // Downloads.
    public AnalyticsFolioDownloadErrorType downloadErrorType;
    public AnalyticsFolioDownloadPathingState downloadPathingState;

    /**
     * customVariable1 to customVariable10 of a custom or purchase event from page script.
     */
    public String[] customVariables;

    /**
     * The display name of the first event type, or an empty string for an event without a type.
     */
    public String getName()
    {
        return eventTypes.isEmpty() ? "" : eventTypes.get(0).getEventName();
    }

    /**
     * A new event of the given type with only the app context of the given one: activity,
     * network, orientation and marketplace.
     */
    public static TrackEvent duplicateEventWithBasicProperties(TrackEvent event, TrackEventType type)
    {
        TrackEvent duplicate = new TrackEvent();
        duplicate.eventTypes.add(type);
        duplicate.activity = event.activity;
        duplicate.activityClassName = event.activityClassName;
        duplicate.isChangingConfigurations = event.isChangingConfigurations;
        duplicate.networkStatus = event.networkStatus;
        duplicate.orientation = event.orientation;
        duplicate.marketplace = event.marketplace;
        return duplicate;
    }

    /**
     * A copy of the given event with all of its properties and a new type list holding only the
     * given type.
     */
    public static TrackEvent duplicateEventWithAllProperties(TrackEvent event, TrackEventType type)
    {
        TrackEvent duplicate;
        try
        {
            duplicate = (TrackEvent) event.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Not reached: the class is Cloneable.
            throw new AssertionError(e);
        }
        duplicate.eventTypes = new ArrayList<TrackEventType>();
        duplicate.eventTypes.add(type);
        return duplicate;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("eventTypes", eventTypes)
                .add("activity", activityClassName)
                .add("isChangingConfigurations", isChangingConfigurations ? true : null)
                .add("network", networkStatus)
                .add("orientation", orientation)
                .add("marketplace", marketplace)
                .add("folio", folioName)
                .add("issueId", issueId)
                .add("purchaseType", purchaseType)
                .add("subscriberId", subscriberId)
                .add("subscriberType", subscriberType)
                .add("folioOrientations", folioSupportedOrientations)
                .add("stackId", stackId)
                .add("stackTitle", stackTitle)
                .add("isAdvertisement", isAdvertisement ? true : null)
                .add("layout", layoutPolicy)
                .add("screenId", screenId)
                .add("overlay", overlayName)
                .add("overlayType", overlayType)
                .add("engagement", engagementType)
                .add("triggeredBy", triggeredByOverlayName)
                .add("triggeredByType", triggeredByOverlayType)
                .add("videoLength", videoLength >= 0 ? videoLength : null)
                .add("videoPosition", videoPosition >= 0 ? videoPosition : null)
                .add("url", url)
                .add("urlDestination", urlDestination)
                .add("productId", productId)
                .add("price", price)
                .add("currency", priceCurrencyCode)
                .add("units", units > 0 ? units : null)
                .add("downloadError", downloadErrorType)
                .add("downloadState", downloadPathingState)
                .add("customVariables", customVariables != null ? Arrays.toString(customVariables) : null)
                .toString();
    }
}
