package com.pririnia.ad.singhaonline;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
