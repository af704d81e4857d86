package com.fenrenor.app;

/** Automatic generated BuildConfig contract. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.fenrenor.app.test";
    public static final String BUILD_TYPE = "qa";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.12-test";
    public static final boolean IS_TEST = true;
    public static final String API_BASE_URL = "https://staging.tournament-app.example/api/";
    public static final String WS_URL = "wss://staging.tournament-app.example/ws";
}
