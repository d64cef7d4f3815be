/*
 * Connects up to two Google Play clients, games and app state, which setup creates from a bit
 * mask. onStart connects without prompting; a failure there only reports onSignInFailed and keeps
 * the ConnectionResult. A later beginUserInitiatedSignIn either opens that result's resolution
 * screen or connects again. onActivityResult for RC_RESOLVE reconnects on RESULT_OK.
 * userInitiatedSignIn_ decides whether a failure prompts the user or fails quietly, and success is
 * reported only once every created client is connected.
 */
package com.talrolio.quell.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.GamesClient;

/**
 * Signs the player in to Google Play games and app state. onStart() connects quietly; a user's
 * sign-in resolves the last connection failure (the sign-in screen) for RC_RESOLVE.
 */
public class GameHelper implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener
{
	public interface GameHelperListener
	{
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/**
	 * These are bit flags combined with |. For example, 5 (1|4) selects both clients, while 2
	 * selects neither.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_APPSTATE = 4;

	static final int RC_RESOLVE = 9001;

	private Activity activity_;
	private GameHelperListener listener_;
	private GamesClient gamesClient_;
	private AppStateClient appStateClient_;
	/**
	 * Holds the last failure seen by onConnectionFailed. It is cleared at the start of each
	 * connectClients, so an older failure is not resolved later.
	 */
	private ConnectionResult connectionResult_;
	/**
	 * True from beginUserInitiatedSignIn until the attempt succeeds or fails. While set,
	 * onConnectionFailed opens the resolution screen instead of failing quietly.
	 */
	private boolean userInitiatedSignIn_;

	private String signingInMessage_ = "";
	private String signingOutMessage_ = "";
	private String unknownErrorMessage_ = "";

	public GameHelper(Activity activity)
	{
		activity_ = activity;
	} // GameHelper

	public void setup(GameHelperListener listener, int clientsToUse)
	{
		listener_ = listener;
		if ((clientsToUse & CLIENT_GAMES) != 0)
			gamesClient_ = new GamesClient(this, this);
		if ((clientsToUse & CLIENT_APPSTATE) != 0)
			appStateClient_ = new AppStateClient(this, this);
	} // setup

	public GamesClient getGamesClient()
	{
		return gamesClient_;
	} // getGamesClient

	public AppStateClient getAppStateClient()
	{
		return appStateClient_;
	} // getAppStateClient

	public void setSigningInMessage(String message)
	{
		signingInMessage_ = message;
	} // setSigningInMessage

	public void setSigningOutMessage(String message)
	{
		signingOutMessage_ = message;
	} // setSigningOutMessage

	public void setUnknownErrorMessage(String message)
	{
		unknownErrorMessage_ = message;
	} // setUnknownErrorMessage

	private void showMessage(String message)
	{
		Toast.makeText(activity_, message, Toast.LENGTH_SHORT).show();
	} // showMessage

	public void onStart(Activity activity)
	{
		// Resolution screens are launched from activity_, so it is replaced on every start.
		activity_ = activity;
		userInitiatedSignIn_ = false;
		connectClients();
	} // onStart

	public void onStop()
	{
		if (gamesClient_ != null)
			gamesClient_.disconnect();
		if (appStateClient_ != null)
			appStateClient_.disconnect();
	} // onStop

	public boolean isSignedIn()
	{
		// A client that was never created counts as connected, so with neither client created this
		// is always true.
		return (gamesClient_ == null || gamesClient_.isConnected()) && (appStateClient_ == null || appStateClient_.isConnected());
	} // isSignedIn

	public void beginUserInitiatedSignIn()
	{
		userInitiatedSignIn_ = true;
		showMessage(signingInMessage_);
		// Reuses the failure kept from the quiet connect when it can be resolved. Otherwise a
		// fresh connect runs, and any failure reaches onConnectionFailed with the flag set.
		if (connectionResult_ != null && connectionResult_.hasResolution())
			connectionResult_.startResolutionForResult(activity_, RC_RESOLVE);
		else
			connectClients();
	} // beginUserInitiatedSignIn

	public void signOut()
	{
		showMessage(signingOutMessage_);
		if (gamesClient_ != null && gamesClient_.isConnected())
			gamesClient_.signOut();
		// Only the games client is signed out; onStop then disconnects both clients.
		onStop();
	} // signOut

	public void reconnectClients(int whichClients)
	{
		if (gamesClient_ != null && (whichClients & CLIENT_GAMES) != 0)
			gamesClient_.disconnect();
		if (appStateClient_ != null && (whichClients & CLIENT_APPSTATE) != 0)
			appStateClient_.disconnect();
		connectClients();
	} // reconnectClients

	// connects the clients that are not connected; each answers onConnected or onConnectionFailed
	private void connectClients()
	{
		connectionResult_ = null;
		if (gamesClient_ != null && !gamesClient_.isConnected())
			gamesClient_.connect();
		// If onConnectionFailed ran during the games connect, connectionResult_ is no longer null
		// and the app state client is not connected in this pass.
		if (connectionResult_ == null && appStateClient_ != null && !appStateClient_.isConnected())
			appStateClient_.connect();
	} // connectClients

	public void onConnected(Bundle connectionHint)
	{
		// onConnected can arrive once per client, so success waits until the last created client
		// is connected.
		if (isSignedIn())
		{
			userInitiatedSignIn_ = false;
			listener_.onSignInSucceeded();
		}
	} // onConnected

	public void onConnectionFailed(ConnectionResult result)
	{
		connectionResult_ = result;
		if (!userInitiatedSignIn_)
		{
			listener_.onSignInFailed();
		}
		else if (result.hasResolution())
		{
			result.startResolutionForResult(activity_, RC_RESOLVE);
		}
		else
		{
			userInitiatedSignIn_ = false;
			showMessage(unknownErrorMessage_);
			listener_.onSignInFailed();
		}
	} // onConnectionFailed

	/**
	 * Acts on the sign-in screen's result (RC_RESOLVE) alone.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent data)
	{
		if (requestCode != RC_RESOLVE)
			return;
		if (responseCode == Activity.RESULT_OK)
		{
			connectClients();
		}
		else
		{
			// A cancelled sign-in screen ends the user attempt, so later failures are again
			// reported quietly.
			userInitiatedSignIn_ = false;
			listener_.onSignInFailed();
		}
	} // onActivityResult

} // GameHelper
