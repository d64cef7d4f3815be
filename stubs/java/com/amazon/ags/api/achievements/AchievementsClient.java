// Stand-in for Amazon GameCircle's AchievementsClient: keeps each achievement's progress; the overlay is an activity.
package com.amazon.ags.api.achievements;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class AchievementsClient
{
	private final Context context_;
	private final HashMap<String, Float> progress_ = new HashMap<String, Float>();

	public AchievementsClient(Context context)
	{
		context_ = context;
	}

	/**
	 * Returns nothing, while GameCircle returns a response handle for the request.
	 */
	public void updateProgress(String achievementId, float percentComplete)
	{
		progress_.merge(achievementId, percentComplete, Math::max);
	}

	public void showAchievementsOverlay()
	{
		context_.startActivity(new Intent("com.amazon.ags.ACHIEVEMENTS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("progress", new HashMap<String, Float>(progress_)));
	}
} // AchievementsClient
