package issf.issfnews.android.purchasing;

/**
 * A product as the store describes it: the price strings are the store's own, for display and for
 * analytics, and are not parsed here.
 */
public class Product
{
	/**
	 * What a purchase of the product gives: one folio, or a time-limited subscription.
	 */
	public enum Type
	{
		SINGLE,
		SUBSCRIPTION
	}

	public final String id;
	public final String price;
	public final String priceAmountMicros;
	public final String priceCurrencyCode;
	public final String description;

	public Product(String id, String price, String priceAmountMicros, String priceCurrencyCode, String description)
	{
		this.id = id;
		this.price = price;
		this.priceAmountMicros = priceAmountMicros;
		this.priceCurrencyCode = priceCurrencyCode;
		this.description = description;
	}
}
