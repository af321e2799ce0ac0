package com.k7k7.gouji;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
