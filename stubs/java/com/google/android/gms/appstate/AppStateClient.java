// Stand-in for Google Play's old AppStateClient (cloud save): keeps each key's bytes in memory.
package com.google.android.gms.appstate;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;

public class AppStateClient extends GooglePlayServicesClient
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;

	private final HashMap<Integer, byte[]> states_ = new HashMap<Integer, byte[]>();

	public AppStateClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		super(callbacks, failedListener);
	}

	/**
	 * Answers before returning and never reports a conflict, unlike the library client, which
	 * loads asynchronously.
	 */
	public void loadState(OnStateLoadedListener listener, int stateKey)
	{
		byte[] data = states_.get(stateKey);
		listener.onStateLoaded(data == null ? STATUS_STATE_KEY_NOT_FOUND : STATUS_OK, stateKey, data);
	}

	public void updateState(int stateKey, byte[] data)
	{
		states_.put(stateKey, data);
	}

	public void resolveState(OnStateLoadedListener listener, int stateKey, String resolvedVersion, byte[] resolvedData)
	{
		states_.put(stateKey, resolvedData);
		listener.onStateLoaded(STATUS_OK, stateKey, resolvedData);
	}
} // AppStateClient
