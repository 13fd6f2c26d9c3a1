/*
 * Stand-in for the voice SDK's server regions.
 */
package com.talkray.arcvoice;

public enum ArcRegion {
	BEIJING
}
