package issf.issfnews.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;

import com.google.common.base.Strings;

import issf.issfnews.android.R;
import issf.issfnews.android.analytics.overlays.monitors.AudioOverlayMonitor;
import issf.issfnews.android.analytics.overlays.monitors.OverlayStopMonitor;
import issf.issfnews.android.analytics.overlays.monitors.VideoOverlayMonitor;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.LayoutType;
import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.folioview.FolioActivity;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.NetworkType;
import issf.issfnews.android.utils.NetworkUtils;
import issf.issfnews.android.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the analytics events of the app and hands them on. Each event carries the app context
 * (network, orientation, marketplace) and, for reading events, the current folio, article and
 * screen set through setFolio, setArticleInformation and trackFolioContentView.
 *
 * App start, install and close come from AnalyticsAppStartCloseMonitor, fed by the activity
 * start and stop callbacks. Overlay starts and stops are paired by the overlay monitors: a stop is
 * sent only for a started overlay, and open overlays are stopped when the app closes.
 *
 * No analytics backend is configured, so events are handed to the app's log under
 * DpsLogCategory.ANALYTICS. They are handed on only while the user has opted in (the
 * R.string.pref_telemetry preference is true); before that they are dropped.
 *
 * The track methods are called from the UI, background and JavaScript bridge threads. They are
 * synchronized, do no I/O and never throw.
 */
@Singleton
public class TrackerService
{
    private final Application _application;
    private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
    private final PreferencesService _preferencesService;
    private final SettingsService _settingsService;
    private final NetworkUtils _networkUtils;
    private final SignalFactory.SignalImpl<Boolean> _trackerEnabledSignal;

    private final OverlayStopMonitor _overlayStopMonitor;
    private final AudioOverlayMonitor _audioOverlayMonitor;
    private final VideoOverlayMonitor _videoOverlayMonitor;

    // Current folio.
    private String _folioId = null;
    private String _issueId = null;
    private PurchaseType _purchaseType = null;
    private String _subscriberId = null;
    private String _subscriberType = null;
    private SupportedOrientations _folioSupportedOrientations = null;

    // Current article and screen; -1 while unknown.
    private String _stackTitle = null;
    private boolean _isAdvertisement = false;
    private int _stackIndex = -1;
    private LayoutType _layoutPolicy = null;
    private int _screenIndex = -1;

    /**
     * Whether the folio activity last stopped for a configuration change, so that it is being
     * recreated rather than left.
     */
    private boolean _isFolioActivityChangingConfigurations = false;

    /**
     * Every event, from the track methods and from the monitors, ends here.
     */
    private final Signal.Handler<TrackEvent> _eventHandler = new Signal.Handler<TrackEvent>()
    {
        @Override
        public void onDispatch(TrackEvent event)
        {
            handOn(event);
        }
    };

    /**
     * Held here because SharedPreferences keeps its listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener _preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            if (_application.getString(R.string.pref_telemetry).equals(key))
            {
                _trackerEnabledSignal.dispatch(getTrackerEnabled());
            }
        }
    };

    @Inject
    public TrackerService(Application application, AnalyticsAppStartCloseMonitor appStartCloseMonitor,
            PreferencesService preferencesService, SettingsService settingsService, NetworkUtils networkUtils,
            SignalFactory signalFactory)
    {
        _application = application;
        _appStartCloseMonitor = appStartCloseMonitor;
        _preferencesService = preferencesService;
        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _trackerEnabledSignal = signalFactory.createSignal();

        _overlayStopMonitor = new OverlayStopMonitor(_eventHandler);
        _audioOverlayMonitor = new AudioOverlayMonitor(_eventHandler);
        _videoOverlayMonitor = new VideoOverlayMonitor(_eventHandler);

        _appStartCloseMonitor.initWithHandler(_eventHandler);
        _preferencesService.registerOnChangedListener(_preferenceListener);
        _application.registerActivityLifecycleCallbacks(new ActivityStartStopListener());
    }

    // ************************************************************************
    // Opt-in
    // ************************************************************************

    /**
     * Whether the user has opted in to usage tracking. False until the user answers.
     */
    public boolean getTrackerEnabled()
    {
        return _preferencesService.getBoolean(R.string.pref_telemetry, false);
    }

    /**
     * Dispatches the new opt-in state whenever the preference changes.
     */
    public Signal<Boolean> getTrackerEnabledSignal()
    {
        return _trackerEnabledSignal;
    }

    // ************************************************************************
    // Folio context
    // ************************************************************************

    public synchronized void setFolio(String folioId, String issueId, PurchaseType purchaseType,
            String subscriberId, String subscriberType, SupportedOrientations supportedOrientations)
    {
        _folioId = folioId;
        _issueId = issueId;
        _purchaseType = purchaseType;
        _subscriberId = subscriberId;
        _subscriberType = subscriberType;
        _folioSupportedOrientations = supportedOrientations;

        // A new folio starts without an article.
        setArticleInformation(null, false, -1, null);
    }

    public synchronized void setArticleInformation(String title, boolean isAdvertisement, int stackIndex,
            LayoutType layoutPolicy)
    {
        _stackTitle = title;
        _isAdvertisement = isAdvertisement;
        _stackIndex = stackIndex;
        _layoutPolicy = layoutPolicy;
        _screenIndex = -1;
    }

    /**
     * True when the folio activity last stopped because it is being recreated for a
     * configuration change, so the reader is not being left.
     */
    public synchronized boolean isFolioActivityRecreatedDueToChangingConfiguration()
    {
        return _isFolioActivityChangingConfigurations;
    }

    // ************************************************************************
    // Reading
    // ************************************************************************

    public synchronized void trackFolioContentView(int screenIndex)
    {
        _screenIndex = screenIndex;
        dispatch(createFolioEvent(TrackEventType.FOLIO_CONTENT_VIEW));
    }

    public synchronized void trackFolioEndOfArticleReached()
    {
        dispatch(createFolioEvent(TrackEventType.FOLIO_END_OF_ARTICLE));
    }

    // ************************************************************************
    // Overlays
    // ************************************************************************

    public synchronized void trackFolioOverlayView(String overlayId, OverlayType overlayType, int stackIndex,
            int screenIndex)
    {
        dispatch(createOverlayEvent(TrackEventType.FOLIO_OVERLAY_VIEW, overlayId, overlayType, stackIndex,
                screenIndex));
    }

    /**
     * The start is handed on, and the overlay is monitored until its stop. An audio overlay's
     * first start also gives an audio start.
     */
    public synchronized void trackFolioOverlayStarted(String overlayId, OverlayType overlayType, int stackIndex,
            int screenIndex, EngagementType engagementType, String triggeredByOverlayId,
            OverlayType triggeredByType)
    {
        try
        {
            TrackEvent event = createOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayId, overlayType,
                    stackIndex, screenIndex);
            event.engagementType = engagementType;
            event.triggeredByOverlayName = triggeredByOverlayId;
            event.triggeredByOverlayType = triggeredByType;
            if (triggeredByOverlayId != null)
            {
                // A start caused by another overlay takes the engagement of that overlay's start,
                // when it is known.
                EngagementType triggeringEngagement = getMonitor(triggeredByType)
                        .getEngagementTypeOfTriggeringOverlay(triggeredByOverlayId);
                if (triggeringEngagement != null)
                {
                    event.engagementType = triggeringEngagement;
                }
            }
            // A repeated start of a video keeps the engagement of its first start.
            _videoOverlayMonitor.updateEventFromStart(event);

            dispatch(event);
            getMonitor(overlayType).monitorOverlayStarted(event);
        }
        catch (RuntimeException e)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, e, "Could not track the start of overlay %s", overlayId);
        }
    }

    /**
     * Hands on the stop of a monitored overlay, carrying the properties of its start. A stop of an
     * overlay that was not started is dropped.
     */
    public synchronized void trackFolioOverlayStopped(String overlayId, OverlayType overlayType)
    {
        try
        {
            TrackEvent event = createFolioEvent(TrackEventType.FOLIO_OVERLAY_STOP);
            event.overlayName = overlayId;
            event.overlayType = overlayType;
            getMonitor(overlayType).monitorOverlayStopped(event);
        }
        catch (RuntimeException e)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, e, "Could not track the stop of overlay %s", overlayId);
        }
    }

    /**
     * A start of an overlay on the current article and screen, such as a tapped link. Such
     * overlays have no stop, so they are not monitored.
     */
    public synchronized void trackFolioOverlayStartedAtCurrentPosition(String overlayId, OverlayType overlayType)
    {
        TrackEvent event = createFolioEvent(TrackEventType.FOLIO_OVERLAY_START);
        event.overlayName = overlayId;
        event.overlayType = overlayType;
        event.engagementType = EngagementType.USER_INITIATED;
        dispatch(event);
    }

    // ************************************************************************
    // Video
    // ************************************************************************

    public synchronized void trackFolioVideoOverlayStarted(String overlayId, int stackIndex, int screenIndex,
            int videoLength, int videoPositionMillis)
    {
        TrackEvent event = createVideoEvent(TrackEventType.VIDEO_STARTED, overlayId, stackIndex, screenIndex,
                videoPositionMillis);
        event.videoLength = videoLength;
        dispatch(event);
    }

    /**
     * The video stop also stops the video overlay, if its start was tracked.
     */
    public synchronized void trackFolioVideoOverlayStopped(String overlayId, int stackIndex, int screenIndex,
            int videoPositionMillis)
    {
        try
        {
            TrackEvent event = createVideoEvent(TrackEventType.VIDEO_STOPPED, overlayId, stackIndex, screenIndex,
                    videoPositionMillis);
            dispatch(event);
            _videoOverlayMonitor.monitorOverlayStopped(event);
        }
        catch (RuntimeException e)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, e, "Could not track the stop of video %s", overlayId);
        }
    }

    public synchronized void trackFolioVideoOverlayPaused(String overlayId, int stackIndex, int screenIndex,
            int videoPositionMillis)
    {
        trackVideoMilestone(TrackEventType.VIDEO_PAUSED, overlayId, stackIndex, screenIndex, videoPositionMillis);
    }

    public synchronized void trackFolioVideoOverlayResumed(String overlayId, int stackIndex, int screenIndex,
            int videoPositionMillis)
    {
        trackVideoMilestone(TrackEventType.VIDEO_RESUMED, overlayId, stackIndex, screenIndex, videoPositionMillis);
    }

    /**
     * A pause or resume carries the properties of the video's start. Without a tracked start it is
     * dropped (the monitor logs it).
     */
    private void trackVideoMilestone(TrackEventType type, String overlayId, int stackIndex, int screenIndex,
            int videoPositionMillis)
    {
        try
        {
            TrackEvent start = _videoOverlayMonitor.getMilestoneVideoEvent(overlayId, type);
            if (start != null)
            {
                TrackEvent event = TrackEvent.duplicateEventWithAllProperties(start, type);
                event.stackId = String.valueOf(stackIndex);
                event.screenId = String.valueOf(screenIndex);
                event.videoPosition = videoPositionMillis;
                dispatch(event);
            }
        }
        catch (RuntimeException e)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, e, "Could not track %s of video %s", type, overlayId);
        }
    }

    // ************************************************************************
    // Links
    // ************************************************************************

    /**
     * @param overlayOrFolioId the id of the overlay holding the link, or for links outside a folio
     *                         (type APPLICATION) a folio id or null
     */
    public synchronized void trackURLClicks(String url, UrlDestination destination, String overlayOrFolioId,
            OverlayType overlayType)
    {
        TrackEvent event;
        if (overlayType == OverlayType.APPLICATION)
        {
            event = createEvent(TrackEventType.URL_CLICK);
            event.folioName = overlayOrFolioId;
        }
        else
        {
            event = createFolioEvent(TrackEventType.URL_CLICK);
            event.overlayName = overlayOrFolioId;
        }
        event.overlayType = overlayType;
        event.url = url;
        event.urlDestination = destination;
        dispatch(event);
    }

    // ************************************************************************
    // Purchases and custom events
    // ************************************************************************

    /**
     * @param price the store's formatted price, such as "$1.99"; used when no micros are given
     * @param priceAmountMicros the price in millionths, such as "1990000", or null
     * @param priceCurrencyCode such as "USD", or null to take it from the formatted price
     */
    public synchronized void trackFolioPurchase(TrackEventType type, PurchaseType purchaseType, String productId,
            String folioId, String issueId, String price, String priceAmountMicros, String priceCurrencyCode)
    {
        dispatch(createPurchaseEvent(type, purchaseType, productId, folioId, issueId, price, priceAmountMicros,
                priceCurrencyCode));
    }

    /**
     * A purchase event from page script, with its position and custom variables.
     */
    public synchronized void trackFolioPurchaseExtra(TrackEventType type, PurchaseType purchaseType,
            String productId, String folioId, String issueId, String price, String priceAmountMicros,
            String priceCurrencyCode, String screenId, String stackId, String stackTitle, String customVariable1,
            String customVariable2, String customVariable3, String customVariable4, String customVariable5,
            String customVariable6, String customVariable7, String customVariable8, String customVariable9,
            String customVariable10)
    {
        TrackEvent event = createPurchaseEvent(type, purchaseType, productId, folioId, issueId, price,
                priceAmountMicros, priceCurrencyCode);
        event.screenId = screenId;
        event.stackId = stackId;
        event.stackTitle = stackTitle;
        event.customVariables = new String[] { customVariable1, customVariable2, customVariable3, customVariable4,
                customVariable5, customVariable6, customVariable7, customVariable8, customVariable9,
                customVariable10 };
        dispatch(event);
    }

    /**
     * A custom event (CUSTOM_EVENT1 to CUSTOM_EVENT10) from page script.
     */
    public synchronized void trackCustom(TrackEventType type, String productId, String folioManifestId,
            String purchasePrice, String screenId, String stackId, String stackTitle, String customVariable1,
            String customVariable2, String customVariable3, String customVariable4, String customVariable5,
            String customVariable6, String customVariable7, String customVariable8, String customVariable9,
            String customVariable10)
    {
        TrackEvent event = createEvent(type);
        event.productId = productId;
        event.folioName = folioManifestId;
        event.price = purchasePrice;
        event.screenId = screenId;
        event.stackId = stackId;
        event.stackTitle = stackTitle;
        event.customVariables = new String[] { customVariable1, customVariable2, customVariable3, customVariable4,
                customVariable5, customVariable6, customVariable7, customVariable8, customVariable9,
                customVariable10 };
        dispatch(event);
    }

    // ************************************************************************
    // Downloads
    // ************************************************************************

    public synchronized void trackFolioDownloadStarted(String folioId, String issueId, PurchaseType purchaseType,
            String subscriberId, String subscriberType)
    {
        dispatch(createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_START, folioId, issueId, purchaseType,
                subscriberId, subscriberType));
    }

    public synchronized void trackFolioDownloadResume(String folioId)
    {
        TrackEvent event = createEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);
        event.folioName = folioId;
        dispatch(event);
    }

    public synchronized void trackFolioDownloadCompleted(String folioId, String issueId, PurchaseType purchaseType,
            String subscriberId, String subscriberType)
    {
        dispatch(createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE, folioId, issueId, purchaseType,
                subscriberId, subscriberType));
    }

    public synchronized void trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType)
    {
        TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL, folio);
        event.downloadErrorType = errorType;
        dispatch(event);
    }

    public synchronized void trackFolioDownloadCancelled(Folio folio)
    {
        dispatch(createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL, folio));
    }

    public synchronized void trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType errorType)
    {
        TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR, folio);
        event.downloadErrorType = errorType;
        dispatch(event);
    }

    public synchronized void trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState pathingState)
    {
        TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE, folio);
        event.downloadPathingState = pathingState;
        dispatch(event);
    }

    // ************************************************************************
    // Event building
    // ************************************************************************

    /**
     * An event with the app context only.
     */
    private TrackEvent createEvent(TrackEventType type)
    {
        TrackEvent event = new TrackEvent();
        if (type != null)
        {
            event.eventTypes.add(type);
        }
        // The monitors read the orientation of cached events, so it is never left null.
        event.orientation = AnalyticsOrientation.OTHER;
        try
        {
            event.networkStatus = NetworkType.getNetworkType(_networkUtils.getNetworkInfo());
            event.orientation = getCurrentOrientation();
            event.marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());
        }
        catch (RuntimeException e)
        {
            DpsLog.w(DpsLogCategory.ANALYTICS, e, "Could not read the app context of an event");
        }
        return event;
    }

    /**
     * An event with the current folio, article and screen. Its orientation follows the folio's
     * fixed orientation, if it has one.
     */
    private TrackEvent createFolioEvent(TrackEventType type)
    {
        TrackEvent event = createEvent(type);
        event.folioName = _folioId;
        event.issueId = _issueId;
        event.purchaseType = _purchaseType;
        event.subscriberId = _subscriberId;
        event.subscriberType = _subscriberType;
        event.folioSupportedOrientations = _folioSupportedOrientations;
        event.orientation = AnalyticsEventHelper.getOrientationForFolio(_folioSupportedOrientations, event.orientation);
        if (_stackIndex >= 0)
        {
            event.stackId = String.valueOf(_stackIndex);
            event.stackTitle = _stackTitle;
            event.isAdvertisement = _isAdvertisement;
            event.layoutPolicy = _layoutPolicy;
        }
        if (_screenIndex >= 0)
        {
            event.screenId = String.valueOf(_screenIndex);
        }
        return event;
    }

    /**
     * A folio event for an overlay at the given article and screen. The article's title and layout
     * are filled only when that article is the current one.
     */
    private TrackEvent createOverlayEvent(TrackEventType type, String overlayId, OverlayType overlayType,
            int stackIndex, int screenIndex)
    {
        TrackEvent event = createFolioEvent(type);
        if (stackIndex != _stackIndex)
        {
            event.stackTitle = null;
            event.isAdvertisement = false;
            event.layoutPolicy = null;
        }
        event.stackId = String.valueOf(stackIndex);
        event.screenId = String.valueOf(screenIndex);
        event.overlayName = overlayId;
        event.overlayType = overlayType;
        return event;
    }

    private TrackEvent createVideoEvent(TrackEventType type, String overlayId, int stackIndex, int screenIndex,
            int videoPositionMillis)
    {
        TrackEvent event = createOverlayEvent(type, overlayId, OverlayType.VIDEO, stackIndex, screenIndex);
        event.videoPosition = videoPositionMillis;
        // Video events take the engagement of the video overlay's start.
        return _videoOverlayMonitor.updateEventFromStart(event);
    }

    private TrackEvent createPurchaseEvent(TrackEventType type, PurchaseType purchaseType, String productId,
            String folioId, String issueId, String price, String priceAmountMicros, String priceCurrencyCode)
    {
        TrackEvent event = createEvent(type);
        event.purchaseType = purchaseType;
        event.productId = productId;
        event.folioName = folioId;
        event.issueId = issueId;
        event.units = 1;
        try
        {
            if (!Strings.isNullOrEmpty(priceAmountMicros))
            {
                event.price = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceAmountMicros);
            }
            else if (!Strings.isNullOrEmpty(price))
            {
                event.price = AnalyticsEventHelper.getPriceFromFormattedPrice(price);
            }

            if (!Strings.isNullOrEmpty(priceCurrencyCode))
            {
                event.priceCurrencyCode = priceCurrencyCode;
            }
            else if (!Strings.isNullOrEmpty(price))
            {
                event.priceCurrencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);
            }
        }
        catch (RuntimeException e)
        {
            DpsLog.w(DpsLogCategory.ANALYTICS, e, "Could not read the price %s (%s micros)", price, priceAmountMicros);
        }
        return event;
    }

    private TrackEvent createDownloadEvent(TrackEventType type, String folioId, String issueId,
            PurchaseType purchaseType, String subscriberId, String subscriberType)
    {
        TrackEvent event = createEvent(type);
        event.folioName = folioId;
        event.issueId = issueId;
        event.purchaseType = purchaseType;
        event.subscriberId = subscriberId;
        event.subscriberType = subscriberType;
        return event;
    }

    private TrackEvent createDownloadEvent(TrackEventType type, Folio folio)
    {
        return createDownloadEvent(type, folio.getId(), folio.getIssueId(),
                PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(),
                folio.getSubscriberType());
    }

    private OverlayStopMonitor getMonitor(OverlayType overlayType)
    {
        if (overlayType == OverlayType.AUDIO)
        {
            return _audioOverlayMonitor;
        }
        else if (overlayType == OverlayType.VIDEO)
        {
            return _videoOverlayMonitor;
        }
        return _overlayStopMonitor;
    }

    /**
     * The device orientation, flipped when the display is turned by 180 or 270 degrees.
     */
    private AnalyticsOrientation getCurrentOrientation()
    {
        WindowManager windowManager = (WindowManager) _application.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager != null ? windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        boolean isFlipped = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
        switch (_application.getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                return isFlipped ? AnalyticsOrientation.PORTRAIT_FLIPPED : AnalyticsOrientation.PORTRAIT;
            case Configuration.ORIENTATION_LANDSCAPE:
                return isFlipped ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE;
            default:
                return AnalyticsOrientation.OTHER;
        }
    }

    // ************************************************************************
    // Handing on
    // ************************************************************************

    private void dispatch(TrackEvent event)
    {
        _eventHandler.onDispatch(event);
    }

    /**
     * Hands the event to the log, if the user has opted in. Before the app close, every overlay
     * still open is stopped.
     */
    private synchronized void handOn(TrackEvent event)
    {
        try
        {
            if (event.eventTypes.contains(TrackEventType.APP_CLOSE))
            {
                _overlayStopMonitor.dispatchOverlayStoppedEvents(event);
                _audioOverlayMonitor.dispatchOverlayStoppedEvents(event);
                _videoOverlayMonitor.dispatchOverlayStoppedEvents(event);
            }

            if (!getTrackerEnabled())
            {
                return;
            }

            String products = AnalyticsEventHelper.getProductsString(event);
            DpsLog.i(DpsLogCategory.ANALYTICS, "%s | context: %s%s | %s", AnalyticsEventHelper.getOmniturePageName(event),
                    AnalyticsEventHelper.getEventContext(event), products != null ? " | products: " + products : "",
                    event);
        }
        catch (RuntimeException e)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, e, "Could not hand on the event %s", event.getName());
        }
    }

    // ************************************************************************
    // Activity start and stop
    // ************************************************************************

    private TrackEvent createActivityEvent(Activity activity)
    {
        TrackEvent event = createEvent(null);
        event.activity = activity;
        event.activityClassName = activity.getClass().getName();
        event.isChangingConfigurations = activity.isChangingConfigurations();
        return event;
    }

    private synchronized void onActivityStarted(Activity activity)
    {
        try
        {
            _appStartCloseMonitor.monitorActivityStarted(createActivityEvent(activity));
        }
        catch (RuntimeException e)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, e, "Could not track the start of %s", activity);
        }
    }

    private synchronized void onActivityStopped(Activity activity)
    {
        try
        {
            if (activity instanceof FolioActivity)
            {
                _isFolioActivityChangingConfigurations = activity.isChangingConfigurations();
            }
            _appStartCloseMonitor.monitorActivityStopped(createActivityEvent(activity));
        }
        catch (RuntimeException e)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, e, "Could not track the stop of %s", activity);
        }
    }

    private class ActivityStartStopListener implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityStarted(Activity activity)
        {
            TrackerService.this.onActivityStarted(activity);
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            TrackerService.this.onActivityStopped(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
        }
    }
}
