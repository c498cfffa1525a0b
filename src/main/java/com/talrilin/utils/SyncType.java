/*
 * Six constants naming the kinds of item a sync can handle.
 */
package com.talrilin.utils;

public enum SyncType {
    PICTURE,
    VIDEO,
    MUSIC,
    FILE,
    FOLDER,
    GROUPSHARED
}
