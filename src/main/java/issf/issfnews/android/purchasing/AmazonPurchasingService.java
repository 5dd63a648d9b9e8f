/*
 * Adapts the Amazon Appstore to PurchasingService, with every store call going through the
 * injected AmazonPurchasingManager. purchase maps the store's answer to a Response. On success it
 * finds the new receipt by rebuilding all receipts and matching the product id, so the owned items
 * must already include the purchase when the store answers PURCHASED, or the caller gets ERROR.
 */
package issf.issfnews.android.purchasing;

import appstore.AppStore;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchasing through the Amazon Appstore, by way of the AmazonPurchasingManager. Receipts carry
 * the store's purchase token and user id, which the entitlement server checks.
 */
public class AmazonPurchasingService implements PurchasingService
{
    private final AmazonPurchasingManager _manager;

    public AmazonPurchasingService(AmazonPurchasingManager manager)
    {
        _manager = manager;
    }

    /**
     * The store takes no developer payload.
     */
    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload)
    {
        AppStore.Answer answer = _manager.purchase(productId);
        DpsLog.i(DpsLogCategory.PURCHASING, "Store answered %s to the purchase of %s", answer, productId);

        switch (answer)
        {
            case PURCHASED:
                // The answer carries no receipt, so owned items are read again and the first
                // receipt whose productId matches is returned; with several matches, the earliest
                // in the store's order wins.
                for (Receipt receipt : getReceipts())
                {
                    if (receipt.productId.equals(productId))
                    {
                        return new PurchaseResponse(Response.OK, receipt);
                    }
                }
                DpsLog.e(DpsLogCategory.PURCHASING, "No receipt for the purchase of %s", productId);
                return new PurchaseResponse(Response.ERROR, null);

            case ALREADY_OWNED:
                return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);

            case ITEM_UNAVAILABLE:
                return new PurchaseResponse(Response.ITEM_UNAVAILABLE, null);

            case BILLING_UNAVAILABLE:
                return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);

            // Any other answer maps to ERROR with no receipt.
            default:
                return new PurchaseResponse(Response.ERROR, null);
        }
    }

    @Override
    public List<Receipt> getReceipts()
    {
        List<Receipt> receipts = new ArrayList<Receipt>();
        for (AppStore.Purchase item : _manager.getOwnedItems())
        {
            // The manager has already dropped purchases without an Amazon receipt, so every
            // Receipt here gets a non-null token; the user id is passed on as the store gives it.
            receipts.add(new Receipt(item.amazonReceipt, item.amazonUserId));
        }
        return receipts;
    }

    @Override
    public List<Product> getProducts(List<String> productIds)
    {
        List<Product> products = new ArrayList<Product>();
        // Results follow the store's product order, not the order of productIds, and ids the store
        // does not sell are dropped: asking for [a, c] when the store lists b, a gives just a.
        for (AppStore.Product item : _manager.getItemData(productIds))
        {
            products.add(new Product(item.sku, item.price, item.priceAmountMicros, item.priceCurrencyCode,
                    item.description));
        }
        return products;
    }
}
