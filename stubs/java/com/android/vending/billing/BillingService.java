// Stand-in for Google Play's billing service, bound by the host: keeps the purchases it records in memory, signs
// each with its own RSA key, and answers unpaid (the buy screen comes back cancelled) unless a test sets paid_.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

public class BillingService extends Service
{
	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	public boolean paid_ = false;

	private KeyPair keys_;
	// by sku
	private final LinkedHashMap<String, String[]> purchases_ = new LinkedHashMap<String, String[]>();

	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			keys_ = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// base64, as an app passes it to its billing helper
	public String getPublicKey()
	{
		return Base64.encodeToString(keys_.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	// records the purchase: its data (JSON), signature and token
	private String[] recordPurchase(String sku, String developerPayload)
	{
		try
		{
			String token = UUID.randomUUID().toString();
			String json = new JSONObject().put("productId", sku).put("developerPayload", developerPayload).put("purchaseToken", token).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys_.getPrivate());
			signer.update(json.getBytes());
			String[] purchase = new String[] { json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP), token };
			purchases_.put(sku, purchase);
			return purchase;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new IInAppBillingService.Stub()
		{
			public int isBillingSupported(int apiVersion, String packageName, String type)
			{
				// Only API version 3 counts as supported here, whereas Google Play also accepts
				// later versions; package name and type are ignored.
				return apiVersion == 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			{
				// the buy screen's result carries the service's answer: cancelled unless paid
				Intent screen = new Intent("com.android.vending.billing.BUY").putExtra("RESPONSE_CODE", paid_ ? RESULT_OK : RESULT_USER_CANCELED);
				if (paid_)
				{
					// The purchase is recorded and signed before the buy screen is shown, and an
					// unconsumed sku is simply bought again, where Google Play answers 7, item
					// already owned.
					String[] purchase = recordPurchase(sku, developerPayload);
					screen.putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
				}
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
				return answer;
			}

			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			{
				ArrayList<String> data = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				for (String[] purchase : purchases_.values())
				{
					data.add(purchase[0]);
					signatures.add(purchase[1]);
				}
				// This bundle lacks the sku list and continuation token that Google Play adds.
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return answer;
			}

			public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
			{
				return purchases_.values().removeIf(purchase -> purchase[2].equals(purchaseToken)) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		};
	}
} // BillingService
