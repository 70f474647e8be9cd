package com.galnotra.wanlimuwifi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
