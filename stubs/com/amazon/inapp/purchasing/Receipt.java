// Stand-in for the Amazon in-app purchasing SDK's Receipt (com.amazon.inapp.purchasing.Receipt),
// which can't be had here. A plain holder of what the store reports for an owned item; only a test
// makes one (see appstore.AppStore).
package com.amazon.inapp.purchasing;

public class Receipt
{
    private final String _sku;
    private final Item.ItemType _itemType;
    private final String _purchaseToken;
    private final SubscriptionPeriod _subscriptionPeriod;

    /**
     * @param subscriptionPeriod the period of a SUBSCRIPTION item, otherwise null
     */
    public Receipt(String sku, Item.ItemType itemType, String purchaseToken, SubscriptionPeriod subscriptionPeriod)
    {
        _sku = sku;
        _itemType = itemType;
        _purchaseToken = purchaseToken;
        _subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku()
    {
        return _sku;
    }

    public Item.ItemType getItemType()
    {
        return _itemType;
    }

    public String getPurchaseToken()
    {
        return _purchaseToken;
    }

    public SubscriptionPeriod getSubscriptionPeriod()
    {
        return _subscriptionPeriod;
    }
}
