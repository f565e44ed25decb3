package com.quanevo.cc5;

/**
 * The build's settings, written by hand (there is no Gradle build to generate them).
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.quanevo.cc5";
    public static final boolean GOOGLE_PLAY_GAMES_SERVICES = true;
    /** GOOGLE_PLAY, AMAZON_APPSTORE or GALAXY_STORE. */
    public static final String STORE_PLATFORM = "GOOGLE_PLAY";
    /** GOOGLE, GOOGLE_PLAY_ASSET_DELIVERY or NONE (the game's resources are in the APK). */
    public static final String OBB_PROVIDER = "NONE";
    public static final String ADJUST_APP_TOKEN_GOOGLE = "googletoken0";
    public static final String ADJUST_APP_TOKEN_AMAZON = "amazontoken0";
    public static final String ADJUST_EVENTS_CONFIG = "adjust_events.json";
    public static final String APPSFLYER_KEY = "appsflyer-dev-key";
}
