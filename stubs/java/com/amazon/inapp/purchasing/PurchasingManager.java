// Stand-in for Amazon IAP v1's PurchasingManager: records receipts in memory and answers the
// observer on the main thread. It answers unpaid: a purchase fails unless a test sets paid_.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.LinkedHashSet;
import java.util.Set;

public class PurchasingManager
{
	public static boolean paid_ = false;

	private static final Set<String> ownedSkus_ = new LinkedHashSet<String>();
	private static BasePurchasingObserver observer_;

	private static void answer(Runnable response)
	{
		new Handler(Looper.getMainLooper()).post(response);
	}

	public static void registerObserver(BasePurchasingObserver observer)
	{
		observer_ = observer;
		answer(() -> observer_.onSdkAvailable(false));
	}

	public static void initiateGetUserIdRequest()
	{
		// Here the user id is the device's ANDROID_ID, not an Amazon account id.
		String userId = Settings.Secure.getString(observer_.context_.getContentResolver(), Settings.Secure.ANDROID_ID);
		answer(() -> observer_.onGetUserIdResponse(new GetUserIdResponse(userId)));
	}

	public static void initiatePurchaseRequest(String sku)
	{
		PurchaseResponse.PurchaseRequestStatus status;
		if (ownedSkus_.contains(sku))
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		else if (paid_ && ownedSkus_.add(sku))
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
		else
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		answer(() -> observer_.onPurchaseResponse(new PurchaseResponse(status)));
	}

	/**
	 * The offset is ignored: every owned sku comes back in one response, with no paging.
	 */
	public static void initiatePurchaseUpdatesRequest(Offset offset)
	{
		Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		for (String sku : ownedSkus_)
			receipts.add(new Receipt(sku));
		answer(() -> observer_.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts)));
	}
} // PurchasingManager
