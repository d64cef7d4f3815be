// Stand-in for Google Play games' Player: the signed-in player's name.
package com.google.android.gms.games;

public class Player
{
	private final String displayName_;

	Player(String displayName)
	{
		displayName_ = displayName;
	}

	public String getDisplayName()
	{
		return displayName_;
	}
} // Player
