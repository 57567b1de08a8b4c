/*
 * Two constants, M and F; valueOf rejects any other name.
 */
package com.valnonia.aide.types;

public enum Sex {
    M, F
}
