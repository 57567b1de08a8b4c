/*
 * Media kinds that MediaDataFactory reads from the JSON "type" field.
 */
package com.valnonia.aide.types;

public enum MediaType {
    IMG,
    YVIDEO
}
