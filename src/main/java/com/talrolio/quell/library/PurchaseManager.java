package com.talrolio.quell.library;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.talrolio.quell.library.googlePlayBilling3.IabHelper;
import com.talrolio.quell.library.googlePlayBilling3.IabResult;
import com.talrolio.quell.library.googlePlayBilling3.Inventory;
import com.talrolio.quell.library.googlePlayBilling3.Purchase;

import java.util.List;

/**
 * Wraps Google Play billing or Amazon in-app purchasing and reports results to native code on the
 * render thread. Only one service is active, chosen by the first start() call.
 */
public class PurchaseManager
{
	public enum PurchaseServiceType
	{
		PURCHASE_SERVICE_NONE,
		PURCHASE_SERVICE_GOOGLE,
		PURCHASE_SERVICE_AMAZON
	}
	
	private PurchaseManager purchaseManager_;
	/**
	 * This is static, so the last constructed manager's activity is used by all instances.
	 */
	private static libActivity activity_;
	private final static String TAG = "purchaseManager";
	private Context context_;
	
	PurchaseServiceType purchaseServiceType_;
	
	// GOOGLE IN-APP-BILLING
    IabHelper googleIabHelper_ = null;
	static final int GOOGLE_RC_REQUEST = 1001;
	Inventory googleRecentInventory_ = null;
	static final String GOOGLE_PAYLOAD = "QuellPayload";
	
	// loop back to native code
	public Handler transactionHandler_ = new Handler()
	{
		public void handleMessage(Message inputMessage) 
		{
			if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE)
			{
				final boolean success = inputMessage.getData().getBoolean("success");
				
				activity_.runOnRenderThread(new Runnable()
				{
					@Override
					public void run()
					{
						nativeFinishedTransaction(success);
					}
				});
			}
		}
	};
	
	private String purchasingProductID_;

	private boolean started_;
	public PurchaseManager(Context context, libActivity thisActivity)
	{
		activity_ = thisActivity;
		purchaseManager_ = this;
		context_ = context;
		started_ = false;
		
		purchaseServiceType_ = PurchaseServiceType.PURCHASE_SERVICE_NONE;
		
		// GOOGLE IN-APP-BILLING
		googleRecentInventory_ = new Inventory();
		
	} // PurchaseManager
	
	// start up a provider, must be called before using any functions
	public void start(String serviceName, String publicKey)
	{
		// start() runs once. A later call naming a different service is ignored, even if the first
		// setup failed.
		if (started_)
			return;
		started_ = true;
		// GOOGLE IN-APP-BILLING
		if (serviceName.matches("google"))
		{
			// create billing helper
			googleIabHelper_ = new IabHelper(context_, publicKey);
	
			// enable debug logging or not
			googleIabHelper_.enableDebugLogging(false);
			
			// do setup
			googleIabHelper_.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
			 	public void onIabSetupFinished(IabResult result)
			 	{
			 		if (!result.isSuccess())
			 		{
			 			// problem here
			 			Log.v(TAG, "Problem setting up Google IAB " + result);
			 		}
			 		else
			 		{
			 			// The type becomes GOOGLE only after asynchronous setup succeeds. Until
			 			// then purchase, restore and consume do nothing, and close() does not
			 			// dispose the helper.
			 			purchaseServiceType_ = PurchaseServiceType.PURCHASE_SERVICE_GOOGLE;
			 		}
			 	}
			});
		}
		
		// AMAZON IN-APP PURCHASING
		if (serviceName.matches("amazon"))
		{
			// Amazon is marked active at once, before the observer is registered.
			purchaseServiceType_ = PurchaseServiceType.PURCHASE_SERVICE_AMAZON;
			// setup and register observer
			AmazonPurchasingObserver purchasingObserver = new AmazonPurchasingObserver(activity_, this);
			PurchasingManager.registerObserver(purchasingObserver);
		}
	} // start
	
	// close a provider, must be called on closure
	public void close()
	{
		// only called once
		if (!started_)
			return;
		
		// GOOGLE IN-APP-BILLING
		if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE)
		{
	        if (googleIabHelper_ != null) googleIabHelper_.dispose();
	        googleIabHelper_ = null;
		}
	} // close
	
	// got result from in-app-billing intent
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// GOOGLE IN-APP-BILLING
		if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE)
		{
			// This returns false once the helper has been disposed, leaving the result for the
			// caller to handle.
			return googleIabHelper_ == null ? false : googleIabHelper_.handleActivityResult(requestCode, resultCode, data);
		}
		
		return false;
	} // onActivityResult
	
	// app unpaused, check things again for amazon
	public void unpaused()
	{
		if (!started_)
			return;
		
		if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_AMAZON)
		{
			// After a resume, the Amazon user id is requested again.
			PurchasingManager.initiateGetUserIdRequest();
		}
	}
	
	// attempt to purchase an item of this id
	public void purchase(String itemID)
	{
		// Recorded for handlePurchaseAndFinish(). A second purchase before the first finishes
		// overwrites it, so only one purchase can be in flight.
		purchasingProductID_ = itemID;

		// GOOGLE IN-APP-BILLING
		if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE)
		{
			if (googleIabHelper_ != null)
			{
				// Cleared so consumeItem() sees only the purchase from this flow.
				googleRecentInventory_.clear();
				
				activity_.runOnUiThread(new Runnable()
				{
		            @Override
		            public void run()
		            {
		            	// launch flow in activity
						googleIabHelper_.launchPurchaseFlow(activity_, itemID, GOOGLE_RC_REQUEST, googlePurchaseFinishedListener_, GOOGLE_PAYLOAD);
		            }
		        });
	        }
	            
	    } // GOOGLE
		else if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_AMAZON)
		{
			PurchasingManager.initiatePurchaseRequest(itemID);
		}
	} // purchase
	
	public boolean isPurchaseSupported()
	{
		// GOOGLE IN-APP-BILLING
		if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE)
		{
			// Google billing here requires API level 8 or later.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
		}
		
		// AMAZON IN-APP PURCHASING
		if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_AMAZON)
		{
			return true;
		}
		
		// no google, no amazon
		return false;
	} // isPurchaseSupported
	
	// restore purchases
	public void restoreMissingPurchases()
	{
		// GOOGLE IN-APP-BILLING
		if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE)
		{
			// The inventory is rebuilt from scratch, holding only purchases that pass payload
			// verification.
			googleRecentInventory_.clear();
			
			activity_.runOnUiThread(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	            	// do this on UI thread it seems
	            	googleIabHelper_.queryInventoryAsync(googleInventoryListener_);
	            }
	        });
		}
		else if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_AMAZON)
		{
			// BEGINNING asks Amazon for the full purchase history, not just changes since the last
			// request.
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		}
	} // restoreMissingPurchases
	
	// consume item on server
	public void consumeItem(String itemID)
	{
		// GOOGLE IN-APP-BILLING
		if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE)
		{
			// Only purchases held from the last purchase flow or restore can be consumed. Any
			// other id is ignored with no callback.
			Purchase purchase = googleRecentInventory_.getPurchase(itemID);
			if (purchase != null)
			{
				// do this on UI thread it seems
				activity_.runOnUiThread(new Runnable()
		        {
		            @Override
		            public void run()
		            {
		            	// do this on UI thread it seems
						googleIabHelper_.consumeAsync(purchase, googleConsumeFinishedListener_);
		            }
		        });
			}
		} // google
	} // consumeItem
	
	// Google IAB
    // Called when a purchase flow is complete
    IabHelper.OnIabPurchaseFinishedListener googlePurchaseFinishedListener_ = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
        	// log purchased item
        	if (result.isFailure())
        	{
        		Log.i(TAG, "Error purchasing: " + result);
        	    // Whether it succeeds or fails, native code gets the item state followed by a
        	    // finished-transaction call. The outcome travels in the item state.
        	    handlePurchaseAndFinish(false);
        		return;
        	}      
        	else if (!googleVerifyDeveloperPayload(purchase))
        	{
        		Log.i(TAG, "Error purchasing. Authenticity verification failed.");
        	    handlePurchaseAndFinish(false);
        		return;
        	}

        	googleRecentInventory_.addPurchase(purchase);
    	    handlePurchaseAndFinish(true);
        }
    };
    // check the developer payload of a purchase
    boolean googleVerifyDeveloperPayload(Purchase p)
	{
	    String payload = p.getDeveloperPayload();
	    // Only purchases made with GOOGLE_PAYLOAD pass; anything else is treated as a failed
	    // purchase or skipped on restore.
	    return payload.equals(GOOGLE_PAYLOAD);
	}
    
	// Google IAB
    // called when consumption is complete
	IabHelper.OnConsumeFinishedListener googleConsumeFinishedListener_ = new IabHelper.OnConsumeFinishedListener()
    {
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			// log the result
			if (!result.isSuccess())
			{
				// log failure
				Log.i(TAG, "Error while consuming: " + result);
			}
		}
    };
    
	// Google IAB
    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener googleInventoryListener_ = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
			// add the non consumables to gameworld
	    	if (result.isFailure())
	    	{
				Log.i(TAG, "Failed to query inventory: " + result);
				handleRestoreDone(false);
	    		return;
	    	}
	    	
	    	// add purchases
	    	List<Purchase> purchases = inventory.getAllPurchases();        	
	    	
	    	if (purchases != null)
	    	{
		    	for (int i = 0; i < purchases.size(); i++)
		    	{
		    		Purchase purchase = purchases.get(i);
	            	// A rejected purchase is neither stored nor reported to native code.
	            	if (!googleVerifyDeveloperPayload(purchase))
	        			continue;
	
    				googleRecentInventory_.addPurchase(purchase);
		    		
		   			// add item bought
    				handleRestorePurchase(purchase.getSku());
		    	}
	    	}
	    	
	    	// Reported as success even when no purchases were found.
	    	handleRestoreDone(true);
        }
    };
    
	////////////////////////////////////////////////////////////////////////////////
	// java functions
	
	// report the purchase result and finish the transaction
	public void handlePurchaseAndFinish(boolean purchased)
	{
	    // The item state is posted before the finished-transaction call. The finish always reports
	    // true; the purchase outcome is in the item state.
	    activity_.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeHandleItemState(purchasingProductID_, purchased);
			}
		});
	    activity_.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeFinishedTransaction(true);
			}
		});		
	} // handlePurchaseAndFinish
	
	// handle item state while restoring
	public void handleRestorePurchase(final String productID)
	{
	    activity_.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeHandleItemState(productID, true);
			}
		});
	} // handleRestorePurchase
	
	// finished restoring
	public void handleRestoreDone(final boolean success)
	{
	    activity_.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				// finished restore event
				nativeFinishedTransaction(success);
			}
		});
	} // handleRestoreDone
	
    ////////////////////////////////////////////////////////////////////////////////
    // Native functions
    
    // has processed item
	private native void nativeHandleItemState(String productID, boolean purchased);
    
  	// has finished transaction
    private native void nativeFinishedTransaction(boolean success);
	
} // PurchaseManager
