package com.allalin.articlelibrary.data.userSettings;

import com.allalin.articlelibrary.kits.core.TWXLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The reader's settings, read from the settings file twixl.properties on the classpath.
 */
public final class TWXReaderSettings {

    private static Properties settings;

    private static synchronized String setting(String key) {
        if (settings == null) {
            settings = new Properties();
            try (InputStream stream = TWXReaderSettings.class.getClassLoader().getResourceAsStream("twixl.properties")) {
                if (stream == null) throw new FileNotFoundException("twixl.properties");
                settings.load(stream);
            } catch (IOException e) {
                TWXLogger.info("[TwixlSettings] twixl.properties can't be read", e);
            }
        }
        return settings.getProperty(key, "");
    }

    public static boolean isReviewerMode() {
        return Boolean.parseBoolean(setting("reviewer_mode"));
    }

    public static String applicationId() {
        return setting("application_id");
    }

    /**
     * @return the address of the Twixl Platform, ending in a slash
     */
    public static String platformUrl() {
        return setting("platform_url");
    }
}
