package com.android.softwareupdateclient;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
