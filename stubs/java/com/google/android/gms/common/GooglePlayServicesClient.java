// Stand-in for Google Play services' old client base: a client connects only once the device's player has signed in.
package com.google.android.gms.common;

import android.content.Intent;
import android.os.Bundle;

public abstract class GooglePlayServicesClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	// the device's signed-in player: set by the host's sign-in screen, null when signed out
	public static String signedInPlayer_ = null;

	private final ConnectionCallbacks callbacks_;
	private final OnConnectionFailedListener failedListener_;
	private boolean connected_ = false;

	protected GooglePlayServicesClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		callbacks_ = callbacks;
		failedListener_ = failedListener;
	}

	public void connect()
	{
		if (signedInPlayer_ == null)
		{
			failedListener_.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent("com.google.android.gms.SIGN_IN")));
			return;
		}
		connected_ = true;
		callbacks_.onConnected(null);
	}

	public void disconnect()
	{
		connected_ = false;
	}

	public boolean isConnected()
	{
		return connected_;
	}
} // GooglePlayServicesClient
