package issf.issfnews.android.purchasing;

import appstore.AppStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's link to the Amazon Appstore: asks it to sell a product and reads the items the user
 * owns and the items on sale.
 */
public class AmazonPurchasingManager
{
    public AmazonPurchasingManager()
    {
    }

    public AppStore.Answer purchase(String sku)
    {
        return AppStore.purchase(sku);
    }

    /**
     * The store's receipts of the owned items, each with the user it belongs to.
     */
    public List<AppStore.Purchase> getOwnedItems()
    {
        List<AppStore.Purchase> owned = new ArrayList<AppStore.Purchase>();
        for (AppStore.Purchase purchase : AppStore.getPurchases())
        {
            if (purchase.amazonReceipt != null)
            {
                owned.add(purchase);
            }
        }
        return owned;
    }

    /**
     * The store's details of those of the given items that it sells.
     */
    public List<AppStore.Product> getItemData(List<String> skus)
    {
        List<AppStore.Product> items = new ArrayList<AppStore.Product>();
        for (AppStore.Product product : AppStore.getProducts())
        {
            if (skus.contains(product.sku))
            {
                items.add(product);
            }
        }
        return items;
    }
}
