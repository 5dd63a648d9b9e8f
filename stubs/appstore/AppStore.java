// Stand-in for the device's app store (the Google Play and Amazon Appstore billing services), which
// can't be had here. It answers unpaid: billing unavailable, nothing owned, nothing on sale. Only a
// test's own call to one of the setters below gives another answer. It holds no key and signs
// nothing: purchase data and signatures are whatever the test hands in.
package appstore;

import java.util.ArrayList;
import java.util.List;

public final class AppStore
{
    /**
     * The store's answer to a purchase request.
     */
    public enum Answer
    {
        PURCHASED,
        ALREADY_OWNED,
        ITEM_UNAVAILABLE,
        BILLING_UNAVAILABLE,
        FAILED
    }

    /**
     * A product on sale, as the store describes it.
     */
    public static final class Product
    {
        public final String sku;
        public final String price;
        public final String priceAmountMicros;
        public final String priceCurrencyCode;
        public final String description;

        public Product(String sku, String price, String priceAmountMicros, String priceCurrencyCode,
                String description)
        {
            this.sku = sku;
            this.price = price;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.description = description;
        }
    }

    /**
     * An owned purchase, in the form one of the two stores reports it.
     */
    public static final class Purchase
    {
        /**
         * Google form: the signed purchase data (JSON with productId, purchaseToken, orderId,
         * packageName, purchaseTime, purchaseState, developerPayload) and its signature.
         */
        public final String purchaseData;
        public final String signature;
        /**
         * Amazon form: the store's receipt and the user it belongs to.
         */
        public final com.amazon.inapp.purchasing.Receipt amazonReceipt;
        public final String amazonUserId;

        private Purchase(String purchaseData, String signature, com.amazon.inapp.purchasing.Receipt amazonReceipt,
                String amazonUserId)
        {
            this.purchaseData = purchaseData;
            this.signature = signature;
            this.amazonReceipt = amazonReceipt;
            this.amazonUserId = amazonUserId;
        }

        public static Purchase google(String purchaseData, String signature)
        {
            return new Purchase(purchaseData, signature, null, null);
        }

        public static Purchase amazon(com.amazon.inapp.purchasing.Receipt receipt, String userId)
        {
            return new Purchase(null, null, receipt, userId);
        }
    }

    private static Answer _purchaseAnswer = Answer.BILLING_UNAVAILABLE;
    private static final List<Purchase> _purchases = new ArrayList<Purchase>();
    private static final List<Product> _products = new ArrayList<Product>();

    private AppStore()
    {
    }

    /**
     * Asks the store to sell the product. The answer is BILLING_UNAVAILABLE unless a test set
     * another; a PURCHASED answer leaves the purchase among the owned ones only if the test added
     * it there.
     */
    public static synchronized Answer purchase(String sku)
    {
        return _purchaseAnswer;
    }

    /**
     * The owned purchases; empty unless a test added some.
     */
    public static synchronized List<Purchase> getPurchases()
    {
        return new ArrayList<Purchase>(_purchases);
    }

    /**
     * The products on sale; empty unless a test added some.
     */
    public static synchronized List<Product> getProducts()
    {
        return new ArrayList<Product>(_products);
    }

    // For tests only.

    public static synchronized void setPurchaseAnswer(Answer answer)
    {
        _purchaseAnswer = answer;
    }

    public static synchronized void addPurchase(Purchase purchase)
    {
        _purchases.add(purchase);
    }

    public static synchronized void addProduct(Product product)
    {
        _products.add(product);
    }

    /**
     * Back to the unpaid answers.
     */
    public static synchronized void reset()
    {
        _purchaseAnswer = Answer.BILLING_UNAVAILABLE;
        _purchases.clear();
        _products.clear();
    }
}
