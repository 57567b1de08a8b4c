package com.valnonia.aide;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * The permission name is prefixed with the package so it stays distinct from other packages'
     * permissions.
     */
    public static final class permission {
        public static final String MAPS_RECEIVE="com.valnonia.aide.permission.MAPS_RECEIVE";
    }
}
