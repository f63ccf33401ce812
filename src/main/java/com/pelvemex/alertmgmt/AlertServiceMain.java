/*
 * Turns a properties file into system properties and then runs the alert service initializer until
 * the JVM exits. The settings are loaded before the initializer is obtained, so everything it
 * builds sees them, and the shutdown hook pairs onServerStop with onServerStart.
 */
package com.pelvemex.alertmgmt;

import com.pelvemex.alertmgmt.alert.AlertServiceInitializer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Starts the alert service: loads the settings file named by the first argument (by default
 * conf/alert-service.properties) into system properties, starts the service, and stops it when
 * the JVM shuts down.
 */
public class AlertServiceMain {

    public static void main(String[] args) throws IOException {
        // With no argument, the relative default path is resolved against the process's working
        // directory.
        loadSettings(args.length > 0 ? args[0] : "conf/alert-service.properties");
        final AlertServiceInitializer initializer = AlertServiceInitializer.getInstance(ApplicationConfig.class);
        // The hook is registered before start, so a JVM shutdown at any later point still runs
        // onServerStop.
        Runtime.getRuntime().addShutdownHook(new Thread(initializer::onServerStop));
        initializer.onServerStart();
    }

    /**
     * Copies each setting of the file into the system properties, unless a property of that name
     * is already set, for instance by a -D option.
     */
    public static void loadSettings(String settingsFile) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = new FileReader(settingsFile)) {
            settings.load(reader);
        }
        for (String key : settings.stringPropertyNames()) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, settings.getProperty(key));
            }
        }
    }
}
