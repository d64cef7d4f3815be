package com.talrolio.quell.library.googlePlayBilling3;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult
{
	private final int response_;
	private final String message_;

	public IabResult(int response, String message)
	{
		response_ = response;
		message_ = message;
	} // IabResult

	public boolean isSuccess()
	{
		return response_ == IabHelper.BILLING_RESPONSE_RESULT_OK;
	} // isSuccess

	public boolean isFailure()
	{
		return !isSuccess();
	} // isFailure

	@Override
	public String toString()
	{
		return "IabResult: " + message_ + " (response " + response_ + ")";
	} // toString

} // IabResult
