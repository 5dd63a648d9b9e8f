/*
 * Holds one store purchase in a single immutable shape, whatever store sold it. Each of the three
 * constructors fills the shared fields and its own store's fields, and sets every other field to
 * null or false. marketplace records which constructor ran, and toString uses it to pick the
 * serialized form for that store. Callers should check marketplace before relying on any
 * store-specific field.
 */
package issf.issfnews.android.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Normalized purchase receipt bundle for Google,
 * Amazon, and Samsung receipts.
 */
public class Receipt
{
	/**
	 * Google receipts are always SINGLE; only the Amazon and Samsung constructors can set
	 * SUBSCRIPTION.
	 */
	public final Product.Type type;
	public final Marketplace marketplace;
	public final String productId;
	public final String purchaseToken;
	public final String userId;
	public final Date subscriptionStartDate;
	public final Date subscriptionEndDate;
	
	public final String googleOrderId;
	public final String googleSignature;
	public final String googlePackageName;
	public final Date googlePurchaseTime;
	public final State googlePurchaseState;
	public final String googlePayload;
	public final String googleOriginalJson;
	
	public final String samsungDeviceId;
	public final String samsungPublisherId;
	public final String samsungProductId;
	public final boolean samsungIsTest;
	
	/**
	 * Maps the integer read from the purchaseState key of the Google JSON to a name; 0, 1 and 2
	 * are the only accepted values.
	 */
	public enum State
	{
		PURCHASED(0),
		CANCELLED(1),
		REFUNDED(2);
		
		private final int _state;
		
		State(int state)
		{
			_state = state;
		}
		
		public int toInt()
		{
			return _state;
		}
		
		public static State fromInt(int state)
		{
			// Linear scan: fromInt(2) returns REFUNDED, while fromInt(3) matches nothing and falls
			// through to the exception.
			for (State s : State.values())
			{
				if (s.toInt() == state)
				{
					return s;
				}
			}
			
			throw new IllegalArgumentException("Unknown purchase state");
		}
	}
	
	/**
	 * Creates a normalized {@link Receipt} for Google purchases.
	 * @param signedData The signed data
	 * @param signature The signature
	 * @throws JSONException
	 */
	public Receipt(String signedData, String signature) throws JSONException
	{
		marketplace = Marketplace.GOOGLE;
		googleOriginalJson = signedData;
		googleSignature = signature;
		
		// Throws JSONException if signedData is not a JSON object. The opt getters below never
		// throw and return an empty string or zero for missing keys.
		JSONObject jso = new JSONObject(googleOriginalJson);
		productId = jso.optString("productId");
		purchaseToken = jso.optString("purchaseToken");
		googleOrderId = jso.optString("orderId");
		googlePackageName = jso.optString("packageName");
		// A missing purchaseTime reads as 0, which gives the epoch date rather than null.
		googlePurchaseTime = new Date(jso.optLong("purchaseTime"));
		// A missing purchaseState reads as 0 and becomes PURCHASED; any value other than 0, 1 or 2
		// makes this constructor throw IllegalArgumentException.
		googlePurchaseState = State.fromInt(jso.optInt("purchaseState"));
		googlePayload = jso.optString("developerPayload");

		userId = null;
		type = Product.Type.SINGLE;
		subscriptionStartDate = null;
		subscriptionEndDate = null;
		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
	}
	
	/**
	 * Creates a normalized {@link Receipt} for Amazon purchases.
	 * @param amazonReceipt Amazon {@link com.amazon.inapp.purchasing.Receipt} details
	 * @param userId The Amazon user id
	 * @throws IllegalArgumentException
	 */
	public Receipt(com.amazon.inapp.purchasing.Receipt amazonReceipt, String userId) throws IllegalArgumentException
	{
		if (amazonReceipt == null)
		{
			throw new IllegalArgumentException("receipt should not be null");
		}

		marketplace = Marketplace.AMAZON;
		this.userId = userId;
		purchaseToken = amazonReceipt.getPurchaseToken();
		productId = amazonReceipt.getSku();
		
		// The period dates are read only for subscription items; other item types leave both dates
		// null.
		if(amazonReceipt.getItemType() == Item.ItemType.SUBSCRIPTION)
		{
			type = Product.Type.SUBSCRIPTION;
			subscriptionStartDate = amazonReceipt.getSubscriptionPeriod().getStartDate();
			subscriptionEndDate = amazonReceipt.getSubscriptionPeriod().getEndDate();
		}
		else
		{
			type = Product.Type.SINGLE;
			subscriptionStartDate = null;
			subscriptionEndDate = null;
		}
		
		googleOrderId = null;		
		googleSignature = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		googleOriginalJson = null;
		
		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
	}
	
	/**
	 * Creates a normalized {@link Receipt} for Samsung purchases.
	 * @param receipt Samsung {@link Bundle} 
	 * @throws IllegalArgumentException
	 */
	public Receipt(Bundle receipt)
	{
		if (receipt == null)
		{
			throw new IllegalArgumentException("receipt should not be null");
		}
		
		marketplace = Marketplace.SAMSUNG;
		
		// Bundle returns null for absent string keys and false or 0 for absent boolean and int
		// keys, so a sparse bundle still builds a receipt; an absent orderType reads as 0 and
		// yields SINGLE.
		productId = receipt.getString("adobeProductId");
		purchaseToken = receipt.getString("purchaseId");
		userId = receipt.getString("userId");
		samsungDeviceId = receipt.getString("deviceId");
		samsungIsTest = receipt.getBoolean("isTest");
		samsungPublisherId = receipt.getString("publisherId");
		samsungProductId = receipt.getString("samsungProductId");
		
		// Order type 4 marks a subscription
		if (receipt.getInt("orderType") == 4)
		{
			type = Product.Type.SUBSCRIPTION;
		}
		else
		{
			type = Product.Type.SINGLE;
		}
		
		subscriptionStartDate = null;
		subscriptionEndDate = null;
		googleOrderId = null;
		googleSignature = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		googleOriginalJson = null;
	}
	
	/**
	 * Generates a string representation of the receipt.
	 */
	@Override
	public String toString()
	{
		// Google yields JSON with the original signed data and signature, and Amazon yields JSON
		// with token and user id. Samsung yields Base64 of JSON rebuilt with the keys the
		// constructor reads. Any other marketplace or an encoding error returns an empty string.
		JSONObject receipt = new JSONObject();
		final String result;
		
		try
		{
			if (marketplace == Marketplace.GOOGLE)
			{
				receipt.put("signedData", googleOriginalJson);
				receipt.put("signature", googleSignature);
				return receipt.toString();
			}
			else if (marketplace == Marketplace.AMAZON)
			{
				receipt.put("purchaseToken", purchaseToken);
				receipt.put("userId", userId);
				return receipt.toString();
			}
			else if (marketplace == Marketplace.SAMSUNG)
			{
				receipt.put("adobeProductId", productId);
				receipt.put("purchaseId", purchaseToken);
				receipt.put("userId", userId);
				// Writes 4 for subscriptions and 1 for everything else, so a Samsung order type
				// other than 4 does not round-trip; for example, 2 is written back as 1.
				receipt.put("orderType", (type == Product.Type.SUBSCRIPTION) ? 4 : 1);
				receipt.put("deviceId", samsungDeviceId);
				receipt.put("publisherId", samsungPublisherId);
				receipt.put("samsungProductId", samsungProductId);
				receipt.put("isTest", samsungIsTest);
				// Base64.DEFAULT inserts line breaks into long output, so the returned string can
				// span several lines.
				result = Base64.encodeToString(receipt.toString().getBytes("UTF-8"), Base64.DEFAULT);
				return result;
			}
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
		}
		catch (UnsupportedEncodingException e)
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);	
		}

		return "";
	}
}
