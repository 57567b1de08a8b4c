/*
 * License kinds that LicenseData reads by name from the type field.
 */
package com.valnonia.aide.types;

public enum LicenseType {

	AD,
	PRO
	
}
