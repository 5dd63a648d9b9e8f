package issf.issfnews.android.analytics;

/**
 * How an overlay came to start: on its own (auto play, a timer, the page coming into view) or by a
 * user's tap.
 */
public enum EngagementType
{
    AUTO_STARTED,
    USER_INITIATED
}
