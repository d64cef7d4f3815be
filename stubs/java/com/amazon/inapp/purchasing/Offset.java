// Stand-in for Amazon in-app purchasing v1's Offset: where a purchase-updates request starts.
package com.amazon.inapp.purchasing;

public enum Offset
{
	BEGINNING
}
