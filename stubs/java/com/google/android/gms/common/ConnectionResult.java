// Stand-in for Google Play services' ConnectionResult: an error code and, for sign-in, the screen that resolves it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SIGN_IN_REQUIRED = 4;

	private final Intent resolution_;

	public ConnectionResult(int errorCode, Intent resolution)
	{
		resolution_ = resolution;
	}

	public boolean hasResolution()
	{
		return resolution_ != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
	{
		activity.startActivityForResult(resolution_, requestCode);
	}
} // ConnectionResult
