package de.zalritro.idgard.utils;

/**
 * This holds the default values for some app specific and user specific settings.
 */
public class AppDefaults {

    /**
     * Enable the encryption and decryption of data.
     * Default - true.
     */
    public static final boolean default_encryption = true;

    /**
     * Enable the offline caching mode.
     * Default - true.
     */
    public static final boolean default_caching = true;

    /**
     * Enable offline mode.
     * Default - false.
     */
    public static final boolean default_offline_mode = false;

    /**
     * High security setting.
     * Default - false
     */
    public static boolean high_security;

    /**
     * Limit for the upload file size
     */
    public static final long UPLOAD_LIMIT = 5000L * 1000L * 1000L;

}
