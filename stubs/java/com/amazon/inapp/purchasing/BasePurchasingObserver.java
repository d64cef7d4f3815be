// Stand-in for Amazon in-app purchasing v1's BasePurchasingObserver: the responses an app overrides.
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
