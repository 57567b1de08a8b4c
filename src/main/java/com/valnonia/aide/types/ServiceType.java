/*
 * Fixed set of service kinds; valueOf accepts only these four exact names.
 */
package com.valnonia.aide.types;

public enum ServiceType {
    CHAT, OFFERS, HOTNEWS, BARCODE
}
