// Stand-in for Amazon IAP v1's PurchaseResponse.
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
	/**
	 * Lacks the library enum's INVALID_SKU status.
	 */
	public enum PurchaseRequestStatus
	{
		SUCCESSFUL,
		FAILED,
		ALREADY_ENTITLED
	}

	private final PurchaseRequestStatus status_;

	PurchaseResponse(PurchaseRequestStatus status)
	{
		status_ = status;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus()
	{
		return status_;
	}
} // PurchaseResponse
