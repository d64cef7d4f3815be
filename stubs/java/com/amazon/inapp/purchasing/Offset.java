// Stand-in for Amazon IAP v1's Offset.
package com.amazon.inapp.purchasing;

public enum Offset
{
	BEGINNING
}
