/*
 * Drives OnlineManager through a libActivity under Robolectric. Each test picks a provider and
 * which service packages appear installed, then checks toasts, started screens and the engine log.
 */
package com.talrolio.quell.library;

import static com.talrolio.quell.library.LibActivityTest.engineLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.amazon.ags.api.AmazonGamesClient;
import com.google.android.gms.common.GooglePlayServicesClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OnlineManagerTest
{
	private static final String GMS = "com.google.android.gms";

	private libActivity activity_;
	private OnlineManager online_;

	// the host installs the services and starts the activity
	private void start(String player, String provider, String... installed)
	{
		// The player is set before the activity is built; tests that expect to start signed out
		// pass null.
		GooglePlayServicesClient.signedInPlayer_ = player;
		activity_ = Robolectric.setupActivity(libActivity.class);
		// Packages are installed after the activity starts but before online_.start, so they are
		// present when start picks a provider.
		for (String name : installed)
		{
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(activity_.getPackageManager()).installPackage(info);
		}
		online_ = activity_.getOnlineManager();
		online_.start(provider, "1");
	}

	private Intent nextScreen()
	{
		return shadowOf(activity_).getNextStartedActivityForResult().intent;
	}

	// the host plays the sign-in screen: the player signs in as Ann
	private void playSignInScreen()
	{
		GooglePlayServicesClient.signedInPlayer_ = "Ann";
		// The player is set before RESULT_OK is fed back for the screen the manager opened, and
		// the test then expects Ann as the signed-in user.
		shadowOf(activity_).receiveResult(nextScreen(), Activity.RESULT_OK, null);
	}

	@Test
	public void providerIsChosenByItsNameWithItsServiceInstalled()
	{
		// With no package installed nothing is supported. A name differing in case gives "null"
		// even with both packages installed. The last two starts install nothing yet expect their
		// provider, so the packages from the second start remain.
		start(null, "google");
		assertFalse(online_.areLeaderboardsAchievementsSupported());
		start(null, "Google", GMS, AmazonGamesClient.SERVICE_PACKAGE);
		assertEquals("null", online_.getCurrentLeaderboardsAchievementsProvider());
		start(null, "google");
		assertEquals("google", online_.getCurrentLeaderboardsAchievementsProvider());
		start(null, "gamecircle");
		assertEquals("gamecircle", online_.getCurrentLeaderboardsAchievementsProvider());
		assertTrue(online_.areLeaderboardsAchievementsSupported());
	}

	@Test
	public void googleSignInAndOutShowTheirMessages()
	{
		start(null, "google", GMS);
		online_.setSignInMessages("Signing in", "Signing out", "No connection");
		online_.signIn();
		assertEquals("Signing in", ShadowToast.getTextOfLatestToast());
		playSignInScreen();
		assertEquals("Ann", online_.getSignedInUsername());
		online_.signOut();
		assertEquals("Signing out", ShadowToast.getTextOfLatestToast());
		assertFalse(online_.isSignedIn());
	}

	@Test
	public void googleLeaderboardWhileSignedOutOpensAfterSignInWithTheBestScore()
	{
		start(null, "google", GMS);
		// A leaderboard asked for while signed out first opens the sign-in screen, and the
		// leaderboard screen follows the sign-in.
		online_.showLeaderboard("best");
		playSignInScreen();
		assertEquals("best", nextScreen().getStringExtra("leaderboard"));
		// Loading the main save key with status 2 and no data must start no screen.
		online_.onStateLoaded(2, OnlineManager.MAINSAVE_STATE_KEY, null);
		assertNull(shadowOf(activity_).getNextStartedActivityForResult());
		// The lower second score must not replace the first, so the screen shows 30.
		online_.setLeaderboardScore("best", 30);
		online_.setLeaderboardScore("best", 20);
		online_.showLeaderboard("best");
		assertEquals(30L, nextScreen().getLongExtra("score", 0));
	}

	@Test
	public void googleAchievementUnlockedIsShownThenCloseDisconnects()
	{
		// Starting signed in as Ann, the achievement screen opens with no sign-in screen before
		// it.
		start("Ann", "google", GMS);
		online_.unlockAchievement("first");
		online_.showAchievements();
		assertEquals("[first]", nextScreen().getStringArrayListExtra("unlocked").toString());
		online_.close();
		assertFalse(online_.isSignedIn());
	}

	@Test
	public void gameCircleKeepsTheBestScoreAndProgressForItsOverlays()
	{
		// GameCircle overlays are plain started activities, not started for result. The best score
		// is kept here as well, and an unlock shows as progress 100.
		start(null, "gamecircle", AmazonGamesClient.SERVICE_PACKAGE);
		online_.setLeaderboardScore("best", 30);
		online_.setLeaderboardScore("best", 20);
		online_.showLeaderboard("best");
		assertEquals(30L, shadowOf(activity_).getNextStartedActivity().getLongExtra("score", 0));
		online_.showLeaderboards();
		assertEquals("com.amazon.ags.LEADERBOARDS", shadowOf(activity_).getNextStartedActivity().getAction());
		online_.unlockAchievement("first");
		online_.showAchievements();
		assertEquals(100f, ((Map<?, ?>)shadowOf(activity_).getNextStartedActivity().getSerializableExtra("progress")).get("first"));
	}

	@Test
	public void cloudLoadsNothingThenTheSaveThenTheServersCopyOfAConflict() throws Exception
	{
		start("Ann", "google", GMS);
		// With nothing saved, the first load reports no data, and after the save the second load
		// returns it. On a conflict the engine receives the second of the two byte arrays,
		// level=4.
		assertTrue(online_.loadFromCloud());
		online_.saveToCloud("level=3");
		online_.loadFromCloud();
		online_.onStateConflict(OnlineManager.MAINSAVE_STATE_KEY, "v2", "level=1".getBytes(), "level=4".getBytes());
		assertEquals("loadFromCloud successful=1 no data\nloadFromCloud successful=1 data=level=3\n"
			+ "loadFromCloud successful=1 data=level=4\n", engineLog(activity_));
	}
}
