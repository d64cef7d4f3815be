/*
 * Wraps the billing service binder. startSetup binds to the Play Store's billing service and
 * reports isBillingSupported. launchPurchaseFlow opens the buy screen, whose result must be passed
 * to handleActivityResult. queryInventoryAsync and consumeAsync post their binder calls to the
 * main looper and answer through listeners. service_ is null until the connection arrives, and
 * again after dispose or a disconnect, so the purchase, query and consume calls need setup to have
 * finished. Only one purchase flow is tracked at a time.
 */
package com.talrolio.quell.library.googlePlayBilling3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play in-app billing (API 3, managed items) over the IInAppBillingService binder. Every
 * purchase is checked against the app's public key before it is reported.
 */
public class IabHelper
{
	private static final String TAG = "IabHelper";

	// the billing service's response codes, then the helper's own
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * IabResult.isSuccess treats every code but 0 as failure, so all of these helper codes count
	 * as failures.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context_;
	private final String base64PublicKey_;
	/**
	 * Bound to the main looper, so the async query and consume run their binder call and their
	 * listener on the main thread, after the current message finishes.
	 */
	private final Handler mainHandler_ = new Handler(Looper.getMainLooper());
	private boolean debugLog_ = false;
	private IInAppBillingService service_;
	private ServiceConnection serviceConnection_;
	/**
	 * Set only once a buy intent is obtained. A null purchaseListener_ means no flow is pending.
	 */
	private int purchaseRequestCode_;
	private OnIabPurchaseFinishedListener purchaseListener_;

	public IabHelper(Context context, String base64PublicKey)
	{
		context_ = context.getApplicationContext();
		base64PublicKey_ = base64PublicKey;
	} // IabHelper

	public void enableDebugLogging(boolean enable)
	{
		debugLog_ = enable;
	} // enableDebugLogging

	private void logDebug(String message)
	{
		if (debugLog_)
			Log.d(TAG, message);
	} // logDebug

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When no service answers the bind intent, setup fails at once with BILLING_UNAVAILABLE
		// and no connection is kept, so dispose has nothing to unbind.
		if (context_.getPackageManager().queryIntentServices(intent, 0).isEmpty())
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service on the device"));
			return;
		}
		serviceConnection_ = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				service_ = IInAppBillingService.Stub.asInterface(binder);
				try
				{
					// The listener receives the service's own code for in-app items at API 3. A
					// non-zero code means failure, yet the binding stays in place.
					int response = service_.isBillingSupported(API_VERSION, context_.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, "Billing v3 support"));
				}
				catch (RemoteException e)
				{
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Setup failed: " + e));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// service_ is set again in onServiceConnected if the system reconnects.
				service_ = null;
			}
		};
		context_.bindService(intent, serviceConnection_, Context.BIND_AUTO_CREATE);
	} // startSetup

	public void dispose()
	{
		if (serviceConnection_ != null)
			context_.unbindService(serviceConnection_);
		// The fields are cleared whether or not a connection existed, so a second dispose does not
		// unbind again.
		serviceConnection_ = null;
		service_ = null;
		purchaseListener_ = null;
	} // dispose

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload)
	{
		logDebug("Buying " + sku);
		try
		{
			Bundle buyIntentBundle = service_.getBuyIntent(API_VERSION, context_.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// A refusal from the service goes straight to the listener with a null purchase and
			// leaves no pending flow.
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			purchaseRequestCode_ = requestCode;
			purchaseListener_ = listener;
			// The buy screen's result comes back through the activity's onActivityResult with
			// requestCode, which must be forwarded to handleActivityResult to reach the listener.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (RemoteException | IntentSender.SendIntentException e)
		{
			// Clearing the pending flow here keeps a later activity result from being matched to
			// it.
			purchaseListener_ = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Purchase flow failed: " + e), null);
		}
	} // launchPurchaseFlow

	/**
	 * Returns false for a request code that is not the purchase flow's, leaving it to the caller.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != purchaseRequestCode_ || purchaseListener_ == null)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener_;
		// The listener is taken and cleared first, so each flow reports once even if the same
		// request code returns again.
		purchaseListener_ = null;

		IabResult result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled or failed");
		Purchase purchase = null;
		// A missing RESPONSE_CODE extra counts as OK. Any other result, or a null intent, keeps
		// the cancelled result; for example, RESULT_OK with RESPONSE_CODE 1 is reported as
		// IABHELPER_USER_CANCELLED.
		if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK)
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			// Failure is assumed first; only a verified signature and parseable JSON replace it
			// with success.
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
			try
			{
				if (verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE")))
				{
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				}
			}
			catch (JSONException e)
			{
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	} // handleActivityResult

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		mainHandler_.post(new Runnable()
		{
			@Override
			public void run()
			{
				Inventory inventory = new Inventory();
				IabResult result;
				try
				{
					Bundle owned = service_.getPurchases(API_VERSION, context_.getPackageName(), ITEM_TYPE_INAPP, null);
					result = new IabResult(owned.getInt(RESPONSE_CODE), "Inventory refresh");
					ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// When the service's code is not OK the loop does not run, giving an empty
					// inventory with that code. The two lists are read by the same index, one
					// signature per purchase.
					for (int i = 0; result.isSuccess() && i < purchaseData.size(); i++)
					{
						// a purchase whose signature fails is left out
						if (verifyPurchase(purchaseData.get(i), signatures.get(i)))
							inventory.addPurchase(new Purchase(purchaseData.get(i)));
					}
				}
				catch (RemoteException | JSONException e)
				{
					// Purchases added before a JSON error stay in the inventory, but the result
					// reports failure.
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Inventory refresh failed: " + e);
				}
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	} // queryInventoryAsync

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		mainHandler_.post(new Runnable()
		{
			@Override
			public void run()
			{
				IabResult result;
				try
				{
					// The purchase token says what to consume, and the service's code is passed
					// through, so 0 means consumed.
					int response = service_.consumePurchase(API_VERSION, context_.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consume of " + purchase.getSku());
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Consume failed: " + e);
				}
				listener.onConsumeFinished(purchase, result);
			}
		});
	} // consumeAsync

	// true when the signature (base64) of the purchase data verifies against the public key
	private boolean verifyPurchase(String purchaseData, String signature)
	{
		try
		{
			// The key is decoded and built again on every call. Any exception, including one from
			// a null signature or null data, gives false instead of propagating.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey_, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchaseData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	} // verifyPurchase

} // IabHelper
