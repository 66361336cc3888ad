/*
 * Routes the JDK Preferences API through JavaPropPreferencesFactory and stores one value under
 * node "server". It then checks that flush writes the value to the properties file as
 * "server.port", and that a JavaPropPreferences opened on the same file reads it back.
 */
package com.weldezo.is.util.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class JavaPropPreferencesTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void userRootStoresAndReadsBackThroughTheFile() throws Exception {
        // Nothing creates the prefs folder beforehand, so reading the file below only works if the
        // flush created it.
        final File file = new File(folder.getRoot(), "prefs/user.properties");
        // read when the JDK's Preferences and JavaPropPreferences are first used in this JVM
        System.setProperty("java.util.prefs.PreferencesFactory", JavaPropPreferencesFactory.class.getName());
        System.setProperty("java.util.prefs.userRoot", file.getPath());

        final Preferences root = Preferences.userRoot();
        // This fails if Preferences was already set up with another factory earlier in the same
        // JVM.
        assertTrue(root instanceof JavaPropPreferences);
        try {
            root.node("server").put("port", "8080");
            root.flush();

            final Properties props = new Properties();
            final InputStream in = new FileInputStream(file);
            props.load(in);
            in.close();
            assertEquals("8080", props.getProperty("server.port"));

            final JavaPropPreferences reread = new JavaPropPreferences(file);
            assertEquals("8080", reread.node("server").get("port", null));
            reread.dispose();
        } finally {
            ((JavaPropPreferences) root).dispose();
        }
    }
}
