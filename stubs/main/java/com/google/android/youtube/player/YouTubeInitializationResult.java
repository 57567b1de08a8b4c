/*
 * Stand-in for the YouTube Android Player API's initialization result, the type its failure
 * callback takes. The stand-in player never fails, so nothing hands one out here.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS, SERVICE_MISSING
}
