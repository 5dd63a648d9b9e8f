/*
 * Adapts Google Play, reached through AppStore's static calls, to PurchasingService, and sends
 * problems to the injected LoggingService through logError. purchase maps the store's answer to a
 * Response and, on success, finds the new receipt by rebuilding every receipt and matching the
 * product id. getReceipts turns each owned purchase with Google purchase data into a Receipt,
 * skipping any that fail to parse. getProducts filters the store's catalogue by id.
 */
package issf.issfnews.android.purchasing;

import appstore.AppStore;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.logging.LoggingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Purchasing through Google Play. Receipts are made from the store's signed purchase data and its
 * signature; the signature is checked by the entitlement server, not here. Failed purchases and
 * unreadable receipts are reported to the logging service.
 */
public class GooglePurchasingService implements PurchasingService
{
    private final LoggingService _loggingService;

    public GooglePurchasingService(LoggingService loggingService)
    {
        _loggingService = loggingService;
    }

    /**
     * The store takes no developer payload.
     */
    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload)
    {
        AppStore.Answer answer = AppStore.purchase(productId);
        DpsLog.i(DpsLogCategory.PURCHASING, "Store answered %s to the purchase of %s", answer, productId);

        switch (answer)
        {
            case PURCHASED:
                // The receipt comes from rereading every owned purchase; if the new purchase's
                // data fails to parse, getReceipts has already reported CANNOT_ADD_RECEIPT, and
                // this branch then reports CANNOT_FIND_RECEIPT as well.
                Receipt receipt = findReceipt(productId);
                if (receipt == null)
                {
                    logError(LoggingService.ClientEvent.VIEWER_RECEIPT_ERROR,
                            LoggingService.ClientEventErrorType.MISSING_DATA,
                            LoggingService.ClientEventUnderlyingReason.CANNOT_FIND_RECEIPT, productId);
                    return new PurchaseResponse(Response.ERROR, null);
                }
                return new PurchaseResponse(Response.OK, receipt);

            // Already owning the item is not treated as a failure, so nothing is sent to the
            // logging service.
            case ALREADY_OWNED:
                return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);

            // The failure cases share the event VIEWER_FOLIOPURCHASE_ERROR and differ only in
            // error type and reason, which is what tells an unknown product from a billing outage
            // or any other failure.
            case ITEM_UNAVAILABLE:
                logError(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR,
                        LoggingService.ClientEventErrorType.UNCATELOGED,
                        LoggingService.ClientEventUnderlyingReason.MISSING_PURCHASE_INFO, productId);
                return new PurchaseResponse(Response.ITEM_UNAVAILABLE, null);

            case BILLING_UNAVAILABLE:
                logError(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR,
                        LoggingService.ClientEventErrorType.UNAVAILABLE,
                        LoggingService.ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE, productId);
                return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);

            default:
                logError(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR,
                        LoggingService.ClientEventErrorType.FAILURE_RESPONSE,
                        LoggingService.ClientEventUnderlyingReason.PURCHASE_FAILED, productId);
                return new PurchaseResponse(Response.ERROR, null);
        }
    }

    /**
     * Owned purchases whose data cannot be read are left out and reported.
     */
    @Override
    public List<Receipt> getReceipts()
    {
        List<Receipt> receipts = new ArrayList<Receipt>();
        for (AppStore.Purchase purchase : AppStore.getPurchases())
        {
            // Purchases without Google purchase data yield no receipt and are passed over
            // silently, unlike unreadable data.
            if (purchase.purchaseData == null)
            {
                continue;
            }
            // Each purchase is parsed on its own, so a bad entry costs only its own receipt: with
            // three purchases where the second fails, the list holds the first and third.
            try
            {
                receipts.add(new Receipt(purchase.purchaseData, purchase.signature));
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // The raw data goes both to the debug log, with the exception, and into the
                // report's message.
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable purchase data: %s", purchase.purchaseData);
                logError(LoggingService.ClientEvent.VIEWER_RECEIPT_ERROR,
                        LoggingService.ClientEventErrorType.JSON_PARSE,
                        LoggingService.ClientEventUnderlyingReason.CANNOT_ADD_RECEIPT, purchase.purchaseData);
            }
        }
        return receipts;
    }

    @Override
    public List<Product> getProducts(List<String> productIds)
    {
        List<Product> products = new ArrayList<Product>();
        // Results keep the store's order, and ids the store does not sell are left out.
        for (AppStore.Product product : AppStore.getProducts())
        {
            if (productIds.contains(product.sku))
            {
                products.add(new Product(product.sku, product.price, product.priceAmountMicros,
                        product.priceCurrencyCode, product.description));
            }
        }
        return products;
    }

    /**
     * Returns the first match in getReceipts order, or null; each call reparses every owned
     * purchase and so may send parse reports again.
     */
    private Receipt findReceipt(String productId)
    {
        for (Receipt receipt : getReceipts())
        {
            if (receipt.productId.equals(productId))
            {
                return receipt;
            }
        }
        return null;
    }

    private void logError(LoggingService.ClientEvent event, LoggingService.ClientEventErrorType errorType,
            LoggingService.ClientEventUnderlyingReason reason, String message)
    {
        // The message is the product id for purchase problems and the raw purchase data for parse
        // problems; each call builds and sends a fresh entry.
        LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
        payload.message = message;
        _loggingService.createLogBuilder()
                .setClientEvent(event)
                .setClientEventErrorType(errorType)
                .setClientEventUnderlyingReason(reason)
                .setPayload(payload)
                .send();
    }
}
