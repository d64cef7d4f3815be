/*
 * Keeps owned purchases keyed by sku, in insertion order. A second purchase with the same sku
 * replaces the first, and getAllPurchases returns a new list each call.
 */
package com.talrolio.quell.library.googlePlayBilling3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Owned purchases, by sku.
 */
public class Inventory
{
	private final LinkedHashMap<String, Purchase> purchases_ = new LinkedHashMap<String, Purchase>();

	public void clear()
	{
		purchases_.clear();
	} // clear

	public void addPurchase(Purchase purchase)
	{
		purchases_.put(purchase.getSku(), purchase);
	} // addPurchase

	public Purchase getPurchase(String sku)
	{
		return purchases_.get(sku);
	} // getPurchase

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(purchases_.values());
	} // getAllPurchases

} // Inventory
