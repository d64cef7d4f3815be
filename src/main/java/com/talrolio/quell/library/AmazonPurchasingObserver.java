/*
 * Turns Amazon purchasing callbacks into calls on the shared PurchaseManager. When the SDK reports
 * it is available, a user-id request is sent, and the answer is only stored and logged. A purchase
 * response becomes one handlePurchaseAndFinish call. A purchase-updates response becomes one
 * handleRestorePurchase call per receipt, followed by a single handleRestoreDone.
 */
package com.talrolio.quell.library;

import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

/**
 * Amazon in-app purchasing observer: keeps the user's id and hands purchase and purchase-update
 * responses to the PurchaseManager, which reports them to native code.
 */
public class AmazonPurchasingObserver extends BasePurchasingObserver
{
	private static final String TAG = "amazonPurchasingObserver";

	private final PurchaseManager purchaseManager_;
	/**
	 * Null until the first user-id answer arrives, and read only by the log line.
	 */
	private String userId_;

	public AmazonPurchasingObserver(libActivity activity, PurchaseManager purchaseManager)
	{
		super(activity);
		purchaseManager_ = purchaseManager;
	} // AmazonPurchasingObserver

	@Override
	public void onSdkAvailable(boolean isSandboxMode)
	{
		// A request is sent each time the SDK reports it is ready, so onGetUserIdResponse can run
		// more than once and overwrite userId_.
		PurchasingManager.initiateGetUserIdRequest();
	} // onSdkAvailable

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response)
	{
		userId_ = response.getUserId();
		Log.i(TAG, "Amazon user id " + userId_);
	} // onGetUserIdResponse

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
		// an item the user already owns counts as bought
		purchaseManager_.handlePurchaseAndFinish(status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
			|| status == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED);
	} // onPurchaseResponse

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		// A failed updates request reports restore done as false without reading any receipt. On
		// success, every receipt's sku is passed on before the single handleRestoreDone(true).
		if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
		{
			purchaseManager_.handleRestoreDone(false);
			return;
		}
		for (Receipt receipt : response.getReceipts())
			purchaseManager_.handleRestorePurchase(receipt.getSku());
		purchaseManager_.handleRestoreDone(true);
	} // onPurchaseUpdatesResponse

} // AmazonPurchasingObserver
