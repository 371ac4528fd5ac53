package se.mimerel.cloudqr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "se.mimerel.cloudqr.scanner";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "scanner";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "1.3.1";
}
