/*
 * Ad layouts that AdvertData reads by name from the adType field.
 */
package com.valnonia.aide.types;

public enum AdType {
	SCAN_VERT,	//pionowy
	FULLSCR
}
