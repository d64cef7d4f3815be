// Stand-in for Amazon GameCircle's LeaderboardsClient: keeps each board's best score; overlays are activities.
package com.amazon.ags.api.leaderboards;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class LeaderboardsClient
{
	private final Context context_;
	private final HashMap<String, Long> bestScores_ = new HashMap<String, Long>();

	public LeaderboardsClient(Context context)
	{
		context_ = context;
	}

	/**
	 * Returns nothing, whereas GameCircle returns a response handle; the score is only kept
	 * locally.
	 */
	public void submitScore(String leaderboardId, long score)
	{
		bestScores_.merge(leaderboardId, score, Math::max);
	}

	public void showLeaderboardsOverlay()
	{
		context_.startActivity(new Intent("com.amazon.ags.LEADERBOARDS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void showLeaderboardOverlay(String leaderboardId)
	{
		context_.startActivity(new Intent("com.amazon.ags.LEADERBOARDS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("leaderboard", leaderboardId).putExtra("score", bestScores_.get(leaderboardId)));
	}
} // LeaderboardsClient
