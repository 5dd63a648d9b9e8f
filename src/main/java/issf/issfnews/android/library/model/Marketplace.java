package issf.issfnews.android.library.model;

/**
 * The marketplaces known to the application.
 */
public enum Marketplace
{
    AMAZON,
    GOOGLE,
    SAMSUNG,
    /**
     * NONE covers the case of no known marketplace.
     */
    NONE
}
