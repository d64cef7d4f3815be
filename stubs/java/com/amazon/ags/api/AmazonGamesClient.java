// Stand-in for Amazon GameCircle's AmazonGamesClient: ready only when the games service's package is installed.
package com.amazon.ags.api;

import android.app.Application;
import android.content.pm.PackageManager;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;

import java.util.EnumSet;

public class AmazonGamesClient implements AmazonGames
{
	public static final String SERVICE_PACKAGE = "com.amazon.ags.app";

	private final LeaderboardsClient leaderboardsClient_;
	private final AchievementsClient achievementsClient_;

	private AmazonGamesClient(Application application)
	{
		leaderboardsClient_ = new LeaderboardsClient(application);
		achievementsClient_ = new AchievementsClient(application);
	}

	public static AmazonGames initialize(Application application, AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features)
	{
		try
		{
			application.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			callback.onServiceNotReady(AmazonGamesStatus.CANNOT_BIND);
			return null;
		}
		// The features set is ignored and the callback runs before initialize returns, whereas
		// GameCircle binds to its service and answers later.
		AmazonGamesClient client = new AmazonGamesClient(application);
		callback.onServiceReady();
		return client;
	}

	public LeaderboardsClient getLeaderboardsClient()
	{
		return leaderboardsClient_;
	}

	public AchievementsClient getAchievementsClient()
	{
		return achievementsClient_;
	}
} // AmazonGamesClient
