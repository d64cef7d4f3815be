// Stand-in for Amazon IAP v1's BasePurchasingObserver.
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver
{
	final Context context_;

	public BasePurchasingObserver(Context context)
	{
		context_ = context;
	}

	public void onSdkAvailable(boolean isSandboxMode)
	{
	}

	public void onGetUserIdResponse(GetUserIdResponse response)
	{
	}

	public void onPurchaseResponse(PurchaseResponse response)
	{
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
	}
} // BasePurchasingObserver
