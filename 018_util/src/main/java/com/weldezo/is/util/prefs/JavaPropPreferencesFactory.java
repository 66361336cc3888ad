/*
 * Gives the JDK's Preferences API the system and user roots held by JavaPropPreferences once the
 * system property above names this factory.
 */
package com.weldezo.is.util.prefs;

import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * Installs JavaPropPreferences as the JDK's preferences backend:
 * -Djava.util.prefs.PreferencesFactory=com.weldezo.is.util.prefs.JavaPropPreferencesFactory
 */
public class JavaPropPreferencesFactory implements PreferencesFactory {

    @Override
    public Preferences systemRoot() {
        return JavaPropPreferences.systemRoot();
    }

    @Override
    public Preferences userRoot() {
        return JavaPropPreferences.userRoot();
    }
}
