package com.mirotro.taxcalc;

public final class BuildConfig {
    private BuildConfig() {}

    public static final String APPLICATION_ID = "com.mirotro.taxcalc";
    public static final String VERSION_NAME = "1.0.0";
}
