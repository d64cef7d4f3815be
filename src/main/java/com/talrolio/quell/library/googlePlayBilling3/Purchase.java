package com.talrolio.quell.library.googlePlayBilling3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it in its purchase data (JSON).
 */
public class Purchase
{
	private final String sku_;
	private final String developerPayload_;
	private final String token_;

	public Purchase(String purchaseData) throws JSONException
	{
		JSONObject json = new JSONObject(purchaseData);
		sku_ = json.getString("productId");
		developerPayload_ = json.optString("developerPayload");
		token_ = json.getString("purchaseToken");
	} // Purchase

	public String getSku()
	{
		return sku_;
	} // getSku

	public String getDeveloperPayload()
	{
		return developerPayload_;
	} // getDeveloperPayload

	public String getToken()
	{
		return token_;
	} // getToken

} // Purchase
