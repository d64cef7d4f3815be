// Stand-in for Google Play games' old GamesClient: keeps each board's best score and the unlocks in memory.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class GamesClient extends GooglePlayServicesClient
{
	private final HashMap<String, Long> bestScores_ = new HashMap<String, Long>();
	private final LinkedHashSet<String> unlocked_ = new LinkedHashSet<String>();

	public GamesClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		super(callbacks, failedListener);
	}

	public Player getCurrentPlayer()
	{
		return isConnected() ? new Player(signedInPlayer_) : null;
	}

	/**
	 * Scores are kept even when not connected, whereas the library client throws
	 * IllegalStateException if called before connecting.
	 */
	public void submitScore(String leaderboardId, long score)
	{
		bestScores_.merge(leaderboardId, score, Math::max);
	}

	public void unlockAchievement(String achievementId)
	{
		unlocked_.add(achievementId);
	}

	public Intent getLeaderboardIntent(String leaderboardId)
	{
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard", leaderboardId).putExtra("score", bestScores_.get(leaderboardId));
	}

	public Intent getAchievementsIntent()
	{
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS").putStringArrayListExtra("unlocked", new ArrayList<String>(unlocked_));
	}

	public void signOut()
	{
		signedInPlayer_ = null;
	}
} // GamesClient
