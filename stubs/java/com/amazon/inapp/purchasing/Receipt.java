// Stand-in for Amazon IAP v1's Receipt: an owned item.
package com.amazon.inapp.purchasing;

public class Receipt
{
	private final String sku_;

	Receipt(String sku)
	{
		sku_ = sku;
	}

	public String getSku()
	{
		return sku_;
	}
} // Receipt
