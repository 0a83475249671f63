package com.melrarex.android.melrarex.ui.homepage;

/**
 * Pool states, from empty and presence up through the alert levels.
 */
public enum PoolStatus {
    EMPTY,PRESENCE,LOW,MEDIUM,HIGH,HIGH_SILENT
}
