// Stand-in for Amazon IAP v1's PurchaseUpdatesResponse: the receipts owned.
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Lacks the library response's revoked skus, offset and isMore.
 */
public class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus
	{
		SUCCESSFUL,
		FAILED
	}

	private final PurchaseUpdatesRequestStatus status_;
	private final Set<Receipt> receipts_;

	PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts)
	{
		status_ = status;
		receipts_ = receipts;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
	{
		return status_;
	}

	public Set<Receipt> getReceipts()
	{
		return receipts_;
	}
} // PurchaseUpdatesResponse
