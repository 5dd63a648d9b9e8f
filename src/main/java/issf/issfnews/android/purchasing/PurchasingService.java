package issf.issfnews.android.purchasing;

import com.google.common.base.MoreObjects;

import java.util.List;

/**
 * An app store's in-app purchasing. The calls block until the store answers, so they must not be
 * made on the UI thread.
 */
public interface PurchasingService
{
    /**
     * The outcome of a purchase request.
     */
    enum Response
    {
        OK,
        ITEM_ALREADY_OWNED,
        ITEM_UNAVAILABLE,
        BILLING_UNAVAILABLE,
        ERROR
    }

    /**
     * The outcome of a purchase and, when it is OK, the receipt of the purchase.
     */
    class PurchaseResponse
    {
        public Response response;
        public Receipt receipt;

        public PurchaseResponse(Response response, Receipt receipt)
        {
            this.response = response;
            this.receipt = receipt;
        }

        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
                    .add("response", response)
                    .add("receipt", receipt)
                    .toString();
        }
    }

    /**
     * Buys the product in the store's own purchase flow, started from the given activity. Never
     * returns null.
     */
    PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload);

    /**
     * The receipts of everything the user owns in the store.
     */
    List<Receipt> getReceipts() throws InterruptedException;

    /**
     * The store's details of those of the given products that it sells.
     */
    List<Product> getProducts(List<String> productIds) throws InterruptedException;
}
