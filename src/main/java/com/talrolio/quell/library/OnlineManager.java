/*
 * Wraps two leaderboard, achievement and cloud-save backends, the Amazon Games client and Google
 * Play game services reached through GameHelper, behind one set of calls from the game's native
 * layer. start picks a backend by exact name. It then sets onlineServiceType_ on the UI thread,
 * but only once that backend reports it is usable. Most later calls branch on that field and skip
 * their work when it does not match. Google calls that need a signed-in player either act at once
 * or record a pending request, begin sign-in, and replay the request in onSignInSucceeded. Cloud
 * loads and saves use only the Google app-state slot MAINSAVE_STATE_KEY, and load results go back
 * to native code on the render thread.
 */
package com.talrolio.quell.library;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Player;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Acts as GameHelper's sign-in listener and as the app-state load listener, so sign-in results and
 * cloud-load results both arrive as callbacks on this object.
 */
public class OnlineManager implements GameHelper.GameHelperListener, OnStateLoadedListener
{
	private static final String TAG = "onlineManager";

	private OnlineManager onlineManager_;
	/**
	 * Static, so constructing another manager replaces the activity that every instance uses for
	 * UI-thread posts, render-thread posts and activity launches.
	 */
	private static libActivity activity_ = null;

	private AmazonGames amazonGames_;
	
	// google play provider
	protected GameHelper googleHelper_;
	
	// when google requires a sign in
	private int googleRequestAfterSignIn_;
	/**
	 * Pending actions to replay after sign-in; LEADERBOARD and ACHIEVEMENTS also serve as the
	 * request codes passed to startActivityForResult.
	 */
	public static final int GOOGLE_REQUEST_NONE = 0;
	public static final int GOOGLE_REQUEST_LEADERBOARD = 1;
	public static final int GOOGLE_REQUEST_ACHIEVEMENTS = 2;
	/**
	 * Leaderboard id saved with GOOGLE_REQUEST_LEADERBOARD so onSignInSucceeded can open that
	 * board; the achievements request leaves it unchanged.
	 */
	private String googleRequestString_;

	// local data keys to load/save in google play provider
	public static final int MAINSAVE_STATE_KEY = 0;
	
	// backend saving in provider
	public enum OnlineServiceType
	{
		ONLINE_SERVICE_NONE,
		ONLINE_SERVICE_GAMECIRCLE,
		ONLINE_SERVICE_GOOGLE
	}
	/**
	 * Stays ONLINE_SERVICE_NONE until a backend's asynchronous readiness check in start succeeds,
	 * so calls made earlier take the no-provider paths.
	 */
	OnlineServiceType onlineServiceType_;
	
	/**
	 * Assigned false in the constructor and true when a backend becomes ready; nothing here sets
	 * it back to false.
	 */
	private boolean leaderboardsAchievementsActive_;

	public OnlineManager(Context context, libActivity thisActivity)
	{
		activity_ = thisActivity;
		onlineManager_ = this;
	
		leaderboardsAchievementsActive_ = false;
		onlineServiceType_ = OnlineServiceType.ONLINE_SERVICE_NONE;
		
		// google play, games and app state clients
		googleHelper_ = new GameHelper(activity_);
		// Requests both the games client and the app-state client, since leaderboards and
		// achievements use the former and cloud save and load use the latter.
		googleHelper_.setup(onlineManager_, GameHelper.CLIENT_GAMES | GameHelper.CLIENT_APPSTATE);

	} // OnlineManager
	
	public String getCurrentLeaderboardsAchievementsProvider()
	{
		// Returns the literal text "null", not a null reference, when no backend is ready.
		if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE)
			return "gamecircle";
		else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
			return "google";
		else
			return "null";
	} // getCurrentLeaderboardsAchievementsProvider
	
	public void close()
	{
		if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
		{
			googleHelper_.onStop();
		}
	} // close
	
	/**
	 * Both branches post their work to the UI thread and return at once, so no provider is active
	 * yet when start returns.
	 */
	public void start(String providerName, String termsVersion)
	{
		// String.matches needs the whole name to match, so only exactly "gamecircle" or "google"
		// selects a backend; any other name leaves the type as ONLINE_SERVICE_NONE.
		if (providerName.matches("gamecircle"))
		{
			activity_.runOnUiThread(new Runnable()
			{
	            @Override
	            public void run()
	            {
	                Log.i(TAG, "Requesting AGS services");
	                
	        		EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);
	        		// initialize hands back the client at once, but its features are reached only
	        		// after onServiceReady sets the type, because every GameCircle branch checks
	        		// onlineServiceType_ first.
	        		amazonGames_ = AmazonGamesClient.initialize(activity_.getApplication(),
	        		new AmazonGamesCallback()
	        		{
	        			// Each not-ready reason is only logged and the type stays NONE, so the
	        			// game runs without leaderboards or achievements; statuses not listed pass
	        			// through the switch silently.
	        			@Override
	        			public void onServiceNotReady(AmazonGamesStatus reason)
	        			{
	        				// AmazonGamesStatus enum indicating why service is not ready
	        				switch(reason)
	        				{
	        					// User's device does not have valid credentials to access Amazon Game Services
	        					case NOT_AUTHORIZED:
	        						Log.i(TAG, "AGS: device not registered with account");
	        						break;
	        					// Network unavailable, sign-in screen couldn't show
	        					case CANNOT_BIND:
	        						Log.i(TAG, "AGS: cannot bind. Network unavailable");
	        						break;
	        					// Sign-in Screen cannot be shown. Disable Amazon Game Services in UI.
	        					case NOT_AUTHENTICATED:
	        						Log.i(TAG, "AGS: disable Amazon Game Services in UI");
	        						break;
	        					// Device cannot authorize user as an Amazon Game Service user
	        					case CANNOT_AUTHORIZE:
	        						Log.i(TAG, "AGS: cannot authorize");
	        						break;
	        				}
	        			}
	        			// When AmazonGamesCallback told services are ready
	        			@Override
	        			public void onServiceReady()
	        			{
	        				Log.i(TAG, "AGS: service ready");
	        				
	        				leaderboardsAchievementsActive_ = true;
	        				onlineServiceType_ = OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE;	 
	        			}} // onServiceReady
	        		, myGameFeatures);
	            }
	        });
		}
		else if(providerName.matches("google"))
		{
			activity_.runOnUiThread(new Runnable()
			{
	            @Override
	            public void run()
	            { 
	            	// check if we have the latest Google Play service APKs installed
	        		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity_.getApplicationContext());
	        		Log.v(TAG, "Google services errorCode " + errorCode);
	        		
	        		// Any other code is only logged and leaves no provider; on success the helper
	        		// is started, which can later call back into onSignInSucceeded.
	        		if (errorCode == ConnectionResult.SUCCESS)
	        		{
	        			leaderboardsAchievementsActive_ = true;	
	        			onlineServiceType_ = OnlineServiceType.ONLINE_SERVICE_GOOGLE;
	        			
		        		googleHelper_.onStart(activity_);
					}
	        	}
	        });
		}
	} // start
	
	/**
	 * True once either backend is ready; it does not depend on the player being signed in.
	 */
	public boolean areLeaderboardsAchievementsSupported()
	{
		return leaderboardsAchievementsActive_;
	} // areLeaderboardsAchievementsSupported
	
	public boolean hasUserAcceptedProviderTerms()
	{
		// Always true, whatever the provider.
		return true;
	} // hasUserAcceptedProviderTerms
	public void askUserToAcceptProviderTerms()
	{
	} // askUserToAcceptProviderTerms
	
	/**
	 * Passed only to the Google helper, whichever backend is active.
	 */
	public void setSignInMessages(String signin, String signout, String errorConnecting)
	{
		googleHelper_.setSigningInMessage(signin);
		googleHelper_.setSigningOutMessage(signout);
		googleHelper_.setUnknownErrorMessage(errorConnecting);
	} // setSignInMessages
	
	public boolean isSignedIn()
	{
		if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
		{
			return googleHelper_.isSignedIn();
		}
		
		// Non-Google backends, including no backend at all, report signed in, so callers that gate
		// on this never start a sign-in for them.
		return true;
	} // isSignedIn
	public void signIn()
	{
		if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
		{
            activity_.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
					// Clears any pending leaderboard or achievements request so a plain sign-in
					// opens neither screen when onSignInSucceeded runs.
					googleRequestAfterSignIn_ = GOOGLE_REQUEST_NONE;
					googleHelper_.beginUserInitiatedSignIn();
                }
            });
		}
	} // signIn
	public void signOut()
	{
		if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
		{
            activity_.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
					googleHelper_.signOut();
                }
            });
		}
	} // signOut
	public String getSignedInUsername()
	{
		if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
		{
			if (googleHelper_.getGamesClient() != null)
			{
				Player player = googleHelper_.getGamesClient().getCurrentPlayer();
				if (player != null)
					return player.getDisplayName();
			}
		}
		// Returns the text "null" when no Google player is available.
		return "null";
	} // getSignedInUsername
	
	public void onSignInSucceeded()
	{
		if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
		{
			if (googleHelper_.getGamesClient() != null)
			{
				// Replays the request saved while signed out; for example, showLeaderboard("lb1")
				// stores LEADERBOARD and "lb1", and here board lb1 opens with request code 1.
				if (googleRequestAfterSignIn_ == GOOGLE_REQUEST_LEADERBOARD)
				{			
					activity_.startActivityForResult(googleHelper_.getGamesClient().getLeaderboardIntent(googleRequestString_), GOOGLE_REQUEST_LEADERBOARD);
				}
				else if (googleRequestAfterSignIn_ == GOOGLE_REQUEST_ACHIEVEMENTS)
				{			
					activity_.startActivityForResult(googleHelper_.getGamesClient().getAchievementsIntent(), GOOGLE_REQUEST_ACHIEVEMENTS);
				}
				// Reset after every success so a later, unrelated sign-in opens nothing.
				googleRequestAfterSignIn_ = GOOGLE_REQUEST_NONE;
            }
		}
	} // onSignInSucceeded
	/**
	 * Leaves any pending request in place; the next signIn clears it, or a later successful
	 * sign-in replays it.
	 */
	public void onSignInFailed()
	{	
	} // onSignInFailed
	
	protected void onActivityResult(int request, int response, Intent data)
	{
		// Forwards every result to the Google helper, whatever the request code or active backend,
		// so the helper sees the results of the activities it launched.
		googleHelper_.onActivityResult(request, response, data);
	} // onActivityResult
	
	public void showLeaderboards()
	{
		// Only GameCircle has an all-boards view here; under Google this call does nothing.
		if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE)
		{
			LeaderboardsClient lbClient = amazonGames_.getLeaderboardsClient();
			lbClient.showLeaderboardsOverlay();
		}
	} // showLeaderboards
	public void showLeaderboard(String leaderboardID)
	{
		if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE)
		{
			LeaderboardsClient lbClient = amazonGames_.getLeaderboardsClient();
			lbClient.showLeaderboardOverlay(leaderboardID);
		}
		else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
		{
			if (googleHelper_.getGamesClient() != null)
			{	
				// When signed out, the board is remembered and sign-in begins; onSignInSucceeded
				// opens the board afterwards.
				if (googleHelper_.isSignedIn())
				{
					Log.i(TAG, "Getting leaderboard intent");
					activity_.startActivityForResult(googleHelper_.getGamesClient().getLeaderboardIntent(leaderboardID), GOOGLE_REQUEST_LEADERBOARD);
				}
				else
				{
					googleRequestAfterSignIn_ = GOOGLE_REQUEST_LEADERBOARD;
					googleRequestString_ = leaderboardID;

		            activity_.runOnUiThread(new Runnable()
		            {
		                @Override
		                public void run()
		                {
							googleHelper_.beginUserInitiatedSignIn();
		                }
		            });
				}
			}
			
		}
	} // showLeaderboard
	public void setLeaderboardScore(String leaderboardID, int score)
	{
		if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE)
		{
			LeaderboardsClient lbClient = amazonGames_.getLeaderboardsClient();
			lbClient.submitScore(leaderboardID, score);
		}
		else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
		{
			if (googleHelper_.getGamesClient() != null)
			{	
				if (googleHelper_.isSignedIn())
				{
					// Under Google a score given while signed out is dropped, not queued.
					googleHelper_.getGamesClient().submitScore(leaderboardID, score);
				}
			}
		}
	} // setLeaderboardScore
	
	public void showAchievements()
	{
		if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE)
		{
			AchievementsClient acClient = amazonGames_.getAchievementsClient();
			acClient.showAchievementsOverlay();
		}
		else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
		{
			if (googleHelper_.getGamesClient() != null)
			{	
				if (googleHelper_.isSignedIn())
				{
					activity_.startActivityForResult(googleHelper_.getGamesClient().getAchievementsIntent(), GOOGLE_REQUEST_ACHIEVEMENTS);
				}
				else
				{
					googleRequestAfterSignIn_ = GOOGLE_REQUEST_ACHIEVEMENTS;

		            activity_.runOnUiThread(new Runnable()
		            {
		                @Override
		                public void run()
		                {
							googleHelper_.beginUserInitiatedSignIn();
		                }
		            });
				}
			}
		}
	} // showAchievements
	public void unlockAchievement(String achievementID)
	{
		if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE)
		{
			AchievementsClient acClient = amazonGames_.getAchievementsClient();
			// GameCircle unlocks an achievement by setting its progress to 100 percent.
			acClient.updateProgress(achievementID, 100.0f);
		}
		else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
		{
			if (googleHelper_.getGamesClient() != null)
			{	
				if (googleHelper_.isSignedIn())
				{
					googleHelper_.getGamesClient().unlockAchievement(achievementID);
				}
			}
		}
	} // unlockAchievement
	
	/**
	 * Returns true only when a load was requested; the data arrives later through onStateLoaded,
	 * so false means no load callback will follow.
	 */
	public boolean loadFromCloud()
	{
		if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
		{
			if (googleHelper_.getGamesClient() != null)
			{
				if (googleHelper_.isSignedIn())
				{
					Log.i(TAG, "OnlineManager load from cloud");					
					googleHelper_.getAppStateClient().loadState(this, MAINSAVE_STATE_KEY);
					return true;
				} // not login
			} // no games client
		} // google provider
		
		return false;
	} // loadFromCloud
	
	public void onStateLoaded(int statusCode, int stateKey, byte[] localData)
	{
		Log.i(TAG, "OnlineManager onStateLoaded " + statusCode);
		switch (statusCode)
		{
			// loaded successfully
			case AppStateClient.STATUS_OK:
			{
				// Copies the buffer so the render-thread task keeps its own array after this
				// callback returns.
				final byte[] cloudData = Arrays.copyOf(localData, localData.length);
				activity_.runOnRenderThread(new Runnable()
				{
					@Override
					public void run()
					{
						nativeLoadFromCloudWithDataCallback(true, cloudData);
					}
				});
				break;
			}
			// client must reconnect
			case 2:
			{
				// After asking for the app-state client to reconnect, this load still reports
				// failure to native code; nothing here retries it.
				Log.i(TAG, "Reconnect required");
				googleHelper_.reconnectClients(GameHelper.CLIENT_APPSTATE);
				activity_.runOnRenderThread(new Runnable()
				{
					@Override
					public void run()
					{
						nativeLoadFromCloudNoDataCallback(false);
					}
				});
				break;
			}
			// nothing saved under this key yet
			case AppStateClient.STATUS_STATE_KEY_NOT_FOUND:
			{
				// A missing key counts as success with no data, so native code can tell a first
				// run from an error, which passes false.
				activity_.runOnRenderThread(new Runnable()
				{
					@Override
					public void run()
					{
						nativeLoadFromCloudNoDataCallback(true);
					}
				});
				break;
			}
			// Any other status, including ones not listed above, reports failure without data.
			default:
			{
				Log.i(TAG, "Cannot reach cloud");
				activity_.runOnRenderThread(new Runnable()
				{
					@Override
					public void run()
					{
						nativeLoadFromCloudNoDataCallback(false);
					}
				});
			}	
		} // statusCode
	} // onStateLoaded
	/**
	 * Always resolves in favour of serverData and discards localData; passing this as the listener
	 * sends the resolution's outcome back to this object's callbacks.
	 */
	public void onStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData)
	{
		// state conflict, keep the server data
		Log.i(TAG, "OnlineManager onStateConflict " + stateKey);
		if (googleHelper_.isSignedIn())
		{
			googleHelper_.getAppStateClient().resolveState(this, MAINSAVE_STATE_KEY, resolvedVersion, serverData);
		}
	} // onStateConflict
	
	public void saveToCloud(String data)
	{
		if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
		{
			if (googleHelper_.getGamesClient() != null)
			{
				if (googleHelper_.isSignedIn())
				{
					Log.i(TAG, "OnlineManager save to cloud");
					// getBytes uses the platform default charset; the update is sent without a
					// listener, so native code is never told whether this write completed.
					googleHelper_.getAppStateClient().updateState(MAINSAVE_STATE_KEY, data.getBytes());
				} // not login
			} // no games client
		} // google provider
	} // saveToCloud
	
	/**
	 * Called on the render thread: WithData always gets true and the loaded bytes, while NoData
	 * gets true for an empty key and false for every error.
	 */
	public static native void nativeLoadFromCloudWithDataCallback(boolean successful, byte[] cloudData);
	public static native void nativeLoadFromCloudNoDataCallback(boolean successful);
	
} // OnlineManager
