// Stand-in for Amazon IAP v1's GetUserIdResponse.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse
{
	private final String userId_;

	GetUserIdResponse(String userId)
	{
		userId_ = userId;
	}

	public String getUserId()
	{
		return userId_;
	}
} // GetUserIdResponse
