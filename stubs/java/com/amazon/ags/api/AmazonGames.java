// Stand-in for Amazon GameCircle's AmazonGames: the games service's clients.
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;

public interface AmazonGames
{
	LeaderboardsClient getLeaderboardsClient();

	AchievementsClient getAchievementsClient();
}
